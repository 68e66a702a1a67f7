/*
 * Keeps one non-blocking TCP connection, driven by a selector loop on its own single-thread
 * executor. connect opens the channel, starts the connect and submits the loop, which finishes the
 * connection and passes each read, decoded as UTF-8, to the listener. sendMessage writes to that
 * channel on the caller's thread. connect calls disconnect first, so the fields describe the
 * newest connection.
 */
package com.fentavel.plugins.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketManager {
    private SocketChannel socketChannel;
    private Selector selector;
    private ExecutorService executorService;
    /**
     * Read by the loop thread on each event rather than captured per connect, so it is whatever
     * listener the latest connect set.
     */
    private SocketListener socketListener;

    public void connect(String host, int port, SocketListener listener) throws IOException {
        // A live connection is reused as is: a second call with another host or port only gets
        // onConnected, on the caller's thread.
        if (socketChannel != null && socketChannel.isConnected()) {
            listener.onConnected();
            return;
        }
        // Releases a pending or failed earlier connect.
        disconnect();

        this.socketListener = listener;
        socketChannel = SocketChannel.open();
        // A selector only accepts channels in non-blocking mode; register would throw otherwise.
        socketChannel.configureBlocking(false);
        selector = Selector.open();
        socketChannel.register(selector, SelectionKey.OP_CONNECT);
        // This normally only starts the handshake; the loop's OP_CONNECT readiness finishes it.
        socketChannel.connect(new InetSocketAddress(host, port));

        executorService = Executors.newSingleThreadExecutor();
        // The loop keeps to this connect's selector and channel.
        Selector selector = this.selector;
        SocketChannel socketChannel = this.socketChannel;
        executorService.submit(() -> {
            try {
                // Loops until the executor interrupts it or an IOException ends it; the finally
                // closes the selector and channel either way.
                while (!Thread.currentThread().isInterrupted()) {
                    // Blocks until a key is ready or the thread is interrupted, as shutdownNow
                    // does.
                    selector.select();
                    Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                    while (keys.hasNext()) {
                        SelectionKey key = keys.next();
                        // Handled keys must leave the selected set, or their ready ops stick
                        keys.remove();
                        if (key.isConnectable()) {
                            completeConnection(key);
                        } else if (key.isReadable()) {
                            readData(key);
                        }
                    }
                }
            } catch (IOException e) {
                if (socketListener != null) {
                    socketListener.onError(e);
                }
            } finally {
                try {
                    selector.close();
                    socketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void completeConnection(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        channel.finishConnect();
        key.interestOps(SelectionKey.OP_READ);
        if (socketListener != null) {
            socketListener.onConnected();
        }
    }

    private void readData(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        // Each read gets a fresh 1024-byte buffer and is decoded on its own: 3000 pending bytes,
        // for example, reach the listener as at least three separate messages.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        int bytesRead = channel.read(buffer);
        if (bytesRead > 0) {
            buffer.flip();
            String message = StandardCharsets.UTF_8.decode(buffer).toString();
            if (socketListener != null) {
                socketListener.onMessageReceived(message);
            }
        } else if (bytesRead < 0) {
            // At end of stream, closing the channel cancels its key.
            channel.close();
        }
    }

    /**
     * Null fields are skipped, so this runs before any connect; the fields stay set after closing,
     * and closing twice has no effect.
     */
    public void disconnect() throws IOException {
        if (socketChannel != null) {
            socketChannel.close();
        }
        if (selector != null) {
            selector.close();
        }
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    public boolean isConnected() {
        return socketChannel != null && socketChannel.isConnected();
    }

    public void sendMessage(String message) throws IOException {
        if (socketChannel != null && socketChannel.isConnected()) {
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8));
            // A non-blocking write may send only part, so it repeats.
            while (buffer.hasRemaining()) {
                // Runs on the caller's thread while the loop reads on its own thread.
                socketChannel.write(buffer);
            }
        }
    }

    /**
     * Callbacks come from the loop thread, except the onConnected that connect itself makes for an
     * already live connection.
     */
    public interface SocketListener {
        void onConnected();
        void onMessageReceived(String message);
        void onError(Exception e);
    }
}
