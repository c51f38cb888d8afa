package ru.melvarex.boltun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public final class ProtocolTest {
    @Test public void relayVoiceRoundTripsAndRejectsBrokenFrames() {
        byte[] packet = {5, 6, 7};
        byte[] frame = Protocol.makeRelayVoice("room-1", 42L, packet);
        Protocol.RelayVoice voice = Protocol.parseRelayVoice(frame);
        assertEquals("", voice.peerId);
        assertEquals("room-1", voice.roomId);
        assertEquals(42L, voice.sequence);
        assertArrayEquals(packet, voice.packet);
        assertEquals("peer", Protocol.parseRelayVoice(
                Protocol.makeRelayVoice("peer", "room-1", 1L, packet)).peerId);
        assertNull(Protocol.parseRelayVoice(Arrays.copyOf(frame, frame.length - packet.length)));
        assertNull(Protocol.parseRelayVoice(Arrays.copyOf(frame, 5)));
        assertNull(Protocol.parseRelayVoice(new byte[0]));
    }
}
