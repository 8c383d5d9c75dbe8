#!/usr/bin/env python3
"""Writes the binary resources of 002_mini into its Resources folder; run it from the
repository root. Art is placeholder (each frame one plain colour, sized by FrameSource.java), sounds
are short tone sequences; palettes, the sine table and the one-cell-type map are real data."""
import math, re, struct, unicodedata, zlib

SRC = '002_mini/src/main/java/mini/FrameSource.java'
OUT = '002_mini/src/main/resources/mini/Resources/'

# FrameSource tables by name, aliases resolved
T = {}
for m in re.finditer(r'\[\]\s+(\w+)\s*=\s*(\{[^;]*\}|\w+);', open(SRC).read()):
    v = m.group(2)
    T[m.group(1)] = T[v] if v in T else [int(x) for x in re.findall(r'-?\d+', re.sub(r'//.*', '', v))]


def sizes(name, n):
    s = T[name]
    return [(s[0], s[1]) if len(s) == 2 else (s[2 * i], s[2 * i + 1]) for i in range(n)]


def put(name, data):
    open(OUT + name, 'wb').write(bytes(data))


def nib(frames, colour):
    """4 bits per pixel, frame after frame; colour(i) gives the palette entry of frame i."""
    return b''.join(bytes([colour(i) * 17]) * (w * h // 2) for i, (w, h) in enumerate(frames))


# Palettes (ARGB 4444, 16 entries each): 0 UI (2-3 retinted by the compass), 1-2 HUD per colour
# scheme, 3-5 fonts, 6 shadows and colour picker, 7 race car, 8 other vehicles, 9 item overlays,
# 10 splash and buttons, 28 pink race car, 48 tiles; the unused ones a grey ramp.
P = [[0] + [0xF000 | i * 0x111 for i in range(1, 16)] for _ in range(49)]
for p, e in {0: [0, 0xFFFF, 0xF0F0, 0xF0F0, 0xF444, 0xFCB9, 0xFFFF, 0xFF80, 0xF642, 0xF333, 0xF0C0,
                 0xFF00, 0xFFF0, 0xFA62, 0xF08F, 0xF000],
             1: [0, 0xF156, 0xF5FF], 2: [0, 0xF646, 0xFF7B], 3: [0, 0xFFFF], 4: [0, 0xF888],
             5: [0, 0xF000], 6: [0, 0x8000, 0xF5FF, 0xFF7B], 7: [0, 0xFD22],
             8: [0, 0xF24D, 0xFEE2, 0xF222, 0xF2A2], 9: [0, 0x8FF0],
             10: [0, 0xF139, 0xFFFF, 0xFE40, 0xF9A0, 0xF7A0, 0xF528, 0xF83B], 28: [0, 0xFF8C],
             48: [0, 0xF777, 0xF3A3, 0xFD33, 0xFEC2]}.items():
    P[p][:len(e)] = e
put('paletas.bin', struct.pack('>i', len(P) * 32) + b''.join(struct.pack('>16H', *p) for p in P))

# Sine table: 192 headings, cos then sin in Q14, heading 72 pointing right (+x), 120 up the screen
put('tabCosSen.bin', b''.join(struct.pack('>hh', round(16384 * math.cos(a)), round(16384 * math.sin(a)))
                              for a in (2 * math.pi * (h - 72) / 192 for h in range(192))))

# Sprite sheets
UI = [2] * 9 + [4] * 3 + [5] * 2 + [6] * 10 + [1, 1, 7, 7, 7, 8, 9, 10, 11, 12, 14, 10, 7, 11, 1, 13] + \
     [5] * 3 + [1, 1, 2, 2, 15]
put('imag_4bit.bin', nib(sizes('uiFrameSizes', 48), lambda i: UI[i]))
put('cars.bin', nib(sizes('carFrameSizes', 25), lambda i: ([1] * 14 + [2, 2] + [3] * 8 + [4])[i]))
put('mini_rosa.bin', nib(sizes('carFrameSizes', 12), lambda i: 1))
put('car_modif.bin', nib(sizes('carModFrameSizes', 48), lambda i: 1))
put('sombras.bin', nib(sizes('shadowFrameSizes', 5), lambda i: 1))
put('selec.bin', nib(sizes('selectFrameSizes', 6), lambda i: 2 + i % 2))
put('botones.bin', nib(sizes('buttonFrameSizes', 6), lambda i: 6 + i % 2))
put('topgam_total.bin', nib(sizes('topgamFrameSizes', 6), lambda i: [2, 3, 4, 5, 4, 5][i]))
w, h = T['splashFrameSizes']
put('MINI_scr.bin', bytes([1]) * (w * h))  # one byte per pixel
TILES = 80  # tile images 0 road, 1 grass, 2 edge, 3 ramp; the loader always reads 80
put('Caract_Mini_tab.bin', struct.pack('>H', TILES) + bytes(TILES))
put('Caract_Mini_car.bin', nib(sizes('tileFrameSizes', TILES), lambda i: [1, 2, 3, 4][i] if i < 4 else 2))

# Fonts: 2 bits per pixel in one sheet of columns x rows frames, numbered column by column; a glyph
# is a block as wide as its advance less one, the space glyph is empty.
NARROW = " !'.,:;|il"


def font(name, count, adv):
    (w, h), (cols, rows) = T[name + 'FrameSizes'], T[name + 'SheetGrid']
    sheet = bytearray(count * w * h // 4)
    for k in range(count):
        col, row = divmod(k, rows)
        bits = sum(1 << 2 * (w - 1 - x) for x in range(adv(k) - 1)) if k else 0
        for y in range(1, h - 1):
            for b in range(w // 4):
                sheet[row * cols * (w * h // 4) + (col + y * cols) * (w // 4) + b] = bits >> 8 * (w // 4 - 1 - b) & 0xff
    return sheet


def width(k, wide, thin):
    return 4 if k == 0 else thin if k < 95 and chr(k + 32) in NARROW else wide


put('typo.bin', font('font', 160, lambda k: width(k, 7, 3)))
put('tex_typo_small.bin', font('smallFont', 96, lambda k: width(k, 5, 2)))


def fold(b):  # glyph of the plain letter of a Latin-1 byte, else of '?'
    c = unicodedata.normalize('NFD', bytes([b]).decode('latin-1'))[0]
    return ord(c) - 32 if ' ' <= c <= '~' else 31


# tables.bin: widths of the 160 big glyphs, map of bytes 161..255 (192..255 own glyphs 96..159),
# map of bytes 192..255 for the small font, widths of the 96 small glyphs; read as 160, 222, 93, 190
put('tables.bin', bytes([width(k, 7, 3) for k in range(160)]).ljust(160, b'\0') +
    bytes([96 + b - 192 if b >= 192 else fold(b) for b in range(161, 256)]).ljust(222, b'\0') +
    bytes([fold(b) for b in range(192, 256)]).ljust(93, b'\0') +
    bytes([width(k, 5, 2) for k in range(96)]).ljust(190, b'\0'))


# Images in medias.bin (decorations 0-5 and three spare) and shop.bin (the shop panels)
def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


COL = [(20, 90, 20), (60, 140, 40), (120, 110, 100), (150, 90, 40), (200, 200, 60), (90, 60, 30)]
media = [png(w, h, COL[i % 6]) for i, (w, h) in enumerate(sizes('mediaSizes', 9))]
shop = [png(120, 70, c) for c in [(85, 0, 51), (30, 159, 191), (223, 160, 158)]]
for name, imgs in (('medias.bin', media), ('shop.bin', shop)):
    offs, pos = [], 0
    for d in imgs:
        offs, pos = offs + [pos, len(d)], pos + len(d)
    key = 'mediaImageOffsets' if name == 'medias.bin' else 'shopImageOffsets'
    if offs != T[key]:
        print('FrameSource.%s must be %s' % (key, offs))
    put(name, b''.join(imgs))


# Sounds: Smart Messaging tone sequences (tempo, style, volume, scale, notes) of the sizes read
def tone(size, notes):
    bits = '00000010' '01001010' '0011101' '001' '0000' '00000001' '000' '00' '0000'
    n = (size * 8 - 8 - len(bits) - 8 - 25) // 12
    ins = '100' '10000' '011' '01' '101' '1100' '010' '01'
    for i in range(n):
        ins += '001' + format(notes[i % len(notes)], '04b') + '011' '00'
    bits += format(n + 4, '08b') + ins
    return int(bits.ljust(-(-len(bits) // 8) * 8, '0'), 2).to_bytes(-(-len(bits) // 8), 'big').ljust(size, b'\0')


put('sound.bin', b''.join(tone(s, n) for s, n in [(164, [1, 5, 8, 10, 8, 5]), (114, [8, 6, 5, 3, 1]),
                                                  (43, [12, 0]), (92, [1, 3, 5, 6, 8]), (60, [5, 8, 12]),
                                                  (21, [10]), (29, [1, 1])]))

# The map: one cell type (768 by 384 units, 64 by 32 tiles of 12) holding the diamond between the
# edge midpoints L, T, R, B. Repeated over the 15 by 30 map its sides join into two families of
# diagonal roads, u = x + 2y and v = x - 2y at 384 modulo 768, crossing at every edge midpoint.
ROAD, EDGE = 48, 78
SURF = {(0, 1): 4, (0, -1): 2, (1, 1): 1, (1, -1): 3}  # (family, side) -> edge pushing to the road


def tile(tx, ty):
    x, y = tx * 12 + 6, (ty * 12 + 6) * 2
    d = [(x + y) % 768 - 384, (x - y) % 768 - 384]
    f = 0 if abs(d[0]) < abs(d[1]) else 1
    dist = abs(d[f]) / math.sqrt(2)
    if dist <= ROAD:
        ramp = f == 0 and x + y > 768 and abs(x - y) < 90  # middle of the lower right side
        return 3 << 8 | 6 if ramp else 0
    return 2 << 8 | SURF[f, 1 if d[f] > 0 else -1] if dist <= EDGE else 1 << 8


MIRROR = T['mirroredSurface']
blocks, scene = [], bytearray(b'\0\xff' * 32 * 32)
for b in range(32):
    bx, by = b % 8, b // 8
    blk = [tile(bx * 8 + c, by * 8 + r) for r in range(8) for c in range(8)]
    mir = [v & ~31 | MIRROR[v & 31] for v in (blk[r * 8 + 7 - c] for r in range(8) for c in range(8))]
    if blk in blocks:
        scene[2 * b] = blocks.index(blk)
    elif mir in blocks:
        scene[2 * b] = 0x80 | blocks.index(mir)
    else:
        scene[2 * b] = len(blocks)
        blocks.append(blk)
    if all(blk[r * 8 + c] == 1 << 8 for r in (3, 4) for c in (3, 4)):
        scene[2 * b + 1] = (bx + by) % 2  # a decoration group on plain grass
assert len(blocks) <= 41
put('Mini_niv1.bin', b''.join(struct.pack('>64h', *blk) for blk in blocks) + bytes(128 * (41 - len(blocks))))
put('Mini_niv2.bin', scene)
# decoration groups: a length byte and (x, y, frame) per sprite, x and y at 2/3 scale
put('Mini_med.bin', bytes([2, 0, 4, 0, 8, 1, 32, 32, 0, 2, 16, 48, 1, 48, 16, 2]))
put('Mini_map.bin', bytes(450))


# Track data of the cell type, coordinates at 2/3 scale (the loader multiplies by 1.5). Eight gates,
# one near each end of each side, facing away from that end: 0 and 1 on L-T, 2 and 3 on T-R, 4 and 5
# on R-B, 6 and 7 on B-L. Directions 0 SE, 1 NW, 2 NE, 3 SW. Crossed along its direction a gate
# leads on to the other gate of its side (side 0, type 0); crossed against it, towards its end,
# it leaves the cell there (type 3, edge 0 right, 1 left, 2 up, 3 down) or turns onto the other
# side of the cell at that end (type 1 right, 2 left). Gate 0 is the goal entry and the start.
def gate(x, y, d, other, edge, turn, turntype, start=0):
    return struct.pack('>hhB', x * 2 // 3, y * 2 // 3, 3 | d << 5 | start << 7) + \
        bytes([0, other, 4 | 3, edge, 4 | turntype, turn])


entries = [gate(72, 156, 2, 1, 1, 7, 2, 1), gate(312, 36, 3, 0, 2, 2, 1), gate(456, 36, 0, 3, 2, 1, 2),
           gate(696, 156, 1, 2, 0, 4, 1), gate(696, 228, 3, 5, 0, 3, 2), gate(456, 348, 2, 4, 3, 6, 1),
           gate(312, 348, 1, 7, 3, 5, 2), gate(72, 228, 0, 6, 1, 0, 1)]


# Nodes: x, y, target gate << 2 | direction, linked gate << 2 | direction the car on it must
# have, speed << 3 | type (1, 2, 4 traffic, 3 the pursuer, 5 a box)
def node(x, y, target, d, link, ld, speed, kind):
    return struct.pack('>hhBBB', x * 2 // 3, y * 2 // 3, target << 2 | d, link << 2 | ld, speed << 3 | kind)


nodes = [node(576, 96, 0, 0, 0, 0, 0, 5), node(192, 96, 1, 2, 0, 2, 14, 1), node(192, 288, 7, 1, 6, 1, 12, 2),
         node(480, 48, 3, 0, 2, 0, 16, 4), node(96, 144, 1, 2, 1, 2, 31, 3)]
data = bytes([len(nodes)]) + b''.join(nodes) + bytes([len(entries)]) + b''.join(entries)
put('mini_traz.bin', struct.pack('>bhh', 1, 0, len(data)) + data)
