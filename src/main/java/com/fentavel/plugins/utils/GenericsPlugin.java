/*
 * Bridges a TCP text socket to a Capacitor app's JavaScript side, with one SocketManager shared by
 * every plugin method. openSocket stays pending until the manager's listener reports success or
 * failure; afterwards incoming text arrives as "dataReceived" events and loop failures as
 * "socketError" events. sendMessage and closeSocket act on the same manager, and handleOnDestroy
 * disconnects it when the plugin is torn down.
 */
package com.fentavel.plugins.utils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;

@CapacitorPlugin(name = "Generics")
public class GenericsPlugin extends Plugin {

    private Generics implementation = new Generics();
    private SocketManager socketManager = new SocketManager();

    /**
     * Holds only the latest message; each received chunk overwrites it.
     */
    private String receivedData;

    @PluginMethod
    public void echo(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(call.getString("value")));
        call.resolve(ret);
    }

    @PluginMethod
    public void openSocket(PluginCall call) {
        String host = call.getString("host");
        int port = call.getInt("port");

       try {
            // connect returns once the background loop is started, so this call resolves later
            // from that thread; when a connection is already up, onConnected runs at once and the
            // new host and port go unused.
            socketManager.connect(host, port, new SocketManager.SocketListener() {
                @Override
                public void onConnected() {
                    call.resolve();
                }

                @Override
                public void onMessageReceived(String message) {
                    receivedData = message;
                    JSObject ret = new JSObject();
                    ret.put("data", receivedData);
                    notifyListeners("dataReceived", ret);
                }

                @Override
                public void onError(Exception e) {
                    // Failures in the selector loop reject the openSocket call; socketError listeners
                    // hear of them also after it resolved.
                    call.reject("Error connecting to socket", e);
                    JSObject ret = new JSObject();
                    ret.put("message", e.getMessage());
                    notifyListeners("socketError", ret);
                }
            });
        } catch (IOException e) {
            call.reject("Error connecting to socket", e);
        }
    }

    @PluginMethod
    public void sendMessage(PluginCall call) {
        String message = call.getString("message");

        if (socketManager.isConnected()) {
            try {
                socketManager.sendMessage(message);
                call.resolve();
            } catch (IOException e) {
                call.reject("Error sending message", e);
            }
        } else {
            call.reject("Not connected to the socket");
        }
    }

    @PluginMethod
    public void closeSocket(PluginCall call) {
        try {
            // With nothing opened yet, disconnect does nothing and the call still resolves.
            socketManager.disconnect();
            call.resolve();
        } catch (IOException e) {
            call.reject("Error disconnecting from socket", e);
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        try {
            // No call exists to reject here, so a close failure is only printed.
            socketManager.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
