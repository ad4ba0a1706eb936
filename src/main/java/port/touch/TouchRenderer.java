package port.touch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws the touch overlay: buttons, the direction pad, hit-test rings and
 * lines, all in neutral grey with a caller-supplied opacity. Icons are
 * stroked line glyphs; a pressed key gets a bright fill.
 */
public final class TouchRenderer {

    static final int L_L = 0, L_R = 1, L_T = 2, L_B = 3; // glyph indices into LETTER: L, R, T, B

    /**
     * These Paints and Paths are overwritten on every call, so one instance must not serve two
     * draws at once.
     */
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint inkFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    final Path path = new Path();
    final RectF rect = new RectF();
    final Path arm = new Path();

    /** Base grey level. */
    static final int BASE_GREY = 0xBF;
    static final int INK_PRESSED = 0x1A;   // dpad/icon ink on a pushed key
    static final int FILL = 0x12;          // grey level of the idle fill

    static final float STROKE = 0.15f;     // stroke width, fraction of r

    public TouchRenderer() {
        fill.setStyle(Paint.Style.FILL);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        inkFill.setStyle(Paint.Style.FILL);
    }

    static int alpha(float alpha) {
        // Clamps to 0..255, so out-of-range opacity cannot corrupt grey(); 0.5 gives 128, -1 gives
        // 0.
        return Math.max(0, Math.min(255, Math.round(alpha * 255)));
    }

    /** Typed button at skin-space centre (cx,cy), radius r. */
    public void button(Canvas canvas, int kind, float cx, float cy, float r,
            float a, boolean pressed) {
        // Ink opacity is twice the body opacity, capped at 1, so icons stay readable on a faint
        // overlay; a = 0.3 gives alpha 153.
        int inkColor = grey(alpha(Math.min(1f, 2 * a)), pressed ? INK_PRESSED : 0xFF);
        body(kind, cx, cy, r);
        // Idle buttons get a faint fill, pressed ones a bright one.
        if (pressed) {
            fill.setColor(grey(alpha(Math.min(1f, a * 1.6f)), 0xFF));
        } else {
            fill.setColor(grey(alpha(a), FILL));
        }
        canvas.drawPath(path, fill);
        ink.setStrokeWidth(STROKE * r);
        ink.setColor(inkColor);
        canvas.drawPath(path, ink);
        // inkFill is set here because diamond() draws its selected dot with it.
        inkFill.setColor(inkColor);
        icon(canvas, kind, cx, cy, r);
    }

