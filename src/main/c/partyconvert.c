/*
 * partyconvert: re-encodes the desktop (BCn) VRAM textures of a Godot 4 .ctex as ETC2/EAC,
 * which mobile GPUs sample natively.
 *
 * .ctex (CompressedTexture2D), all little-endian:
 *   0 "GST2", 4 u32 version (1), 8 u32 width, 12 u32 height, 16 u32 flags,
 *   20 u32 mipmap limit, 24..35 3 x u32 reserved,
 *   36 u32 data_format (0 = raw VRAM image; PNG/WebP/Basis payloads are not convertible),
 *   40 u16 width, 42 u16 height, 44 u32 mipmap count (levels after the first),
 *   48 u32 Image::Format, 52 level data back to back: level i is max(1,w>>i) x max(1,h>>i)
 *   pixels stored as ceil(w/4)*ceil(h/4) 4x4 blocks; trailing bytes are kept as they are.
 * Image::Format numbers: DXT1 17, DXT3 18, DXT5 19, RGTC_R 20, RGTC_RG 21, BPTC_RGBA 22 (BC7),
 *   ETC2_R11 26, ETC2_RG11 28, ETC2_RGB8 30, ETC2_RGBA8 31.
 * Mapping: DXT1 -> ETC2_RGB8; DXT3, DXT5, BC7 -> ETC2_RGBA8; RGTC_R -> R11; RGTC_RG -> RG11.
 * Every source block has the size of its target block, so blocks are converted in place.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef uint8_t px_t[16][4]; /* RGBA, pixel i = y*4 + x */

