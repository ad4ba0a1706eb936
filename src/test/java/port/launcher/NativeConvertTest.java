/*
 * Builds ctex byte images by hand, runs them through NativeConvert.convert and decodes the output
 * with a small ETC1/EAC decoder kept here, so each pixel can be checked against the colour worked
 * out from its source block. One test turns a DXT1 texture with mipmaps into ETC2 RGB8, one turns
 * two BC7 mode-6 blocks into ETC2 RGBA8, and one feeds inputs that must come back null. The header
 * helpers read fixed little-endian offsets: width and height shorts at 40 and 42, format at 48 and
 * block data from 52.
 */
package port.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeConvertTest {
    /**
     * ETC1 modifier magnitudes, one row per 3-bit table codeword; the low bit of a pixel's index
     * picks the column and its high bit the sign.
     */
    static final int[][] ETC_MODS = {{2, 8}, {5, 17}, {9, 29}, {13, 42}, {18, 60}, {24, 80}, {33, 106}, {47, 183}};
    /**
     * EAC alpha modifiers, one row per 4-bit table index and one column per 3-bit pixel index;
     * each is multiplied by the block's multiplier before it is added to the base.
     */
    static final int[][] EAC_MODS = {{-3, -6, -9, -15, 2, 5, 8, 14}, {-3, -7, -10, -13, 2, 6, 9, 12},
        {-2, -5, -8, -13, 1, 4, 7, 12}, {-2, -4, -6, -13, 1, 3, 5, 12}, {-3, -6, -8, -12, 2, 5, 7, 11},
        {-3, -7, -9, -11, 2, 6, 8, 10}, {-4, -7, -8, -11, 3, 6, 7, 10}, {-3, -5, -8, -11, 2, 4, 7, 10},
        {-2, -6, -8, -10, 1, 5, 7, 9}, {-2, -5, -8, -10, 1, 4, 7, 9}, {-2, -4, -8, -10, 1, 3, 7, 9},
        {-2, -5, -7, -10, 1, 4, 6, 9}, {-3, -4, -7, -10, 2, 3, 6, 9}, {-1, -2, -3, -10, 0, 1, 2, 9},
        {-4, -6, -8, -9, 3, 5, 7, 8}, {-3, -5, -7, -9, 2, 4, 6, 8}};
    /**
     * BC7 weights out of 64 for 4-bit indices, used with mix and n = 64.
     */
    static final int[] BC7_W4 = {0, 4, 9, 13, 17, 21, 26, 30, 34, 38, 43, 47, 51, 55, 60, 64};

    @Test
    public void dxt1BecomesEtc2Rgb8() {
        // 8x8 and mipmaps 4x4, 2x2, 1x1 (4 + 1 + 1 + 1 blocks); each block ramps from its colour to 50 darker
        int[] colours = {0xc8464b, 0x3cb45a, 0x325ad2, 0xe6d250, 0x969696, 0x5a3ca0, 0x3cc8c8};
        ByteBuffer data = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        int[][] want = new int[7][16];
        for (int k = 0; k < 7; k++) {
            // Every channel of every colour is at least 50, so subtracting 0x323232 borrows
            // nothing and c1's red field is lower, which makes c0 > c1 and keeps DXT1 in its
            // four-colour mode.
            int c0 = rgb565(colours[k]), c1 = rgb565(colours[k] - 0x323232), indices = 0;
            for (int i = 0; i < 16; i++) {
                int step = k % 2 == 0 ? i % 4 : i / 4; // along x or y: c0, 2/3 c0 + 1/3 c1, 1/3 c0 + 2/3 c1, c1
                // DXT1 index 0 is c0, 1 is c1, and 2 and 3 are the thirds between them, so steps 0
                // to 3 map to indices 0, 2, 3, 1; pixel i takes bits 2i and 2i + 1.
                indices |= new int[] {0, 2, 3, 1}[step] << (2 * i);
                // Step 1, for example, gives (2 * c0 + c1 + 1) / 3 per channel; alpha stays 255
                // because both ends have it.
                want[k][i] = mix(expand565(c0), expand565(c1), step, 3);
            }
            // Each 8-byte block is c0, c1 and then the 32 index bits, all little-endian.
            data.putShort((short) c0).putShort((short) c1).putInt(indices);
        }
        byte[] out = convertChecked(ctex(17, 8, 8, 3, 0, data.array()), 30);
        // first is the index of the level's top-left source block: 0 for the 8x8 level, then 4, 5
        // and 6, since level 0 takes four blocks and each smaller level one.
        for (int level = 0, first = 0; level < 4; first += level == 0 ? 4 : 1, level++) {
            int w = levelWidth(out, level);
            int[] px = decodeEtc2(out, level);
            for (int i = 0; i < px.length; i++) {
                int x = i % w, y = i / w;
                // In level 0 the 2x2 grid of blocks is numbered row by row; in smaller levels x
                // and y stay under 4, so only the top-left pixels of one block are compared.
                assertNear("level " + level + " pixel " + i, want[first + y / 4 * 2 + x / 4][y % 4 * 4 + x % 4], px[i]);
            }
        }
    }

    @Test
    public void bc7Mode6BecomesEtc2Rgba8() {
        // 8x4: two mode-6 blocks, ARGB gradients along x (indices 0, 5, 10, 15); even endpoints, so p-bits 0
        int[][] ends = {{0xfedc783c, 0x8ca03c00}, {0x1e285ac8, 0xc86ea0fa}};
        byte[] data = new byte[32];
        int[] want = new int[32];
        for (int k = 0; k < 2; k++) {
            // Mode 6 is six zero bits and then a one, least significant first, which 1 << 6 in 7
            // bits gives.
            int pos = putBits(data, k * 128, 1 << 6, 7);
            for (int s : new int[] {16, 8, 0, 24}) { // R, G, B, A: 7 bits of each endpoint
                // Each channel drops its low bit, which is 0 since every channel here is even,
                // leaving 7 bits: endpoint 0 in the low 7, endpoint 1 above.
                pos = putBits(data, pos, (ends[k][0] >>> s & 0xff) >> 1 | (ends[k][1] >>> s & 0xff) >> 1 << 7, 14);
            }
            // Skips the two p-bits, left 0, so each endpoint comes back as its 7 bits shifted left
            // by one, the even source value.
            pos += 2;
            for (int i = 0; i < 16; i++) {
                int index = i % 4 * 5;
                // Pixel 0 is the anchor: its top index bit is implied 0, so only 3 bits are
                // stored.
                pos = putBits(data, pos, index, i == 0 ? 3 : 4);
                // Block k covers columns 4k to 4k + 3 of the 8-wide image; index 5, for example,
                // weighs 21/64 toward the second endpoint.
                want[i / 4 * 8 + k * 4 + i % 4] = mix(ends[k][0], ends[k][1], BC7_W4[index], 64);
            }
        }
        int[] px = decodeEtc2(convertChecked(ctex(22, 8, 4, 0, 0, data), 31), 0);
        for (int i = 0; i < 32; i++) assertNear("pixel " + i, want[i], px[i]);
    }

    @Test
    public void unsupportedInputGivesNull() {
        byte[] dxt1 = ctex(17, 4, 4, 0, 0, new byte[8]);
        assertNotNull(NativeConvert.convert(dxt1));
        assertNull(NativeConvert.convert("not a ctex".getBytes()));
        assertNull(NativeConvert.convert(new byte[64]));
        assertNull(NativeConvert.convert(ctex(17, 4, 4, 0, 1, new byte[8]))); // PNG payload
        assertNull(NativeConvert.convert(ctex(5, 4, 4, 0, 0, new byte[64]))); // RGBA8
        // One byte short of the single block the header declares.
        assertNull(NativeConvert.convert(Arrays.copyOf(dxt1, dxt1.length - 1))); // truncated
    }

    static byte[] ctex(int format, int w, int h, int mipmaps, int dataFormat, byte[] data) {
        // Header: magic, a 1, width and height as ints, five zero ints, data format, width and
        // height again as shorts, mipmap count, then format at 48.
        ByteBuffer b = ByteBuffer.allocate(52 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("GST2".getBytes()).putInt(1).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        b.putInt(dataFormat).putShort((short) w).putShort((short) h).putInt(mipmaps).putInt(format);
        return b.put(data).array();
    }

    static int format(byte[] ctex) {
        return ByteBuffer.wrap(ctex).order(ByteOrder.LITTLE_ENDIAN).getInt(48);
    }

    static int levelWidth(byte[] ctex, int level) {
        return Math.max(1, ((ctex[40] & 0xff) | (ctex[41] & 0xff) << 8) >> level);
    }

    static int levelHeight(byte[] ctex, int level) {
        return Math.max(1, ((ctex[42] & 0xff) | (ctex[43] & 0xff) << 8) >> level);
    }

    /** Decodes one level of an ETC2_RGB8 (30) or ETC2_RGBA8 (31) ctex to ARGB pixels, row by row. */
    static int[] decodeEtc2(byte[] ctex, int level) {
        int fmt = format(ctex), bs = fmt == 31 ? 16 : 8, off = 52;
        assertTrue("not ETC2 RGB8/RGBA8: " + fmt, fmt == 30 || fmt == 31);
        // Skips the earlier levels, each rounded up to whole 4x4 blocks; for 8x8 RGB8 that is 32,
        // then 8, then 8 bytes.
        for (int l = 0; l < level; l++) off += (levelWidth(ctex, l) + 3) / 4 * ((levelHeight(ctex, l) + 3) / 4) * bs;
        int w = levelWidth(ctex, level), h = levelHeight(ctex, level);
        int[] out = new int[w * h];
        for (int by = 0; by < h; by += 4) {
            for (int bx = 0; bx < w; bx += 4, off += bs) {
                // The colour half is the block's last 8 bytes in both formats; RGBA8 puts its
                // alpha first.
                int[] rgb = decodeEtc1Block(ctex, off + bs - 8);
                int[] alpha = fmt == 31 ? decodeEacAlphaBlock(ctex, off) : null;
                for (int i = 0; i < 16; i++) {
                    int x = bx + i % 4, y = by + i / 4;
                    if (x < w && y < h) out[y * w + x] = (alpha == null ? 255 : alpha[i]) << 24 | rgb[i];
                }
            }
        }
        return out;
    }

    /** ETC1-mode block (individual or differential; T/H/planar fail) to 16 RGB values, pixel y * 4 + x. */
    static int[] decodeEtc1Block(byte[] d, int o) {
        boolean diff = (d[o + 3] & 2) != 0, flip = (d[o + 3] & 1) != 0;
        int[][] base = new int[2][3];
        for (int c = 0; c < 3; c++) {
            // A differential byte holds a 5-bit base and a 3-bit signed delta; (d ^ 4) - 4 turns
            // 0..7 into 0..3 and -4..-1, so 6 gives -2.
            int v = d[o + c] & 0xff, c1 = v >> 3, c2 = c1 + ((v & 7) ^ 4) - 4;
            // A second base outside 0..31 is how ETC2 marks its T, H and planar modes, which this
            // decoder does not read.
            assertTrue("T/H/planar block", !diff || (c2 >= 0 && c2 < 32));
            // 5-bit values widen by repeating their top 3 bits, 4-bit values by multiplying by 17.
            base[0][c] = diff ? c1 << 3 | c1 >> 2 : (v >> 4) * 17;
            base[1][c] = diff ? c2 << 3 | c2 >> 2 : (v & 15) * 17;
        }
        int[] table = {(d[o + 3] & 0xff) >> 5, d[o + 3] >> 2 & 7};
        int msb = (d[o + 4] & 0xff) << 8 | d[o + 5] & 0xff, lsb = (d[o + 6] & 0xff) << 8 | d[o + 7] & 0xff;
        int[] out = new int[16];
        for (int p = 0; p < 16; p++) { // index bits are column-major: p = x * 4 + y
            // The index takes one bit from each 16-bit plane; indices 0 and 1 add the small and
            // large modifier, 2 and 3 subtract them.
            int x = p / 4, y = p % 4, half = flip ? y / 2 : x / 2, index = (msb >> p & 1) << 1 | lsb >> p & 1;
            int mod = (index > 1 ? -1 : 1) * ETC_MODS[table[half]][index & 1];
            for (int c = 0; c < 3; c++) out[y * 4 + x] = out[y * 4 + x] << 8 | clamp(base[half][c] + mod);
        }
        return out;
    }

    /** EAC alpha block to 16 alpha values, pixel y * 4 + x. */
    static int[] decodeEacAlphaBlock(byte[] d, int o) {
        int base = d[o] & 0xff, mul = (d[o + 1] & 0xff) >> 4, table = d[o + 1] & 15;
        long bits = 0;
        // The 48 index bits are read big-endian into a long because they exceed an int.
        for (int i = 2; i < 8; i++) bits = bits << 8 | (d[o + i] & 0xff);
        int[] out = new int[16];
        for (int p = 0; p < 16; p++) {
            // Pixel p's index sits at bit 45 - 3p, so the first pixel is in the top bits, and p
            // runs down columns as in ETC1.
            out[p % 4 * 4 + p / 4] = clamp(base + EAC_MODS[table][(int) (bits >> (45 - 3 * p) & 7)] * mul);
        }
        return out;
    }

    /** Converts src and checks that only the format field of the header changed. */
    private static byte[] convertChecked(byte[] src, int format) {
        byte[] out = NativeConvert.convert(src);
        assertEquals(src.length, out.length);
        // Bytes 0 to 47 hold every header field but the format.
        assertArrayEquals(Arrays.copyOf(src, 48), Arrays.copyOf(out, 48));
        assertEquals(format, format(out));
        return out;
    }

    static void assertNear(String what, int want, int got) {
        for (int s = 0; s < 32; s += 8) {
            int d = Math.abs((want >>> s & 0xff) - (got >>> s & 0xff));
            assertTrue(what + String.format(": want %08x got %08x", want, got), d <= 12);
        }
    }

    private static int putBits(byte[] b, int pos, int value, int n) {
        // Bits fill each byte least significant first and are only OR-ed in, so the array must
        // start zeroed; returns the position after the last bit.
        for (int i = 0; i < n; i++, pos++) b[pos >> 3] |= (value >> i & 1) << (pos & 7);
        return pos;
    }

    private static int rgb565(int rgb) {
        return (rgb >> 19 & 31) << 11 | (rgb >> 10 & 63) << 5 | (rgb >> 3 & 31);
    }

    private static int expand565(int c) {
        int r = c >> 11, g = c >> 5 & 63, b = c & 31;
        return 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | b << 3 | b >> 2;
    }

    /** Per channel of two ARGB colours: ((n - t) * a + t * b) / n, rounded. */
    private static int mix(int a, int b, int t, int n) {
        int m = 0;
        // Adding n / 2 before dividing rounds to nearest: n = 3, t = 1 with channels 0 and 255
        // gives 256 / 3 = 85.
        for (int s = 0; s < 32; s += 8) m |= ((n - t) * (a >>> s & 0xff) + t * (b >>> s & 0xff) + n / 2) / n << s;
        return m;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
