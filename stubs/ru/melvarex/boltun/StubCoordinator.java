package ru.melvarex.boltun;

// Stand-in for the Boltun coordinator server, which is not available here: rooms and peers in memory.
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubCoordinator extends WebSocketServer {
    private static final class Peer {
        final WebSocket socket;
        final String id = UUID.randomUUID().toString();
        String userId = "";
        String nick = "";
        int iconIndex;
        StubRoom room;

        Peer(WebSocket socket) {
            this.socket = socket;
        }
    }

    private static final class StubRoom {
        final String id = UUID.randomUUID().toString();
        final List<Peer> members = new ArrayList<>();
        Peer owner;
        String pin;
        JSONObject info;
    }

    private final Map<String, StubRoom> rooms = new LinkedHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private StubCoordinator() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    static StubCoordinator launch() throws InterruptedException {
        StubCoordinator server = new StubCoordinator();
        server.start();
        server.started.await();
        System.setProperty("boltun.url", "ws://127.0.0.1:" + server.getPort() + "/ws");
        return server;
    }

    @Override public void onStart() {
        started.countDown();
    }

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.setAttachment(new Peer(socket));
    }

    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (rooms) {
            leave(socket.getAttachment());
        }
    }

    @Override public void onError(WebSocket socket, Exception ex) {}

    @Override public void onMessage(WebSocket socket, String text) {
        Peer peer = socket.getAttachment();
        try {
            JSONObject msg = new JSONObject(text);
            synchronized (rooms) {
                String error = handle(peer, msg, msg.optString("type"));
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
            if (voice == null || peer.room == null || !peer.room.id.equals(voice.roomId)) return;
            byte[] frame = Protocol.makeRelayVoice(peer.id, voice.roomId, voice.sequence, voice.packet);
            for (Peer member : peer.room.members) {
                if (member != peer) member.socket.send(frame);
            }
        }
    }

    private String handle(Peer peer, JSONObject msg, String type) throws JSONException {
        switch (type) {
        case "hello":
            peer.userId = msg.optString("userId");
            identify(peer, msg, msg.optInt("iconIndex"));
            send(peer, "hello", "peerId", peer.id);
            return null;
        case "list_rooms":
            JSONArray list = new JSONArray();
            for (StubRoom room : rooms.values()) list.put(describe(room));
            send(peer, "rooms", "rooms", list);
            return null;
        case "create_room":
            return create(peer, msg);
        case "join_room":
            return join(peer, msg);
        case "leave_room":
            leave(peer);
            return null;
        case "peer_status":
            JSONObject payload = msg.optJSONObject("payload");
            identify(peer, msg, payload.optInt("iconIndex"));
            if (peer.room == null) return null;
            String status = new JSONObject().put("type", "peer_status").put("peerId", peer.id)
                    .put("nick", peer.nick).put("payload", payload).toString();
            for (Peer member : peer.room.members) member.socket.send(status);
            return null;
        default:
            return null;
        }
    }

    private String create(Peer peer, JSONObject msg) throws JSONException {
        String pin = msg.getJSONObject("payload").optString("pin");
        if (!pin.isEmpty() && pin.length() != 4) return "PIN must be exactly 4 characters";
        for (StubRoom room : rooms.values()) {
            if (room.owner.userId.equals(peer.userId)) return "user already owns a room";
        }
        if (rooms.size() >= 100) return "active room limit reached";
        leave(peer);
        identify(peer, msg, msg.optInt("iconIndex"));
        StubRoom room = new StubRoom();
        room.owner = peer;
        room.pin = pin;
        room.info = msg.getJSONObject("room").put("id", room.id)
                .put("hostNick", peer.nick).put("locked", !pin.isEmpty());
        rooms.put(room.id, room);
        enter(peer, room);
        send(peer, "room_created", "room", describe(room));
        return null;
    }

    private String join(Peer peer, JSONObject msg) throws JSONException {
        StubRoom room = rooms.get(msg.optString("roomId"));
        if (room == null) return "room not found";
        if (!room.pin.isEmpty() && !room.pin.equals(msg.getJSONObject("payload").optString("pin"))) {
            return "invalid room pin";
        }
        if (room.members.size() >= room.info.optInt("maxPeers", 10)) return "room is full";
        int iconIndex = msg.optInt("iconIndex");
        for (Peer member : room.members) {
            if (member != peer && member.iconIndex == iconIndex) return "icon already in use";
        }
        if (peer.room != room) leave(peer);
        identify(peer, msg, iconIndex);
        enter(peer, room);
        send(peer, "joined_room", "room", describe(room));
        return null;
    }

    private void identify(Peer peer, JSONObject msg, int iconIndex) {
        peer.nick = msg.optString("nick", peer.nick);
        peer.iconIndex = iconIndex;
    }

    private void enter(Peer peer, StubRoom room) {
        if (!room.members.contains(peer)) room.members.add(peer);
        peer.room = room;
    }

    private void leave(Peer peer) {
        StubRoom room = peer.room;
        if (room == null) return;
        peer.room = null;
        room.members.remove(peer);
        if (room.owner != peer && !room.members.isEmpty()) return;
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