    /** Direction pad: a rounded cross of half-size r centred at (cx,cy).
     *  pressed is 0 for none, 1 up, 2 down, 3 left, 4 right. */
    public void dpad(Canvas canvas, float cx, float cy, float r, float a,
            int pressed) {
        float h = r * 0.34f;
        float rx = r * 0.12f;
        path.reset();
        rect.set(cx - r, cy - h, cx + r, cy + h);        // horizontal arm
        path.addRoundRect(rect, rx, rx, Path.Direction.CW);
        // arm is reused as scratch here and again for each tip triangle.
        arm.reset();
        rect.set(cx - h, cy - r, cx + h, cy + r);        // vertical arm
        arm.addRoundRect(rect, rx, rx, Path.Direction.CW);
        path.op(arm, Path.Op.UNION);
        fill.setColor(grey(alpha(a), FILL));
        canvas.drawPath(path, fill);
        // The pressed arm gets a bright fill and its tip triangle dark ink.
        float inkAlpha = Math.min(1f, 2 * a);
        if (pressed > 0) {
            // The clip keeps the bright fill to the pressed arm beyond the centre square, between
            // h and r from the middle; save and restore drop the clip before the outline is
            // stroked.
            int s = canvas.save();
            if (pressed == 1) canvas.clipRect(cx - h, cy - r, cx + h, cy - h);
            else if (pressed == 2) canvas.clipRect(cx - h, cy + h, cx + h, cy + r);
            else if (pressed == 3) canvas.clipRect(cx - r, cy - h, cx - h, cy + h);
            else canvas.clipRect(cx + h, cy - h, cx + r, cy + h);
            fill.setColor(grey(alpha(Math.min(1f, 1.6f * a)), 0xFF));
            canvas.drawPath(path, fill);
            canvas.restoreToCount(s);
        }
        ink.setStrokeWidth(0.09f * r);
        ink.setColor(grey(alpha(inkAlpha), 0xFF));
        canvas.drawPath(path, ink);
        // Tip triangles: vertex on the arm axis, base set back into the
        // arm - centred r*0.64 from the middle, size r*0.17.
        float cd = r * 0.64f, w = r * 0.17f;
        float[][] d = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            float dx = d[i][0], dy = d[i][1];
            float tx = cx + dx * cd, ty = cy + dy * cd;
            arm.reset();
            // For r = 100 the up tip is at cy - 81, and the base is at cy - 53.8, spanning cx ±
            // 17. That stays inside the arm, which has half-width 34 and ends at 100.
            arm.moveTo(tx + dx * w, ty + dy * w);
            arm.lineTo(tx - dx * w * 0.6f - dy * w, ty - dy * w * 0.6f + dx * w);
            arm.lineTo(tx - dx * w * 0.6f + dy * w, ty - dy * w * 0.6f - dx * w);
            arm.close();
            // i + 1 matches pressed because d lists up, down, left, right.
            inkFill.setColor(grey(alpha(inkAlpha), pressed == i + 1 ? INK_PRESSED : 0xFF));
            canvas.drawPath(arm, inkFill);
        }
    }

    /** A thin unfilled ring of the given grey level. */
    public void ring(Canvas canvas, float cx, float cy, float r, float a, int level) {
        ink.setStrokeWidth(0.12f * r);
        ink.setColor(grey(alpha(a), level));
        // Radius 0.94r with stroke width 0.12r puts the outer edge of the ring exactly at r.
        canvas.drawCircle(cx, cy, 0.94f * r, ink);
    }

    /**
     * A line drawn between two points, in skin space, in the same
     * neutral-grey ink as the buttons.
     */
    public void line(Canvas canvas, float x0, float y0, float x1, float y1,
            float width, float a) {
        ink.setStrokeWidth(width);
        ink.setColor(grey(alpha(a), BASE_GREY));
        canvas.drawLine(x0, y0, x1, y1, ink);
    }

    // ----- key shapes -----------------------------------------------------

    /** Fill path for one button: a circle, or a rounded rect with corner
     *  radii (top-left, top-right, bottom-left, bottom-right). */
    void body(int kind, float cx, float cy, float r) {
        path.reset();
        switch (kind) {
            case 24: rbox(cx, cy, r, .90f, .62f, .55f, .18f, .18f, .18f); break;
            case 25: rbox(cx, cy, r, .90f, .62f, .18f, .55f, .18f, .18f); break;
            case 26:
            case 27: rbox(cx, cy, r, .90f, .62f, .22f, .22f, .22f, .22f); break;
            default: path.addCircle(cx, cy, .86f * r, Path.Direction.CW); break;
        }
    }

    void rbox(float cx, float cy, float r, float w, float h,
            float tl, float tr, float bl, float br) {
        // w and h are half-extents as fractions of r; 0.90 and 0.62 give a box 1.8r by 1.24r.
        rect.set(cx - w * r, cy - h * r, cx + w * r, cy + h * r);
        // Android takes corner radii in the order top-left, top-right, bottom-right, bottom-left,
        // so br comes before bl.
        path.addRoundRect(rect, new float[]{tl * r, tl * r, tr * r, tr * r,
            br * r, br * r, bl * r, bl * r}, Path.Direction.CW);
    }

    /** The key icons. */
    void icon(Canvas c, int kind, float cx, float cy, float r) {
        if (kind >= 20 && kind <= 23) {
            diamond(c, kind - 20, cx, cy, r);
        } else if (kind >= 24 && kind <= 27) {
            // Two letters side by side.
            float scale = 0.75f;
            // Kinds 24 to 27 show L+T, R+T, L+B and R+B.
            letter(c, kind != 24 && kind != 26 ? L_R : L_L,
                    cx - r * 0.27f, cy, r, scale);
            letter(c, kind <= 25 ? L_T : L_B,
                    cx + r * 0.29f, cy, r, scale);
        } else if (kind == 28) {
            // Three horizontal rules.
            for (int i = -1; i <= 1; i++) {
                float hw = r * .36f, y = cy + i * r * .26f;
                c.drawLine(cx - hw, y, cx + hw, y, ink);
            }
        } else if (kind == 29) {
            // Two squares in opposite corners.
            float hw = r * .36f, wd = r * .26f * 2;
            // Each square is 0.52r wide, from -0.36r to 0.16r and from -0.16r to 0.36r, so the two
            // overlap across the centre.
            c.drawRect(cx - hw, cy - hw, cx - hw + wd, cy - hw + wd, ink);
            c.drawRect(cx + hw - wd, cy + hw - wd, cx + hw, cy + hw, ink);
        } else if (kind == 30) {
            // Open circle.
            c.drawCircle(cx, cy, r * .56f, ink);
        }
    }

    void diamond(Canvas c, int dir, float cx, float cy, float r) {
        float off = r * 0.38f, rd = r * 0.15f;
        // Canvas y grows downward, so dir 0 is the bottom dot, 1 right, 2 left and 3 top.
        float[][] pos = {{0, off}, {off, 0}, {-off, 0}, {0, -off}};
        float sw = ink.getStrokeWidth();
        ink.setStrokeWidth(r * 0.08f);
        for (int i = 0; i < 4; i++) {
            if (i == dir) {
                c.drawCircle(cx + pos[i][0], cy + pos[i][1], rd * 1.25f, inkFill); // selected: filled
            } else {
                c.drawCircle(cx + pos[i][0], cy + pos[i][1], rd, ink);             // others: ring
            }
        }
        // Restored so the width set in button() still applies to later draws with ink.
        ink.setStrokeWidth(sw);
    }

    // ----- character glyphs -----------------------------------------------

    // Line segments (x0, y0, x1, y1) of the L, R, T and B glyphs in
    // unit-cell coordinates.
    static final float[][] STROKES = {
        {-.2f, -.42f, -.2f, .42f},
        {-.2f, .42f, .26f, .42f},
        {-.24f, -.42f, -.24f, .42f},
        {-.24f, -.42f, .1f, -.42f},
        {.1f, -.42f, .26f, -.28f},
        {.26f, -.28f, .26f, -.12f},
        {.26f, -.12f, .1f, 0},
        {.1f, 0, -.24f, 0},
        {.02f, 0, .28f, .42f},
        {-.28f, -.42f, .28f, -.42f},
        {0, -.42f, 0, .42f},
        {-.24f, -.42f, -.24f, .42f},
        {-.24f, -.42f, .1f, -.42f},
        {.1f, -.42f, .24f, -.3f},
        {.24f, -.3f, .24f, -.12f},
        {.24f, -.12f, .1f, 0},
        {-.24f, 0, .12f, 0},
        {.12f, 0, .28f, .13f},
        {.28f, .13f, .28f, .29f},
        {.28f, .29f, .12f, .42f},
        {.12f, .42f, -.24f, .42f},
    };
    /**
     * The counts sum to 21, the length of STROKES, and each glyph's strokes must stay contiguous.
     */
    static final int[][] LETTER = {
        {0, 2}, {2, 7}, {9, 2}, {11, 10} // L R T B: {first stroke index, count}
    };

    void letter(Canvas c, int which, float cx, float cy, float r, float scale) {
        for (int i = 0; i < LETTER[which][1]; i++) {
            float[] s = STROKES[LETTER[which][0] + i];
            c.drawLine(cx + s[0] * scale * r, cy + s[1] * scale * r,
                    cx + s[2] * scale * r, cy + s[3] * scale * r, ink);
        }
    }

    static int grey(int alpha, int v) {
        // Packs ARGB with grey as R, G and B; alpha and v must be 0..255 or they bleed into other
        // channels. grey(128, 0x12) is 0x80121212.
        return (alpha << 24) | (v << 16) | (v << 8) | v;
    }
}
