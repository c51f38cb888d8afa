package ru.melvarex.boltun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private StubCoordinator server;
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();

    @Before public void startServer() throws Exception {
        server = StubCoordinator.launch();
    }

    @After public void stopServer() throws Exception {
        for (ActivityController<MainActivity> activity : activities) activity.destroy();
        server.stop();
    }

    @Test public void createJoinWithPinAndLeave() throws Exception {
        View host = start(3, "Ая");
        type(host, "Название комнаты", "Арена");
        type(host, "PIN", "1234");
        find(host, "Создать комнату").performClick();
        await(() -> find(host, "Арена  1/10") != null);

        View guest = start(5, "Бо");
        type(guest, "PIN", "0000");
        await(() -> find(guest, "🔒 Арена — Ая  1/10") != null);
        find(guest, "🔒 Арена").performClick();
        await(() -> "Неверный PIN комнаты".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        type(guest, "PIN", "1234");
        find(guest, "🔒 Арена").performClick();
        await(() -> find(guest, "Арена  2/10") != null && find(guest, "Бо (вы)") != null
                && find(guest, "Ая") != null);

        find(guest, "Выйти из комнаты").performClick();
        assertTrue(find(guest, "Создать комнату").isShown());
        assertEquals(null, find(guest, "Бо (вы)"));
    }

    View start(int icon, String nick) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        View root = controller.get().getWindow().getDecorView();
        await(() -> find(root, "Сервер подключен") != null);
        type(root, "Ник", nick);
        List<View> icons = new ArrayList<>();
        collect(root, FighterIconView.class, icons);
        icons.get(icon).performClick();
        return root;
    }

    static void type(View root, String hint, String text) {
        ((TextView) find(root, hint)).setText(text);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static View find(View root, String prefix) {
        List<View> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (View view : views) {
            TextView text = (TextView) view;
            if (text.isShown() && (text.getText().toString().startsWith(prefix)
                    || String.valueOf(text.getHint()).startsWith(prefix))) return view;
        }
        return null;
    }

    static void collect(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view)) out.add(view);
        if (!(view instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
