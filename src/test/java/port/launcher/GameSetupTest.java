package port.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static port.launcher.StartApp.find;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.godot.game.GodotApp;

@RunWith(RobolectricTestRunner.class)
public class GameSetupTest {
    static final File GAME = new File("stubs/game/Machine Party.pck");
    ActivityController<LauncherActivity> controller;
    LauncherActivity a;

    @Before public void open() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        a = controller.get();
    }

    /** Picks a file as the system picker hands it back and waits for the setup to end. */
    void pick(File f) throws Exception {
        find(a.content, "Pick Machine Party.pck…").performClick();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ask.getAction());
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f.getAbsoluteFile())));
        waitForSetup();
    }

    void waitForSetup() throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; LauncherActivity.converting() && System.currentTimeMillis() < end; )
            Thread.onSpinWait();
        // Whoever sees the end finds its status already written.
        assertNotNull(a.status());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The files of a pack as Converter writes it: path -> bytes. */
    static Map<String, byte[]> readPack(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        long base = b.getLong(24);
        b.position((int) b.getLong(32));
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int n = b.getInt(), i = 0; i < n; i++) {
            byte[] p = new byte[b.getInt()];
            b.get(p);
            int off = (int) (b.getLong() + base), len = (int) b.getLong();
            b.position(b.position() + 20);
            files.put("res://" + new String(p, StandardCharsets.UTF_8).replace("\0", ""),
                    Arrays.copyOfRange(b.array(), off, off + len));
        }
        return files;
    }

    static String text(byte[] d) { return new String(d, StandardCharsets.UTF_8); }

    JSONObject status() throws Exception { return new JSONObject(text(Files.readAllBytes(a.statusFile.toPath()))); }

    @Test public void setsUpTheGameAndPlays() throws Exception {
        Map<String, byte[]> in = readPack(GAME);
        pick(GAME);
        assertEquals("The game is ready.", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(a.content, "ready"));
        assertEquals("done", status().getString("state"));
        assertEquals(Converter.payloadHash(a), status().getString("payload"));

        Map<String, byte[]> out = readPack(a.gamePck);
        Converter.Ecfg project = new Converter.Ecfg(out.get("res://project.binary"));
        assertTrue(project.items.stream().anyMatch(it -> it[0].equals("rendering/textures/vram_compression/import_etc2_astc")
                && it[1].equals(Converter.Ecfg.encode(true))));
        assertTrue(project.items.stream().anyMatch(it -> it[0].equals("autoload/GameState")));
        assertArrayEquals(in.get(Converter.CLASS_CACHE), out.get(Converter.CLASS_CACHE));
        String bus = new String(out.get("res://default_bus_layout.res"), StandardCharsets.ISO_8859_1);
        assertFalse(bus.contains("AudioEffectRecord"));
        assertEquals(2, bus.split("AudioEffectFilter", -1).length - 1);
        assertFalse(out.containsKey("res://addons/godotsteam/godotsteam.gdextension"));
        Map<String, int[]> pixels = new LinkedHashMap<>();
        for (String tex : new String[]{"crate", "sign"}) {
            String imp = text(out.get("res://art/" + tex + ".png.import"));
            String ctex = Converter.desktopTarget(imp);
            assertTrue(imp.contains("\npath.etc2=\"" + ctex + "\""));
            assertEquals(tex.equals("crate") ? 30 : 31, ByteBuffer.wrap(out.get(ctex)).order(ByteOrder.LITTLE_ENDIAN).getInt(48));
            assertEquals(in.get(ctex).length, out.get(ctex).length);
            pixels.put(tex, NativeConvertTest.decodeEtc2(out.get(ctex), 0));
        }
        // Pixels (ARGB) where the stand-in source is grey or transparent; NativeConvertTest checks every pixel.
        int[] crate = pixels.get("crate"), sign = pixels.get("sign");
        int[][] corners = {{crate[56], 0xFFAAAAAA}, {sign[0], 0xFEFEFEFE}, {sign[4], 0}};
        for (int[] c : corners) NativeConvertTest.assertNear("corner", c[1], c[0]);

        Intent play = StartApp.clickPlay(a);
        assertEquals(GodotApp.class.getName(), play.getComponent().getClassName());
        GodotApp game = Robolectric.buildActivity(GodotApp.class, play).setup().get();
        assertNotNull(find(game.getWindow().getDecorView(), "Godot engine stand-in\n--main-pack " + a.gamePck.getPath()));
    }

    @Test public void badFilesEndInTheFailedCard() throws Exception {
        File dir = a.getCacheDir();
        File exe = new File(dir, "Machine Party.exe"), other = new File(dir, "other.pck"), cut = new File(dir, "cut.pck");
        Files.write(exe.toPath(), new byte[4096]);
        byte[] pack = Files.readAllBytes(GAME.toPath());
        byte[] changed = pack.clone();
        changed[16] = 9; // another engine patch version
        Files.write(other.toPath(), changed);
        Files.write(cut.toPath(), Arrays.copyOf(pack, pack.length / 2));
        String[][] cases = {
                {exe.getPath(), "This file is not Machine Party's game data. Pick \"Machine Party.pck\", not the .exe."},
                {other.getPath(), "This file is not a supported version of Machine Party. Pick \"Machine Party.pck\" from the game's Steam folder. Supported: Machine Party 1.0 (stand-in)."},
                {cut.getPath(), "The game file is incomplete or damaged. Copy \"Machine Party.pck\" from your Steam folder again."}};
        for (String[] c : cases) {
            pick(new File(c[0]));
            assertEquals("error", status().getString("state"));
            assertNotNull(find(a.content, "Last setup failed"));
            assertNotNull(c[0], find(a.content, c[1]));
            assertFalse(a.gamePck.exists());
        }
        // A cancelled picker changes nothing.
        Converter last = Converter.current;
        find(a.content, "Pick Machine Party.pck…").performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertSame(last, Converter.current);
        assertEquals(cases[2][1], status().getString("message"));
    }

    @Test public void resumeRepatchesAfterAPayloadChange() throws Exception {
        pick(GAME);
        Map<String, byte[]> before = readPack(a.gamePck);
        // As left by an app version with another payload.
        Files.write(a.statusFile.toPath(), status().put("payload", "older").toString().getBytes(StandardCharsets.UTF_8));
        controller.pause().resume();
        assertTrue(LauncherActivity.converting() || "The game is up to date.".equals(Converter.current.detail));
        waitForSetup();
        assertEquals("The game is up to date.", Converter.current.detail);
        assertEquals(Converter.payloadHash(a), status().getString("payload"));
        Map<String, byte[]> after = readPack(a.gamePck);
        assertEquals(before.keySet(), after.keySet());
        assertArrayEquals(before.get("res://project.binary"), after.get("res://project.binary"));
    }

    @Test public void setupThatEndsInTheBackgroundIsShownOnReturn() throws Exception {
        // The run can't record its end (payloadHash) while the test holds Converter's lock.
        synchronized (Converter.class) {
            find(a.content, "Pick Machine Party.pck…").performClick();
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(GAME.getAbsoluteFile())));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(find(a.content, "setting up..."));
            controller.pause();
        }
        waitForSetup();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(a.content, "▶  Play"));
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---- the rules the setup rests on ----

    @Test public void typeSwapNeedsTheExpectedCount() throws Exception {
        byte[] data = Files.readAllBytes(GAME.toPath());
        try {
            Converter.swapType(data, "AudioEffectRecord", "AudioEffectFilter", 3);
            fail();
        } catch (Converter.Fail e) {
            assertEquals("The game's sound settings were not as expected (AudioEffectRecord).", e.getMessage());
        }
        try {
            Converter.swapType(data, "AudioEffectRecord", "AudioEffect", 2);
            fail();
        } catch (Converter.Fail expected) { }
        assertEquals(data.length, Converter.swapType(data, "AudioEffectRecord", "AudioEffectFilter", 2).length);
    }

    @Test public void classCacheGetsMissingClassesOnce() throws Exception {
        String cache = "list=[{\n\"base\": &\"Node\",\n\"class\": &\"PlayerData\",\n\"path\": \"res://game/player_data.gd\"\n}]\n";
        JSONArray add = new JSONArray("[{\"class\":\"PlayerData\",\"base\":\"Node\",\"script\":\"x.gd\"},"
                + "{\"class\":\"Lobby\",\"base\":\"Node\",\"script\":\"net/lobby.gd\"}]");
        String once = Converter.addScriptClasses(cache, add);
        assertTrue(once.startsWith(cache.substring(0, cache.lastIndexOf('}') + 1) + ", {\n\"base\": &\"Node\",\n\"class\": &\"Lobby\""));
        assertTrue(once.endsWith("\"path\": \"res://port/net/lobby.gd\"\n}]\n"));
        assertEquals(1, once.split("PlayerData", -1).length - 1);
        assertSame(once, Converter.addScriptClasses(once, add));
    }

    @Test public void etc2RemapReplacesStaleOnes() {
        String imp = "[remap]\npath.etc2=\"res://old.ctex\"\npath.s3tc=\"res://a.s3tc.ctex\"\npath.bptc=\"res://b.ctex\"\n";
        assertEquals("[remap]\npath.s3tc=\"res://a.s3tc.ctex\"\npath.etc2=\"res://a.s3tc.ctex\"\npath.bptc=\"res://b.ctex\"\n",
                Converter.addEtc2Remap(imp));
        assertNull(Converter.desktopTarget("[remap]\npath=\"res://a.ctex\"\n"));
    }

    @Test public void projectSettingsEncoding() throws Exception {
        Converter.Ecfg e = new Converter.Ecfg(readPack(GAME).get("res://project.binary"));
        e.insertBefore("autoload/GameState", "autoload/Port", "*res://port/a.gd");
        e.set("application/config/name", 60.0);
        e.set("x/big", 5_000_000_000L);
        e.set("x/half", 0.5);
        Converter.Ecfg back = new Converter.Ecfg(e.toBytes());
        Map<String, Integer> at = new LinkedHashMap<>();
        for (int i = 0; i < back.items.size(); i++) at.put(back.items.get(i)[0], i);
        assertEquals(at.get("autoload/GameState") - 1, (int) at.get("autoload/Port"));
        // 60.0 is stored as an int, in place.
        assertEquals(Converter.Ecfg.encode(60), back.items.get(at.get("application/config/name"))[1]);
        assertEquals(2 | 1 << 16, ByteBuffer.wrap(Converter.Ecfg.encode(5_000_000_000L).getBytes(StandardCharsets.ISO_8859_1)).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(3 | 1 << 16, ByteBuffer.wrap(Converter.Ecfg.encode(0.5).getBytes(StandardCharsets.ISO_8859_1)).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(12, Converter.Ecfg.encode("abc").length());
    }
}
