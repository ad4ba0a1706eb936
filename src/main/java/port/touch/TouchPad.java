package port.touch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotLib;

import port.net.MicRoute;
import port.net.NetLock;
import port.perf.DeviceStats;

public final class TouchPad extends View {
	static final String TAG = "PortTouch";

	public static final int MOVE = 1, SOUTH = 2, EAST = 4, WEST = 8, NORTH = 16;
	public static final int LT = 32, RT = 64, LB = 128, RB = 256;
	public static final int BACK = 1024, START = 512;
	static final int B_S = 0, B_E = 1, B_W = 2, B_N = 3, NB = 10, DPAD_BIT = 10;
	/** Godot joypad device ids of the two touch players. */
	static final int[] PAD = {14, 15};
	// Per-slot control bit, Godot joypad button (negative: not sent as a button) and icon.
	static final int[] BIT =  {SOUTH, EAST, WEST, NORTH, LT, RT, LB, RB, START, BACK};
	/**
	 * Negative entries (LT, RT) have no button event and reach Godot only as trigger axes 4 and 5.
	 */
	static final int[] JOY =  {0, 1, 2, 3, -5, -6, 9, 10, 6, 4};
	static final int[] ICON = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
	/** D-pad bits 10..13 -> Godot joypad d-pad buttons. */
	static final int[] DPAD_JOY = {11, 12, 13, 14};
	/** Enabled controls as a mask of BIT values plus MOVE. */
	static volatile int controls = MOVE | SOUTH | EAST | START;
	static volatile float[] passRects = new float[0]; // {x1,y1,x2,y2} in 0..1 screen fractions: finger-through zones

	static final class Finger {
		int id, kind;       // kind: 0 none, 1 move, 3 button, 4 ring, 5 ignored, 6 d-pad
		// button slot, or d-pad direction (0 centre, 1..4); pad = player side
		int button, pad;
		float x, y, x0, y0; // current; move anchor (x0,y0)
	}

	// Persisted.
	int players = 2;
	float opacity = 0.45f, scale = 1.0f;
	boolean haptics = true, dpad = true;

	// Derived.
	int touchMode; // 0 auto, 1 on(always show), 2 off
	boolean snapshots;
	int connected;
	volatile Godot godot;
	long iniTime = -1;
	long iniCheckedAt;
	final float[] left = new float[2], width = new float[2];
	final float[][] bx = new float[2][NB], by = new float[2][NB], br = new float[2][NB];
	final float[] sx = new float[2], sy = new float[2], sr = new float[2];
	final float[] dpX = new float[2], dpY = new float[2], dpR = new float[2]; // directional pad
	float W = 1, H = 1;
	final Finger[] fingers = new Finger[10];
	final int[] sentButtons = new int[2];
	final float[][] sentAxes = new float[2][4];
	boolean hiddenByRing; // ring toggles the overlay (both directions); persists until the next ring tap

	boolean hiddenByController; // controller used while in Auto mode; resets on the next touch down

	final Activity activity;
	final TouchRenderer draw = new TouchRenderer();
	final Ini ini;

	static volatile TouchPad instance;
	Vibrator vibrator;

	/**
	 * Screen fractions ({x1,y1,x2,y2}, flat) where the overlay lets touches through to the
	 * views below. Null clears them.
	 */
	public static void setPassRects(float[] flat) {
		// The whole array is replaced and never edited in place, so a reader holding the old
		// reference sees a complete set.
		passRects = flat == null ? new float[0] : flat;
	}

	static boolean inPassRect(float fx, float fy) {
		float[] r = passRects;
		// Reads the array reference once, and a trailing group of fewer than four values is
		// ignored.
		for (int i = 0; i + 3 < r.length; i += 4)
			if (fx >= r[i] && fy >= r[i + 1] && fx <= r[i + 2] && fy <= r[i + 3]) return true;
		return false;
	}

