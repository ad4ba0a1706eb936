// Stand-in for the Godot engine's native bridge: it logs what the engine would receive, so a run
// shows the input. The engine itself is not here.
package org.godotengine.godot;

import android.util.Log;

public final class GodotLib {
    static final String TAG = "GodotLib";

    private GodotLib() {}

    public static void joybutton(int device, int button, boolean pressed) {
        Log.i(TAG, "joybutton device " + device + " button " + button + " " + (pressed ? "pressed" : "released"));
    }

    public static void joyaxis(int device, int axis, float value) {
        Log.i(TAG, "joyaxis device " + device + " axis " + axis + " value " + value);
    }

    public static void joyconnectionchanged(int device, boolean connected, String name) {
        Log.i(TAG, "joyconnectionchanged device " + device + " " + (connected ? "connected" : "disconnected") + " " + name);
    }
}
