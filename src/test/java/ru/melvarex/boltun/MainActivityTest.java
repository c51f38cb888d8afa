/*
 * Robolectric end-to-end test with two MainActivity instances and StubCoordinator. The host
 * creates a locked room; the guest fails with a wrong PIN, then joins. A shadow microphone feeds a
 * sine only to the host, so the test can check that audio reaches playback and the guest sees the
 * host speaking, then that muting stops it. Finally the owner leaves and the room closes for the
 * guest. Views are found by visible text or hint rather than ids, and await pumps the main looper
 * so runOnUiThread posts run.
 */
package ru.melvarex.boltun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * Kept so every activity can be destroyed at the end, which disconnects its client.
     */
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();

    @Test public void lockedRoomTalkMuteAndOwnerLeaves() throws Exception {
        StubCoordinator server = StubCoordinator.launch();
        // Granted so onJoined starts recording in both activities.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicReference<Object> hostMic = new AtomicReference<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read waits 20 ms, the real length of a 960-sample frame, pacing capture
                // like a live microphone.
                LockSupport.parkNanos(20_000_000);
                // The first recorder to read claims the host slot and gets a loud sine; every
                // other recorder reads silence. The host joins first, so its recorder claims it.
                int amplitude = hostMic.compareAndSet(null, record) || hostMic.get() == record ? 8000 : 0;
                // Amplitude 8000 gives RMS about 5657 and level about 0.69, far above the speaking
                // threshold.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (amplitude * Math.sin(i * 0.1));
                return size;
            }
        });
        AtomicInteger heard = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            int peak = 0;
            // Rebuilds little-endian 16-bit samples; a buffer counts as heard when its peak
            // exceeds 1000.
            for (int i = 0; i < data.length; i += 2) peak = Math.max(peak, (data[i] & 0xff) | data[i + 1] << 8);
            if (peak > 1000) heard.incrementAndGet();
        });

        // Icons 3 and 5 differ, so the guest is not refused for its icon.
        View host = start(3, "Ая");
        type(host, "Название комнаты", "Арена");
        type(host, "PIN", "1234");
        find(host, "Создать комнату").performClick();
        // The title with 1/10 only exists on the room screen, so this proves the host entered its
        // room.
        await(() -> find(host, "Арена  1/10") != null);
        View guest = start(5, "Бо");
        // A wrong PIN is typed first so the first join attempt is refused.
        type(guest, "PIN", "0000");
        await(() -> find(guest, "🔒 Арена — Ая  1/10") != null);
        // find matches by substring, so this prefix hits the full list entry.
        find(guest, "🔒 Арена").performClick();
        await(() -> "Неверный PIN комнаты".equals(ShadowToast.getTextOfLatestToast()));
        type(guest, "PIN", "1234");
        find(guest, "🔒 Арена").performClick();
        // "Бо (вы)" appears once the guest's own status row arrives.
        await(() -> find(guest, "Арена  2/10") != null && find(guest, "Бо (вы)") != null);

        await(() -> heard.get() > 5 && find(guest, "Ая — говорит") != null);
        find(host, "Выключить микрофон").performClick();
        // Waiting for the muted label ensures the host's mute status has reached the guest before
        // counting stops.
        await(() -> find(guest, "Ая — микрофон выключен") != null);
        int before = heard.get();
        Thread.sleep(300);
        // No loud buffer may arrive in the next 300 ms.
        assertEquals(before, heard.get());

        find(host, "Выйти из комнаты").performClick();
        // Checked without await because leaving switches screens synchronously in the click
        // handler.
        assertTrue(find(host, "Создать комнату").isShown());
        await(() -> "Комната закрыта".equals(ShadowToast.getTextOfLatestToast()));
        for (ActivityController<MainActivity> activity : activities) activity.destroy();
        server.stop();
    }

    private View start(int icon, String nick) throws InterruptedException {
        // setup() runs the activity through onCreate, onStart and onResume.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(activity);
        View root = activity.get().getWindow().getDecorView();
        await(() -> find(root, "Сервер подключен") != null);
        type(root, "Ник", nick);
        ((ViewGroup) find(root, view -> view instanceof FighterIconView).getParent()).getChildAt(icon).performClick();
        return root;
    }

    private static void type(View root, String hint, String text) {
        ((TextView) find(root, hint)).setText(text);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 × 20 ms = 8 s, idling the main looper each round so posted callbacks run; the
        // final assert fails if the condition never holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View find(View root, String text) {
        // Text and hint are joined with "|", so one search finds labels, buttons and empty fields
        // by their hint; hidden screens never match.
        return find(root, view -> view instanceof TextView && view.isShown()
                && (((TextView) view).getText() + "|" + ((TextView) view).getHint()).contains(text));
    }

    /**
     * Depth-first, pre-order search that returns the first matching view, or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }
}