	/** Builds and attaches the overlay, or returns null when touch is disabled (no touch players). */
	public static TouchPad attach(Activity activity) {
		NetLock.init(activity);
		MicRoute.init(activity);
		DeviceStats.init(activity);
		TouchPad pad = new TouchPad(activity, new java.io.File(
				new java.io.File(activity.getExternalFilesDir(null), "config"), "controls.ini"));
		// The view is neither added nor stored in instance, so the static hooks do nothing.
		if (pad.players == 0) return null;
		activity.addContentView(pad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		instance = pad;
		return pad;
	}

	// Hooks the overlay up to the engine and reports the touch players as connected pads.
	public void connect(Godot g) {
		godot = g;
		post(this::syncConnections);
	}

	/** Makes the renderer's gamepad emulation match activity-owned touch slots. */
	void syncConnections() {
		Godot g = godot;
		if (g == null) return;
		int now = players, was = connected; // main thread only
		connected = now;
		if (now == was) return;
		g.runOnRenderThread(() -> {
			for (int i = 0; i < 2; i++) {
				// A slot is reported only when its state differs from the count last sent.
				boolean on = i < now, wasOn = i < was;
				if (on != wasOn)
					GodotLib.joyconnectionchanged(PAD[i], on, "Touch player " + (i + 1));
			}
		});
		Log.i(TAG, "touch players: " + now);
	}

	/** Mask of BIT values (plus MOVE) for the overlay controls to show. */
	public static void setControls(int mask) {
		controls = mask;
		TouchPad pad = instance;
		if (pad != null) pad.post(pad::controlsChanged);
	}

	/**
	 * Vibrates the phone at the given strength (0..1) for the given duration; a strength near
	 * zero cancels. No-op when haptics are off or there is no vibrator.
	 */
	public static void vibrate(int device, float strength, int durationMs) {
		TouchPad pad = instance;
		if (pad == null || !pad.haptics) return;
		Vibrator vib = pad.vibrator;
		if (vib == null || !vib.hasVibrator()) return;
		try {
			if (strength <= 0.01f) { vib.cancel(); return; }
			// The amplitude is kept in 1..255 because 0 is not a valid one-shot amplitude;
			// strength 0.5 gives round(127.5) = 128. The duration is held to 10..2000 ms.
			int amp = Math.max(1, Math.min(255, Math.round(strength * 255f)));
			int ms = Math.max(10, Math.min(2000, durationMs));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				vib.vibrate(android.os.VibrationEffect.createOneShot(ms, amp));
			else
				vib.vibrate(ms);
		} catch (Exception e) { Log.w(TAG, "vibrate: " + e); }
	}

	// Drops touches on controls that are no longer enabled.
	void controlsChanged() {
		int m = controls;
		for (Finger f : fingers)
			if (f.kind == 3 && (BIT[f.button]&m) == 0) f.kind = 5;
		if ((m&MOVE) == 0) for (Finger f : fingers) if (f.kind == 1 || f.kind == 6) f.kind = 5;
		update();
		Log.i(TAG, "controls " + m);
		// Optional debug dump of the overlay (PNG) keyed to the mask just applied.
		if (snapshots) snapshot(m);
	}

	void snapshot(int tag) {
		if (getWidth() <= 0 || getHeight() <= 0) return;
		try {
			android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
					getWidth(), getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			c.drawColor(0xFF404850); // dark backdrop so translucent pixels are distinguishable
			draw(c);
			java.io.File f = new java.io.File(activity.getExternalFilesDir(null), "touch_" + tag + ".png");
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
				bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			}
			bmp.recycle();
		} catch (Exception e) { Log.w(TAG, "snapshot: " + e); }
	}

	void reload() {
		String touch = ini.get("touch", "auto");
		touchMode = "off".equalsIgnoreCase(touch) ? 2 : "on".equalsIgnoreCase(touch) ? 1 : 0;
		String dflt = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "2" : "1";
		// Defaults to 2 players on screens at least 600 dp wide, otherwise 1. The cast truncates,
		// so 1.9 gives 1, and the result always lies in 0..2.
		players = (int)clamp(num(ini.get("touch_players", dflt), Float.parseFloat(dflt)), 0, 2);
		if (touchMode == 2) players = 0;
		opacity = clamp(num(ini.get("touch_opacity", "0.45"), 0.45f), 0.1f, 1f);
		scale = clamp(num(ini.get("touch_scale", "1.0"), 1.0f), 0.6f, 1.6f);
		haptics = !"off".equalsIgnoreCase(ini.get("haptics", "on"));
		dpad = !"off".equalsIgnoreCase(ini.get("dpad", "on"));
		snapshots = "on".equalsIgnoreCase(ini.get("debug_snapshot", "off"));
		// The timestamp is recorded after parsing, so reloadIfChanged only reloads on a later
		// edit.
		iniTime = ini.file.lastModified();
		layout();
		syncConnections();
		invalidate();
	}

	void reloadIfChanged() {
		long now = System.currentTimeMillis();
		if (now - iniCheckedAt < 1000) return;
		iniCheckedAt = now;
		if (ini.file.lastModified() != iniTime) reload();
	}

