package com.godot.game;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.GodotActivity;

import port.touch.TouchPad;

/** The game screen: the engine runs the converted game, with the touch overlay on top. */
public class GodotApp extends GodotActivity {
    private TouchPad pad;

    @Override
    protected List<String> getCommandLine() {
        // The pack the launcher set up.
        return Arrays.asList("--main-pack", new File(getExternalFilesDir(null), "game.pck").getPath());
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        pad = TouchPad.attach(this);
        if (pad != null) pad.connect(getGodot());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (pad != null && TouchPad.isController(e.getSource())) pad.controllerUsed();
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (pad != null && TouchPad.isController(e.getSource())) pad.controllerUsed();
        return super.dispatchGenericMotionEvent(e);
    }
}
