"""The level maps /p0.bin to /p5.bin, fitted to the actor records in GameCanvas.level1Data to
level6Data. Run `python3 tools/maps.py` to see each map drawn in text, with what the hero cannot
reach from its start."""
import os
import re
import struct

SOURCE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "java", "GameCanvas.java")


def actors(level):
    """The actor records (type, action, x, y) of a level, read from GameCanvas.level<N+1>Data."""
    text = open(SOURCE, encoding="utf-8").read()
    body = re.search(r"level%dData = \{(.*?)\};" % (level + 1), text, re.S).group(1)
    data = [int(v) & 255 for v in body.replace("\n", " ").split(",") if v.strip()]
    return [(data[i], data[i + 1], data[i + 7] << 8 | data[i + 8], data[i + 9] << 8 | data[i + 10])
            for i in range(0, len(data) - 10, 11)]


class Map:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.solid = [[False] * w for _ in range(h)]

    def fill(self, r0, r1, c0, c1, value=True):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.solid[r][c] = value

    def floor(self, r, c0, c1):
        self.fill(r, r, c0, c1)

    def clear(self, r0, r1, c0, c1):
        self.fill(r0, r1, c0, c1, False)

    def at(self, r, c):
        return r < 0 or r >= self.h or c < 0 or c >= self.w or self.solid[r][c]

    def data(self):
        out = struct.pack(">4H", self.w, self.h, 16, 16)
        # The solid layer: flags 2 is raw tile type 1, which getTileType reports as solid. An open
        # cell is type 0 (flags 0xFF would be type 31, which moveX takes for a wall) and shows
        # tile 1, which the one-tile placeholder sheet leaves blank.
        out += b"".join(b"\x02\x00" if self.solid[r][c] else b"\x00\x01" for r in range(self.h) for c in range(self.w))
        # the background layer, tile 0 everywhere
        return out + b"\x00\x00" * (self.w * self.h)