	/** Hides the emulated controls after a physical controller appears in singleplayer auto mode. */
	public void controllerUsed() {
		if (players != 1 || touchMode != 0 || hiddenByController) return;
		hiddenByController = true;
		// Posted so finger release and redraw happen on the UI thread.
		post(() -> { release(); invalidate(); });
	}

	boolean shown() { return players > 0 && !hiddenByRing && !hiddenByController; }

	TouchPad(Activity activity, java.io.File iniFile) {
		super(activity);
		this.activity = activity;
		for (int i = 0; i < fingers.length; i++) fingers[i] = new Finger();
		ini = new Ini(iniFile);
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		reload();
	}

	@Override protected void onSizeChanged(int w, int h, int pw, int ph) {
		W = Math.max(1, w); H = Math.max(1, h); layout();
	}

	void layout() {
		boolean split = players == 2;
		for (int p = 0; p < 2; p++) {
			left[p] = split ? W * p / 2f : 0;
			width[p] = split ? W / 2f : W;
			// Sizes scale with screen height. At H = 1080 and scale 1, a split-screen button
			// radius is 0.062 × 1080 ≈ 67 px and the face buttons sit 1.55 × 67 ≈ 104 px from
			// their centre.
			float L = left[p], wd = width[p], u = scale * H;
			float r = u * (split ? 0.062f : 0.068f);

			// Face buttons: diamond, right third. Slot order is S,E,W,N.
			float cx = L + wd - u * 0.24f, cy = H - u * 0.30f, off = r * 1.55f;
			set(p, B_S, cx,       cy + off, r); set(p, B_E, cx + off, cy, r);
			set(p, B_W, cx - off, cy, r);       set(p, B_N, cx,       cy - off, r);

			// Shoulders top corners.
			float ed = u * 0.110f, st = u * 0.080f, sh = u * 0.21f, sh_r = u * (split ? 0.052f : 0.058f);
			set(p, 4, L + ed,        st, sh_r); set(p, 6, L + ed,        sh, sh_r);
			set(p, 5, L + wd - ed, st, sh_r); set(p, 7, L + wd - ed, sh, sh_r);

			// Back + start, small and center-top.
			float mid = u * 0.042f, my = u * 0.070f;
			set(p, 8, L + wd / 2 + u * (split ? 0.060f : 0.12f), my, mid);
			set(p, 9, L + wd / 2 - u * (split ? 0.060f : 0.12f), my, mid);

			// Stick: ring on the left, level with the centre of the face buttons.
			sx[p] = L + wd * 0.17f; sy[p] = H - u * 0.30f; sr[p] = u * (split ? 0.11f : 0.13f);
			dpR[p] = u * (split ? 0.095f : 0.105f);
			// Directional pad sits above the stick ring with a small gap.
			dpX[p] = sx[p]; dpY[p] = sy[p] - sr[p] - u * 0.05f - dpR[p];
		}
	}

	boolean dpadShown() { return dpad && (controls & MOVE) != 0; }

	/** D-pad direction at (x,y) for pad p: 1 N, 2 S, 3 W, 4 E, 0 inside the dead centre. */
	int dpadDir(int p, float fx, float fy) {
		float dx = fx - dpX[p], dy = fy - dpY[p], dr = dpR[p];
		// The dead centre is 22% of the pad radius, so with dpR = 40 px a touch within 8.8 px
		// reports 0. When |dx| equals |dy|, the direction is vertical.
		if (dx * dx + dy * dy < dr * 0.22f * (dr * 0.22f)) return 0; // centre = neither
		if (Math.abs(dx) > Math.abs(dy)) return dx < 0 ? 3 : 4;     // D-pad W / E
		return dy < 0 ? 1 : 2;                                       // D-pad N / S
	}

	void set(int p, int i, float x, float y, float r) { bx[p][i] = x; by[p][i] = y; br[p][i] = r; }

	// Menu ring, top centre.
	float ringX() { return W / 2f; }
	float ringY() { return H * 0.06f; }
	float ringR() { return scale * 0.032f * H; }

	int padAt(float x) { return players == 2 && x >= W / 2f ? 1 : 0; }

	int hitButton(int p, float fx, float fy) {
		int m = controls, out = -1; float best = 1e9f;
		for (int i = 0; i < NB; i++) {
			if ((BIT[i]&m) == 0) continue;
			float d = (float)Math.sqrt((fx-bx[p][i])*(fx-bx[p][i]) + (fy-by[p][i])*(fy-by[p][i]));
			// The hit area is 1.25 times the drawn radius. Where areas overlap, the nearest
			// enabled button wins.
			if (d < br[p][i] * 1.25f && d < best) { best = d; out = i; }
		}
		return out;
	}

