/*
 * Builds a two-screen interface in code: a lobby (nick, icon picker, room name, PIN, create
 * button, room list) and a room screen (title, participant rows, mute and leave buttons), toggled
 * by visibility. A generated user id, the nick and the icon persist in shared preferences and are
 * passed to a CoordinatorClient, which reports back through the Listener methods. Each callback
 * that touches views hops to the UI thread with runOnUiThread. Voice shares the same client,
 * starts when a room is joined and plays frames delivered to onVoice. The lobby must be built
 * before the client is created, because the client reads the nick field.
 */
package ru.melvarex.boltun;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

public final class MainActivity extends Activity implements CoordinatorClient.Listener {
    /**
     * Array position i is also the icon number that view draws (see showIcons), so a click on
     * position i selects icon i.
     */
    private final FighterIconView[] icons = new FighterIconView[FighterIconRenderer.ICON_COUNT];
    private SharedPreferences prefs;
    private CoordinatorClient client;
    private Voice voice;
    private TextView status;
    private TextView roomTitle;
    private EditText nick;
    private EditText pin;
    private LinearLayout lobby;
    private LinearLayout roomList;
    private LinearLayout roomScreen;
    private LinearLayout participants;
    private int iconIndex;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("boltun", MODE_PRIVATE);
        // A fresh UUID is the default on every launch but is only kept when nothing is stored, so
        // the first launch fixes the id and later launches reuse it.
        String userId = prefs.getString("userId", UUID.randomUUID().toString());
        prefs.edit().putString("userId", userId).apply();
        iconIndex = prefs.getInt("icon", 0);
        LinearLayout root = column();
        root.setBackgroundColor(getColor(R.color.boltun_window));
        status = label(root, "");
        status.setTextColor(getColor(R.color.boltun_accent));
        // Both screens go into one root below the status label; buildRoom hides its screen, so the
        // lobby shows first.
        buildLobby(root);
        buildRoom(root);
        setContentView(root);
        // At this point the nick field holds the saved nick or the default, untrimmed.
        client = new CoordinatorClient(userId, nick.getText().toString(), iconIndex, this);
        voice = new Voice(client);
        client.connect();
        // The request result is not awaited; if the permission is still missing at join time,
        // onJoined skips voice.start and the user only listens.
        if (!micGranted()) requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
    }

    @Override protected void onDestroy() {
        client.disconnect();
        voice.stop();
        super.onDestroy();
    }

    private void buildLobby(LinearLayout root) {
        lobby = add(root, column());
        nick = field(lobby, "Ник");
        nick.setText(prefs.getString("nick", "Игрок"));
        // Fires on both gaining and losing focus, so the nick is saved and pushed to the client
        // either way.
        nick.setOnFocusChangeListener((v, focused) -> saveIdentity());
        LinearLayout iconRow = add(lobby, new LinearLayout(this));
        for (int i = 0; i < icons.length; i++) {
            int index = i;
            icons[i] = new FighterIconView(this);
            icons[i].setOnClickListener(v -> { iconIndex = index; saveIdentity(); });
            // Zero width with weight 1 splits the row evenly among the icons, each 36dp high.
            iconRow.addView(icons[i], new LinearLayout.LayoutParams(0, dp(36), 1f));
        }
        showIcons();
        EditText roomName = field(lobby, "Название комнаты");
        // One PIN field serves both creating a room and joining a listed one (see onRooms); its
        // text is sent as typed.
        pin = field(lobby, "PIN (пусто или 4 символа)");
        button(lobby, "Создать комнату", v -> {
            // Saving first makes the client carry the current nick and icon when the room is
            // created.
            saveIdentity();
            client.createRoom(roomName.getText().toString(), pin.getText().toString());
        });
        // The room list sits inside the lobby, so it is hidden with it; onRooms refills it.
        roomList = add(lobby, column());
    }

    private void buildRoom(LinearLayout root) {
        roomScreen = add(root, column());
        roomScreen.setVisibility(View.GONE);
        roomTitle = label(roomScreen, "");
        participants = add(roomScreen, column());
        button(roomScreen, "Выключить микрофон", v -> {
            // The recording thread reads this flag on every frame; the server learns the change
            // only through Voice's next periodic status.
            voice.muted = !voice.muted;
            ((Button) v).setText(voice.muted ? "Включить микрофон" : "Выключить микрофон");
        });
        button(roomScreen, "Выйти из комнаты", v -> {
            // Stopping voice first ends the mic loop and releases playback before the client
            // leaves and the lobby returns.
            voice.stop();
            client.leaveRoom();
            showRoom(false);
        });
    }

    private void saveIdentity() {
        // Trimmed here, so a nick of spaces is stored and sent as an empty string.
        String name = nick.getText().toString().trim();
        prefs.edit().putString("nick", name).putInt("icon", iconIndex).apply();
        client.updateIdentity(name, iconIndex);
        showIcons();
    }

    private boolean micGranted() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void showIcons() {
        for (int i = 0; i < icons.length; i++) icons[i].setIcon(i, i == iconIndex);
    }

    private void showRoom(boolean inRoom) {
        lobby.setVisibility(inRoom ? View.GONE : View.VISIBLE);
        roomScreen.setVisibility(inRoom ? View.VISIBLE : View.GONE);
        // Rows are cleared on both entering and leaving, so rows from a previous room never
        // linger.
        participants.removeAllViews();
    }

    private void showTitle(Room room) {
        // Two spaces before the count, e.g. "Арена  1/10", the exact text the UI test waits for.
        roomTitle.setText(room.name + "  " + room.peerCount + "/" + room.maxPeers);
    }

    @Override public void onConnectionChanged(boolean connected, String text) {
        // Only the text is shown; the connected flag is not used.
        runOnUiThread(() -> status.setText(text));
    }

    @Override public void onRooms(List<Room> rooms) {
        runOnUiThread(() -> {
            // The list is rebuilt from scratch on every update.
            roomList.removeAllViews();
            for (Room room : rooms) {
                TextView item = label(roomList, (room.locked ? "🔒 " : "") + room.name + " — "
                        + room.hostNick + "  " + room.peerCount + "/" + room.maxPeers);
                item.setOnClickListener(v -> {
                    saveIdentity();
                    // The PIN is read at click time, so it can be typed after the list appears.
                    client.joinRoom(room.id, pin.getText().toString());
                });
            }
        });
    }

    @Override public void onJoined(Room room) {
        runOnUiThread(() -> {
            showRoom(true);
            showTitle(room);
            // An initial status (not speaking, level 0) is sent so a participant row appears
            // before any audio level arrives.
            client.sendStatus(voice.muted, false, 0);
            if (micGranted()) voice.start();
        });
    }

    @Override public void onRoomUpdated(Room room) {
        runOnUiThread(() -> showTitle(room));
    }

    @Override public void onVoice(Protocol.RelayVoice relayVoice) {
        // Not posted to the UI thread: play is synchronized and writes audio on the calling
        // thread.
        voice.play(relayVoice);
    }

    @Override public void onPeerStatus(String peerId, String peerNick, int icon,
                                       boolean muted, boolean speaking, float level) {
        runOnUiThread(() -> {
            // Rows are keyed by peer id through the view tag and created on the first status from
            // that peer.
            LinearLayout row = participants.findViewWithTag(peerId);
            if (row == null) {
                row = add(participants, new LinearLayout(this));
                row.setTag(peerId);
                row.addView(new FighterIconView(this), dp(36), dp(36));
                label(row, "");
                // The casts below rely on this child order: icon, label, level meter.
                row.addView(new LevelMeterView(this), new LinearLayout.LayoutParams(0, dp(12), 1f));
            }
            // The own row gets a highlighted icon and the "(вы)" suffix; in the label, muted wins
            // over speaking.
            boolean own = peerId.equals(client.localPeerId());
            ((FighterIconView) row.getChildAt(0)).setIcon(icon, own);
            ((TextView) row.getChildAt(1)).setText(peerNick + (own ? " (вы)" : "")
                    + (muted ? " — микрофон выключен" : speaking ? " — говорит" : ""));
            ((LevelMeterView) row.getChildAt(2)).setLevel(level);
        });
    }

    @Override public void onError(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Returns the view it added so callers can create, attach and keep it in one expression.
     */
    private <T extends View> T add(LinearLayout parent, T view) {
        parent.addView(view);
        return view;
    }

    private TextView label(LinearLayout parent, String text) {
        TextView view = add(parent, new TextView(this));
        view.setText(text);
        view.setTextColor(getColor(R.color.boltun_text));
        return view;
    }

    private EditText field(LinearLayout parent, String hint) {
        EditText view = add(parent, new EditText(this));
        view.setHint(hint);
        view.setTextColor(getColor(R.color.boltun_text));
        return view;
    }

    private void button(LinearLayout parent, String text, View.OnClickListener listener) {
        Button view = add(parent, new Button(this));
        view.setText(text);
        view.setOnClickListener(listener);
    }

    private int dp(int value) {
        // Example: at density 2.0, dp(36) gives 72 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
