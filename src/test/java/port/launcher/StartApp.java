package port.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.godot.game.GodotApp;

/**
 * Starts the app as Android does, under Robolectric, and saves what it shows as PNGs in
 * target/screens. Not a test: run it with mvn -q test -Dtest=StartApp [-Dgame=path/to/file.pck].
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final File SCREENS = new File("target/screens");

    @Test public void start() throws Exception {
        // A tall phone, so that each screenshot holds most of its tab.
        RuntimeEnvironment.setQualifiers("w360dp-h1400dp");
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] tabs = a.tabs();
        for (int i = tabs.length - 1; i >= 0; i--) {
            a.show(i);
            save(a, "tab-" + tabs[i].toLowerCase());
        }
        String game = System.getProperty("game");
        if (game == null || game.isEmpty()) return;
        // Picked as the file picker hands it back.
        a.onActivityResult(LauncherActivity.REQ_GAME_FILE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(game).getAbsoluteFile())));
        while (LauncherActivity.converting()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("setup: " + Converter.current.state + " " + Converter.current.detail + Converter.current.message);
        save(a, "game-after-setup");
        if (!a.gameReady()) return;
        Intent play = clickPlay(a);
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land");
        save(Robolectric.buildActivity(GodotApp.class, play).setup().get(), "game-screen");
    }

    /** Taps Play on the Game tab and returns the intent it started. */
    static Intent clickPlay(LauncherActivity a) {
        a.show(0);
        find(a.content, "▶  Play").performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    static View find(View v, String text) {
        return first(v, android.widget.TextView.class, t -> text.contentEquals(t.getText()));
    }

    /** The first view of a type in a tree that passes the test, or null. */
    public static <T extends View> T first(View v, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof android.view.ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = first(g.getChildAt(i), type, test);
                if (f != null) return f;
            }
        return null;
    }

    static void save(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View d = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(bmp));
        SCREENS.mkdirs();
        File f = new File(SCREENS, name + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("saved " + f.getAbsolutePath());
    }
}
