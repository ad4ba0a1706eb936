#!/usr/bin/env python3
"""Makes the stand-in for the user's game file, "Machine Party.pck", which can't be had here.

Writes stubs/game/Machine Party.pck: a small Godot 4.4.1 pack in the layout Converter.readPck
reads, holding a project.binary, a script class cache, a DXT1 and a BC7 texture (.import +
.ctex), a bus layout for the type swap, a file versions.json removes and a few ordinary files.
Then puts its figures into src/main/assets/payload/versions.json ("supported"). The output is
deterministic: rerunning gives the same bytes.
"""
import hashlib, json, os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
PCK = os.path.join(HERE, "Machine Party.pck")
VERSIONS = os.path.join(HERE, "..", "..", "src", "main", "assets", "payload", "versions.json")
ENGINE = (4, 4, 1)

u16 = lambda v: struct.pack("<H", v)
u32 = lambda v: struct.pack("<I", v)
u64 = lambda v: struct.pack("<Q", v)
pad = lambda n, a: (a - n % a) % a


# --- project.binary (ECFG of key -> Variant) ------------------------------------------------

def variant(v):
    if isinstance(v, bool): return u32(1) + u32(int(v))
    if isinstance(v, int): return u32(2) + struct.pack("<i", v)
    b = v.encode()
    return u32(4) + u32(len(b)) + b + bytes(pad(len(b), 4))

def ecfg(items):
    out = b"ECFG" + u32(len(items))
    for k, v in items:
        k, v = k.encode(), variant(v)
        out += u32(len(k)) + k + u32(len(v)) + v
    return out

PROJECT = ecfg([
    ("application/config/name", "Machine Party"),
    ("application/run/main_scene", "res://main.tscn"),
    ("application/boot_splash/show_image", False),
    ("autoload/GameState", "*res://game/game_state.gd"),
    ("display/window/size/viewport_width", 1920),
])

CLASS_CACHE = ('list=[{\n"base": &"Node",\n"class": &"PlayerData",\n"icon": "",\n'
               '"is_abstract": false,\n"is_tool": false,\n"language": &"GDScript",\n'
               '"path": "res://game/player_data.gd"\n}]\n')


# --- textures ---------------------------------------------------------------------------------
# Each texture is 8x8 with mipmaps 8, 4, 2, 1: four 4x4 blocks (row-major) at level 0, then one
# block per smaller level. Each block is a two-colour gradient; the index rule per pixel (x, y)
# makes the pattern.

def rgb565(r, g, b): return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3

