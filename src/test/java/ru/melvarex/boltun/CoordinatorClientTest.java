/*
 * Runs CoordinatorClient against the in-memory StubCoordinator to check that server refusals reach
 * Listener.onError as Russian messages, and checks Protocol framing. Each client's listener is a
 * dynamic proxy that queues only error texts and joined room ids. expect takes the next event with
 * a 5-second timeout, so each queue must produce its events in exactly this order.
 */
package ru.melvarex.boltun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public final class CoordinatorClientTest {
    private final BlockingQueue<String> owner = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> guest = new LinkedBlockingQueue<>();

    @Test public void refusalsComeBackLocalized() throws Exception {
        StubCoordinator server = StubCoordinator.launch();
        CoordinatorClient ownerClient = connect("u1", owner);
        // A 3-character PIN is neither empty nor 4 long, so creation is refused.
        ownerClient.createRoom("Арена", "123");
        expect(owner, "PIN должен содержать ровно 4 символа");
        ownerClient.createRoom("Арена", "1234");
        // The next owner event should be onJoined, which queues the new room id.
        String roomId = owner.poll(5, TimeUnit.SECONDS);
        ownerClient.createRoom("Вторая", "");
        // The same user id already owns a room, so a second one is refused.
        expect(owner, "Вы уже создали одну комнату");

        CoordinatorClient guestClient = connect("u2", guest);
        // The PIN is right, but connect gives both clients icon 1, so the join is refused for the
        // icon.
        guestClient.joinRoom(roomId, "1234");
        expect(guest, "Эта иконка уже занята другим участником");
        // An unknown room id comes back as the closed-room message.
        guestClient.joinRoom("nope", "");
        expect(guest, "Комната уже закрыта");
        ownerClient.disconnect();
        guestClient.disconnect();
        server.stop();
    }

    @Test public void voiceFramesRoundTripAndBrokenOnesAreRefused() {
        // This makes a 19-byte frame with an empty peer id.
        byte[] frame = Protocol.makeRelayVoice("room-1", 42L, new byte[] {5, 6, 7});
        Protocol.RelayVoice voice = Protocol.parseRelayVoice(frame);
        assertEquals("room-1 42 [5, 6, 7]", voice.roomId + " " + voice.sequence + " " + Arrays.toString(voice.packet));
        // 16 bytes remain, a full header with no audio, so parsing returns null.
        assertNull(Protocol.parseRelayVoice(Arrays.copyOf(frame, frame.length - 3)));
        // After 5 bytes the room length says 6 but only 3 follow, so reading underflows and
        // returns null.
        assertNull(Protocol.parseRelayVoice(Arrays.copyOf(frame, 5)));
    }

    private static CoordinatorClient connect(String userId, BlockingQueue<String> events)
            throws InterruptedException {
        CoordinatorClient client = new CoordinatorClient(userId, userId, 1, (CoordinatorClient.Listener)
                Proxy.newProxyInstance(CoordinatorClient.Listener.class.getClassLoader(),
                        new Class<?>[] {CoordinatorClient.Listener.class}, (proxy, method, args) -> {
                            if (method.getName().equals("onError")) events.add((String) args[0]);
                            if (method.getName().equals("onJoined")) events.add(((Room) args[0]).id);
                            // Every other Listener call is ignored; those methods return nothing,
                            // so null is fine.
                            return null;
                        }));
        client.connect();
        // Polls up to 250 × 20 ms = 5 s for a peer id; a timeout does not fail here, but the
        // following expect would.
        for (int i = 0; i < 250 && client.localPeerId().isEmpty(); i++) Thread.sleep(20);
        return client;
    }

    private static void expect(BlockingQueue<String> events, String event) throws InterruptedException {
        assertEquals(event, events.poll(5, TimeUnit.SECONDS));
    }
}
