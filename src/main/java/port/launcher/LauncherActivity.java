/*
 * Runs the launcher screen: four tabs (Game, Graphics, Controls, About) built by buildPage on top
 * of KitActivity, with settings kept in ini files under the app's external files directory. A game
 * file picked on the Game tab comes back through onActivityResult and is handed to
 * Converter.start. While a run is going, the tick runnable reads the static Converter.current
 * every 250 ms and updates the progress views. Readiness is judged from game.pck together with the
 * JSON status file, and onResume starts a re-conversion when the stored payload hash no longer
 * matches this APK's. Graphics values are resolved from a named preset row plus per-key overrides,
 * and the page shows which preset the result still equals.
 */
package port.launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

import port.touch.Ini;

/**
 * The control panel and the entrance to the game. Tabs: Game
 * (setup progress, Play, pick the game file), Graphics, Controls, About.
 *
 * The conversion itself runs in Converter; this screen only shows whatever
 * the converter is doing right now.
 */
public class LauncherActivity extends KitActivity {
    /**
     * Must differ from LogExport.REQ_SAVE, the request code that onActivityResult uses for the log
     * export.
     */
    static final int REQ_GAME_FILE = 1;
    /**
     * Launched by class name inside this app when Play is tapped; it is only reachable once
     * gameReady is true.
     */
    static final String GAME_ACTIVITY = "com.godot.game.GodotApp";
    // Opened in the browser from the Game and About tabs.
    static final String STEAM_URL = "https://store.steampowered.com/app/4108000/";

    // Preset value tables, one column per key in PRESET_KEYS.
    static final String[] PRESET_KEYS = {"shadow_distance", "omni_shadows",
            "shadow_softness", "shadow_refresh", "render_scale",
            "min_render_scale", "fps_cap", "lod_threshold", "lod_bias_cap"};
    /**
     * Rows are indexed like PRESET_NAMES and PRESET_IDS (0 high, 1 medium, 2 low), and each row's
     * column order must follow PRESET_KEYS. For example, PRESETS[2][6] is the low preset's
     * fps_cap, "30". Reordering either array without the other silently mixes up settings.
     */
    static final String[][] PRESETS = {
            // high: the PC look
            {"0", "cube", "2", "1", "1.00", "1.00", "60", "1", "0"},
            // medium: practically the PC image, cheaper lamp shadows
            {"0", "paraboloid", "2", "2", "1.00", "0.75", "60", "1", "0"},
            // low: hard shadows only near the camera, 30 fps
            {"16", "paraboloid", "0", "3", "1.00", "0.50", "30", "4", "1"},
    };
    static final String[] PRESET_NAMES = {"High", "Medium", "Low"};
    static final String[] PRESET_IDS = {"high", "medium", "low"};

    /**
     * Assigned before super.onCreate, so they are already set if the superclass's onCreate reaches
     * any method here that reads them.
     */
    File root, config, gamePck, statusFile;
    /**
     * Bound to the main looper, so tick runs on the UI thread and may touch views and window flags
     * directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Stay null until a Game page is built during a run, and afterwards may point at views no
     * longer on screen; tick checks isAttachedToWindow before writing to them.
     */
    private ProgressBar progBar;
    private TextView progPhase, progDetail;

    @Override
    protected void onCreate(Bundle b) {
        root = getExternalFilesDir(null);
        config = new File(root, "config");
        config.mkdirs();
        gamePck = new File(root, "game.pck");
        statusFile = new File(root, "convert_status.json");
        super.onCreate(b);
    }

    @Override protected String title() { return "Party Port"; }
    @Override protected String subtitle() {
        return "Play your own copy of Machine Party · " + appVersion();
    }
    @Override protected String[] tabs() {
        return new String[]{"Game", "Graphics", "Controls", "About"};
    }

    @Override protected void buildPage(int index) {
        switch (index) {
            case 0: gamePage(); break;
            case 1: graphicsPage(); break;
            case 2: controlsPage(); break;
            default: aboutPage(); break;
        }
    }

    // ---- files & state ----

