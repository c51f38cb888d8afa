/*
 * Encodes and decodes the binary voice relay frame: a one-byte length and the UTF-8 peer id, a
 * one-byte length and the UTF-8 room id, an 8-byte big-endian sequence, then the audio packet up
 * to the end. Parsing returns null for any frame too short for its header or carrying no audio.
 */
package ru.melvarex.boltun;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class Protocol {
    private Protocol() {}

    static final class RelayVoice {
        final String peerId;
        final String roomId;
        final long sequence;
        final byte[] packet;

        RelayVoice(String peerId, String roomId, long sequence, byte[] packet) {
            this.peerId = peerId;
            this.roomId = roomId;
            this.sequence = sequence;
            this.packet = packet;
        }
    }

    static byte[] makeRelayVoice(String roomId, long sequence, byte[] packet) {
        // Leaves the peer id empty; the relaying side fills in the sender.
        return makeRelayVoice("", roomId, sequence, packet);
    }

    static byte[] makeRelayVoice(String peerId, String roomId, long sequence, byte[] packet) {
        byte[] peer = peerId.getBytes(StandardCharsets.UTF_8);
        byte[] room = roomId.getBytes(StandardCharsets.UTF_8);
        // Example: an empty peer id, room "room-1" (6 bytes) and a 3-byte packet give 2 + 0 + 6 +
        // 8 + 3 = 19 bytes.
        return ByteBuffer.allocate(2 + peer.length + room.length + 8 + packet.length)
                .put((byte) peer.length).put(peer)
                .put((byte) room.length).put(room)
                .putLong(sequence).put(packet).array();
    }

    static RelayVoice parseRelayVoice(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            String peerId = readString(buffer);
            String roomId = readString(buffer);
            long sequence = buffer.getLong();
            // A frame whose header is complete but has no audio bytes is refused here; truncated
            // headers throw and are refused below.
            if (!buffer.hasRemaining()) return null;
            byte[] packet = new byte[buffer.remaining()];
            buffer.get(packet);
            return new RelayVoice(peerId, roomId, sequence, packet);
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    private static String readString(ByteBuffer buffer) {
        // Masking reads the length byte as 0 to 255 rather than a negative number.
        byte[] bytes = new byte[buffer.get() & 0xff];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
