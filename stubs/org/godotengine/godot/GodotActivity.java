// Stand-in for the Godot engine's activity, the base of the game screen as in the engine's Android
// template: it makes the engine instance, takes the command line (the main pack to load) and shows
// a plain full-screen view where the engine would draw. The engine itself is not here.
package org.godotengine.godot;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public abstract class GodotActivity extends Activity {
    private Godot godot;

    /** The engine's command line, such as --main-pack and the pack's path. */
    protected List<String> getCommandLine() {
        return Collections.emptyList();
    }

    public Godot getGodot() {
        return godot;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        godot = new Godot(this);
        List<String> args = getCommandLine();
        Log.i(GodotLib.TAG, "engine command line: " + args);
        TextView screen = new TextView(this);
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(0xFF9AA3B2);
        screen.setGravity(Gravity.CENTER);
        screen.setText("Godot engine stand-in\n" + String.join(" ", args));
        setContentView(screen);
    }
}
