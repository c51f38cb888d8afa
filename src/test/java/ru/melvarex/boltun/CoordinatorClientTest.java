package ru.melvarex.boltun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public final class CoordinatorClientTest {
    private StubCoordinator server;
    private final List<CoordinatorClient> clients = new ArrayList<>();

    @Before public void startServer() throws Exception {
        server = StubCoordinator.launch();
    }

    @After public void stopServer() throws Exception {
        for (CoordinatorClient client : clients) client.disconnect();
        server.stop();
    }

    @Test public void createdRoomIsListedAndCreateErrorsAreLocalized() throws Exception {
        Recorder owner = new Recorder();
        CoordinatorClient ownerClient = connect("u1", "Ая", 1, owner);
        ownerClient.createRoom("Арена", "12");
        owner.expect("error PIN должен содержать ровно 4 символа");
        ownerClient.createRoom("Арена", "1234");
        owner.expect("joined Арена");
        ownerClient.createRoom("Вторая", "");
        owner.expect("error Вы уже создали одну комнату");
        Recorder guest = new Recorder();
        connect("u2", "Бо", 2, guest).requestRooms();
        guest.expect("room Арена Ая 1/10 locked");
    }

    @Test public void joinChecksThenStatusVoiceAndClose() throws Exception {
        Recorder owner = new Recorder();
        CoordinatorClient ownerClient = connect("u1", "Ая", 1, owner);
        ownerClient.createRoom("Арена", "1234");
        String roomId = owner.expect("joined ").split(" ")[2];
        Recorder guest = new Recorder();
        CoordinatorClient guestClient = connect("u2", "Бо", 1, guest);
        guestClient.joinRoom(roomId, "0000");
        guest.expect("error Неверный PIN комнаты");
        guestClient.joinRoom(roomId, "1234");
        guest.expect("error Эта иконка уже занята другим участником");
        guestClient.joinRoom("nope", "");
        guest.expect("error Комната уже закрыта");
        guestClient.updateIdentity("Бо", 2);
        guestClient.joinRoom(roomId, "1234");
        guest.expect("joined Арена");

        guestClient.sendStatus(true, false, 0.5f);
        String status = "peer " + guestClient.localPeerId() + " Бо 2 true false 0.5";
        owner.expect(status);
        guest.expect(status);
        guestClient.sendVoice(7, new byte[] {1, 2, 3});
        owner.expect("voice " + guestClient.localPeerId() + " 7 [1, 2, 3]");

        ownerClient.leaveRoom();
        guest.expect("error Комната закрыта");
    }

    private CoordinatorClient connect(String userId, String nick, int icon, Recorder recorder)
            throws InterruptedException {
        CoordinatorClient client = new CoordinatorClient(userId, nick, icon, recorder);
        clients.add(client);
        client.connect();
        recorder.expect("connection true Сервер подключен");
        for (int i = 0; i < 100 && client.localPeerId().isEmpty(); i++) Thread.sleep(20);
        assertFalse(client.localPeerId().isEmpty());
        return client;
    }

    private static final class Recorder implements CoordinatorClient.Listener {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        String expect(String prefix) throws InterruptedException {
            for (String event; (event = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (event.startsWith(prefix)) return event;
            }
            fail("no event " + prefix);
            return null;
        }

        @Override public void onConnectionChanged(boolean connected, String status) {
            events.add("connection " + connected + " " + status);
        }

        @Override public void onRooms(List<Room> rooms) {
            for (Room room : rooms) {
                events.add("room " + room.name + " " + room.hostNick + " " + room.peerCount + "/"
                        + room.maxPeers + (room.locked ? " locked" : ""));
            }
        }

        @Override public void onJoined(Room room) {
            events.add("joined " + room.name + " " + room.id);
        }

        @Override public void onRoomUpdated(Room room) {}

        @Override public void onVoice(Protocol.RelayVoice voice) {
            events.add("voice " + voice.peerId + " " + voice.sequence + " " + Arrays.toString(voice.packet));
        }

        @Override public void onPeerStatus(String peerId, String nick, int iconIndex,
                                           boolean muted, boolean speaking, float level) {
            events.add("peer " + peerId + " " + nick + " " + iconIndex + " " + muted + " " + speaking + " " + level);
        }

        @Override public void onError(String message) {
            events.add("error " + message);
        }
    }
}