def bc1_block(c0, c1, step):
    """DXT1 block from c0 to c1 (RGB888, channels 0 or 255 so the thirds are exact);
    step(x, y) in 0..3 is how far a pixel is along the gradient (0 = c0, 3 = c1)."""
    a, b = rgb565(*c0), rgb565(*c1)
    flip = a < b  # four-colour mode needs the first endpoint numerically larger
    if flip: a, b = b, a
    bits = 0
    for i in range(16):
        s = step(i % 4, i // 4)
        s = 3 - s if flip else s
        bits |= (0, 2, 3, 1)[s] << (2 * i)  # palette order: c0, c1, 2/3 c0 + 1/3 c1, 1/3 c0 + 2/3 c1
    return u16(a) + u16(b) + u32(bits)

def bc7_mode6_block(e0, e1, index):
    """BC7 mode 6 block from e0 to e1 (RGBA8888; each endpoint's channels share one parity, which
    becomes its p-bit); index(x, y) in 0..15 is the weight step toward e1."""
    idx = [index(i % 4, i // 4) for i in range(16)]
    if idx[0] >= 8:  # the anchor index has only 3 bits: swap the endpoints and invert the indices
        e0, e1, idx = e1, e0, [15 - i for i in idx]
    p0, p1 = e0[0] & 1, e1[0] & 1
    assert all(c & 1 == p0 for c in e0) and all(c & 1 == p1 for c in e1)
    fields = [(1 << 6, 7)]  # mode 6: bits '0000001', LSB first
    for ch in range(4):
        fields += [(e0[ch] >> 1, 7), (e1[ch] >> 1, 7)]
    fields += [(p0, 1), (p1, 1), (idx[0], 3)] + [(i, 4) for i in idx[1:]]
    bits = pos = 0
    for v, n in fields:
        bits |= v << pos
        pos += n
    assert pos == 128
    return bits.to_bytes(16, "little")

RED, GREEN, BLUE, WHITE, BLACK = (255, 0, 0), (0, 255, 0), (0, 0, 255), (255, 255, 255), (0, 0, 0)
CYAN, MAGENTA, YELLOW = (0, 255, 255), (255, 0, 255), (255, 255, 0)

CRATE = [  # DXT1 blocks: level 0 (TL, TR, BL, BR), then levels 1, 2, 3
    bc1_block(RED, BLUE, lambda x, y: x),
    bc1_block(GREEN, MAGENTA, lambda x, y: y),
    bc1_block(WHITE, BLACK, lambda x, y: (x + y) // 2),
    bc1_block(CYAN, YELLOW, lambda x, y: x if y % 2 == 0 else 3 - x),
    bc1_block(YELLOW, BLUE, lambda x, y: x),
    bc1_block(MAGENTA, GREEN, lambda x, y: y),
    bc1_block(WHITE, RED, lambda x, y: 1),
]

SIGN = [  # BC7 mode 6 blocks, same order; alpha partly transparent
    bc7_mode6_block((254, 254, 254, 254), (255, 1, 1, 127), lambda x, y: x * 4 + y),
    bc7_mode6_block((0, 0, 0, 0), (1, 255, 1, 255), lambda x, y: y * 4 + x),
    bc7_mode6_block((32, 96, 224, 200), (225, 161, 33, 33), lambda x, y: 15 - (y * 4 + x)),
    bc7_mode6_block((0, 128, 128, 128), (255, 255, 1, 255), lambda x, y: min(15, (x + y) * 2 + x % 2)),
    bc7_mode6_block((254, 128, 0, 254), (1, 127, 255, 129), lambda x, y: x * 5),
    bc7_mode6_block((100, 50, 200, 150), (201, 151, 51, 101), lambda x, y: y * 5),
    bc7_mode6_block((128, 128, 128, 128), (255, 255, 255, 255), lambda x, y: 7),
]

def ctex(w, h, image_format, blocks):
    """Godot 4 CompressedTexture2D: GST2 header, then one raw Image with all its mip levels."""
    mips, lw, lh, nblocks = 0, w, h, (w + 3) // 4 * ((h + 3) // 4)
    while lw > 1 or lh > 1:  # levels beyond the first, down to 1x1
        lw, lh, mips = max(1, lw >> 1), max(1, lh >> 1), mips + 1
        nblocks += (lw + 3) // 4 * ((lh + 3) // 4)
    assert len(blocks) == nblocks
    head = b"GST2" + u32(1) + u32(w) + u32(h) + u32(0) + u32(0xFFFFFFFF) + u32(0) * 3
    return head + u32(0) + u16(w) + u16(h) + u32(mips) + u32(image_format) + b"".join(blocks)

def texture_import(src, kind, dest):
    return (f'[remap]\n\nimporter="texture"\ntype="CompressedTexture2D"\npath.{kind}="{dest}"\n'
            'metadata={\n"imported_formats": ["s3tc_bptc"],\n"vram_texture": true\n}\n\n'
            f'[deps]\n\nsource_file="{src}"\ndest_files=["{dest}"]\n')

def imported(src, kind):
    """Godot's imported-file name: source file name, MD5 of its path, format."""
    return f"res://.godot/imported/{os.path.basename(src)}-{hashlib.md5(src.encode()).hexdigest()}.{kind}.ctex"

CRATE_CTEX = imported("res://art/crate.png", "s3tc")
SIGN_CTEX = imported("res://art/sign.png", "bptc")


# --- the rest ---------------------------------------------------------------------------------

def ustr(s):  # Godot's length-prefixed string: u32 length counting the trailing zero, bytes, zero
    return u32(len(s) + 1) + s.encode() + b"\0"

BUS_LAYOUT = (b"RSRC" + u32(0) + u32(0) + u32(4) + u32(4) + u32(6) + ustr("AudioBusLayout")
              + u32(0) * 4 + u32(3) + ustr("AudioEffectRecord") + ustr("AudioEffectReverb")
              + ustr("AudioEffectRecord") + u32(2) + ustr("Master") + ustr("Record") + b"RSRC")

FILES = {
    "res://.godot/global_script_class_cache.cfg": CLASS_CACHE.encode(),
    CRATE_CTEX: ctex(8, 8, 17, CRATE),  # Image.FORMAT_DXT1
    SIGN_CTEX: ctex(8, 8, 22, SIGN),    # Image.FORMAT_BPTC_RGBA
    "res://addons/godotsteam/godotsteam.gdextension":
        b'[configuration]\n\nentry_symbol = "godotsteam_init"\ncompatibility_minimum = "4.4"\n\n'
        b'[libraries]\n\nwindows.x86_64 = "res://addons/godotsteam/win64/godotsteam.dll"\n',
    "res://art/crate.png.import": texture_import("res://art/crate.png", "s3tc", CRATE_CTEX).encode(),
    "res://art/sign.png.import": texture_import("res://art/sign.png", "bptc", SIGN_CTEX).encode(),
    "res://default_bus_layout.res": BUS_LAYOUT,
    "res://game/game_state.gdc": b"GDSC" + u32(100) + bytes(range(8)),
    "res://main.tscn.remap": b'[remap]\n\npath="res://main.scn"\n',
    "res://project.binary": PROJECT,
}


def pack(files):
    """GDPC format 3, relative file base (flags 2), data 16-aligned after the 112-byte header,
    directory at the end."""
    data, directory = b"", u32(len(files))
    for path, blob in files.items():
        name = path[len("res://"):].encode()
        name += bytes(pad(len(name), 4))
        directory += u32(len(name)) + name + u64(len(data)) + u64(len(blob)) \
            + hashlib.md5(blob).digest() + u32(0)
        data += blob + bytes(pad(len(blob), 16))
    header = b"GDPC" + u32(3) + b"".join(map(u32, ENGINE)) + u32(2) + u64(112) + u64(112 + len(data))
    return header + bytes(112 - len(header)) + data + directory


if __name__ == "__main__":
    blob = pack(FILES)
    with open(PCK, "wb") as f:
        f.write(blob)
    entry = {
        "name": "Machine Party 1.0 (stand-in)",
        "engine": ".".join(map(str, ENGINE)),
        "project_binary_md5": hashlib.md5(PROJECT).hexdigest(),
        "pck_size": len(blob),
        "pck_sha256": hashlib.sha256(blob).hexdigest(),
    }
    print(json.dumps(entry, indent=2))
    with open(VERSIONS) as f:
        versions = json.load(f)
    versions["supported"] = [entry]
    with open(VERSIONS, "w") as f:
        f.write(json.dumps(versions, indent=2) + "\n")
    print("wrote", os.path.relpath(PCK), "and", os.path.normpath(os.path.relpath(VERSIONS)))
