/*
 * Records mono 16-bit PCM at 48 kHz in 960-sample (20 ms) frames on its own thread, Opus-encodes
 * each frame with Concentus and passes it to the client, reporting status every tenth frame. play
 * decodes relayed packets with one decoder per peer id and writes them to one lazily created
 * AudioTrack. The recording loop runs only while the mic field points at its own thread, so stop,
 * or a new start, ends it after the current read. play and stop synchronize on this object, so the
 * track is not released during a write.
 */
package ru.melvarex.boltun;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Voice {
    private static final int RATE = 48000;
    private static final int FRAME = 960;

    private final CoordinatorClient client;
    private final Map<String, OpusDecoder> decoders = new HashMap<>();
    private AudioTrack track;
    private volatile Thread mic;
    /**
     * Written from the UI thread and read by the recording thread on each frame, hence volatile.
     */
    volatile boolean muted;

    Voice(CoordinatorClient client) {
        this.client = client;
    }

    void start() {
        mic = new Thread(this::record);
        mic.start();
    }

    private void record() {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, FRAME * 8);
        short[] pcm = new short[FRAME];
        // 1275 bytes is the largest single Opus frame, so any encoded 20 ms frame fits.
        byte[] packet = new byte[1275];
        try {
            OpusEncoder encoder = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            record.startRecording();
            // The sequence counts every frame, muted ones included, so it rises while muted even
            // though nothing is sent.
            for (long sequence = 0; mic == Thread.currentThread(); sequence++) {
                if (record.read(pcm, 0, FRAME) != FRAME) break;
                double sum = 0;
                for (short sample : pcm) sum += sample * sample;
                // The level is RMS over the frame divided by 8192 and capped at 1; a sine of
                // amplitude 8000 has RMS of about 5657, giving 0.69, well above the 0.05 speaking
                // threshold.
                float level = (float) Math.min(1, Math.sqrt(sum / FRAME) / 8192);
                boolean speaking = !muted && level > 0.05f;
                if (!muted) {
                    int size = encoder.encode(pcm, 0, FRAME, packet, 0, packet.length);
                    client.sendVoice(sequence, Arrays.copyOf(packet, size));
                }
                // Every tenth 20 ms frame means a status every 200 ms; while muted, the level is
                // reported as 0 and speaking as false.
                if (sequence % 10 == 0) client.sendStatus(muted, speaking, muted ? 0 : level);
            }
        } catch (OpusException ignored) {
        } finally {
            // Runs on every exit, whether the loop stopped or the encoder threw, so the recorder
            // is always released.
            record.release();
        }
    }

    synchronized void play(Protocol.RelayVoice voice) {
        try {
            OpusDecoder decoder = decoders.get(voice.peerId);
            // Each peer keeps its own decoder because Opus decoding depends on that stream's
            // earlier packets.
            if (decoder == null) decoders.put(voice.peerId, decoder = new OpusDecoder(RATE, 1));
            // 11520 bytes hold 5760 samples (FRAME * 6), 120 ms, the longest Opus frame; decode
            // returns samples per channel, hence samples * 2 bytes below.
            byte[] pcm = new byte[FRAME * 12];
            int samples = decoder.decode(voice.packet, 0, voice.packet.length, pcm, 0, FRAME * 6, false);
            // Created on the first packet and again after stop; its buffer is 15360 bytes, 160 ms.
            if (track == null) {
                track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, FRAME * 16, AudioTrack.MODE_STREAM);
                track.play();
            }
            track.write(pcm, 0, samples * 2);
        } catch (OpusException ignored) {}
    }

    synchronized void stop() {
        // Clearing the field ends the recording loop; the decoders are kept for the next session.
        mic = null;
        if (track != null) track.release();
        track = null;
    }
}
