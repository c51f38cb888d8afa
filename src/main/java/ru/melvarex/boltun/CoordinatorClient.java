/*
 * Keeps one WebSocket session with the voice coordinator server and turns the app's actions into
 * JSON control messages and binary voice frames. Replies and pushes from the server are parsed in
 * the WsClient callbacks and passed on through Listener. The callbacks and the public methods
 * share the socket, nick, icon index, current room id and server-given peer id. connect() must run
 * first. Once the socket opens, a hello message identifies the user. A background thread then
 * sends heartbeats and room-list requests while the socket is open. Voice and status are sent only
 * after the server confirms a room.
 */
package ru.melvarex.boltun;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CoordinatorClient implements WsClient.Listener {
    /**
     * Receives every result of this client; the WsClient callbacks and connect() each call into it
     * from their own threads.
     */
    interface Listener {
        void onConnectionChanged(boolean connected, String status);
        void onRooms(List<Room> rooms);
        void onJoined(Room room);
        void onRoomUpdated(Room room);
        void onVoice(Protocol.RelayVoice voice);
        void onPeerStatus(String peerId, String nick, int iconIndex,
                          boolean muted, boolean speaking, float level);
        void onError(String message);
    }

    /**
     * Used only when the system property boltun.url is not set at the moment connect() runs.
     */
    static final String DEFAULT_URL = "ws://203.0.113.10:8080/ws";

    private final String userId;
    private final Listener listener;
    /**
     * A single thread runs both periodic tasks, so a heartbeat and a room-list request never run
     * at the same time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private WsClient socket;
    private String nick;
    private int iconIndex;
    /**
     * Set by disconnect() so that the close and error callbacks from a deliberate close do not
     * report a lost connection.
     */
    private volatile boolean stopped;
    /**
     * Empty means not in a room. It is set only from the server's room_created or joined_room
     * reply, never by createRoom or joinRoom themselves, and it gates sendVoice and sendStatus.
     */
    private volatile String currentRoomId = "";
    /**
     * Empty until the server's hello reply supplies an id.
     */
    private volatile String peerId = "";

    CoordinatorClient(String userId, String nick, int iconIndex, Listener listener) {
        this.userId = userId;
        this.nick = nick;
        // Clamps to a valid icon, e.g. 12 becomes 9 and -1 becomes 0.
        this.iconIndex = Math.max(0, Math.min(FighterIconRenderer.ICON_COUNT - 1, iconIndex));
        this.listener = listener;
    }

    void connect() {
        stopped = false;
        listener.onConnectionChanged(false, "Подключение к серверу...");
        socket = new WsClient(System.getProperty("boltun.url", DEFAULT_URL), this);
        socket.connect();
        // Heartbeat every 8 seconds after an initial 8-second delay; a tick is skipped while the
        // socket is not open.
        scheduler.scheduleAtFixedRate(() -> {
            WsClient current = socket;
            if (current != null && current.isOpen()) send(json("type", "heartbeat"));
        }, 8, 8, TimeUnit.SECONDS);
        // Polls the room list every 3 seconds; each reply also refreshes the room the user is in,
        // through onRoomUpdated.
        scheduler.scheduleAtFixedRate(() -> {
            WsClient current = socket;
            if (current != null && current.isOpen()) requestRooms();
        }, 3, 3, TimeUnit.SECONDS);
    }

    void disconnect() {
        stopped = true;
        // stopped is already true here, so the callbacks caused by this close are suppressed.
        scheduler.shutdownNow();
        WsClient current = socket;
        if (current != null) current.close();
    }

    boolean connected() {
        WsClient current = socket;
        return current != null && current.isOpen();
    }

    String localPeerId() {
        return peerId;
    }

    /**
     * When connected, a fresh hello pushes the new identity to the server; when offline, the
     * values are only stored and go out in the hello sent by onOpen.
     */
    void updateIdentity(String newNick, int newIconIndex) {
        nick = newNick;
        iconIndex = Math.max(0, Math.min(FighterIconRenderer.ICON_COUNT - 1, newIconIndex));
        if (connected()) sendHello();
    }

    void requestRooms() {
        send(json("type", "list_rooms"));
    }

    /**
     * pin must not be null; an empty pin marks the room unlocked. The room id is only learned from
     * the later room_created reply.
     */
    void createRoom(String name, String pin) {
        try {
            JSONObject room = new JSONObject()
                    .put("name", name)
                    .put("hostNick", nick)
                    .put("peerCount", 1)
                    .put("maxPeers", 10)
                    .put("locked", !pin.isEmpty())
                    .put("lanOnly", false)
                    .put("createdAtUnixMs", System.currentTimeMillis());
            JSONObject payload = new JSONObject().put("pin", pin);
            send(new JSONObject()
                    .put("type", "create_room")
                    .put("nick", nick)
                    .put("iconIndex", iconIndex)
                    .put("room", room)
                    .put("payload", payload));
        } catch (JSONException e) {
            listener.onError("Не удалось сформировать запрос комнаты");
        }
    }

    /**
     * The outcome arrives later as a joined_room or error message.
     */
    void joinRoom(String roomId, String pin) {
        try {
            send(new JSONObject()
                    .put("type", "join_room")
                    .put("roomId", roomId)
                    .put("nick", nick)
                    .put("iconIndex", iconIndex)
                    .put("payload", new JSONObject().put("pin", pin)));
        } catch (JSONException e) {
            listener.onError("Не удалось сформировать запрос входа");
        }
    }

    void leaveRoom() {
        send(json("type", "leave_room"));
        // Cleared at once without waiting for the server, so voice and status stop immediately
        // even if the socket is closed and nothing was sent.
        currentRoomId = "";
    }

    void sendVoice(long sequence, byte[] opusPacket) {
        WsClient current = socket;
        // Frames are silently dropped when offline or outside a room.
        if (current == null || !current.isOpen() || currentRoomId.isEmpty()) return;
        current.sendBinary(Protocol.makeRelayVoice(currentRoomId, sequence, opusPacket));
    }

    /**
     * level is sent as micLevel together with the current icon; a JSON build failure drops the
     * update.
     */
    void sendStatus(boolean muted, boolean speaking, float level) {
        if (!connected() || currentRoomId.isEmpty()) return;
        try {
            JSONObject payload = new JSONObject()
                    .put("iconIndex", iconIndex)
                    .put("muted", muted)
                    .put("speaking", speaking)
                    .put("micLevel", level);
            send(new JSONObject().put("type", "peer_status").put("nick", nick).put("payload", payload));
        } catch (JSONException ignored) {}
    }

    @Override public void onOpen() {
        // hello is sent before listeners hear that the connection is up.
        sendHello();
        listener.onConnectionChanged(true, "Сервер подключен");
    }

    /**
     * Unknown message types are ignored. Malformed JSON is reported through onError but leaves the
     * connection state unchanged.
     */
    @Override public void onText(String text) {
        try {
            JSONObject msg = new JSONObject(text);
            String type = msg.optString("type", "");
            switch (type) {
            case "hello":
                // Keeps the previous id if the reply has no peerId.
                peerId = msg.optString("peerId", peerId);
                break;
            case "rooms":
                List<Room> rooms = parseRooms(msg.optJSONArray("rooms"));
                listener.onRooms(rooms);
                // Looks up the joined room in the new list by id; if it is absent, no update is
                // sent.
                if (!currentRoomId.isEmpty()) {
                    for (Room room : rooms) {
                        if (room.id.equals(currentRoomId)) {
                            listener.onRoomUpdated(room);
                            break;
                        }
                    }
                }
                break;
            case "room_created":
            case "joined_room":
                JSONObject roomJson = msg.optJSONObject("room");
                if (roomJson != null) {
                    Room room = Room.fromJson(roomJson);
                    // Voice and status are addressed with the server's room id from here on.
                    currentRoomId = room.id;
                    listener.onJoined(room);
                }
                break;
            case "peer_status":
                JSONObject status = msg.optJSONObject("payload");
                if (status != null) {
                    // Applies the same icon clamp as for local values; missing fields fall back to
                    // a default nick, unmuted, silent and level 0.
                    listener.onPeerStatus(msg.optString("peerId", ""),
                            msg.optString("nick", "Игрок"),
                            Math.max(0, Math.min(FighterIconRenderer.ICON_COUNT - 1,
                                    status.optInt("iconIndex", 0))),
                            status.optBoolean("muted", false),
                            status.optBoolean("speaking", false),
                            (float) status.optDouble("micLevel", 0));
                }
                break;
            case "room_closed":
                // Closures of other rooms are ignored.
                if (msg.optString("roomId", "").equals(currentRoomId)) {
                    currentRoomId = "";
                    listener.onError("Комната закрыта");
                }
                break;
            case "error":
                // Server text is passed through localizeError.
                listener.onError(localizeError(msg.optString("error", "Ошибка сервера")));
                break;
            default:
                break;
            }
        } catch (JSONException e) {
            listener.onError("Сервер прислал поврежденное сообщение");
        }
    }

    @Override public void onBinary(byte[] data) {
        Protocol.RelayVoice voice = Protocol.parseRelayVoice(data);
        // parseRelayVoice returns null for a frame it rejects, and such frames are dropped.
        if (voice != null) listener.onVoice(voice);
    }

    @Override public void onClosed() {
        // Only unplanned closes are reported.
        if (!stopped) listener.onConnectionChanged(false, "Связь с сервером потеряна");
    }

    @Override public void onError(String message) {
        // Errors after disconnect() are ignored.
        if (stopped) return;
        listener.onConnectionChanged(false, "Нет связи с сервером");
        listener.onError(message);
    }

    private void sendHello() {
        try {
            send(new JSONObject()
                    .put("type", "hello")
                    .put("nick", nick)
                    .put("userId", userId)
                    .put("iconIndex", iconIndex)
                    .put("binaryVoice", true));
        } catch (JSONException ignored) {}
    }

    /**
     * Every outgoing text message goes through here and is silently dropped when the socket is not
     * open.
     */
    private void send(JSONObject message) {
        WsClient current = socket;
        if (current != null && current.isOpen()) current.sendText(message.toString());
    }

    /**
     * Builds a one-key message; a JSONException is swallowed, so callers always get an object.
     */
    private static JSONObject json(String key, String value) {
        JSONObject out = new JSONObject();
        try { out.put(key, value); } catch (JSONException ignored) {}
        return out;
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private static List<Room> parseRooms(JSONArray array) {
        List<Room> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject roomJson = array.optJSONObject(i);
            if (roomJson != null) result.add(Room.fromJson(roomJson));
        }
        return result;
    }

    /**
     * Matches substrings case-insensitively, and the first match wins: "Room is full" is
     * lowercased to "room is full" and hits the second check. Unknown errors come back unchanged.
     */
    private static String localizeError(String error) {
        String lower = error.toLowerCase(Locale.ROOT);
        if (lower.contains("invalid room pin")) return "Неверный PIN комнаты";
        if (lower.contains("room is full")) return "В комнате уже 10 участников";
        if (lower.contains("room not found")) return "Комната уже закрыта";
        if (lower.contains("already owns")) return "Вы уже создали одну комнату";
        if (lower.contains("icon already in use")) return "Эта иконка уже занята другим участником";
        if (lower.contains("active room limit")) return "Сейчас заняты все 100 комнат";
        if (lower.contains("exactly 4")) return "PIN должен содержать ровно 4 символа";
        return error;
    }
}