    Ini graphics() { return new Ini(new File(config, "graphics.ini")); }
    Ini controls() { return new Ini(new File(config, "controls.ini")); }

    /**
     * Any exception (file missing, unreadable, or not valid JSON) yields null, which callers read
     * as "no status yet".
     */
    JSONObject status() {
        try (FileInputStream in = new FileInputStream(statusFile)) {
            return new JSONObject(new String(readAll(in),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs both the converted file and a status whose state is "done"; a missing file, an "error"
     * state or an unreadable status all count as not ready.
     */
    boolean gameReady() {
        JSONObject s = status();
        return gamePck.exists() && s != null && "done".equals(s.optString("state"));
    }

    /**
     * Null means no run has been started in this process. A finished run stays in
     * Converter.current with a state other than "running", so this returns false for it.
     */
    static boolean converting() {
        Converter c = Converter.current;
        return c != null && "running".equals(c.state);
    }

    /** Whether the set-up scripts still match what this APK expects. */
    boolean scriptsCurrent() {
        // A missing status file gives false. In onResume this is only checked after gameReady has
        // passed, so there a false result means the stored payload hash differs from this APK's.
        JSONObject s = status();
        return s != null && Converter.payloadHash(this).equals(s.optString("payload"));
    }

    @Override protected void onResume() {
        super.onResume();
        // An APK update with new scripts re-converts the already placed game
        // file itself; the user does not have to find the .pck again.
        if (!converting() && gameReady() && !scriptsCurrent()) {
            // Refreshes from the already placed game.pck, then redraws the Game tab so its
            // progress section appears.
            Converter.refresh(this, gamePck, statusFile);
            show(0);
        }
        // Removing before posting keeps exactly one polling chain. Posting twice would run two
        // chains and double the rate. The screen-on flag means a run was followed but its end not
        // yet seen (it ended while paused): one tick then redraws the page and clears the flag.
        ui.removeCallbacks(tick);
        if (converting() || (getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) ui.post(tick);
    }

    /**
     * Polling stops while paused, but the keep-screen-on flag stays set if a run was being
     * followed. onResume reads that flag to post one more tick and catch an end that happened in
     * the background.
     */
    @Override protected void onPause() {
        super.onPause();
        ui.removeCallbacks(tick);
    }

    /** Polls the converter's state while the page is visible. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            Converter c = Converter.current;
            if (c == null) return;
            if (!"running".equals(c.state)) {
                // Finished (or failed): redraw the page once.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if ("done".equals(c.state)) toast("The game is ready.");
                show(tab);
                return;
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // While another tab is shown, the progress views are detached and the update is
            // skipped, but the chain keeps polling so the end of the run still triggers a redraw.
            if (progBar != null && progBar.isAttachedToWindow()) {
                progPhase.setText(c.phase);
                progDetail.setText(c.detail);
                progBar.setProgress(Math.round(c.fraction * 1000f));
            }
            ui.postDelayed(this, 250);
        }
    };

    // ---- Game tab ----

    void gamePage() {
        // A running conversion wins over an older "done" status, so the page never offers Play
        // while a conversion is going.
        boolean converting = converting();
        boolean ready = !converting && gameReady();
        JSONObject state = status();

        LinearLayout c = card();
        c.addView(text("Machine Party", 20, TEXT, true));
        c.addView(text("Party games for up to 4 players: on one device with touch "
                + "controls and controllers, or together on several phones and PCs.",
                13, SECONDARY, false));
        c.addView(space(12));
        // Colour follows the same three cases as the label: green when ready, the accent while
        // converting, and the warning colour otherwise.
        c.addView(statusLine("Game",
                converting ? "setting up..." : ready ? "ready" : "not set up yet",
                ready ? 0xFF34C77B : converting ? ACCENT : WARNING));
        c.addView(space(16));

        // During a run, the page shows only the title card with live progress and returns early,
        // so neither the file picker nor the other cards can be used mid-run. Polling is restarted
        // here because this branch is also reached from show(0) right after a run starts.
        if (converting) {
            Converter run = Converter.current;
            progPhase = text(run.phase, 15, TEXT, true);
            c.addView(progPhase);
            progBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progBar.setMax(1000);
            progBar.setProgress(Math.round(run.fraction * 1000f));
            progBar.setProgressTintList(ColorStateList.valueOf(ACCENT));
            progBar.setProgressBackgroundTintList(ColorStateList.valueOf(FIELD));
            c.addView(progBar, fullWidth(20));
            progDetail = text(run.detail, 12, SECONDARY, false);
            c.addView(progDetail);
            c.addView(text("Keep the app open. Everything stays on this phone.",
                    12, SECONDARY, false));
            content.addView(c);
            ui.removeCallbacks(tick);
            ui.post(tick);
            return;
        }

        // Disabled unless ready, so the game activity is never launched without a converted game
        // file.
        Button play = button(ready ? "▶  Play" : "Set up the game first",
                ready ? 0xFFE5393B : FIELD);
        play.setTextSize(18);
        play.setEnabled(ready);
        play.setOnClickListener(v -> startActivity(
                new Intent().setClassName(this, GAME_ACTIVITY)));
        c.addView(play, fullWidth(56));
        content.addView(c);

        // A new pick deletes the status file before starting, so this card only shows the most
        // recent failed run's message.
        if (state != null && "error".equals(state.optString("state"))) {
            LinearLayout e = card();
            e.addView(header("Last setup failed"));
            e.addView(warning(state.optString("message")));
            content.addView(e);
        }

        LinearLayout g = card();
        g.addView(header("Your game file"));
        g.addView(text("You need your own copy of Machine Party from Steam. On "
                + "your PC, open the game's folder (Steam: right-click the game > "
                + "Manage > Browse local files), go into \"Machine Party_Windows\", "
                + "copy \"Machine Party.pck\" to this phone, then pick it here. The "
                + "app checks it and converts it for the phone. Nothing is uploaded "
                + "anywhere.", 13, SECONDARY, false));
        g.addView(space(8));
        Button pick = button(ready ? "Set up again from a game file…"
                : "Pick Machine Party.pck…", ready ? FIELD : ACCENT);
        // Accepts any MIME type so that the .pck file can be selected; the result is handled in
        // onActivityResult under REQ_GAME_FILE.
        pick.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                REQ_GAME_FILE));
        g.addView(pick, fullWidth(48));
        g.addView(space(6));
        g.addView(text("Needs about 0.8 GB free while setting up, 0.7 GB afterwards. "
                + "The picked file is only read; you can delete it afterwards.",
                11, SECONDARY, false));
        g.addView(space(8));
        Button steam = button("Get Machine Party on Steam", FIELD);
        steam.setOnClickListener(v -> openSteam());
        g.addView(steam, fullWidth(44));
        content.addView(g);

        // Captured by the watcher below. Every edit stores the trimmed name with '=' and ';'
        // removed; for example, "A=b; c " is stored as "Ab c". The length filter caps input at 24
        // characters before that.
        Ini multiplayer = new Ini(new File(config, "multiplayer.ini"));
        LinearLayout mp = card();
        mp.addView(header("Multiplayer"));
        mp.addView(text("Your name", 15, TEXT, false));
        EditText nick = new EditText(this);
        nick.setSingleLine(true);
        nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        nick.setText(multiplayer.get("nickname", ""));
        nick.setHint("Player");
        nick.setTextColor(TEXT);
        nick.setHintTextColor(SECONDARY);
        nick.setBackground(round(FIELD, 10));
        nick.setPadding(dp(12), dp(10), dp(12), dp(10));
        nick.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                save(() -> multiplayer.set("nickname", s.toString().replace("=", "")
                        .replace(";", "").trim()));
            }
        });
        mp.addView(nick, fullWidth(48));
        mp.addView(toggle(multiplayer, "lan", "Games on this Wi-Fi", "on", "off", "on",
                "Host: other phones on the same Wi-Fi see your game under "
                        + "Join. Join: lists the games hosted nearby."));
        mp.addView(toggle(multiplayer, "chat", "Text chat", "on", "off", "on",
                "A CHAT button in the lobby and during online games."));
        mp.addView(toggle(multiplayer, "voice", "Voice chat", "on", "off", "on",
                "A mic button next to CHAT. The mic starts off; Android asks "
                        + "for the microphone the first time. Pick the microphone "
                        + "(phone, wired, USB or Bluetooth headset) with MIC: in the chat box."));
        mp.addView(choice(multiplayer, "voice_mode", "Talk", new String[]{"toggle", "hold"},
                new String[]{"Tap to switch", "Hold to talk"}, "toggle",
                "Tap to switch: while the mic is on you are only sent when "
                        + "you speak. Hold to talk: sent while you hold the button."));
        mp.addView(choice(multiplayer, "voice_volume", "Voice volume",
                new String[]{"0.5", "1.0", "1.5", "2.0"},
                new String[]{"50%", "100%", "150%", "200%"}, "1.0",
                "How loud the other players are."));
        mp.addView(text("Up to 4 players: on this device (touch and controllers), "
                + "on other phones and PCs running Party Port, or both. In the "
                + "game: Start > Host, then share the room code (the lobby's copy "
                + "button), or Join. Games are played directly between the devices "
                + "(the host connects everyone); never through Steam or the game's "
                + "online services. As in any direct game, the players can see "
                + "each other's network address.", 11, SECONDARY, false));
        content.addView(mp);

        LinearLayout logs = card();
        logs.addView(header("Something went wrong?"));
        logs.addView(text("Export logs asks where to save a zip with the game's "
                + "logs, your settings and your phone's model. Send it with what "
                + "happened (which minigame, how many players, Wi-Fi or mobile "
                + "data). It contains no game files.", 12, SECONDARY, false));
        logs.addView(space(8));
        Button export = button("Export logs", FIELD);
        export.setOnClickListener(v -> LogExport.run(this));
        logs.addView(export, fullWidth(44));
        content.addView(logs);
    }

    /**
     * If starting the view intent throws (for example, when nothing can open the link), the URL is
     * shown in a toast instead.
     */
    void openSteam() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STEAM_URL)));
        } catch (Exception e) {
            toast(STEAM_URL);
        }
    }

