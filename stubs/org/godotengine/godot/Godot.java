// Stand-in for the Godot engine's Android library, which is a host that is not rebuilt and can't
// run on the JVM: only what the app calls. The engine itself is not here.
package org.godotengine.godot;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the engine instance: one render thread that runs the tasks handed to it in order. */
public class Godot {
    final Activity activity;
    private final ExecutorService renderThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread");
        t.setDaemon(true);
        return t;
    });

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public void runOnRenderThread(Runnable action) {
        renderThread.execute(action);
    }
}
