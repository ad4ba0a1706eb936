/*
 * Writes controls.ini, starts the game activity under Robolectric, finds the TouchPad overlay in
 * its view tree and lays it out at 1920x1080, then feeds it MotionEvents. What reached the engine
 * is read back from the GodotLib log lines once the main looper and the render thread have run, so
 * each check sees the button, axis and connection calls in order. The static TouchPad fields are
 * reset around every test, and the positions of buttons, stick and dpad come from the overlay's
 * own arrays after layout.
 */
package port.touch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.VibrationEffect;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import com.godot.game.GodotApp;

import port.launcher.StartApp;

/** The overlay on the game screen as Play starts it, read back from what reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadTest {
    /**
     * DEFAULT keeps the controls value TouchPad held when this class loaded, so reset and the
     * setControls test can restore it.
     */
    static final int DEFAULT = TouchPad.controls, S = TouchPad.B_S;
    GodotApp app;
    TouchPad pad;

    /**
     * Runs before and after each test so the static controls, pass rects and instance of one test
     * don't carry into the next.
     */
    @Before @After public void reset() {
        TouchPad.controls = DEFAULT; TouchPad.passRects = new float[0]; TouchPad.instance = null;
    }

    File ini() {
        return new File(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "config"), "controls.ini");
    }

    TouchPad start(String... lines) {
        // The ini is written before the activity is built so the overlay reads it as it starts.
        new Ini(ini()).write(Arrays.asList(lines));
        app = Robolectric.buildActivity(GodotApp.class).setup().get();
        pad = StartApp.first(app.getWindow().getDecorView(), TouchPad.class, p -> true);
        // Null when the tree has no overlay, as with no touch players.
        if (pad == null) return null;
        // Exact measure and layout fix the positions the tests read from bx, by, sx and the rest,
        // and match the bitmap alphaAt draws into.
        pad.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 1920, 1080);
        return pad;
    }

    boolean touch(int action, float x, float y) {
        // One pointer with down and event time 0; returns whether the overlay took the touch.
        return pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); }

    /** The gamepad calls the engine got since the last look, once the render thread has run them. */
    List<String> sent() throws Exception {
        // Idling the main looper first lets posted work reach the render thread; the countdown
        // queued after it runs only once all earlier tasks have, as that thread runs tasks in
        // order.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        pad.godot.runOnRenderThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<String> out = new ArrayList<>();
        // Only lines starting with joy count, and clearing the log makes each call return just
        // what came since the one before.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("GodotLib")) if (i.msg.startsWith("joy")) out.add(i.msg);
        ShadowLog.clear();
        return out;
    }

    static float axis(List<String> sent, int axis) {
        String p = "joyaxis device 14 axis " + axis + " value ";
        // NaN when no value was sent for that axis on device 14, otherwise the last one sent.
        float v = Float.NaN;
        for (String s : sent) if (s.startsWith(p)) v = Float.parseFloat(s.substring(p.length()));
        return v;
    }

    @Test public void onePlayerSendsButtonsStickAndDpadToDevice14() throws Exception {
        start("touch_players = 1");
        assertEquals(List.of("joyconnectionchanged device 14 connected Touch player 1"), sent());
        float x = pad.bx[0][S], y = pad.by[0][S];
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A 5-pixel slide stays on the button, so it is pressed once and released on lift.
        touch(MotionEvent.ACTION_MOVE, x + 5, y);
        touch(MotionEvent.ACTION_UP, x + 5, y);
        assertEquals(List.of("joybutton device 14 button 0 pressed", "joybutton device 14 button 0 released"), sent());

        float sx = pad.sx[0], sy = pad.sy[0], sr = pad.sr[0];
        touch(MotionEvent.ACTION_DOWN, sx, sy);
        // Dragging twice the stick radius to the right gives x exactly 1, so the value is capped
        // at the rim, and no y value is sent.
        touch(MotionEvent.ACTION_MOVE, sx + 2 * sr, sy);
        List<String> s = sent();
        assertEquals(1, axis(s, 0), 1e-4);
        assertTrue(Float.isNaN(axis(s, 1)));
        // Half the radius straight down gives x 0 and y 0.5; lifting then sends y back to 0.
        touch(MotionEvent.ACTION_MOVE, sx, sy + sr / 2);
        s = sent();
        assertEquals(0, axis(s, 0), 1e-4);
        assertEquals(0.5, axis(s, 1), 1e-4);
        touch(MotionEvent.ACTION_UP, sx, sy + sr / 2);
        assertEquals(0, axis(sent(), 1), 1e-4);

        float dx = pad.dpX[0], dy = pad.dpY[0], dr = pad.dpR[0];
        // At 0.8 of the dpad radius above centre button 11 is pressed; sliding right releases it
        // before pressing 14, and lifting releases 14.
        touch(MotionEvent.ACTION_DOWN, dx, dy - dr * 0.8f);
        touch(MotionEvent.ACTION_MOVE, dx + dr * 0.8f, dy);
        touch(MotionEvent.ACTION_UP, dx + dr * 0.8f, dy);
        assertEquals(List.of("joybutton device 14 button 11 pressed", "joybutton device 14 button 11 released",
                "joybutton device 14 button 14 pressed", "joybutton device 14 button 14 released"), sent());
    }

    @Test public void twoPlayersConnectBothAndTheRightHalfIsDevice15() throws Exception {
        start("touch_players = 2");
        assertEquals(List.of("joyconnectionchanged device 14 connected Touch player 1",
                "joyconnectionchanged device 15 connected Touch player 2"), sent());
        // Player 2's buttons sit in the right half and report as device 15.
        touch(MotionEvent.ACTION_DOWN, pad.bx[1][S], pad.by[1][S]);
        assertEquals(List.of("joybutton device 15 button 0 pressed"), sent());
    }

    /** Alpha of the drawn overlay at a point. */
    int alphaAt(float x, float y) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(1920, 1080, android.graphics.Bitmap.Config.ARGB_8888);
        pad.draw(new android.graphics.Canvas(b));
        // Draws the whole overlay into a fresh bitmap on each call and reads the alpha byte at the
        // point.
        return b.getPixel((int) x, (int) y) >>> 24;
    }

    @Test public void drawnWithTheOpacitySizeAndDpadOfControlsIni() {
        start("touch_players = 1");
        float r = pad.br[0][S];
        int idle = alphaAt(pad.bx[0][S], pad.by[0][S]);
        assertTrue(alphaAt(pad.dpX[0], pad.dpY[0]) > 0);
        // Opacity 0.9, scale 1.5 and the dpad off must scale the button radius by 1.5, double the
        // idle alpha within 2 and leave the dpad centre transparent.
        start("touch_players = 1", "touch_opacity = 0.9", "touch_scale = 1.5", "dpad = off");
        assertEquals(1.5f * r, pad.br[0][S], 0.01f);
        assertEquals(2 * idle, alphaAt(pad.bx[0][S], pad.by[0][S]), 2);
        assertEquals(0, alphaAt(pad.dpX[0], pad.dpY[0]));
    }

    @Test public void noTouchPlayersNoOverlay() {
        assertNull(start("touch_players = 0"));
        assertNull(TouchPad.instance);
        // Attaching by hand gives null as well.
        assertNull(TouchPad.attach(app));
    }

    @Test public void controllerHidesInAutoUntilTheNextTouch() throws Exception {
        start("touch_players = 1", "touch = auto");
        sent();
        float x = pad.bx[0][S], y = pad.by[0][S];
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A gamepad A press while a touch button is held hides the overlay in auto mode and
        // releases that button.
        app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        assertFalse(pad.shown());
        assertEquals(List.of("joybutton device 14 button 0 pressed", "joybutton device 14 button 0 released"), sent());
        touch(MotionEvent.ACTION_UP, x, y);
        // Only a new touch brings the overlay back, and that touch presses the button again.
        touch(MotionEvent.ACTION_DOWN, x, y);
        assertTrue(pad.shown());
        assertEquals(List.of("joybutton device 14 button 0 pressed"), sent());
    }

    @Test public void ringTapTogglesTheOverlay() throws Exception {
        start("touch_players = 1");
        sent();
        // Tapping the ring hides the overlay; while it is hidden, a tap on a button sends nothing.
        tap(pad.ringX(), pad.ringY());
        assertFalse(pad.shown());
        tap(pad.bx[0][S], pad.by[0][S]);
        assertEquals(List.of(), sent());
        tap(pad.ringX(), pad.ringY());
        assertTrue(pad.shown());
    }

    @Test public void editedControlsIniIsPickedUp() throws Exception {
        start("touch_players = 1");
        sent();
        new Ini(ini()).set("touch_players", "2");
        // Moving the file time 5 seconds ahead and clearing iniCheckedAt let the next touch see
        // the change; the tap in the right half then connects device 15 alone, with no new
        // connection for device 14.
        ini().setLastModified(ini().lastModified() + 5000);
        pad.iniCheckedAt = 0;
        tap(1440, 540);
        assertEquals(List.of("joyconnectionchanged device 15 connected Touch player 2"), sent());
        touch(MotionEvent.ACTION_DOWN, pad.bx[1][S], pad.by[1][S]);
        assertEquals(List.of("joybutton device 15 button 0 pressed"), sent());
    }

    @Test public void setControlsDropsAHeldButton() throws Exception {
        start("touch_players = 1");
        sent();
        float x = pad.bx[0][S], y = pad.by[0][S];
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Setting controls to MOVE | EAST releases the held button at once.
        TouchPad.setControls(TouchPad.MOVE | TouchPad.EAST);
        assertEquals(List.of("joybutton device 14 button 0 pressed", "joybutton device 14 button 0 released"), sent());
        TouchPad.setControls(DEFAULT); // the dropped finger stays dropped
        touch(MotionEvent.ACTION_MOVE, x + 5, y);
        touch(MotionEvent.ACTION_UP, x + 5, y);
        assertEquals(List.of(), sent());
    }

    @Test public void passRectsLetTouchesThrough() throws Exception {
        start("touch_players = 1");
        sent();
        float x = pad.bx[0][S], y = pad.by[0][S];
        // The four values are fractions of the view size; this rect reaches from just above and
        // left of the button to 1, 1, so a down there is refused and sends nothing.
        TouchPad.setPassRects(new float[]{x / 1920 - 0.05f, y / 1080 - 0.05f, 1, 1});
        assertFalse(touch(MotionEvent.ACTION_DOWN, x, y));
        assertEquals(List.of(), sent());
        // Null clears the rects, and the same down is taken again.
        TouchPad.setPassRects(null);
        assertTrue(touch(MotionEvent.ACTION_DOWN, x, y));
        assertEquals(List.of("joybutton device 14 button 0 pressed"), sent());
    }

    @Test public void vibrateFollowsHapticsAndClamps() {
        // With haptics off vibrate does nothing; after the ini turns them on and reload runs,
        // strength and duration are clamped.
        start("touch_players = 1", "haptics = off");
        ShadowVibrator v = shadowOf(pad.vibrator);
        TouchPad.vibrate(0, 1, 100);
        assertFalse(v.isVibrating());
        new Ini(ini()).set("haptics", "on");
        pad.reload();
        // Strength 5 caps at amplitude 255 and 9000 ms at 2000 ms.
        TouchPad.vibrate(0, 5, 9000);
        assertVibrated(2000, 255);
        // Strength 0.5 gives 128, half of 255 rounded, and 1 ms rises to 10 ms.
        TouchPad.vibrate(0, 0.5f, 1);
        assertVibrated(10, 128);
        // Strength 0 cancels instead of vibrating.
        TouchPad.vibrate(0, 0, 100);
        assertTrue(v.isCancelled());
        assertFalse(v.isVibrating());
    }

    static void assertVibrated(long ms, int amp) {
        // Compares the segments of an equal one-shot effect with those the shadow vibrator last
        // recorded in its static field.
        assertEquals(((VibrationEffect.Composed) VibrationEffect.createOneShot(ms, amp)).getSegments(),
                ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments"));
    }
}