	/**
	 * Runs before the players check so an edited controls.ini can bring the overlay back, though
	 * at most one file check per second (see reloadIfChanged).
	 */
	@Override public boolean onTouchEvent(MotionEvent e) {
		reloadIfChanged();
		if (players == 0) return false;
		int action = e.getActionMasked(), actionIndex = e.getActionIndex();
		// A gesture starting in a pass-through rect is left to the views below.
		if (action == MotionEvent.ACTION_DOWN && getWidth() > 0 && getHeight() > 0
		&& inPassRect(e.getX() / getWidth(), e.getY() / getHeight()))
			return false;
		// Any fresh touch wakes the overlay when a controller temporarily hid it.
		if (action == MotionEvent.ACTION_DOWN && hiddenByController) {
			hiddenByController = false; invalidate();
		}
		for (int k = 0; k < e.getPointerCount(); k++) {
			int id = e.getPointerId(k); float x = e.getX(k), y = e.getY(k);
			// A pointer counts as lifted only when it is the one at the action index of an UP or
			// POINTER_UP; CANCEL lifts every pointer.
			boolean down = action != MotionEvent.ACTION_CANCEL
				&& !((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && k == actionIndex);
			Finger f = null;
			for (Finger g : fingers) if (g.kind != 0 && g.id == id) f = g;
			if (!down) { if (f != null) f.kind = 0; continue; }
			if (f == null) {
				for (Finger g : fingers) if (g.kind == 0) { f = g; break; }
				// All ten Finger slots are busy, so this pointer is ignored for the rest of its
				// gesture.
				if (f == null) continue;
				f.id = id; f.x = x; f.x0 = x; f.y = y; f.y0 = y; f.pad = padAt(x);
				float rx = x - ringX(), ry = y - ringY();
				// The ring's hit area is 1.6 times its drawn radius, and it is tested before the
				// shown() check so the overlay can be brought back while hidden.
				if (Math.sqrt(rx * rx + ry * ry) < ringR() * 1.60f) {
					// Menu access is a toggle even while the overlay itself is hidden.
					f.kind = 4; hiddenByRing = !hiddenByRing;
					if (hiddenByRing)
						for (Finger g : fingers) if (g != f && g.kind != 0) g.kind = 5;
					continue;
				}
				if (!shown()) { f.kind = 5; continue; }
				int p = f.pad, b = hitButton(p, x, y);
				rx = x - dpX[p]; ry = y - dpY[p];
				if (b >= 0) { f.kind = 3; f.button = b; }
				else if (dpadShown() && rx*rx + ry*ry < dpR[p]*1.20f*(dpR[p]*1.20f)) {
					// Digital mode: each touch reports its current direction (0 in the dead centre).
					// A crossing is just a release of the old direction and press of the new one.
					f.kind = 6; f.button = dpadDir(p, x, y);
				}
				else if ((controls&MOVE) != 0 && x < left[p] + width[p] * 0.55f) {
					boolean active = false; for (Finger g : fingers) if (g != f && g.kind == 1 && g.pad == p) active = true;
					// Only one move finger per player side; a second one is parked as ignored
					// rather than taking over the anchor.
					f.kind = active ? 5 : 1;
				} else f.kind = 5;
			} else {
				f.x = x; f.y = y;
				// While held, a face-button touch follows the finger into another face key
				// (rollover). Restricted to A/B/X/Y; other buttons stay where they were pressed.
				if (f.kind == 3 && isFace(f.button)) {
					int nb = hitButton(f.pad, x, y);
					if (isFace(nb)) f.button = nb;
				} else if (f.kind == 6) {
					// D-pad state follows the finger freely.
					f.button = dpadDir(f.pad, x, y);
				}
			}
		}
		update();
		return true;
	}

	void update() {
		int m = controls;
		for (int p = 0; p < Math.min(players, 2); p++) {
			int held = 0; float move = 0, moveY = 0;
			for (Finger f : fingers) {
				if (f.pad != p) continue;
				// Bits 0..9 are button slots; d-pad directions 1..4 land on bits 10..13 via
				// DPAD_BIT - 1 + direction.
				if (f.kind == 3 && (BIT[f.button]&m) != 0) held |= 1 << f.button;
				else if (f.kind == 6 && f.button > 0 && dpadShown()) held |= 1 << (DPAD_BIT - 1 + f.button);
				else if (f.kind == 1) {
					// The offset is measured in stick radii and capped at length 1. With sr = 80
					// px, a finger 160 px right of the anchor gives (1, 0), and one 40 px down
					// gives (0, 0.5).
					move = (f.x - f.x0) / sr[p]; moveY = (f.y - f.y0) / sr[p];
					float d = (float)Math.sqrt(move*move + moveY*moveY);
					if (d > 1) { move /= d; moveY /= d; }
				}
			}
			// LT/RT (bits 4 and 5) are sent as trigger axes.
			send(p, held, new float[]{move, moveY, (held>>4)&1, (held>>5)&1});
		}
		invalidate();
	}

	void send(int p, int held, float[] axes) {
		int old = sentButtons[p]; sentButtons[p] = held;
		// The XOR leaves only the bits that changed, so each button press or release is sent once
		// rather than on every event.
		int changedButtons = old ^ held;
		// Both arrays are copied because the render-thread lambda runs later, after sentAxes may
		// have been overwritten by the next event.
		float[] now = axes.clone(), previous = sentAxes[p].clone();
		System.arraycopy(axes, 0, sentAxes[p], 0, 4);
		Godot g = godot;
		if (g == null) return;
		int slot = PAD[p];
		g.runOnRenderThread(() -> {
			for (int bit = 0; bit < NB; bit++)
				if (((changedButtons >> bit)&1) != 0) {
					int b = JOY[bit];
					if (b >= 0) GodotLib.joybutton(slot, b, ((held >> bit)&1) != 0);
				}
			// D-pad bits 10..13 map to the gamepad's d-pad buttons.
			for (int d = 0; d < 4; d++) {
				int bit = DPAD_BIT + d;
				if (((changedButtons >> bit)&1) != 0)
					GodotLib.joybutton(slot, DPAD_JOY[d], ((held >> bit)&1) != 0);
			}
			// Axes: left stick X/Y (0, 1) and the left/right triggers (4, 5).
			if (now[0] != previous[0]) GodotLib.joyaxis(slot, 0, now[0]);
			if (now[1] != previous[1]) GodotLib.joyaxis(slot, 1, now[1]);
			if (now[2] != previous[2]) GodotLib.joyaxis(slot, 4, now[2]);
			if (now[3] != previous[3]) GodotLib.joyaxis(slot, 5, now[3]);
		});
	}

	void release() { for (Finger f : fingers) f.kind = 0; update(); }

	@Override protected void onDraw(Canvas c) {
		if (players == 0) return;
		// The ring is drawn even while the overlay is hidden, dimmed to alpha 115, so it can still
		// be found and tapped.
		draw.ring(c, ringX(), ringY(), ringR(), opacity, hiddenByRing ? 115 : 230);
		if (!shown()) return;
		int m = controls;
		if (players == 2) draw.line(c, W/2, H*0.14f, W/2, H, Math.max(1f, H*0.003f), opacity*0.5f);
		for (int p = 0; p < players; p++) {
			int held = 0; for (Finger f : fingers) if (f.kind == 3 && f.pad == p) held |= 1 << f.button;
			for (int i = 0; i < NB; i++) {
				if ((BIT[i]&m) == 0) continue;
				draw.button(c, ICON[i], bx[p][i], by[p][i], br[p][i], opacity, ((held>>i)&1) != 0);
			}
			if ((m&MOVE) != 0) {
				float cx = sx[p], cy = sy[p], kx = cx, ky = cy; boolean on = false;
				for (Finger f : fingers) if (f.kind == 1 && f.pad == p) {
					cx = f.x0; cy = f.y0; float dx = f.x - cx, dy = f.y - cy, d = (float)Math.sqrt(dx*dx + dy*dy);
					if (d > sr[p]) { dx *= sr[p] / d; dy *= sr[p] / d; }
					kx = cx + dx; ky = cy + dy; on = true;
				}
				// Ring at the move anchor, knob at the clamped finger position.
				draw.ring(c, cx, cy, sr[p], opacity, 191);
				draw.button(c, 30, kx, ky, sr[p] * 0.46f, opacity, on);
			}
			if (dpadShown()) {
				int dir = 0;
				for (Finger f : fingers) if (f.kind == 6 && f.pad == p && f.button > 0) dir = f.button;
				draw.dpad(c, dpX[p], dpY[p], dpR[p], opacity, dir);
			}
		}
	}

	static boolean isFace(int b) { return b >= 0 && b <= 3; }
	static float num(String s, float d) { try { return Float.parseFloat(s.trim()); } catch (Exception e) { return d; } }
	static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
	/** True when the input source flags contain the gamepad or joystick source. */
	public static boolean isController(int source) {
		// Every bit of a mask must be present, because a single shared bit would also match other
		// input sources.
		return (source&InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
			|| (source&InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
	}
}