    /**
     * Handles two request codes. The log-export save location is passed to LogExport. A successful
     * game-file pick starts a conversion. A cancelled or empty result for either one does nothing.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Where to save the exported logs.
        if (requestCode == LogExport.REQ_SAVE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                LogExport.save(this, data.getData());
            }
            return;
        }
        if (requestCode != REQ_GAME_FILE || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        // Deleting first makes gameReady false and hides the old error card while the new run
        // starts.
        statusFile.delete(); // drop the old state before the new run
        Converter.start(this, data.getData(), gamePck, statusFile);
        // Redraws the Game tab, which shows progress and starts polling if the converter now
        // reports running.
        show(0);
    }

    // ---- Graphics tab ----

    static int basePreset(Ini g) {
        String name = g.get("preset", "auto").toLowerCase(Locale.ROOT);
        for (int i = 0; i < PRESET_IDS.length; i++) if (PRESET_IDS[i].equals(name)) return i;
        return 1; // "auto" counts as medium
    }

    /**
     * An explicit value in the file overrides the preset, and an empty or missing one takes the
     * column from the base preset's row. For example, with preset=low and no fps_cap, the result
     * is "30". settingIndex must be a valid PRESET_KEYS index.
     */
    static String value(Ini g, int settingIndex) {
        String v = g.get(PRESET_KEYS[settingIndex], "");
        return v.isEmpty() ? PRESETS[basePreset(g)][settingIndex] : v;
    }