def reachable(m, start, ladders):
    """Where the hero can stand, (row of the ground under its feet, column), found by walking,
    falling, jumping up to six tiles and climbing the ladder shafts."""
    def free(r, c):
        return not m.at(r, c) and not m.at(r - 1, c)

    def drop(r, c):
        while r < m.h and not m.at(r, c):
            r += 1
        return (r, c) if r < m.h else None
    seen, todo = set(), [drop((start[1] + 1) // 16, start[0] // 16)]
    while todo:
        r, c = todo.pop()
        if (r, c) in seen:
            continue
        seen.add((r, c))
        nxt = []
        for d in (-1, 1):
            if free(r - 1, c + d):
                nxt.append(drop(r, c + d))
        k = 0
        while k < 6 and free(r - 2 - k, c):
            k += 1
            f = r - 1 - k
            for d in (-1, 1):
                for s in range(1, 7):
                    if not free(f, c + d * s):
                        break
                    nxt.append(drop(f + 1, c + d * s))
        for lx, ly in ladders:
            lc = lx // 16
            if abs(c * 16 + 8 - lx) <= 11 and ly >= (r * 16) - 32 and ly - 127 <= r * 16 - 1:
                top = r - 1
                while free(top - 1, lc):
                    top -= 1
                bottom = drop(r - 1, lc)
                for f in range(top, bottom[0]):
                    for d in (-1, 1):
                        if free(f, lc + d):
                            nxt.append(drop(f, lc + d))
                nxt.append(bottom)
        todo += [p for p in nxt if p and p not in seen]
    return seen


def town():
    m = Map(87, 53)
    m.fill(50, 52, 0, 86)
    m.clear(50, 50, 38, 46)                      # the pit
    for r, c in ((46, 13), (42, 17), (38, 13), (34, 17)):
        m.floor(r, c, c + 2)                     # steps up to the left ladder
    m.floor(32, 0, 10)
    m.fill(14, 14, 2, 2)                         # the left ladder ends under row 14
    m.floor(26, 3, 30)
    m.floor(17, 3, 50)
    m.floor(8, 4, 50)
    m.floor(3, 4, 32)                            # the sword's floor
    m.clear(8, 17, 35, 35)                       # the ladder shaft at x 568
    m.floor(45, 36, 60)
    m.floor(34, 38, 58)                          # the book's floor
    m.floor(24, 36, 60)
    m.clear(24, 24, 37, 37)                      # the ladder shaft at x 600
    # the tower of doors at the right edge, on a solid base
    m.fill(40, 49, 76, 86)
    m.floor(45, 70, 73)
    m.floor(37, 68, 73)
    m.floor(33, 76, 86)
    m.floor(30, 71, 73)
    m.floor(27, 76, 86)
    m.floor(24, 74, 75)
    m.floor(20, 66, 72)
    m.floor(18, 76, 86)
    m.floor(10, 76, 86)
    m.clear(10, 10, 83, 83)                      # the ladder shaft at x 1336
    # walls down to just above each door, so that the way on is through the door
    for r0, r1, c in ((34, 36, 83), (28, 29, 83), (19, 23, 83), (11, 14, 85), (0, 6, 85)):
        m.fill(r0, r1, c, c)
    return m


def level1():
    m = Map(88, 53)
    m.fill(50, 52, 0, 87)
    m.floor(39, 0, 16)                           # the start
    m.floor(47, 20, 25)
    m.floor(43, 17, 19)
    m.floor(49, 36, 42)
    m.floor(49, 48, 57)                          # the health pickup's floor
    m.floor(36, 20, 70)
    m.clear(36, 36, 48, 48)                      # the ladder shaft at x 776
    m.floor(34, 72, 87)
    m.floor(45, 74, 85)                          # the boss's floor
    m.floor(48, 86, 87)                          # the portal's
    m.floor(25, 2, 24)
    m.floor(19, 26, 44)
    m.floor(12, 4, 36)                           # the ladder at x 408 ends under it
    m.floor(16, 37, 39)
    m.floor(9, 38, 58)
    m.clear(9, 9, 48, 48)
    m.floor(6, 60, 72)
    m.floor(22, 72, 82)
    return m


def level2():
    m = Map(88, 53)
    m.fill(50, 52, 0, 87)
    m.floor(35, 18, 30)
    m.floor(28, 18, 30)
    m.floor(22, 14, 25)
    m.floor(12, 12, 57)
    m.clear(12, 35, 26, 26)                      # the ladder shaft at x 424
    m.floor(38, 4, 17)
    m.floor(18, 0, 8)
    m.floor(34, 36, 38)
    m.floor(33, 44, 59)                          # the health pickup's floor
    m.floor(41, 50, 60)
    m.floor(35, 61, 72)
    m.floor(46, 76, 87)
    m.floor(14, 72, 84)                          # the boss's floor
    m.floor(17, 85, 87)                          # the portal's
    return m


def level3():
    m = Map(88, 53)
    m.fill(50, 52, 0, 87)
    for r, c0, c1 in ((46, 3, 5), (42, 7, 9), (33, 26, 28), (29, 30, 32), (21, 28, 30), (11, 0, 2),
                      (17, 32, 34), (14, 36, 38), (33, 69, 71), (29, 73, 75), (25, 69, 71), (21, 73, 75)):
        m.floor(r, c0, c1)                       # steps
    m.floor(37, 12, 66)
    m.floor(24, 34, 42)
    m.floor(18, 16, 24)
    m.floor(14, 4, 10)
    m.floor(8, 6, 16)
    m.floor(11, 40, 46)
    m.floor(18, 64, 70)                          # the health pickup's floor
    m.floor(15, 76, 84)                          # the boss's floor
    m.floor(18, 85, 87)                          # the portal's
    return m


def level4():
    m = Map(88, 53)
    m.fill(50, 52, 0, 87)
    for r, c0, c1 in ((17, 50, 52), (12, 33, 35), (11, 51, 53), (7, 68, 70), (46, 74, 76), (36, 37, 39)):
        m.floor(r, c0, c1)                       # steps
    m.floor(24, 0, 36)                           # the start
    m.floor(20, 40, 48)
    m.floor(13, 40, 48)
    m.floor(11, 4, 30)
    m.floor(7, 36, 44)
    m.floor(9, 57, 65)
    m.floor(6, 72, 80)
    m.floor(14, 66, 76)                          # the health pickup's floor
    m.floor(35, 44, 54)
    m.floor(37, 4, 32)
    m.floor(41, 78, 85)                          # the boss's floor
    m.floor(44, 86, 87)                          # the portal's
    return m


def level5():
    m = Map(112, 28)
    # Terraces rising to the right. Each begins just past the last of a group of moving steps,
    # one tile below where the steps leave the hero; the floor before it runs on under the steps.
    for c0, top in ((0, 25), (17, 23), (29, 20), (50, 17), (62, 14), (74, 12), (82, 13)):
        m.fill(top, 27, c0, 111)
        m.clear(0, top - 1, c0, 111)
    m.clear(12, 12, 80, 81)                      # under the steps down
    return m


BUILDERS = [town, level1, level2, level3, level4, level5]


def write_all(out):
    for i, build in enumerate(BUILDERS):
        with open(os.path.join(out, "p%d.bin" % i), "wb") as f:
            f.write(build().data())


if __name__ == "__main__":
    for i, build in enumerate(BUILDERS):
        m, records = build(), actors(i)
        ladders = [(x, y) for t, a, x, y in records if t == 6]
        ok = reachable(m, records[0][2:], ladders)
        marks = {}
        for t, a, x, y in records[2:]:
            if t in (6, 7, 9, 10, 11):
                continue
            r, c = (y + 1 + 15) // 16, x // 16
            marks[(r - 1, c)] = "o" if any((rr, c) in ok for rr in range(r, r + 2)) else "X"
        for x, y in ladders:
            for r in range((y - 127) // 16, y // 16 + 1):
                marks.setdefault((r, x // 16), "H")
        print("level", i)
        for r in range(m.h):
            print("".join(marks.get((r, c), "#" if m.solid[r][c] else ("." if (r + 1, c) in ok else " "))
                          for c in range(m.w)))
