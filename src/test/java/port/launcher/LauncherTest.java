package port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static port.launcher.StartApp.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import port.touch.Ini;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    LauncherActivity a;

    @Before public void open() {
        a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    Ini ini(String name) { return new Ini(new File(a.config, name)); }

    void tap(String label) { find(a.content, label).performClick(); }

    /** The view at the right of a settings row's title (a switch, or the slider's value). */
    View control(String title) { return ((ViewGroup) find(a.content, title).getParent()).getChildAt(1); }

    @Test public void opensWithTitleVersionAndTabs() {
        View top = a.getWindow().getDecorView();
        assertNotNull(find(top, "Party Port"));
        assertNotNull(find(top, "Play your own copy of Machine Party · 1.0"));
        for (String t : new String[]{"Game", "Graphics", "Controls", "About"}) find(top, t).performClick();
        assertEquals(3, a.tab);
        assertNotNull(find(a.content, "Reset all settings"));
    }

    static <T extends View> T first(View v, Class<T> type) { return StartApp.first(v, type, x -> true); }

    @Test public void multiplayerSettingsAreSaved() {
        first(a.content, EditText.class).setText(" Ann=;Lee ");
        ((Switch) control("Games on this Wi-Fi")).setChecked(false);
        tap("Hold to talk");
        tap("150%");
        Ini mp = ini("multiplayer.ini");
        assertEquals("AnnLee", mp.get("nickname", null));
        assertEquals("off", mp.get("lan", null));
        assertEquals("hold", mp.get("voice_mode", null));
        assertEquals("1.5", mp.get("voice_volume", null));
        // The page is drawn again from the file.
        assertEquals("AnnLee", first(a.content, EditText.class).getText().toString());
        assertFalse(((Switch) control("Games on this Wi-Fi")).isChecked());
    }

    @Test public void graphicsPresetsAndCustomSettings() {
        a.show(1);
        tap("Low");
        Ini g = ini("graphics.ini");
        assertEquals("low", g.get("preset", null));
        assertEquals("30", g.get("fps_cap", null));
        assertNotNull(find(a.content, "Low: shadows only near the camera, hard shadows, simpler distant objects, 30 fps and dynamic resolution. For mid-range and older phones."));
        tap("60 fps");
        assertEquals("60", g.get("fps_cap", null));
        assertEquals(-1, LauncherActivity.currentPreset(g));
        assertNotNull(find(a.content, "Custom: your own mix of the settings below. Pick a preset to start over from it."));
        ((Switch) control("Show the overlay")).setChecked(true);
        ((Switch) control("CPU")).setChecked(true);
        assertEquals("on", g.get("perf_overlay", null));
        assertEquals("on", g.get("perf_cpu", null));
    }

    @Test public void presetRules() {
        Ini g = ini("graphics.ini");
        // Nothing stored: the file's preset (auto counts as medium) fills every value.
        assertEquals(1, LauncherActivity.currentPreset(g));
        g.set("preset", "ULTRA");
        assertEquals(1, LauncherActivity.basePreset(g));
        // Spelled otherwise but the same numbers: still High.
        g.set("preset", "high");
        for (int i = 0; i < LauncherActivity.PRESET_KEYS.length; i++)
            g.set(LauncherActivity.PRESET_KEYS[i], LauncherActivity.PRESETS[0][i]);
        g.set("render_scale", "1");
        assertEquals(0, LauncherActivity.currentPreset(g));
        assertFalse(LauncherActivity.sameValue("cube", "1"));
        // The stored "1" selects the "1.00" option.
        a.show(1);
        assertEquals(0xFF3B82F6, ((android.graphics.drawable.GradientDrawable) find(a.content, "100%").getBackground()).getColor().getDefaultColor());
    }

    @Test public void controlsAreSavedAndHiddenWhenOff() {
        a.show(2);
        tap("Off");
        assertEquals("0", ini("controls.ini").get("touch_players", null));
        assertNull(find(a.content, "Opacity"));
        tap("2 players");
        tap("Always");
        SeekBar opacity = first((View) control("Opacity").getParent().getParent(), SeekBar.class);
        opacity.setProgress(opacity.getProgress() + 3);
        ((Switch) control("D-pad")).setChecked(false);
        Ini c = ini("controls.ini");
        assertEquals("2", c.get("touch_players", null));
        assertEquals("on", c.get("touch", null));
        assertEquals("0.6", c.get("touch_opacity", null));
        assertEquals(0.6f, Float.parseFloat(c.get("touch_opacity", null)), 0.0001f);
        assertEquals("off", c.get("dpad", null));
        assertNotNull(find(control("Opacity"), "60%"));
    }

    @Test public void aSettingThatCannotBeSavedIsTold() {
        // Nothing can be written over a folder.
        new File(a.config, "graphics.ini").mkdirs();
        a.show(1);
        tap("Low");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save the setting: "));
        assertEquals(1, LauncherActivity.currentPreset(ini("graphics.ini")));
    }

    @Test public void resetDeletesTheSettingsOnly() throws Exception {
        ini("graphics.ini").set("preset", "low");
        ini("controls.ini").set("dpad", "off");
        ini("multiplayer.ini").set("nickname", "Ann");
        a.gamePck.createNewFile();
        a.show(3);
        tap("Reset all settings");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.config.list().length);
        assertTrue(a.gamePck.exists());
        assertEquals("All settings are back to their defaults.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void storePageOrToastWithTheAddress() {
        tap("Get Machine Party on Steam");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(LauncherActivity.STEAM_URL, i.getDataString());
        // Nothing on the phone can open it.
        shadowOf(a.getApplication()).checkActivities(true);
        a.show(3);
        tap("Buy Machine Party on Steam");
        assertEquals(LauncherActivity.STEAM_URL, ShadowToast.getTextOfLatestToast());
    }

    @Test public void exportLogsWritesTheZip() throws Exception {
        ini("controls.ini").set("dpad", "off");
        new FileOutputStream(a.statusFile).write("{\"state\":\"done\"}".getBytes(StandardCharsets.UTF_8));
        File logs = new File(a.root, "logs"), tele = new File(a.root, "telemetry");
        logs.mkdirs();
        tele.mkdirs();
        new FileOutputStream(new File(logs, "game.log")).write("started".getBytes(StandardCharsets.UTF_8));
        // A log of the same name in the internal files.
        File inner = new File(a.getFilesDir(), "logs");
        inner.mkdirs();
        new FileOutputStream(new File(inner, "game.log")).write("inner".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 7; i++) {
            File t = new File(tele, "t" + i + ".json");
            t.createNewFile();
            t.setLastModified(1_000_000L * (i + 1));
        }
        tap("Export logs");
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.getAction());
        File zip = new File(a.getCacheDir(), "out.zip");
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        for (int i = 0; i < 100 && !"Logs saved. Send that file with your report.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Logs saved. Send that file with your report.", ShadowToast.getTextOfLatestToast());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                entries.put(e.getName(), new String(z.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(entries.get("info.txt").startsWith("app 1.0\n"));
        assertTrue(entries.containsKey("logcat.txt"));
        assertEquals("inner", entries.get("game-log/game.log"));
        assertEquals("started", entries.get("game-log" + new File(logs, "game.log").getAbsolutePath()));
        assertEquals("dpad = off\r\n", entries.get("config/controls.ini"));
        assertEquals("{\"state\":\"done\"}", entries.get("convert_status.json"));
        for (int i = 0; i < 7; i++) assertEquals(i >= 2, entries.containsKey("telemetry/t" + i + ".json"));
    }
}
