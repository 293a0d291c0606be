#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources: the placeholder images (plain
one-colour PNGs), the silent sound bundle /s.mid, the sprite sheets /a.bin and the level maps
/p0.bin to /p5.bin. Run from the project's root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
images = {}


def png(name, w, h, window=None):
    """A plain PNG of one colour, its own: the colour comes from the order the names are made in.
    window (x, y, w, h) is left transparent, where the canvas draws under the image."""
    images[name] = (w, h)
    i = len(images)
    rgba = bytes(((i * 97 + 40) % 256, (i * 53 + 90) % 256, (i * 151 + 20) % 256, 255))

    def pixel(x, y):
        if window and window[0] <= x < window[0] + window[2] and window[1] <= y < window[1] + window[3]:
            return b"\0\0\0\0"
        return rgba
    raw = b"".join(b"\0" + b"".join(pixel(x, y) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def sounds():
    """Three silent clips back to back: 7500 bytes of MIDI, then 3107 and 3665 bytes of WAV."""
    text = 7500 - 14 - 8 - 9
    track = b"\0\xff\x01" + bytes((0x80 | (text >> 7), text & 0x7F)) + b"\0" * text + b"\0\xff\x2f\0"
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track

    def wav(size):
        n = size - 44
        return (b"RIFF" + struct.pack("<I", size - 8) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
                + b"data" + struct.pack("<I", n) + b"\x80" * n)
    data = midi + wav(3107) + wav(3665)
    assert len(data) == 7500 + 3107 + 3665
    with open(os.path.join(OUT, "s.mid"), "wb") as f:
        f.write(data)


# ---- sprite sheets -------------------------------------------------------------------------
# A frame is (parts, body box, attack box); a part is (rect, transform, dx, dy); boxes are
# (left, top, right, bottom) from the actor's position, its feet. No attack box is (0, 0, 0, 0).
# A row is (steps, hold, speeds): steps are (frame, ticks); hold keeps the last frame at the row's
# end; speeds are speedX, speedY, accelX, accelY in 1/256 pixel a tick.
NONE = (0, 0, 0, 0)
STILL = (0, 0, 0, 0)


def row(steps, hold=False, speeds=STILL):
    return (steps, hold, speeds)


def sheet_bytes(sheet_id, rects, frames, rows):
    out = struct.pack(">HH", sheet_id, len(rects)) + b"".join(struct.pack(">4B", *r) for r in rects)
    out += struct.pack(">H", len(frames))
    for parts, body, attack in frames:
        out += struct.pack(">BB", 0, len(parts)) + b"".join(struct.pack(">BBbb", *p) for p in parts)
        out += struct.pack(">8b", *(body + attack))
    out += struct.pack(">H", len(rows))
    for steps, hold, speeds in rows:
        record = struct.pack(">B", len(steps)) + b"".join(struct.pack(">BB", *s) for s in steps)
        record += struct.pack(">B", 1 if hold else 0) + struct.pack(">4h", *speeds)
        out += struct.pack(">B", len(record)) + record
    return out


def standing(name, w, h, reach, rows):
    """A sheet for an actor that faces left in its image and stands on its feet: frame 0 idle (its
    touch hurts), 1 striking `reach` pixels ahead, 2 hurt or dying (harmless)."""
    png(name, w + reach, h)
    half = w // 2
    body = (-half, -h + 1, half - 1, 0)
    rects = [(reach, 0, w, h), (0, 0, w + reach, h)]
    frames = [([(0, 0, -w // 2, -h + 1)], body, body),
              ([(1, 0, -w // 2 - reach, -h + 1)], body, (-half - reach, -h + 4, half - 1, 0)),
              ([(0, 0, -w // 2, -h + 1)], body, NONE)]
    return rects, frames, rows


def enemy_rows(extra_hurt=False):
    rows = [row([(0, 4)]),                                   # 0 stand
            row([(0, 4)], speeds=(-512, 0, 0, 0)),           # 1 walk
            row([(0, 3), (1, 4), (0, 2)]),                   # 2 attack
            row([(2, 6)])]                                   # 3 hurt
    if extra_hurt:
        rows.append(row([(2, 6)]))                           # 4 hurt, turned away
    rows.append(row([(2, 8)], hold=True))                    # die
    return rows


def boss_rows(count, defeat, walk=()):
    rows = []
    for a in range(count):
        if a == 0:
            rows.append(row([(0, 4)]))
        elif a == defeat:
            rows.append(row([(2, 12)], hold=True))
        elif a in walk:
            rows.append(row([(0, 4)], speeds=(-512, 0, 0, 0)))
        else:
            rows.append(row([(0, 3), (1, 4), (0, 3)]))
    return rows


def hero():
    """Type 0: six weapon slots of ten rows, then the ladder and the dying rows."""
    png("girl1.png", 16, 32)
    rects = [(0, 0, 16, 32), (0, 16, 16, 16)]
    stand = (-7, -31, 7, 0)
    frames = [([(0, 0, -8, -31)], stand, NONE),
              ([(1, 0, -8, -15)], (-7, -15, 7, 0), NONE)]
    block = [row([(0, 4)]),                                          # 0 stand
             row([(0, 3)], speeds=(1280, 0, 0, 0)),                  # 1 run
             row([(0, 14)], speeds=(0, -3584, 0, 256)),              # 2 jump
             row([(0, 2)], speeds=(0, 0, 0, 256)),                   # 3 top of the jump
             row([(0, 4)], speeds=(1280, 512, 0, 256)),              # 4 fall
             row([(0, 4)], hold=True, speeds=(1280, 1536, 0, 256)),  # 5 fall on
             row([(0, 2)]),                                          # 6 land
             row([(1, 4)]),                                          # 7 crouch
             row([(1, 8)], speeds=(1536, 0, -128, 0)),               # 8 slide
             row([(0, 6)], speeds=(-512, 0, 0, 0))]                  # 9 hurt
    rows = block * 6
    rows += [row([(0, 4)]),                                          # 60 on the ladder
             row([(0, 4)], speeds=(0, -768, 0, 0)),                  # 61 climb
             row([(0, 5)]), row([(0, 5)]), row([(1, 8)], hold=True)]  # 62-64 dying
    return rects, frames, rows


def attacker():
    """Type 1: one strike a weapon slot (0-5), then the chained strikes 6 and 7."""
    png("girl2.png", 44, 32)
    rects = [(0, 0, 16, 32), (0, 0, 44, 32)]
    body = (-7, -31, 7, 0)
    frames = [([(0, 0, -8, -31)], body, NONE),
              ([(1, 0, -8, -31)], body, (0, -28, 35, -4))]
    swing = row([(0, 2), (1, 1), (0, 5)])
    return rects, frames, [swing] * 8


def still(name, w, h, rows, body=None, dy=None):
    """A sheet for an actor drawn from one rectangle: the whole image, its bottom on the feet."""
    png(name, w, h)
    box = body or (-w // 2, -h + 1, w // 2 - 1, 0)
    return [(0, 0, w, h)], [([(0, 0, -w // 2, -h + 1 if dy is None else dy)], box, NONE)], rows


def door(name):
    """Types 13-18: 0 shut, 1 opening, 2 waiting for the hero, 3 opening wide, 4 open."""
    png(name, 32, 48)
    rects = [(0, 0, 32, 48), (0, 0, 4, 48)]
    shut = (-12, -47, 12, 0)
    frames = [([(0, 0, -16, -47)], shut, (-28, -47, 28, 0)),
              ([(1, 0, -16, -47)], (-12, 1, 12, 1), NONE)]
    rows = [row([(0, 4)]), row([(0, 4)]), row([(0, 2)]), row([(0, 4)]), row([(1, 4)], hold=True)]
    return rects, frames, rows


def sheets():
    """One sheet for each actor type 0 to 29, with the sheet id whose image the level loads."""
    step = (-8, -4, 7, 0)
    table = {
        0: (32, hero()),
        1: (31, attacker()),
        2: (25, standing("enemy1.png", 24, 28, 16, enemy_rows())),
        3: (24, standing("enemy2.png", 24, 30, 16, enemy_rows())),
        4: (26, standing("enemy3.png", 26, 30, 18, enemy_rows())),
        6: (28, still("tizi.png", 16, 128, [row([(0, 4)])], body=(-4, -127, 4, 0))),
        7: (29, still("po.png", 16, 8, [row([(0, 4)]), row([(0, 4)])], body=step, dy=-4)),
        8: (27, standing("boss1.png", 64, 64, 32, boss_rows(10, 9))),
        12: (20, still("floeberg.png", 32, 32, [row([(0, 4)]), row([(0, 4)]), row([(0, 4)]), row([(0, 6)], hold=True)])),
        19: (13, still("jian.png", 16, 32, [row([(0, 2)])] + [row([(0, 4)])] * 6 + [row([(0, 10)], hold=True)] * 7)),
        20: (12, still("magicdoor.png", 32, 48, [row([(0, 4)]), row([(0, 8)]), row([(0, 10)], hold=True),
                                                 row([(0, 10)]), row([(0, 10)]), row([(0, 6)], hold=True)],
                       body=(-12, -47, 12, 0))),
        21: (11, standing("boss2.png", 64, 64, 32, boss_rows(8, 7))),
        22: (10, standing("boss3.png", 64, 72, 32, boss_rows(8, 7))),
        23: (9, standing("boss4.png", 64, 56, 32, boss_rows(7, 6))),
        24: (8, standing("boss5.png", 72, 72, 32, boss_rows(8, 7, walk=(3,)))),
        25: (7, standing("mifeng.png", 24, 24, 14, enemy_rows())),
        26: (6, standing("bianfu.png", 28, 24, 14, enemy_rows())),
        27: (5, standing("zhizhu.png", 28, 20, 18, enemy_rows(extra_hurt=True))),
        28: (4, standing("shizi.png", 32, 30, 20, enemy_rows())),
        29: (3, still("xue.png", 16, 16, [row([(0, 4)]), row([(0, 4)], hold=True)])),
    }
    table[5] = (26, table[4][1])
    for t in (9, 10, 11):
        table[t] = table[7]
    for t in range(13, 19):
        table[t] = (32 - t, door("door%d.png" % (t - 12)))
    out = struct.pack(">H", 30)
    for t in range(30):
        sheet_id, (rects, frames, rows) = table[t]
        out += sheet_bytes(sheet_id, rects, frames, rows)
    with open(os.path.join(OUT, "a.bin"), "wb") as f:
        f.write(out)


def plain_images():
    """The images that are no sprite sheet, at the sizes the canvas cuts from them."""
    for image in [("splash1.png", 240, 320), ("w2.png", 240, 320), ("menu.png", 49, 65),
                  ("head.png", 117, 39), ("cool.png", 95, 58, (45, 9, 43, 3)), ("dalog.png", 240, 50),
                  ("attackpro.png", 136, 62), ("ice.png", 41, 26), ("w3.png", 34, 204),
                  ("w4.png", 32, 152), ("boss_die.png", 178, 194), ("splash2.png", 168, 16),
                  ("jiantou.png", 12, 12), ("w1.png", 32, 32), ("bbox.png", 120, 60),
                  ("red.png", 120, 60), ("king86.png", 86, 86), ("enemy4.png", 42, 30),
                  ("po2.png", 16, 8), ("po3.png", 16, 8), ("po4.png", 16, 8)]:
        png(*image)
    for level in range(1, 7):
        png("level%d_tile.png" % level, 16, 16)
        png("level%d_0_tile.png" % level, 16, 16)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    plain_images()
    sheets()
    sounds()
    import maps
    maps.write_all(OUT)