static uint32_t rd32(const uint8_t *p) {
  return p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* ---- BCn decoders ---- */

/* BC1 colour; BC2/BC3 colour halves always use the 4-colour palette (four_colour_only). */
static void bc1_decode(const uint8_t *b, px_t px, int four_colour_only) {
  int c[2] = {b[0] | b[1] << 8, b[2] | b[3] << 8}, pal[4][4];
  for (int i = 0; i < 2; i++) {
    int r = c[i] >> 11, g = c[i] >> 5 & 63, bl = c[i] & 31;
    pal[i][0] = r << 3 | r >> 2; pal[i][1] = g << 2 | g >> 4; pal[i][2] = bl << 3 | bl >> 2;
    pal[i][3] = 255;
  }
  int four = four_colour_only || c[0] > c[1];
  for (int k = 0; k < 4; k++) {
    pal[2][k] = four ? (2 * pal[0][k] + pal[1][k]) / 3 : (pal[0][k] + pal[1][k]) / 2;
    pal[3][k] = four ? (pal[0][k] + 2 * pal[1][k]) / 3 : 0; /* 3-colour mode: transparent black */
  }
  pal[2][3] = 255;
  if (four) pal[3][3] = 255;
  for (int i = 0; i < 16; i++)
    for (int k = 0; k < 4; k++) px[i][k] = (uint8_t)pal[b[4 + i / 4] >> (i % 4 * 2) & 3][k];
}

/* BC3/BC4/BC5 channel: two endpoints and 16 3-bit indices, into channel ch of px. */
static void bc4_decode(const uint8_t *b, px_t px, int ch) {
  int a0 = b[0], a1 = b[1], pal[8] = {a0, a1};
  for (int i = 1; i < 7; i++)
    pal[i + 1] = a0 > a1 ? ((7 - i) * a0 + i * a1) / 7
               : i < 5 ? ((5 - i) * a0 + i * a1) / 5 : i == 5 ? 0 : 255;
  uint64_t bits = 0;
  for (int i = 0; i < 6; i++) bits |= (uint64_t)b[2 + i] << (8 * i);
  for (int i = 0; i < 16; i++) px[i][ch] = (uint8_t)pal[bits >> (3 * i) & 7];
}

/* BC7 partition tables (bit/2-bit field i = subset of pixel i) and anchor indices. */
static const uint16_t bc7_p2[64] = {
  0xcccc, 0x8888, 0xeeee, 0xecc8, 0xc880, 0xfeec, 0xfec8, 0xec80,
  0xc800, 0xffec, 0xfe80, 0xe800, 0xffe8, 0xff00, 0xfff0, 0xf000,
  0xf710, 0x008e, 0x7100, 0x08ce, 0x008c, 0x7310, 0x3100, 0x8cce,
  0x088c, 0x3110, 0x6666, 0x366c, 0x17e8, 0x0ff0, 0x718e, 0x399c,
  0xaaaa, 0xf0f0, 0x5a5a, 0x33cc, 0x3c3c, 0x55aa, 0x9696, 0xa55a,
  0x73ce, 0x13c8, 0x324c, 0x3bdc, 0x6996, 0xc33c, 0x9966, 0x0660,
  0x0272, 0x04e4, 0x4e40, 0x2720, 0xc936, 0x936c, 0x39c6, 0x639c,
  0x9336, 0x9cc6, 0x817e, 0xe718, 0xccf0, 0x0fcc, 0x7744, 0xee22};
static const uint32_t bc7_p3[64] = {
  0xaa685050, 0x6a5a5040, 0x5a5a4200, 0x5450a0a8, 0xa5a50000, 0xa0a05050, 0x5555a0a0, 0x5a5a5050,
  0xaa550000, 0xaa555500, 0xaaaa5500, 0x90909090, 0x94949494, 0xa4a4a4a4, 0xa9a59450, 0x2a0a4250,
  0xa5945040, 0x0a425054, 0xa5a5a500, 0x55a0a0a0, 0xa8a85454, 0x6a6a4040, 0xa4a45000, 0x1a1a0500,
  0x0050a4a4, 0xaaa59090, 0x14696914, 0x69691400, 0xa08585a0, 0xaa821414, 0x50a4a450, 0x6a5a0200,
  0xa9a58000, 0x5090a0a8, 0xa8a09050, 0x24242424, 0x00aa5500, 0x24924924, 0x24499224, 0x50a50a50,
  0x500aa550, 0xaaaa4444, 0x66660000, 0xa5a0a5a0, 0x50a050a0, 0x69286928, 0x44aaaa44, 0x66666600,
  0xaa444444, 0x54a854a8, 0x95809580, 0x96969600, 0xa85454a8, 0x80959580, 0xaa141414, 0x96960000,
  0xaaaa1414, 0xa05050a0, 0xa0a5a5a0, 0x96000000, 0x40804080, 0xa9a8a9a8, 0xaaaaaa44, 0x2a4a5254};
static const uint8_t bc7_a2[64] = {
  15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
  15, 2, 8, 2, 2, 8, 8, 15, 2, 8, 2, 2, 8, 8, 2, 2,
  15, 15, 6, 8, 2, 8, 15, 15, 2, 8, 2, 2, 2, 15, 15, 6,
  6, 2, 6, 8, 15, 15, 2, 2, 15, 15, 15, 15, 15, 2, 2, 15};
static const uint8_t bc7_a3b[64] = { /* anchor of subset 1 in 3-subset partitions */
  3, 3, 15, 15, 8, 3, 15, 15, 8, 8, 6, 6, 6, 5, 3, 3,
  3, 3, 8, 15, 3, 3, 6, 10, 5, 8, 8, 6, 8, 5, 15, 15,
  8, 15, 3, 5, 6, 10, 8, 15, 15, 3, 15, 5, 15, 15, 15, 15,
  3, 15, 5, 5, 5, 8, 5, 10, 5, 10, 8, 13, 15, 12, 3, 3};
static const uint8_t bc7_a3c[64] = { /* anchor of subset 2 */
  15, 8, 8, 3, 15, 15, 3, 8, 15, 15, 15, 15, 15, 15, 15, 8,
  15, 8, 15, 3, 15, 8, 15, 8, 3, 15, 6, 10, 15, 15, 10, 8,
  15, 3, 15, 10, 10, 8, 9, 10, 6, 15, 8, 15, 3, 6, 6, 8,
  15, 3, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 3, 15, 15, 8};
static const uint8_t bc7_w[3][16] = {
  {0, 21, 43, 64}, {0, 9, 18, 27, 37, 46, 55, 64},
  {0, 4, 9, 13, 17, 21, 26, 30, 34, 38, 43, 47, 51, 55, 60, 64}};
/* subsets, partition bits, rotation bits, index-selection bits, colour bits, alpha bits,
   per-endpoint p-bits, shared p-bits, index bits, secondary index bits */
static const uint8_t bc7_modes[8][10] = {
  {3, 4, 0, 0, 4, 0, 1, 0, 3, 0}, {2, 6, 0, 0, 6, 0, 0, 1, 3, 0},
  {3, 6, 0, 0, 5, 0, 0, 0, 2, 0}, {2, 6, 0, 0, 7, 0, 1, 0, 2, 0},
  {1, 0, 2, 1, 5, 6, 0, 0, 2, 3}, {1, 0, 2, 0, 7, 8, 0, 0, 2, 2},
  {1, 0, 0, 0, 7, 7, 1, 0, 4, 0}, {2, 6, 0, 0, 5, 5, 1, 0, 2, 0}};

static int getbits(const uint8_t *b, int *pos, int n) {
  int v = 0;
  for (int i = 0; i < n; i++, (*pos)++) v |= (b[*pos >> 3] >> (*pos & 7) & 1) << i;
  return v;
}

static void bc7_decode(const uint8_t *b, px_t px) {
  int mode = 0;
  while (mode < 8 && !(b[0] >> mode & 1)) mode++;
  if (mode == 8) { memset(px, 0, sizeof(px_t)); return; } /* reserved: transparent black */
  const uint8_t *m = bc7_modes[mode];
  int ns = m[0], pos = mode + 1, ep[3][2][4];
  int part = getbits(b, &pos, m[1]), rot = getbits(b, &pos, m[2]);
  int isb = getbits(b, &pos, m[3]);
  for (int c = 0; c < 4; c++)
    for (int s = 0; s < ns; s++)
      for (int e = 0; e < 2; e++) ep[s][e][c] = getbits(b, &pos, c < 3 ? m[4] : m[5]);
  int pb = m[6] || m[7], p = 0;
  for (int s = 0; s < ns; s++)
    for (int e = 0; e < 2; e++) {
      if (m[6] || (m[7] && e == 0)) p = getbits(b, &pos, 1); /* a shared p-bit serves both */
      for (int c = 0; c < 4; c++) {
        int n = c < 3 ? m[4] : m[5];
        if (!n) { ep[s][e][c] = 255; continue; }
        if (pb) ep[s][e][c] = ep[s][e][c] << 1 | p, n++;
        ep[s][e][c] = ep[s][e][c] << (8 - n) | ep[s][e][c] >> (2 * n - 8);
      }
    }
  int sub[16], idx[2][16];
  for (int i = 0; i < 16; i++)
    sub[i] = ns == 2 ? bc7_p2[part] >> i & 1 : ns == 3 ? bc7_p3[part] >> (2 * i) & 3 : 0;
  for (int k = 0; k < 2; k++) {
    int n = m[8 + k];
    for (int i = 0; n && i < 16; i++) {
      int anchor = i == 0 || (ns == 2 && i == bc7_a2[part]) ||
                   (ns == 3 && (i == bc7_a3b[part] || i == bc7_a3c[part]));
      idx[k][i] = getbits(b, &pos, n - anchor);
    }
  }
  /* with two index sets, isb picks which one drives colour (the other drives alpha) */
  int cset = m[9] && isb, aset = m[9] && !isb;
  for (int i = 0; i < 16; i++) {
    const int *e0 = ep[sub[i]][0], *e1 = ep[sub[i]][1];
    for (int c = 0; c < 4; c++) {
      int set = c < 3 ? cset : aset, bitsn = m[8 + set];
      int w = bc7_w[bitsn - 2][idx[set][i]];
      px[i][c] = (uint8_t)(((64 - w) * e0[c] + w * e1[c] + 32) >> 6);
    }
    if (rot) { uint8_t t = px[i][3]; px[i][3] = px[i][rot - 1]; px[i][rot - 1] = t; }
  }
}

/* ---- ETC2 (ETC1-compatible individual/differential modes) encoder ---- */

static const int etc_tab[8][2] = {{2, 8}, {5, 17}, {9, 29}, {13, 42},
                                  {18, 60}, {24, 80}, {33, 106}, {47, 183}};

/* Best intensity table for one half-block around base colour bc; its indices go to *idx. */
static long etc_half(px_t px, int flip, int half, const int bc[3], int *table, uint32_t *idx) {
  long best = -1;
  for (int t = 0; t < 8; t++) {
    long err = 0;
    uint32_t bits = 0;
    for (int i = 0; i < 16; i++) {
      int x = i & 3, y = i >> 2;
      if ((flip ? y : x) >> 1 != half) continue;
      long be = -1;
      int bk = 0;
      for (int k = 0; k < 4; k++) { /* index k: 0 +small, 1 +large, 2 -small, 3 -large */
        int mod = (k & 2 ? -1 : 1) * etc_tab[t][k & 1];
        long e = 0;
        for (int c = 0; c < 3; c++) {
          int d = clampi(bc[c] + mod, 0, 255) - px[i][c];
          e += d * d;
        }
        if (be < 0 || e < be) be = e, bk = k;
      }
      err += be;
      int p = x * 4 + y; /* ETC indices are column-major: MSB plane bits 16..31, LSB 0..15 */
      bits |= (uint32_t)(bk >> 1) << (16 + p) | (uint32_t)(bk & 1) << p;
    }
    if (best < 0 || err < best) best = err, *table = t, *idx = bits;
  }
  return best;
}

/* Flat blocks are common (UI, padding): choose 5-bit base and modifier jointly, one index. */
static int etc_solid(px_t px, uint8_t *out) {
  for (int i = 1; i < 16; i++)
    if (memcmp(px[i], px[0], 3)) return 0;
  long best = -1;
  for (int t = 0; t < 8; t++)
    for (int k = 0; k < 4; k++) {
      int mod = (k & 2 ? -1 : 1) * etc_tab[t][k & 1], q[3];
      long err = 0;
      for (int c = 0; c < 3; c++) {
        int be = 256;
        for (int v = 0; v < 32; v++) {
          int e = abs(clampi((v << 3 | v >> 2) + mod, 0, 255) - px[0][c]);
          if (e < be) be = e, q[c] = v;
        }
        err += be * be;
      }
      if (best >= 0 && err >= best) continue;
      best = err;
      for (int c = 0; c < 3; c++) out[c] = (uint8_t)(q[c] << 3); /* delta 0 */
      out[3] = (uint8_t)(t << 5 | t << 2 | 2);
      out[4] = out[5] = k & 2 ? 0xff : 0;
      out[6] = out[7] = k & 1 ? 0xff : 0;
    }
  return 1;
}

static void etc_encode(px_t px, uint8_t *out) {
  long best = -1;
  if (etc_solid(px, out)) return;
  for (int flip = 0; flip < 2; flip++) {
    int avg[2][3] = {{0}};
    for (int i = 0; i < 16; i++)
      for (int c = 0; c < 3; c++) avg[((flip ? i >> 2 : i & 3) >> 1)][c] += px[i][c];
    int clamped = 0;
    for (int diff = 1; diff >= 0; diff--) {
      if (!diff && !clamped) break; /* unclamped 5-bit bases beat 4-bit ones */
      int q[2][3], bc[2][3], tab[2];
      for (int h = 0; h < 2; h++)
        for (int c = 0; c < 3; c++) {
          int a = (avg[h][c] + 4) / 8;
          q[h][c] = diff ? (a * 31 + 127) / 255 : (a * 15 + 127) / 255;
        }
      for (int c = 0; c < 3 && diff; c++) {
        /* delta limited to -4..3 keeps R/G/B in 0..31, so ETC2 never reads T/H/planar */
        int d = clampi(q[1][c] - q[0][c], -4, 3);
        clamped |= d != q[1][c] - q[0][c];
        q[1][c] = q[0][c] + d;
      }
      for (int h = 0; h < 2; h++)
        for (int c = 0; c < 3; c++)
          bc[h][c] = diff ? q[h][c] << 3 | q[h][c] >> 2 : q[h][c] * 17;
      uint32_t i0 = 0, i1 = 0;
      long err = etc_half(px, flip, 0, bc[0], &tab[0], &i0) +
                 etc_half(px, flip, 1, bc[1], &tab[1], &i1);
      if (best >= 0 && err >= best) continue;
      best = err;
      uint32_t idx = i0 | i1;
      for (int c = 0; c < 3; c++)
        out[c] = (uint8_t)(diff ? q[0][c] << 3 | ((q[1][c] - q[0][c]) & 7) : q[0][c] << 4 | q[1][c]);
      out[3] = (uint8_t)(tab[0] << 5 | tab[1] << 2 | diff << 1 | flip);
      for (int k = 0; k < 4; k++) out[4 + k] = (uint8_t)(idx >> (24 - 8 * k));
    }
  }
}

/* ---- EAC encoder: 8-bit alpha (r11 = 0) or R11 (r11 = 1, values 0..2047) ---- */

static const int eac_tab[16][8] = {
  {-3, -6, -9, -15, 2, 5, 8, 14}, {-3, -7, -10, -13, 2, 6, 9, 12},
  {-2, -5, -8, -13, 1, 4, 7, 12}, {-2, -4, -6, -13, 1, 3, 5, 12},
  {-3, -6, -8, -12, 2, 5, 7, 11}, {-3, -7, -9, -11, 2, 6, 8, 10},
  {-4, -7, -8, -11, 3, 6, 7, 10}, {-3, -5, -8, -11, 2, 4, 7, 10},
  {-2, -6, -8, -10, 1, 5, 7, 9}, {-2, -5, -8, -10, 1, 4, 7, 9},
  {-2, -4, -8, -10, 1, 3, 7, 9}, {-2, -5, -7, -10, 1, 4, 6, 9},
  {-3, -4, -7, -10, 2, 3, 6, 9}, {-1, -2, -3, -10, 0, 1, 2, 9},
  {-4, -6, -8, -9, 3, 5, 7, 8}, {-3, -5, -7, -9, 2, 4, 6, 8}};

static int eac_value(int r11, int base, int mul, int mod) {
  if (!r11) return clampi(base + mod * mul, 0, 255);
  return clampi(base * 8 + 4 + (mul ? mod * mul * 8 : mod), 0, 2047);
}

static void eac_encode(const int v[16], int r11, uint8_t *out) {
  int lo = v[0], hi = v[0];
  for (int i = 1; i < 16; i++) lo = v[i] < lo ? v[i] : lo, hi = v[i] > hi ? v[i] : hi;
  int scale = r11 ? 8 : 1;
  long best = -1;
  uint64_t bestbits = 0;
  for (int t = 0; t < 16; t++) {
    int span = eac_tab[t][7] - eac_tab[t][3], mid = eac_tab[t][7] + eac_tab[t][3];
    int m0 = (hi - lo + span * scale / 2) / (span * scale); /* multiplier that fits the range */
    for (int mul = m0 - 1; mul <= m0 + 1; mul++) {
      /* alpha needs mul >= 1; R11 allows 0 (modifier used unscaled) */
      if (mul < !r11 || mul > 15) continue;
      int ms = mul ? mul * scale : 1;
      /* centre the table's range on the block's: base*scale (+4) + mid/2*ms = (lo+hi)/2 */
      int num = lo + hi - mid * ms - (r11 ? 8 : 0);
      int base = clampi(num < 0 ? 0 : (num + scale) / (2 * scale), 0, 255);
      long err = 0;
      uint64_t bits = 0;
      for (int i = 0; i < 16; i++) {
        int bk = 0;
        long be = -1;
        for (int k = 0; k < 8; k++) {
          long d = eac_value(r11, base, mul, eac_tab[t][k]) - v[i];
          if (be < 0 || d * d < be) be = d * d, bk = k;
        }
        err += be;
        int p = (i & 3) * 4 + (i >> 2); /* column-major, first pixel in the top bits */
        bits |= (uint64_t)bk << (45 - 3 * p);
      }
      if (best < 0 || err < best)
        best = err, bestbits = bits | (uint64_t)base << 56 | (uint64_t)mul << 52 | (uint64_t)t << 48;
    }
  }
  for (int k = 0; k < 8; k++) out[k] = (uint8_t)(bestbits >> (56 - 8 * k));
}

static void eac_channel(px_t px, int ch, int r11, uint8_t *out) {
  int v[16];
  for (int i = 0; i < 16; i++) v[i] = r11 ? (px[i][ch] * 2047 + 127) / 255 : px[i][ch];
  eac_encode(v, r11, out);
}

/* ---- .ctex ---- */

/* Converts in place; returns 0, having written nothing, when the data is not convertible. */
static int ctex_convert(uint8_t *d, size_t len) {
  if (len < 52 || memcmp(d, "GST2", 4) || rd32(d + 36) != 0) return 0;
  uint32_t fmt = rd32(d + 48), levels = rd32(d + 44);
  uint32_t w = d[40] | d[41] << 8, h = d[42] | d[43] << 8;
  if (fmt < 17 || fmt > 22 || !w || !h) return 0;
  uint64_t bs = fmt == 17 || fmt == 20 ? 8 : 16, need = 0, avail = len - 52;
  for (uint64_t l = 0; l <= levels; l++) { /* each level adds >= bs bytes, so this ends */
    uint32_t lw = l < 16 ? w >> l : 0, lh = l < 16 ? h >> l : 0;
    need += (uint64_t)(((lw ? lw : 1) + 3) / 4) * (((lh ? lh : 1) + 3) / 4) * bs;
    if (need > avail) return 0;
  }
  static const uint8_t target[6] = {30, 31, 31, 26, 28, 31};
  for (uint8_t *b = d + 52, *end = d + 52 + need; b < end; b += bs) {
    px_t px;
    memset(px, 255, sizeof px);
    switch (fmt) {
      case 17: bc1_decode(b, px, 0); etc_encode(px, b); break;
      case 18:
        bc1_decode(b + 8, px, 1);
        for (int i = 0; i < 16; i++) px[i][3] = (uint8_t)((b[i / 2] >> (i % 2 * 4) & 15) * 17);
        break;
      case 19: bc1_decode(b + 8, px, 1); bc4_decode(b, px, 3); break;
      case 20: bc4_decode(b, px, 0); eac_channel(px, 0, 1, b); break;
      case 21:
        bc4_decode(b, px, 0); bc4_decode(b + 8, px, 1);
        eac_channel(px, 0, 1, b); eac_channel(px, 1, 1, b + 8);
        break;
      case 22: bc7_decode(b, px); break;
    }
    if (fmt == 18 || fmt == 19 || fmt == 22) { eac_channel(px, 3, 0, b); etc_encode(px, b + 8); }
  }
  d[48] = target[fmt - 17];
  d[49] = d[50] = d[51] = 0;
  return 1;
}

JNIEXPORT jbyteArray JNICALL Java_port_launcher_NativeConvert_convert(JNIEnv *env, jclass cls,
                                                                      jbyteArray payload) {
  (void)cls;
  if (!payload) return NULL;
  jsize n = (*env)->GetArrayLength(env, payload);
  uint8_t *buf = malloc(n > 0 ? (size_t)n : 1);
  if (!buf) return NULL;
  (*env)->GetByteArrayRegion(env, payload, 0, n, (jbyte *)buf);
  jbyteArray out = NULL;
  if (ctex_convert(buf, (size_t)n) && (out = (*env)->NewByteArray(env, n)))
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)buf);
  free(buf);
  return out;
}