    /**
     * Numbers compare with a 0.001 tolerance, so "1" equals "1.00". If either side is not a
     * number, they compare as case-insensitive text, so "Cube" equals "cube".
     */
    static boolean sameValue(String a, String b) {
        try {
            return Math.abs(Double.parseDouble(a) - Double.parseDouble(b)) < 0.001;
        } catch (NumberFormatException e) {
            return a.equalsIgnoreCase(b);
        }
    }

    /**
     * Returns -1 for a custom mix. Example: preset=low with fps_cap=60. Low fails at fps_cap. High
     * and medium fail at shadow_distance, whose resolved value "16" comes from the low row and
     * does not equal their "0". The result is -1.
     */
    static int currentPreset(Ini g) {
        // The preset the file names is checked first, so a config matching
        // several presets keeps the one the file names.
        for (int preset : new int[]{basePreset(g), 0, 1, 2}) {
            boolean match = true;
            for (int i = 0; i < PRESET_KEYS.length && match; i++)
                match = sameValue(value(g, i), PRESETS[preset][i]);
            if (match) return preset;
        }
        return -1;
    }

    LinearLayout presetCard(Ini g) {
        LinearLayout c = card();
        c.addView(header("Graphics preset"));
        int current = currentPreset(g);
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(6), 0, 0);
        for (int i = 0; i < PRESET_NAMES.length; i++) {
            final int preset = i;
            boolean selected = i == current;
            TextView b = text(PRESET_NAMES[i], 13, selected ? Color.WHITE : SECONDARY, true);
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(10), dp(8), dp(10), dp(8));
            b.setBackground(round(selected ? ACCENT : FIELD, 10));
            // Writes the preset id and all nine keys explicitly, then redraws, so the new config
            // equals that row and currentPreset selects it.
            b.setOnClickListener(vv -> save(() -> {
                g.set("preset", PRESET_IDS[preset]);
                for (int j = 0; j < PRESET_KEYS.length; j++)
                    g.set(PRESET_KEYS[j], PRESETS[preset][j]);
                show(tab);
            }));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            p.setMargins(i == 0 ? 0 : dp(4), 0, 0, 0);
            row.addView(b, p);
        }
        c.addView(row);
        // Index -1 from currentPreset falls through to the Custom text.
        c.addView(text(current == 0
                ? "High: the PC look. Only for the fastest phones, and heavy with 4 players."
                : current == 1
                ? "Medium: looks practically like the PC; cheaper lamp shadows, moving shadows every 2nd frame, resolution drops a little only when the phone cannot keep up (the default)."
                : current == 2
                ? "Low: shadows only near the camera, hard shadows, simpler distant objects, 30 fps and dynamic resolution. For mid-range and older phones."
                : "Custom: your own mix of the settings below. Pick a preset to start over from it.",
                12, SECONDARY, false));
        return c;
    }

    /**
     * key must be one of PRESET_KEYS, otherwise indexOf gives -1 and value indexes out of range.
     * The loop swaps the resolved value for the option's own spelling so that choice can match it,
     * e.g. a stored "1" becomes "1.00" for render_scale. A value matching no option is passed
     * through unchanged.
     */
    View setting(Ini g, String key, String title, String[] values, String[] labels, String hint) {
        String current = value(g, Arrays.asList(PRESET_KEYS).indexOf(key));
        for (String v : values) if (sameValue(v, current)) current = v;
        return choice(g, key, title, values, labels, current, hint);
    }

    void graphicsPage() {
        Ini g = graphics();
        content.addView(presetCard(g));

        LinearLayout picture = card();
        picture.addView(header("Picture"));
        picture.addView(setting(g, "render_scale", "3D resolution",
                new String[]{"1.00", "0.85", "0.70", "0.50"},
                new String[]{"100%", "85%", "70%", "50%"},
                "100% is the game's own picture. Menus and text always stay sharp."));
        picture.addView(setting(g, "omni_shadows", "Lamp shadows",
                new String[]{"cube", "paraboloid"},
                new String[]{"Exact (PC)", "Fast"},
                "Fast draws each lamp's shadow in 2 passes instead of 6; the "
                        + "difference is hard to see. The biggest saving in split screen."));
        picture.addView(setting(g, "shadow_distance", "Shadow distance",
                new String[]{"0", "24", "16", "12"},
                new String[]{"All", "24 m", "16 m", "12 m"},
                "Lights keep lighting everywhere; their shadows are drawn only this far from the camera. Never applied in Knife at the Office, where shadows hide players."));
        picture.addView(setting(g, "shadow_softness", "Shadow edges",
                new String[]{"0", "1", "2", "3"},
                new String[]{"Hard", "1", "2 (PC)", "3"},
                "Hard edges save GPU work; higher is softer and costs more."));
        picture.addView(setting(g, "shadow_refresh", "Moving shadows",
                new String[]{"1", "2", "3", "4"},
                new String[]{"Every frame", "2nd", "3rd", "4th"},
                "Every frame is the PC. Less often is faster; moving shadows trail a little."));
        picture.addView(setting(g, "lod_bias_cap", "Object detail",
                new String[]{"0", "1"}, new String[]{"Full", "Reduced"},
                "Reduced uses simpler versions of distant objects, also in shadows."));
        content.addView(picture);

        LinearLayout perf = card();
        perf.addView(header("Performance"));
        perf.addView(setting(g, "fps_cap", "Frame rate limit",
                new String[]{"60", "30"}, new String[]{"60 fps", "30 fps"},
                "30 fps runs much cooler and saves battery."));
        perf.addView(setting(g, "min_render_scale", "Dynamic resolution",
                new String[]{"1.00", "0.75", "0.50"},
                new String[]{"Off", "Down to 75%", "Down to 50%"},
                "When the phone cannot keep up, moving shadows are redrawn less "
                        + "often first, then the 3D resolution drops this far; "
                        + "both come back when there is room."));
        content.addView(perf);

        LinearLayout overlay = card();
        overlay.addView(header("Performance overlay"));
        overlay.addView(toggle(g, "perf_overlay", "Show the overlay", "on", "off", "off",
                "A list in the top left corner, one value per line. Useful "
                        + "when reporting how the game runs."));
        // Each row holds the ini key, the label, the default ("on" or "off") and the hint, in that
        // order.
        String[][] lines = {
                {"perf_fps", "FPS", "on", "Frames per second, and the 1% low (the slowest moments) of the last 10 s."},
                {"perf_frametime", "FRAME", "on", "Average time per frame, and the slowest frame of the last 10 s."},
                {"perf_cpu", "CPU", "off", "Processor time per frame (game logic and preparing the picture)."},
                {"perf_gpu", "GPU", "off", "Graphics chip time per frame."},
                {"perf_resolution", "RES", "off", "The 3D resolution right now (dynamic resolution lowers it when needed)."},
                {"perf_drawcalls", "DRAWS", "off", "Draw calls per frame: how much the scene asks of the phone."},
                {"perf_memory", "MEM", "off", "Memory used by the game, and video memory."},
                {"perf_ping", "PING", "on", "Round trip to the host (on the host: to each player), in online games."},
                {"perf_temperature", "TEMP", "on", "Battery temperature, and whether Android is slowing the phone down to cool it."},
                {"perf_battery", "BATT", "off", "Battery level."},
        };
        for (String[] line : lines)
            overlay.addView(toggle(g, line[0], line[1], "on", "off", line[2], line[3]));
        content.addView(overlay);

        LinearLayout adv = card();
        adv.addView(header("Advanced"));
        adv.addView(setting(g, "lod_threshold", "Simpler models from",
                new String[]{"1", "2", "4", "8"},
                new String[]{"1 px (PC)", "2 px", "4 px", "8 px"},
                "How much on-screen detail may be lost before a simpler version of a model is drawn."));
        content.addView(adv);
        content.addView(note("Changes apply the next time the game starts."));
    }

    /**
     * Uses a smallest-width threshold of 600 dp, so the default count of touch players is 2 on
     * tablet-sized screens and 1 otherwise.
     */
    boolean tablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ---- Controls tab ----

    void controlsPage() {
        Ini c = controls();
        LinearLayout pad = card();
        pad.addView(header("Touch controls"));
        pad.addView(choice(c, "touch_players", "Touch players", new String[]{"2", "1", "0"},
                new String[]{"2 players", "1 player", "Off"}, tablet() ? "2" : "1",
                "2 players: the screen is split down the middle, one controller "
                        + "per half (best on tablets). 1 player: one controller on "
                        + "the whole screen. Off: every player uses a controller. "
                        + "Everyone else joins with controllers (up to 4 players)."));
        // Uses the same default as the choice above, so a phone with no stored value still shows
        // these options under its default of 1 player. They appear only while touch players is not
        // "0".
        if (!"0".equals(c.get("touch_players", tablet() ? "2" : "1"))) {
            pad.addView(choice(c, "touch", "Show touch controls", new String[]{"auto", "on"},
                    new String[]{"Auto", "Always"}, "auto",
                    "Auto: with one touch player, the controls hide while a "
                            + "controller is used and come back at the next touch."));
            pad.addView(slider(c, "touch_opacity", "Opacity", 10, 100, 5, 45, "%", 0.01f, null));
            pad.addView(slider(c, "touch_scale", "Size", 60, 160, 5, 100, "%", 0.01f, null));
            pad.addView(toggle(c, "dpad", "D-pad", "on", "off", "on",
                    "A d-pad above the stick, for moves one press at a time "
                            + "(menus, the stairs minigame)."));
            pad.addView(toggle(c, "haptics", "Vibration", "on", "off", "on",
                    "Short vibrations on button presses and from the game."));
        }
        content.addView(pad);

        LinearLayout ctrl = card();
        ctrl.addView(header("Controllers"));
        ctrl.addView(text("Bluetooth and USB controllers work as on the PC: each "
                + "controller is one player. Connect them before or during the game.",
                13, SECONDARY, false));
        content.addView(ctrl);
    }

    // ---- About tab ----

    void aboutPage() {
        LinearLayout a = card();
        a.addView(header("About"));
        a.addView(text("Party Port lets people who own Machine Party on Steam "
                + "play their own copy on Android. The app contains no part of "
                + "the game: you provide the game file, and it is converted on "
                + "this phone. Never share or upload converted game data.",
                13, TEXT, false));
        a.addView(space(10));
        Button steam = button("Buy Machine Party on Steam", ACCENT);
        steam.setOnClickListener(v -> openSteam());
        a.addView(steam, fullWidth(48));
        content.addView(a);

        LinearLayout na = card();
        na.addView(header("Not affiliated"));
        na.addView(text("Party Port is an independent fan project. It is not made, "
                + "endorsed or supported by Mike Klubnika, GDeavid, Oro Interactive "
                + "or Valve. Machine Party is their work and trademark. The app never "
                + "connects to Steam or the game's online services.", 13, SECONDARY, false));
        content.addView(na);

        LinearLayout license = card();
        license.addView(header("License"));
        license.addView(text("The app's own code is free software under the GNU "
                + "General Public License v3.0 or later. The license covers only "
                + "this project's code, not Machine Party. Built with the Godot "
                + "Engine (MIT license).", 13, SECONDARY, false));
        content.addView(license);

        LinearLayout report = card();
        report.addView(header("Report a problem"));
        report.addView(text("Asks where to save one zip file with the game's logs, "
                + "your settings and your phone's model, so you can send it with "
                + "your report. It contains no game files.", 13, SECONDARY, false));
        report.addView(space(10));
        Button export = button("Export logs", FIELD);
        export.setOnClickListener(v -> LogExport.run(this));
        report.addView(export, fullWidth(48));
        content.addView(report);

        LinearLayout reset = card();
        reset.addView(header("Reset settings"));
        reset.addView(text("Puts every setting back to its default: graphics, "
                + "controls and multiplayer (your name). The game itself stays set up.",
                13, SECONDARY, false));
        reset.addView(space(10));
        Button resetBtn = button("Reset all settings", FIELD);
        // Only the three settings files are deleted; game.pck and the status file remain, so the
        // game stays ready. The current tab is then redrawn.
        resetBtn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Reset all settings?")
                .setMessage("Every setting goes back to its default. This cannot be undone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset", (d, w) -> {
                    for (String f : new String[]{"graphics.ini", "controls.ini", "multiplayer.ini"})
                        new File(config, f).delete();
                    toast("All settings are back to their defaults.");
                    show(tab);
                }).show());
        reset.addView(resetBtn, fullWidth(48));
        content.addView(reset);
    }
}
