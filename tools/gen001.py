#!/usr/bin/env python3
"""Writes the binary resources of 001_mini (placeholder art and tones, real tables and map).

Frame counts and sizes come from 001_mini's Constants.java. The texts (lang.txt, text__*.txt) are
kept as written, not generated. Run from anywhere:
    python3 tools/gen001.py
"""
import math
import os
import re
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '001_mini', 'src', 'main')
OUT = os.path.join(ROOT, 'resources', 'mini', 'Resources')
SRC = open(os.path.join(ROOT, 'java', 'mini', 'Constants.java')).read()
C = {m.group(1): [int(v) for v in m.group(2).replace('\n', ' ').split(',')]
     for m in re.finditer(r'(\w+) = \{([-\d,\s]+)\};', SRC)}
F = 8192  # DirectGraphics.FLIP_HORIZONTAL


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


def shorts(values):
    return struct.pack('>%dh' % len(values), *values)


def frames(sizes, colours):
    """4-bit frames, two pixels a byte, each frame one palette index."""
    out = bytearray()
    for i, c in enumerate(colours):
        out += bytes([c << 4 | c]) * (sizes[2 * i] * sizes[2 * i + 1] // 2)
    return out


class Bits:
    def __init__(self):
        self.bits = ''

    def put(self, value, n):
        self.bits += format(value, '0%db' % n)

    def align(self):
        self.bits += '0' * (-len(self.bits) % 8)

    def data(self):
        return bytes(int(self.bits[i:i + 8], 2) for i in range(0, len(self.bits), 8))


def tone(size, notes):
    """Smart messaging tone: one pattern of a tempo, a scale and eighth notes, zero padded."""
    b = Bits()
    b.put(2, 8)                     # two commands
    b.put(0b0100101, 7)             # ringing tone programming
    b.align()
    b.put(0b0011101, 7)             # sound
    b.put(0b001, 3)                 # basic song
    b.put(0, 4)                     # no title
    b.put(1, 8)                     # one pattern
    b.put(0, 3), b.put(0, 2), b.put(0, 4)  # pattern A, no loop
    count = (size * 8 - 84) // 12
    b.put(count + 2, 8)
    b.put(0b100, 3), b.put(16, 5)   # tempo 160 bpm
    b.put(0b010, 3), b.put(1, 2)    # scale 2
    for i in range(count):
        b.put(0b001, 3), b.put(notes[i % len(notes)], 4), b.put(3, 3), b.put(0, 2)
    b.align()
    b.put(0, 8)                     # command end
    data = b.data()
    assert len(data) <= size
    return data + bytes(size - len(data))


def palette():
    base = [0x0000, 0xF000, 0xFFFF, 0xFCCC, 0xF888, 0xF444, 0xFF00, 0xF800,
            0xF0C0, 0xF060, 0xF00F, 0xF6AF, 0xFFE0, 0xFF80, 0xF840, 0xFA4A]
    rows = [list(base) for _ in range(48)]
    rows[2][11] = 0xFC8A            # HUD panel, difficulty 1
    rows[5][1] = 0x8000             # shadows: half transparent black
    rows[8][2], rows[8][3] = 0xF0F0, 0xF0A0  # goal arrow, faded by tintGoalArrow
    rows[31][0] = 0xF00F            # splash: 8-bit indices from row 31, row unused by sprites
    for row, colour in ((28, 0xFE22), (9, 0xF222), (10, 0xFEE2), (11, 0xF2A2), (12, 0xFDDD)):
        rows[row][10] = colour      # car body: player (difficulty 1), chaser, traffic
    return [c - 0x10000 if c > 0x7FFF else c for row in rows for c in row]


def tables():
    """Trig table (cos, sin of 192 steps in Q14) and the frame tables read after it."""
    trig = []
    for a in range(192):
        trig += [round(16384 * math.cos(a * math.pi / 96)), round(16384 * math.sin(a * math.pi / 96))]
    # Car frame and flip by heading 0..11: frames 0-2 face 0, 30 and 60 degrees, 3 north,
    # 4-5 face 300 and 330 degrees, 6 south; the left half is flipped.
    base = [(0, 0), (1, 0), (2, 0), (3, 0), (2, F), (1, F), (0, F), (5, F), (4, F), (6, 0), (4, 0), (5, 0)]
    # Player frames 7-11 tilt on ramps: 7 east-west ramp seen side on, 8 north and 9 south up a
    # north-south ramp, 10 side on across a north-south ramp, 11 end on across an east-west one
    ramps = {0: ((10, 0), (7, 0)), 3: ((8, 0), (11, 0)), 6: ((10, F), (7, F)), 9: ((9, 0), (11, F))}
    player, chaser = [], []
    for h, normal in enumerate(base):
        r5, r6 = ramps.get(h, (normal, normal))
        player += [*normal, *normal, *r5, *r6]
        chaser += [normal[0] + 12, normal[1]] * 3
    shadow = [0, 0, 1, 0, 2, 0, 3, 0, 2, F, 1, F, 3, 0, 0, 0, 3, 0, 3, 0, 0, 0, 3, 0]
    anim = lambda side, front: [side, 0, front, 0, side, F, front, F]  # east, north, west, south
    return trig + player + shadow + anim(19, 20) + anim(21, 22) + chaser + anim(23, 24)


# Map: every cell of the 15 x 30 map is tile 0, a crossroads of an east-west road (y 84-107)
# and a north-south road (x 168-215). Tile coordinates are 384 x 192; the files hold them
# times 8 / 6, which the loaders scale back.
E, W, N, S = 0, 1, 2, 3


def coord(v):
    assert v % 3 == 0
    return v * 4 // 3


def routes():
    # (x, y, axis, start mark, links (kind 0 straight / 1 right / 2 left / 3 next tile, side, to))
    entries = [(132, 96, E, 1, [(0, 0, 1), (2, 0, 2), (1, 0, 3), (3, 1, W)]),
               (252, 96, E, 0, [(3, 0, E), (0, 1, 0), (2, 1, 3), (1, 1, 2)]),
               (192, 66, N, 0, [(3, 0, N), (0, 1, 3), (2, 1, 1), (1, 1, 0)]),
               (192, 126, N, 0, [(0, 0, 2), (2, 0, 0), (1, 0, 1), (3, 1, S)])]
    # (x, y, spawned entry, spawned direction, trigger entry, trigger direction, speed, type);
    # type 3 is the chaser, 1, 2 and 4 traffic, 5 a bomb
    objects = [(6, 102, 0, E, 0, E, 31, 3), (378, 90, 1, W, 1, W, 31, 3),
               (198, 186, 3, N, 3, N, 31, 3), (186, 6, 2, S, 2, S, 31, 3),
               (378, 90, 1, W, 0, E, 20, 1), (222, 102, 1, E, 0, E, 12, 2),
               (6, 102, 0, E, 1, W, 16, 4), (312, 96, 0, 0, 0, 0, 0, 5), (192, 162, 0, 0, 0, 0, 0, 5)]
    rec = bytearray([len(objects)])
    for x, y, entry, d, trigger, td, speed, kind in objects:
        rec += shorts([coord(x), coord(y)]) + bytes([entry << 2 | d, trigger << 2 | td, speed << 3 | kind])
    rec.append(len(entries))
    for x, y, axis, start, links in entries:
        rec += shorts([coord(x), coord(y)]) + bytes([start << 7 | axis << 5 | len(links)])
        for kind, side, to in links:
            rec += bytes([side << 2 | kind, to])
    return bytes([1]) + shorts([0, len(rec)]) + rec


def blocks():
    """maps_data.bin: decoration lists, the cell table of 32 tiles and 41 blocks of 8 x 8 squares."""
    grass, road, kerb, ramp = 0, 1 << 8, 2 << 8, 3 << 8  # tile image in bits 8-15
    G = [[grass] * 8 for _ in range(8)]
    H1 = [[grass] * 8] * 5 + [[kerb | 1] * 8] + [[road] * 8] * 2
    H2 = [[road] * 8] * 2 + [[kerb | 2] * 8] + [[grass] * 8] * 5
    V1 = [[grass] * 2 + [kerb | 3] * 2 + [road] * 4 for _ in range(8)]
    R = [row[:4] + [ramp | 5] * 4 if r in (2, 3) else row for r, row in enumerate(V1)]
    J1 = V1[:5] + [[kerb | 1] * 4 + [road] * 4] + [[road] * 8] * 2
    J3 = [[road] * 8] * 2 + [[kerb | 2] * 4 + [road] * 4] + V1[:5]
    data = [v for b in (G, H1, H2, V1, R, J1, J3) for row in b for v in row]
    data += [0] * (2624 - len(data))
    M = 0x80  # mirrored block: east half of the north-south road
    cells = [0, 0, 0, 4, 4 | M, 0, 0, 0, 1, 1, 1, 5, 5 | M, 1, 1, 1,
             2, 2, 2, 6, 6 | M, 2, 2, 2, 0, 0, 0, 3, 3 | M, 0, 0, 0]
    decor = {0: 0, 6: 1, 25: 1, 30: 2}
    index = bytearray()
    for cell in range(32 * 32):
        index += bytes([cells[cell], decor.get(cell, 0xFF)]) if cell < 32 else bytes([0, 0xFF])
    # (x, y, image | 64 for the layer above the cars) within a 48-pixel cell
    lists = [[(24, 21, 64), (9, 39, 1)], [(24, 24, 2), (39, 6, 3)], [(39, 39, 4), (6, 30, 5)]]
    offsets, body, pos = bytearray(), bytearray(), len(lists) * 2
    for items in lists:
        offsets += shorts([pos])
        body += bytes([len(items)]) + bytes(v for x, y, k in items for v in (coord(x), coord(y), k))
        pos += 1 + 3 * len(items)
    return bytes([len(lists)]) + offsets + body + index + shorts(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    sounds = b''.join(tone(n, [1, 5, 8, 12]) for n in (164, 114, 43, 21, 60))
    pal = palette()
    save('ficheros_suma.bin', sounds + struct.pack('>i', 2 * len(pal)) + shorts(pal) + shorts(tables()))
    save('topgam_total.bin', frames(C['mainDims'], [12, 2, 9]))
    save('MINI_scr.bin', bytes(96 * 108))  # 8-bit from palette row 31, 108 rows of 96
    save('botones.bin', frames([14, 14] * 6, [2, 3, 2, 3, 6, 7]))
    save('selec.bin', frames(C['SELECT_SIZES'], [10, 6, 10, 6]))
    save('medias.bin', frames(C['DECOR_SIZES'], [9, 8, 14, 5, 2, 3]))
    save('cars.bin', frames(C['CAR_SIZES'], [10] * 25))
    save('sombras.bin', frames(C['SHADOW_SIZES'], [1] * 5))
    ui = [2] * 9 + [4] * 3 + [12] * 2 + [1] * 10 + [13] * 2 + [5, 8, 6, 11, 15, 13, 12, 8, 14, 1] + [12] * 3
    save('imag_4bit.bin', frames(C['UI_SIZES'], ui))
    save('marcador.bin', frames(C['HUD_SIZES'], [11, 12, 6]))
    save('caract_mini.bin', shorts([4]) + bytes(4) + frames(C['TILE_SIZES'] * 4, [8, 4, 6, 12]))
    save('maps_data.bin', blocks())
    save('mini_traz.bin', routes())
    save('Mini_map.bin', bytes(15 * 30))


main()
