/*
 * Tests GenericsPlugin by posting bridge messages the way the web side does, then reading the
 * JavaScript Capacitor evaluates in the WebView as answers. Each test builds a fresh MainActivity
 * and a loopback ServerSocket that plays the remote peer. The plugin's socket connects to that
 * peer, and the test checks both sides: plugin answers through answer and error, and bytes or
 * end-of-stream through the accepted Socket. post must come before answer, because answer only
 * pumps the main looper until a matching reply appears.
 */
package com.fentavel.plugins.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import it.valsavik.system.monitoring.MainActivity;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives the plugin as the web side does: through MainActivity's bridge, with a local peer. */
@RunWith(RobolectricTestRunner.class)
public class GenericsPluginTest {

    private ActivityController<MainActivity> controller;
    private WebView webView;
    private ServerSocket peer;
    private String lastAnswer;
    private int calls;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        // Port 0 picks a free ephemeral port, and a backlog of 1 is enough for the plugin's single
        // connection; the 5 second timeout keeps accept from hanging when nothing connects.
        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        // destroyingTheActivityClosesTheSocket has already destroyed the activity, and it must not
        // be driven through destroy twice.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        peer.close();
    }

    /** Posts a call to the bridge's message handler and returns its callback id. */
    private String post(String method, String options) {
        // The counter keeps ids unique within a test, for example the first echo call gets
        // "echo1".
        String id = method + ++calls;
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Generics\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper one task at a time until Capacitor sends the WebView an answer for id. */
    private JSONObject answer(String id) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Work posted from other threads can arrive late, so an idle looper is polled every 5 ms
        // until the 5 second deadline runs out.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // The reference comparison skips the string already returned, so a listener id that is
            // answered again waits for a new evaluation instead of reusing the old one.
            if (js != lastAnswer && js.contains("\"callbackId\":\"" + id + "\"")) {
                lastAnswer = js;
                // Keeps the text after the first '(' and drops the final character, which leaves
                // the JSON argument of the evaluated call.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
            }
        }
        throw new AssertionError("no answer for " + id);
    }

    private String error(String id) throws Exception {
        return answer(id).getJSONObject("error").getString("message");
    }

    private String openSocket(int port) {
        return post("openSocket", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}");
    }

    private Socket open() throws Exception {
        // The success answer is awaited before accept, so the plugin has reported its connection
        // before the peer's side is taken.
        assertTrue(answer(openSocket(peer.getLocalPort())).getBoolean("success"));
        Socket socket = peer.accept();
        socket.setSoTimeout(5000);
        return socket;
    }

    @Test
    public void openSocketResolvesWhenConnectedAndRejectsWhereNothingListens() throws Exception {
        int closedPort;
        // The server is closed as soon as its port is read, which leaves a loopback port where
        // nothing listens.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        assertEquals("Error connecting to socket", error(openSocket(closedPort)));
        String errors = post("addListener", "{\"eventName\":\"socketError\"}");
        Socket socket = open();
        // A repeated openSocket is answered too.
        assertTrue(answer(openSocket(peer.getLocalPort())).getBoolean("success"));
        // A reset after it resolved reaches socketError listeners.
        socket.setSoLinger(true, 0);
        socket.close();
        answer(errors);
    }

    @Test
    public void dataFromThePeerReachesTheDataReceivedListener() throws Exception {
        String listener = post("addListener", "{\"eventName\":\"dataReceived\"}");
        open().getOutputStream().write("reading 42".getBytes(UTF_8));
        assertEquals("reading 42", answer(listener).getJSONObject("data").getString("data"));
    }

    @Test
    public void sendMessageReachesThePeerAndRejectsWithNoSocket() throws Exception {
        assertEquals("Not connected to the socket", error(post("sendMessage", "{\"message\":\"ping\"}")));
        Socket socket = open();
        // More than the socket's buffers hold.
        String message = "ping".repeat(1 << 22);
        String id = post("sendMessage", "{\"message\":\"" + message + "\"}");
        byte[] received = new byte[message.length()];
        // The peer drains all the bytes before the answer is awaited, since the plugin's write
        // cannot finish while the socket buffers are full.
        new DataInputStream(socket.getInputStream()).readFully(received);
        assertEquals(message, new String(received, UTF_8));
        assertTrue(answer(id).getBoolean("success"));
        // Once the peer has closed its end, the channel is closed too.
        socket.close();
        // Gives the plugin time to see the peer's close before the next send.
        Thread.sleep(500);
        assertEquals("Not connected to the socket", error(post("sendMessage", "{\"message\":\"ping\"}")));
    }

    @Test
    public void closeSocketEndsThePeersStream() throws Exception {
        Socket socket = open();
        assertTrue(answer(post("closeSocket", "{}")).getBoolean("success"));
        // A read of -1 means the peer reached end of stream, so the plugin closed its end.
        assertEquals(-1, socket.getInputStream().read());
    }

    @Test
    public void destroyingTheActivityClosesTheSocket() throws Exception {
        Socket socket = open();
        controller.pause().stop().destroy();
        assertEquals(-1, socket.getInputStream().read());
    }

    @Test
    public void echoAnswersWithTheSameValue() throws Exception {
        JSONObject echoed = answer(post("echo", "{\"value\":\"disk 93%\"}"));
        assertEquals("disk 93%", echoed.getJSONObject("data").getString("value"));
    }
}
