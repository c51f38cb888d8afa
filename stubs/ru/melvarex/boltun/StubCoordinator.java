// Stand-in for the Boltun coordinator server, which is not available here: rooms and peers in memory.
package ru.melvarex.boltun;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubCoordinator extends WebSocketServer {
    private static final class Peer {
        final String id = UUID.randomUUID().toString();
        WebSocket socket;
        String userId;
        String nick;
        int iconIndex;
        StubRoom room;
    }

    private static final class StubRoom {
        final String id = UUID.randomUUID().toString();
        final List<Peer> members = new ArrayList<>();
        String pin;
        JSONObject info;
    }

    private final Map<String, StubRoom> rooms = new HashMap<>();

    private StubCoordinator() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    static StubCoordinator launch() throws InterruptedException {
        StubCoordinator server = new StubCoordinator();
        server.start();
        while (server.getPort() <= 0) Thread.sleep(10);
        System.setProperty("boltun.url", "ws://127.0.0.1:" + server.getPort() + "/ws");
        return server;
    }

    @Override public void onStart() {}

    @Override public void onError(WebSocket socket, Exception ex) {}

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
        Peer peer = new Peer();
        peer.socket = socket;
        socket.setAttachment(peer);
    }

    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (rooms) {
            leave(socket.getAttachment());
        }
    }

    @Override public void onMessage(WebSocket socket, String text) {
        Peer peer = socket.getAttachment();
        try {
            JSONObject msg = new JSONObject(text);
            peer.userId = msg.optString("userId", peer.userId);
            peer.nick = msg.optString("nick", peer.nick);
            peer.iconIndex = msg.optInt("iconIndex", peer.iconIndex);
            synchronized (rooms) {
                String error = handle(peer, msg);
                if (error != null) send(peer, "error", "error", error);
            }
        } catch (JSONException e) {
            socket.close();
        }
    }

    @Override public void onMessage(WebSocket socket, ByteBuffer bytes) {
        Peer peer = socket.getAttachment();
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        Protocol.RelayVoice voice = Protocol.parseRelayVoice(data);
        synchronized (rooms) {
            if (voice == null || peer.room == null) return;
            byte[] frame = Protocol.makeRelayVoice(peer.id, voice.roomId, voice.sequence, voice.packet);
            for (Peer member : peer.room.members) {
                if (member != peer) member.socket.send(frame);
            }
        }
    }

    private String handle(Peer peer, JSONObject msg) throws JSONException {
        switch (msg.optString("type")) {
        case "hello":
            send(peer, "hello", "peerId", peer.id);
            break;
        case "list_rooms":
            JSONArray list = new JSONArray();
            for (StubRoom room : rooms.values()) list.put(describe(room));
            send(peer, "rooms", "rooms", list);
            break;
        case "create_room":
            return create(peer, msg.getJSONObject("room"), msg.getJSONObject("payload").optString("pin"));
        case "join_room":
            return join(peer, rooms.get(msg.optString("roomId")), msg.getJSONObject("payload").optString("pin"));
        case "leave_room":
            leave(peer);
            break;
        case "peer_status":
            if (peer.room == null) break;
            String status = new JSONObject().put("type", "peer_status").put("peerId", peer.id)
                    .put("nick", peer.nick).put("payload", msg.getJSONObject("payload")).toString();
            for (Peer member : peer.room.members) member.socket.send(status);
            break;
        }
        return null;
    }

    private String create(Peer peer, JSONObject info, String pin) throws JSONException {
        if (!pin.isEmpty() && pin.length() != 4) return "PIN must be exactly 4 characters";
        for (StubRoom room : rooms.values()) {
            if (room.members.get(0).userId.equals(peer.userId)) return "user already owns a room";
        }
        if (rooms.size() >= 100) return "active room limit reached";
        StubRoom room = new StubRoom();
        room.pin = pin;
        room.info = info.put("id", room.id).put("hostNick", peer.nick).put("locked", !pin.isEmpty());
        rooms.put(room.id, room);
        enter(peer, room, "room_created");
        return null;
    }

    private String join(Peer peer, StubRoom room, String pin) throws JSONException {
        if (room == null) return "room not found";
        if (!room.pin.isEmpty() && !room.pin.equals(pin)) return "invalid room pin";
        if (room.members.size() >= room.info.optInt("maxPeers", 10)) return "room is full";
        for (Peer member : room.members) {
            if (member.iconIndex == peer.iconIndex) return "icon already in use";
        }
        enter(peer, room, "joined_room");
        return null;
    }

    private void enter(Peer peer, StubRoom room, String type) throws JSONException {
        leave(peer);
        room.members.add(peer);
        peer.room = room;
        send(peer, type, "room", describe(room));
    }

    private void leave(Peer peer) {
        StubRoom room = peer.room;
        if (room == null) return;
        peer.room = null;
        boolean owner = room.members.get(0) == peer;
        room.members.remove(peer);
        if (!owner && !room.members.isEmpty()) return;
        rooms.remove(room.id);
        for (Peer member : room.members) {
            member.room = null;
            send(member, "room_closed", "roomId", room.id);
        }
    }

    private JSONObject describe(StubRoom room) throws JSONException {
        return room.info.put("peerCount", room.members.size());
    }

    private static void send(Peer peer, String type, String key, Object value) {
        try {
            peer.socket.send(new JSONObject().put("type", type).put(key, value).toString());
        } catch (JSONException ignored) {}
    }
}
