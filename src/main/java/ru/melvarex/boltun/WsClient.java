/*
 * Adapts the Java-WebSocket client to a small Listener, passing open, text, binary, close and
 * error events through and offering sendText and sendBinary. The library calls these methods on
 * its own connection thread, not the UI thread.
 */
package ru.melvarex.boltun;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

final class WsClient extends WebSocketClient {
    interface Listener {
        void onOpen();
        void onText(String text);
        void onBinary(byte[] data);
        void onClosed();
        void onError(String message);
    }

    private final Listener listener;

    WsClient(String url, Listener listener) {
        super(URI.create(url));
        this.listener = listener;
    }

    void sendText(String text) {
        send(text);
    }

    void sendBinary(byte[] data) {
        send(data);
    }

    @Override public void onOpen(ServerHandshake handshake) {
        listener.onOpen();
    }

    @Override public void onMessage(String message) {
        listener.onText(message);
    }

    @Override public void onMessage(ByteBuffer bytes) {
        // Copies the remaining bytes into a separate array, so the listener does not depend on the
        // buffer's position or later reuse.
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        listener.onBinary(data);
    }

    @Override public void onClose(int code, String reason, boolean remote) {
        // The close code, reason and remote flag are dropped; the listener only learns that the
        // socket closed.
        listener.onClosed();
    }

    @Override public void onError(Exception ex) {
        listener.onError("Ошибка соединения: " + ex.getMessage());
    }
}
