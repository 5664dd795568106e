#!/usr/bin/env python3
"""Generates the level resources of the game and checks them by reading them back.

Writes into src/main/resources/ (relative to the repository root, i.e. the parent of tools/):
  /str.bin   16 per-level entries (count 0) + the global image-name table as the LAST entry
  /anim.bin  entry 0: one SpriteData record per actor type id 0..40 (index = type id)
  /addi.bin  entry 0: 16 groups, group L = the actor types placed in level L
  /map.bin   one TileMap per level L = stage + 1 (L 0 = training, L 1..15 = missions 0..14)
  /scn.bin   one scene (object records) per level L
  the sprite sheets and the tileset named in the str.bin image table (flat-colour placeholders).

Binary layouts follow the Java readers (GameScreen.openResource/loadStrings/loadAnimations/
loadAddi/loadMap/loadScene, SpriteData.load, TileMap.load, Actor.load); after writing, every file
is parsed back by a reader that mirrors them and the level content is checked (record lengths,
anim states per placed type, floor/fog/bottom-row rules, goals per stage, tripwire links,
training sign chain, reachability, live-object pool density).

Usage:  python3 tools/make_levels.py            generate + verify
        python3 tools/make_levels.py --check    verify the existing files only
        python3 tools/make_levels.py --dump     also print per-level ASCII maps
Python 3 standard library only.
"""
import os
import struct
import sys
import zlib
from collections import deque

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src', 'main', 'resources')

TILE = 28

# ----------------------------------------------------------------------------------------------
# Image table (str.bin last entry).  Index = image id.  Sprite sheets must be < 64 (addi masks);
# the tileset has its own id so TileMap.load never nulls a sprite sheet.  Id 42 would switch the
# map to mapType 0, so the tileset must not be 42.
# ----------------------------------------------------------------------------------------------
IMG_TEAM, IMG_TERROR, IMG_TERROR2, IMG_BOSS, IMG_HOSTAGE, IMG_DEVICE, IMG_DOOR, IMG_PROP, \
    IMG_FX, IMG_BOARD, IMG_TILES = range(11)
IMAGE_NAMES = [
    'spr_team.png',      # 0  type 0 (team)
    'spr_terror.png',    # 1  types 1, 40
    'spr_terror2.png',   # 2  type 25
    'spr_boss.png',      # 3  type 26
    'spr_hostage.png',   # 4  type 13
    'spr_device.png',    # 5  types 33, 12
    'spr_door.png',      # 6  types 3, 6, 18, 19
    'spr_prop.png',      # 7  types 10, 15, 28, 29, 32, 34
    'spr_fx.png',        # 8  types 11, 35, 36, 37, 38
    'spr_board.png',     # 9  type 39 (training signs)
    'spr_tiles.png',     # 10 tileset (28x28 tiles, 8 per row)
]

# ----------------------------------------------------------------------------------------------
# Tiny PNG writer (RGBA, 8 bit)
# ----------------------------------------------------------------------------------------------

def png_bytes(w, h, pixels):
    """pixels: bytearray of w*h*4 RGBA."""
    raw = bytearray()
    stride = w * 4
    for y in range(h):
        raw.append(0)
        raw += pixels[y * stride:(y + 1) * stride]

    def chunk(tag, data):
        c = struct.pack('>I', len(data)) + tag + data
        return c + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) +
            chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def png_size(path):
    with open(path, 'rb') as f:
        head = f.read(24)
    assert head[:8] == b'\x89PNG\r\n\x1a\n' and head[12:16] == b'IHDR', path
    return struct.unpack('>II', head[16:24])


class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = bytearray(w * h * 4)           # transparent

    def put(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            i = (y * self.w + x) * 4
            self.px[i:i + 4] = bytes((c[0], c[1], c[2], 255))

    def rect(self, x, y, w, h, c):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.put(xx, yy, c)

    def ellipse(self, x, y, w, h, c):
        cx, cy = x + (w - 1) / 2.0, y + (h - 1) / 2.0
        rx, ry = max(w / 2.0, 0.5), max(h / 2.0, 0.5)
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                if ((xx - cx) / rx) ** 2 + ((yy - cy) / ry) ** 2 <= 1.0:
                    self.put(xx, yy, c)

    def save(self, path):
        with open(path, 'wb') as f:
            f.write(png_bytes(self.w, self.h, self.px))


def shade(c, k):
    return tuple(max(0, min(255, int(v * k))) for v in c)

# ----------------------------------------------------------------------------------------------
# Sprite sheets.  Each sheet is one flat colour (plus a darker outline / marks of the same hue);
# character sheets also hold a small yellow muzzle-flash rect.  A sheet is a list of named rects,
# packed left to right into rows.
# ----------------------------------------------------------------------------------------------
COL = {
    IMG_TEAM: (40, 100, 230),      # blue
    IMG_TERROR: (215, 40, 40),     # red
    IMG_TERROR2: (235, 120, 30),   # orange
    IMG_BOSS: (190, 40, 200),      # magenta
    IMG_HOSTAGE: (90, 205, 90),    # green
    IMG_DEVICE: (240, 220, 40),    # yellow
    IMG_DOOR: (140, 90, 40),       # brown
    IMG_PROP: (40, 165, 165),      # teal
    IMG_FX: (255, 190, 60),        # orange-yellow
    IMG_BOARD: (90, 220, 255),     # cyan
}
FLASH = (255, 250, 120)


class Sheet:
    """rects: name -> (x, y, w, h); drawing recipe kept for the PNG."""

    def __init__(self, img_id, row_width=160):
        self.img_id = img_id
        self.items = []                         # (name, w, h, shape, colour, mark)
        self.row_width = row_width
        self.rects = {}
        self.order = []

    def add(self, name, w, h, shape='rect', colour=None, mark=None):
        self.items.append((name, w, h, shape, colour, mark))

    def layout(self):
        x = y = 0
        row_h = 0
        for name, w, h, shape, colour, mark in self.items:
            if x + w > self.row_width and x > 0:
                x = 0
                y += row_h + 1
                row_h = 0
            self.rects[name] = (x, y, w, h)
            self.order.append(name)
            x += w + 1
            row_h = max(row_h, h)
        self.width = self.row_width
        self.height = y + row_h
        return self

    def index(self, name):
        return self.order.index(name)

    def paint(self, path):
        base = COL[self.img_id]
        cv = Canvas(self.width, self.height)
        for name, w, h, shape, colour, mark in self.items:
            x, y, _, _ = self.rects[name]
            c = colour or base
            if shape == 'ellipse':
                cv.ellipse(x, y, w, h, c)
                continue
            if shape == 'ring':
                cv.ellipse(x, y, w, h, c)
                # hollow centre: clear it
                cx0, cy0 = x + 3, y + 3
                for yy in range(cy0, y + h - 3):
                    for xx in range(cx0, x + w - 3):
                        i = (yy * cv.w + xx) * 4
                        cv.px[i:i + 4] = b'\x00\x00\x00\x00'
                continue
            cv.rect(x, y, w, h, c)
            dark = shade(c, 0.55)
            # outline
            for xx in range(x, x + w):
                cv.put(xx, y, dark)
                cv.put(xx, y + h - 1, dark)
            for yy in range(y, y + h):
                cv.put(x, yy, dark)
                cv.put(x + w - 1, yy, dark)
            if mark:
                for m in mark:
                    kind = m[0]
                    if kind == 'band':          # ('band', side, size)
                        side, s = m[1], m[2]
                        if side == 'L':
                            cv.rect(x, y, s, h, dark)
                        elif side == 'R':
                            cv.rect(x + w - s, y, s, h, dark)
                        elif side == 'T':
                            cv.rect(x, y, w, s, dark)
                        elif side == 'B':
                            cv.rect(x, y + h - s, w, s, dark)
                        elif side == 'TL':
                            cv.rect(x, y, s, s, dark)
                        elif side == 'BL':
                            cv.rect(x, y + h - s, s, s, dark)
                    elif kind == 'box':         # ('box', dx, dy, w, h[, colour])
                        cc = m[5] if len(m) > 5 else dark
                        cv.rect(x + m[1], y + m[2], m[3], m[4], cc)
                    elif kind == 'cross':
                        cc = shade(c, 0.5)
                        cv.rect(x + w // 2 - 1, y + 2, 3, h - 4, cc)
                        cv.rect(x + 2, y + h // 2 - 1, w - 4, 3, cc)
        cv.save(path)

# ----------------------------------------------------------------------------------------------
# SpriteData record builder (SpriteData.load layout)
# ----------------------------------------------------------------------------------------------

class Sprite:
    def __init__(self, sheet):
        self.sheet = sheet
        self.frames = []        # (parts[(rect, transform, dx, dy)], boxA(4), boxB(4))
        self.states = []        # [(frame, duration), ...]

    def frame(self, parts, box, boxb=(0, 0, 0, 0)):
        self.frames.append(([(self.sheet.index(n) if isinstance(n, str) else n, t, dx, dy)
                             for (n, t, dx, dy) in parts], tuple(box), tuple(boxb)))
        return len(self.frames) - 1

    def state(self, seq):
        self.states.append(list(seq))
        return len(self.states) - 1

    def encode(self):
        sh = self.sheet
        out = bytearray()
        out += struct.pack('>HHH', 0, sh.img_id, len(sh.order))
        for name in sh.order:
            out += struct.pack('>hhhh', *sh.rects[name])
        out += struct.pack('>H', len(self.frames))
        for parts, box, boxb in self.frames:
            out += struct.pack('>BB', 0, len(parts))
            for p in parts:
                out += struct.pack('>hhhh', *p)
            out += struct.pack('>4b', *box)
            out += struct.pack('>4b', *boxb)
        out += struct.pack('>H', len(self.states))
        for seq in self.states:
            count = len(seq)
            block = 2 + 2 * count          # k = 0 offsets
            out += struct.pack('>BB', block, count)
            for fr, dur in seq:
                out += struct.pack('>BB', fr, dur)
            out += struct.pack('>B', 0)    # flags
            out += struct.pack('>B', 0)    # anchor
        return bytes(out)


DUMMY_SPRITE = bytes(10)   # imageIndex 0, no rects, frames or states

# Degenerate box for actors that must never block or be touched (effects, overlays).  As the
# "other" box it fails the left<right test; as "this" box it needs a 200-px wide partner.
NO_BOX = (100, 100, -100, -100)
CHAR_BOX = (-8, -7, 10, 5)          # what Actor.getFrameBox uses for types 0/1/25/26 anyway

# direction keys in moveTable column order: side, down-diag, up, up-diag, down
DIRS = ['side', 'ddiag', 'up', 'udiag', 'down']
DIR_MARK = {'side': ('band', 'L', 5), 'ddiag': ('band', 'BL', 7), 'up': ('band', 'T', 6),
            'udiag': ('band', 'TL', 7), 'down': ('band', 'B', 6)}
# muzzle-flash offsets (authored facing left / up-left / down-left; actors mirror for right)
FLASH_AT = {'side': (-19, -22), 'ddiag': (-15, 2), 'up': (-4, -44), 'udiag': (-16, -40),
            'down': (-4, 6)}


def character_sheet(img, body_w=20, body_h=36, extra=True):
    sh = Sheet(img, row_width=200)
    for d in DIRS:
        sh.add('body_' + d, body_w, body_h, mark=[DIR_MARK[d]])
    for d in DIRS:   # crouched / alternate-stance bodies (mirrored row of moveTable)
        sh.add('low_' + d, body_w, body_h - 10, mark=[DIR_MARK[d]])
    sh.add('flash', 8, 8, colour=FLASH)
    if extra:
        sh.add('dead', body_h - 2, 12, mark=[('band', 'L', 6)])
        sh.add('hands', body_w, body_h - 4, mark=[('box', 0, 4, 4, 8), ('box', body_w - 4, 4, 4, 8)])
        sh.add('kneel', body_w, body_h - 14, mark=[('band', 'T', 4)])
    return sh.layout()


def team_sprite():
    sh = character_sheet(IMG_TEAM, extra=False)
    sp = Sprite(sh)
    bh = sh.rects['body_side'][3]
    lh = sh.rects['low_side'][3]
    walk, idle, lwalk, lidle = {}, {}, {}, {}
    for d in DIRS:
        fx, fy = FLASH_AT[d]
        f0 = sp.frame([('body_' + d, 0, -10, -(bh - 4)), ('flash', 0, fx, fy)], CHAR_BOX)
        f1 = sp.frame([('body_' + d, 0, -10, -(bh - 4) + 2), ('flash', 0, fx, fy + 2)], CHAR_BOX)
        g0 = sp.frame([('low_' + d, 0, -10, -(lh - 4)), ('flash', 0, fx, fy + 8)], CHAR_BOX)
        g1 = sp.frame([('low_' + d, 0, -10, -(lh - 4) + 2), ('flash', 0, fx, fy + 10)], CHAR_BOX)
        walk[d] = [(f0, 2), (f1, 2)]
        idle[d] = [(f0, 6)]
        lwalk[d] = [(g0, 2), (g1, 2)]
        lidle[d] = [(g0, 6)]
    # moveTable row 0: walk 0..4, idle 10..14; row 1 (mirrored): walk 7,8,5,9,6 idle 17,18,15,19,16
    states = [None] * 20
    for i, d in enumerate(DIRS):
        states[i] = walk[d]
        states[10 + i] = idle[d]
    for d, w, s in zip(DIRS, [7, 8, 5, 9, 6], [17, 18, 15, 19, 16]):
        states[w] = lwalk[d]
        states[s] = lidle[d]
    for s in states:
        sp.state(s)
    return sp


def enemy_sprite(img, body_w=20, body_h=36):
    sh = character_sheet(img, body_w, body_h)
    sp = Sprite(sh)
    bh = body_h
    hx = -(body_w // 2)
    walk, idle = {}, {}
    for d in DIRS:
        fx, fy = FLASH_AT[d]
        f0 = sp.frame([('body_' + d, 0, hx, -(bh - 4)), ('flash', 0, fx, fy)], CHAR_BOX)
        f1 = sp.frame([('body_' + d, 0, hx, -(bh - 4) + 2), ('flash', 0, fx, fy + 2)], CHAR_BOX)
        walk[d] = [(f0, 2), (f1, 2)]
        idle[d] = [(f0, 6)]
    # the last part is skipped unless firing: non-firing poses repeat the body as last part
    dw, dh = sh.rects['dead'][2], sh.rects['dead'][3]
    dead = sp.frame([('dead', 0, -dw // 2, -dh + 4), ('dead', 0, -dw // 2, -dh + 4)], CHAR_BOX)
    hh = sh.rects['hands'][3]
    hands = sp.frame([('hands', 0, hx, -(hh - 4)), ('hands', 0, hx, -(hh - 4))], CHAR_BOX)
    kh = sh.rects['kneel'][3]
    kneel = sp.frame([('kneel', 0, hx, -(kh - 4)), ('kneel', 0, hx, -(kh - 4))], CHAR_BOX)
    kneel2 = sp.frame([('kneel', 0, hx, -(kh - 4) + 1), ('kneel', 0, hx, -(kh - 4) + 1)], CHAR_BOX)
    # 0 up, 1 down, 2 up-diag, 3 down-diag, 4 side (walk); 5 surrendered; 6 being captured;
    # 7/8 dead; 9 escape; 10..14 idle/aim in the same direction order
    order = ['up', 'down', 'udiag', 'ddiag', 'side']
    for d in order:
        sp.state(walk[d])
    sp.state([(hands, 6)])                   # 5
    sp.state([(kneel, 3), (kneel2, 3)])      # 6
    sp.state([(dead, 10)])                   # 7
    sp.state([(dead, 10)])                   # 8
    sp.state(walk['down'])                   # 9
    for d in order:
        sp.state(idle[d])                    # 10..14
    return sp


def hostage_sprite():
    sh = Sheet(IMG_HOSTAGE, 120)
    sh.add('kneel', 20, 22, mark=[('band', 'T', 5)])
    sh.add('stand', 20, 34, mark=[('band', 'T', 5)])
    sh.add('dead', 32, 12, mark=[('band', 'L', 6)])
    sh.layout()
    sp = Sprite(sh)
    box = (-10, -12, 10, 6)
    kneel = sp.frame([('kneel', 0, -10, -18)], box)
    kneel2 = sp.frame([('kneel', 0, -10, -17)], box)
    stand = sp.frame([('stand', 0, -10, -30)], box)
    dead = sp.frame([('dead', 0, -16, -8)], box)
    # 0/3 freed, 1/4 dead, 2/5 captive
    sp.state([(stand, 6)])
    sp.state([(dead, 10)])
    sp.state([(kneel, 5), (kneel2, 5)])
    sp.state([(stand, 6)])
    sp.state([(dead, 10)])
    sp.state([(kneel, 5), (kneel2, 5)])
    return sp


def device_sheet():
    sh = Sheet(IMG_DEVICE, 160)
    sh.add('evidence', 14, 10, mark=[('band', 'T', 3)])
    sh.add('medkit', 16, 12, mark=[('cross',)])
    sh.add('bomb', 18, 14, mark=[('box', 4, 4, 10, 6)])
    sh.add('bomb_lit', 18, 14, mark=[('box', 4, 4, 10, 6, (255, 60, 40))])
    sh.add('cbox', 16, 18, mark=[('box', 3, 3, 10, 4), ('box', 6, 10, 4, 5)])
    sh.add('cbox_off', 16, 18, mark=[('band', 'T', 9)])
    sh.add('post', 8, 22, mark=[('box', 2, 2, 4, 4, (255, 40, 40))])
    sh.add('hazard', 24, 10, mark=[('box', 2, 3, 20, 4, (255, 60, 40))])
    sh.add('hazard_off', 24, 10, mark=[('band', 'T', 5)])
    return sh.layout()


def device_sprite(sh):
    sp = Sprite(sh)
    ev = sp.frame([('evidence', 0, -7, -8)], (-10, -12, 10, 6))
    mk = sp.frame([('medkit', 0, -8, -9)], (-10, -12, 10, 6))
    b0 = sp.frame([('bomb', 0, -9, -10)], (-11, -12, 11, 6))
    b1 = sp.frame([('bomb_lit', 0, -9, -10)], (-11, -12, 11, 6))
    cb = sp.frame([('cbox', 0, -8, -14)], (-10, -14, 10, 6))
    co = sp.frame([('cbox_off', 0, -8, -14)], (-10, -14, 10, 6))
    po = sp.frame([('post', 0, -4, -18)], (-4, -10, 4, 4))
    sp.state([(ev, 10)])               # 0 evidence
    sp.state([(mk, 10)])               # 1 med-kit
    sp.state([(b0, 4), (b1, 4)])       # 2 bomb (defuse mini-game)
    sp.state([(cb, 10)])               # 3 control box (pipe mini-game); same frame count as 4
    sp.state([(co, 10)])               # 4 box solved / trap spent (written by code)
    sp.state([(po, 10)])               # 5 tripwire emitter / end post
    return sp


def hazard_sprite(sh):
    sp = Sprite(sh)
    box = (-12, -6, 12, 6)
    on = sp.frame([('hazard', 0, -12, -5)], box)
    off = sp.frame([('hazard_off', 0, -12, -5)], box)
    sp.state([(on, 10)])     # 0 damaging
    sp.state([(on, 10)])     # 1 solvable
    sp.state([(off, 10)])    # 2 solved
    sp.state([(on, 10)])     # 3
    sp.state([(on, 10)])     # 4
    return sp


def door_sheet():
    sh = Sheet(IMG_DOOR, 120)
    sh.add('door3', 26, 34, mark=[('box', 18, 16, 4, 4)])
    sh.add('door6', 26, 34, mark=[('band', 'T', 6), ('box', 18, 16, 4, 4)])
    sh.add('door18', 26, 34, mark=[('box', 4, 8, 18, 3), ('box', 4, 20, 18, 3)])
    sh.add('door19', 26, 34, mark=[('band', 'L', 4), ('band', 'R', 4)])
    return sh.layout()


def door_sprite(sh, t):
    sp = Sprite(sh)
    # covers the whole doorway cell (positions are cell centre x, cell top + 18)
    f = sp.frame([('door%d' % t, 0, -13, -26)], (-14, -18, 13, 9))
    sp.state([(f, 10)])
    return sp


def prop_sheet():
    sh = Sheet(IMG_PROP, 200)
    sh.add('p10a', 48, 30, mark=[('box', 6, 4, 10, 8)])
    sh.add('p10b', 48, 30, mark=[('box', 6, 4, 36, 8)])
    sh.add('p10c', 48, 30, mark=[('band', 'T', 14)])
    sh.add('p15a', 30, 16)
    sh.add('p15b', 30, 16, mark=[('box', 10, 4, 10, 8)])
    sh.add('p15c', 30, 16, mark=[('band', 'T', 8)])
    sh.add('p28a', 24, 36)
    sh.add('p28b', 24, 36, mark=[('box', 4, 4, 16, 8)])
    sh.add('p28c', 24, 36, mark=[('box', 4, 20, 16, 8)])
    sh.add('p28d', 24, 36, mark=[('band', 'T', 18)])
    sh.add('p29a', 30, 16, mark=[('band', 'L', 4)])
    sh.add('p29b', 30, 16, mark=[('band', 'L', 4), ('box', 10, 4, 10, 8)])
    sh.add('p29c', 30, 16, mark=[('band', 'T', 8)])
    sh.add('p32a', 18, 24, mark=[('box', 0, 8, 18, 3)])
    sh.add('p32b', 18, 12, mark=[('band', 'T', 5)])
    sh.add('p34a', 40, 40, mark=[('box', 6, 6, 28, 16)])
    sh.add('p34b', 40, 40, mark=[('band', 'T', 22)])
    return sh.layout()


def prop_sprite(sh, t):
    sp = Sprite(sh)
    spec = {
        10: (['p10a', 'p10b', 'p10c'], (-24, -26), (-24, -10, 24, 8)),
        15: (['p15a', 'p15b', 'p15c'], (-15, -14), (-14, -10, 14, 6)),
        28: (['p28a', 'p28b', 'p28c', 'p28d'], (-12, -32), (-12, -10, 12, 6)),
        29: (['p29a', 'p29b', 'p29c'], (-15, -14), (-14, -10, 14, 6)),
        32: (['p32a', 'p32b'], None, (-9, -10, 9, 6)),
        34: (['p34a', 'p34b'], (-20, -38), (-18, -10, 18, 6)),
    }[t]
    names, off, box = spec
    for n in names:
        w, h = sh.rects[n][2], sh.rects[n][3]
        dx, dy = off if off else (-w // 2, -h + 4)
        f = sp.frame([(n, 0, dx, dy)], box)
        sp.state([(f, 10)])
    return sp


def fx_sheet():
    sh = Sheet(IMG_FX, 200)
    sh.add('ex1', 16, 16, shape='ellipse')
    sh.add('ex2', 30, 30, shape='ellipse')
    sh.add('ex3', 44, 44, shape='ellipse', colour=(255, 230, 150))
    sh.add('star', 8, 8, shape='ellipse', colour=(255, 255, 120))
    sh.add('bang', 56, 56, shape='ellipse', colour=(255, 255, 235))
    sh.add('ring', 24, 10, shape='ring', colour=(120, 255, 120))
    sh.add('bubble', 6, 6, shape='ellipse', colour=(170, 255, 90))
    return sh.layout()


def fx_sprite(sh, t):
    sp = Sprite(sh)
    empty = sp.frame([], NO_BOX)
    if t == 11:        # shared effect actor: 0 idle (empty), 1 explosion played once
        e1 = sp.frame([('ex1', 0, -8, -18)], NO_BOX)
        e2 = sp.frame([('ex2', 0, -15, -25)], NO_BOX)
        e3 = sp.frame([('ex3', 0, -22, -32)], NO_BOX)
        sp.state([(empty, 10)])
        sp.state([(e1, 2), (e2, 2), (e3, 2)])
    elif t == 35:      # stunEffect: state 1 drawn 45 px above stunned characters
        s1 = sp.frame([('star', 0, -12, -4), ('star', 0, 4, -8)], NO_BOX)
        s2 = sp.frame([('star', 0, -8, -8), ('star', 0, 2, -2)], NO_BOX)
        sp.state([(empty, 10)])
        sp.state([(s1, 2), (s2, 2)])
    elif t == 36:      # flashBangEffect = Actor.grenade (flash-bang): 0 parked/empty, 1 flash
        b1 = sp.frame([('bang', 0, -28, -40)], NO_BOX)
        b2 = sp.frame([('ex3', 0, -22, -34)], NO_BOX)
        sp.state([(empty, 10)])
        sp.state([(b1, 1), (b2, 1)])
    elif t == 37:      # taserEffect: state 0 drawn on enemies held in guard mode
        r1 = sp.frame([('ring', 0, -12, -4)], NO_BOX)
        r2 = sp.frame([('ring', 0, -12, -5)], NO_BOX)
        sp.state([(r1, 2), (r2, 2)])
    elif t == 38:      # trapEffect: state 0 drawn on poisoned team members
        q1 = sp.frame([('bubble', 0, -8, -40), ('bubble', 0, 3, -46)], NO_BOX)
        q2 = sp.frame([('bubble', 0, -5, -46), ('bubble', 0, 4, -40)], NO_BOX)
        sp.state([(q1, 2), (q2, 2)])
    return sp


def board_sprite():
    sh = Sheet(IMG_BOARD, 60)
    sh.add('board', 26, 18, mark=[('box', 4, 4, 18, 2), ('box', 4, 9, 14, 2)])
    sh.add('pole', 4, 16)
    sh.layout()
    sp = Sprite(sh)
    f = sp.frame([('pole', 0, -2, -12), ('board', 0, -13, -28)], (-12, -12, 12, 6))
    sp.state([(f, 10)])
    return sp


N_TYPES = 41   # 0..40


def build_sprites():
    """Returns (list of 41 encoded records, {img_id: Sheet}, {type: Sprite})."""
    sheets = {}
    sprites = {}
    sprites[0] = team_sprite()
    sprites[1] = enemy_sprite(IMG_TERROR)
    sprites[25] = enemy_sprite(IMG_TERROR2)
    sprites[26] = enemy_sprite(IMG_BOSS, 24, 40)
    sprites[40] = Sprite(sprites[1].sheet)          # decoy/ghost enemy: same frames as type 1
    sprites[40].frames = sprites[1].frames
    sprites[40].states = sprites[1].states
    sprites[13] = hostage_sprite()
    dsh = device_sheet()
    sprites[33] = device_sprite(dsh)
    sprites[12] = hazard_sprite(dsh)
    drs = door_sheet()
    for t in (3, 6, 18, 19):
        sprites[t] = door_sprite(drs, t)
    psh = prop_sheet()
    for t in (10, 15, 28, 29, 32, 34):
        sprites[t] = prop_sprite(psh, t)
    fsh = fx_sheet()
    for t in (11, 35, 36, 37, 38):
        sprites[t] = fx_sprite(fsh, t)
    sprites[39] = board_sprite()
    for sp in sprites.values():
        sheets[sp.sheet.img_id] = sp.sheet
    recs = []
    for t in range(N_TYPES):
        recs.append(sprites[t].encode() if t in sprites else DUMMY_SPRITE)
    return recs, sheets, sprites

# ----------------------------------------------------------------------------------------------
# Tileset: 8 tiles per row, 5 rows (ids 0..39).
#   1 corridor floor, 4 room floor, 5 hall floor, 2 wall (top), 29 wall face (takes bullet holes,
#   TileMap.isBottomEdgeTile), 25/26/34 fog roof edge, 29/31/37 fog wall face (TileMap.getFrameIndex).
# Floor ids avoid 0/7/14/25/26/34/255 (TileMap.isSolidAt list) and 24/25/26/34 (getTileKind).
# ----------------------------------------------------------------------------------------------
T_FLOOR, T_WALL, T_ROOM, T_HALL, T_FACE = 1, 2, 4, 5, 29
TILES_PER_ROW, TILE_ROWS = 8, 5


def paint_tileset(path):
    cv = Canvas(TILES_PER_ROW * TILE, TILE_ROWS * TILE)
    colours = {}
    for i in range(TILES_PER_ROW * TILE_ROWS):
        colours[i] = (120, 120, 120)
    colours.update({
        1: (180, 178, 165),          # corridor floor
        4: (160, 172, 150),          # room floor
        5: (190, 182, 160),          # hall floor
        2: (70, 58, 95),             # wall top
        29: (120, 95, 135),          # wall face
        31: (120, 95, 135), 37: (120, 95, 135),
        25: (45, 38, 62), 26: (45, 38, 62), 34: (45, 38, 62),
        3: (180, 178, 165),
    })
    for i, c in colours.items():
        x0, y0 = (i % TILES_PER_ROW) * TILE, (i // TILES_PER_ROW) * TILE
        cv.rect(x0, y0, TILE, TILE, c)
        if i in (1, 4, 5, 3):        # floor: faint grid line
            d = shade(c, 0.9)
            for k in range(TILE):
                cv.put(x0 + k, y0, d)
                cv.put(x0, y0 + k, d)
        elif i in (2, 25, 26, 34):   # wall top: brick hint
            d = shade(c, 0.8)
            for k in range(TILE):
                cv.put(x0 + k, y0 + 13, d)
                cv.put(x0 + k, y0 + 27, d)
        elif i in (29, 31, 37):      # wall face: vertical planks
            d = shade(c, 0.8)
            for k in range(TILE):
                cv.put(x0 + 6, y0 + k, d)
                cv.put(x0 + 20, y0 + k, d)
                cv.put(x0 + k, y0 + 27, shade(c, 0.6))
    cv.save(path)

# ----------------------------------------------------------------------------------------------
# Level layout
#
#   W = 22 columns: 0 wall | 1-7 left room | 8 wall | 9-12 corridor | 13 wall | 14-20 right room
#   | 21 wall.   H = 5n + 5 rows: 0 wall; room row k (k = 0 top .. n-1) has interior rows
#   1+5k..4+5k and the divider wall row 5+5k below it; hall rows 5n+1..5n+3; bottom wall 5n+4.
#   The corridor (cols 9-12) runs from row 1 down into the hall.  Each room has a doorway in its
#   corridor-side wall (col 8 / col 13) at interior row 1+5k+dr (dr 1 or 2).  A hidden room
#   ("h") has a door object in its doorway and its interior plus its divider row are fog cells of
#   stored kind 2t (t = the door's stats[0]); TileMap.clearKind(t, 0) clears stored kinds 2t-1
#   and 2t, TileMap.refreshTiles (peek) matches stored kind 2t.
# ----------------------------------------------------------------------------------------------
W = 22


def cell_xy(c, r):
    return c * TILE + 14, r * TILE + 18


class Level:
    def __init__(self, L, n):
        self.L = L
        self.stage = L - 1
        self.n = n
        self.W = W
        self.H = 5 * n + 5
        self.solid = [[1] * W for _ in range(self.H)]
        self.kind = [[0] * W for _ in range(self.H)]
        self.floor_tile = [[T_FLOOR] * W for _ in range(self.H)]
        self.records = []            # dicts: type, state, flags, x, y, bounds, stats, tag
        self.doors = []              # (col, row, t)
        self.doorway_front = set()   # corridor cells right in front of doorways
        self.occupied = {}           # (c, r) -> tag of blocking object
        self.notes = []
        self.rooms = {}
        self.next_t = 1
        self.hall = 5 * n + 1
        # carve
        for k in range(n):
            r0 = 1 + 5 * k
            for r in range(r0, r0 + 4):
                for c in range(1, 8):
                    self.open(c, r, T_ROOM)
                for c in range(14, 21):
                    self.open(c, r, T_ROOM)
        for r in range(1, self.hall + 3):
            for c in range(9, 13):
                self.open(c, r, T_FLOOR)
        for r in range(self.hall, self.hall + 3):
            for c in range(1, 21):
                self.open(c, r, T_HALL)

    def open(self, c, r, tile):
        self.solid[r][c] = 0
        self.floor_tile[r][c] = tile

    def is_floor(self, c, r):
        return 0 <= c < self.W and 0 <= r < self.H and not self.solid[r][c]

    # -- rooms --------------------------------------------------------------------------------
    def room_cells(self, side, k):
        r0 = 1 + 5 * k
        cols = range(1, 8) if side == 'L' else range(14, 21)
        return [(c, r) for r in range(r0, r0 + 4) for c in cols]

    def room_local(self, side, k, u, v):
        """u = distance from the far (outer) wall, v = interior row 0..3."""
        c = 1 + u if side == 'L' else 20 - u
        return c, 1 + 5 * k + v

    def add_room(self, side, k, hidden=None, dr=1):
        r0 = 1 + 5 * k
        dc = 8 if side == 'L' else 13
        drow = r0 + dr
        self.open(dc, drow, T_FLOOR)
        front = (9, drow) if side == 'L' else (12, drow)
        self.doorway_front.add(front)
        t = 0
        if hidden:
            t = self.next_t
            self.next_t += 1
            for (c, r) in self.room_cells(side, k):
                self.kind[r][c] = 2 * t
            cols = range(1, 8) if side == 'L' else range(14, 21)
            for c in cols:                      # divider row below the room
                self.kind[r0 + 4][c] = 2 * t
            x, y = cell_xy(dc, drow)
            self.add(hidden, 0, 0x10, x, y, stats=[t, 0, 0], tag='door%s%d' % (side, k))
            self.doors.append((dc, drow, t))
            self.occupied[(dc, drow)] = 'door'
        self.rooms[(side, k)] = dict(hidden=bool(hidden), t=t, dr=dr, door=(dc, drow))
        return t

    # -- records ------------------------------------------------------------------------------
    def add(self, typ, state, flags, x, y, stats=(), bounds=(0, 0, 0, 0), tag=''):
        rec = dict(type=typ, state=state, flags=flags, x=x, y=y, bounds=tuple(bounds),
                   stats=list(stats), tag=tag)
        self.records.append(rec)
        return len(self.records) - 1


# enemy stats: [HP, dmg, hit%, facing, patrol len, sound(<20)/carrier(>20), death link,
#               counter, fire, lock, wait, counter, behaviour, maxHP(overwritten), alert, grenade]
def enemy_stats(hp, dmg, hit, carrier=False):
    return [hp, dmg, hit, 4, 0, 30 if carrier else 0, -1, 0, 0, 0, 60, 0, 0, hp, 0, 0]


BLOCKING_TYPES = {1, 25, 26, 40, 3, 6, 18, 19, 10, 15, 28, 29, 32, 34, 33, 39}
PICKUP_FLAGS = 0x10 | 0x20    # hostages, evidence, med-kits: non-blocking so the leader can
                              # overlap them (Actor.overlapsActor + Actor.applyMove undo)

# ----------------------------------------------------------------------------------------------
# Item placement
# ----------------------------------------------------------------------------------------------
ROOM_ORDER = [(1, 1), (3, 2), (0, 3), (4, 0), (2, 0), (4, 3), (0, 1), (2, 2), (1, 3), (3, 0),
              (0, 0), (4, 1), (2, 3), (3, 3), (1, 0), (4, 2), (0, 2), (1, 2), (3, 1), (2, 1)]


def stage_enemy(stage):
    hp = min(24 + 2 * max(stage, 0), 50)  # 24 .. 50 (byte; upgrades may add up to ~60)
    dmg = 2 if stage < 8 else 3
    hit = 30 + 2 * max(stage, 0)         # 30 .. 58 %
    if stage < 0:
        hp, dmg, hit = 20, 1, 25
    return hp, dmg, hit


def place_item(lv, code, c, r, facing=None, patrol=None):
    """Adds one object at cell (c, r).  facing: 'L','R','U','D' for enemies."""
    x, y = cell_xy(c, r)
    st = lv.stage
    hp, dmg, hit = stage_enemy(st)
    if code in ('T', 'U', 'C', 'B'):
        typ = {'T': 1, 'U': 25, 'C': 1, 'B': 26}[code]
        stats = enemy_stats(hp, dmg, hit, carrier=(code == 'C'))
        if code == 'B':
            stats = enemy_stats(60, 3, 40)
        state, flags = 11, 0x10                     # idle facing down
        if facing == 'L':
            state = 14
        elif facing == 'R':
            state, flags = 14, 0x11                 # mirrored = facing right
        elif facing == 'U':
            state = 10
        bounds = (0, 0, 0, 0)
        if patrol:
            bounds = patrol
        lv.add(typ, state, flags, x, y, stats, bounds, tag=code)
        lv.occupied[(c, r)] = code
    elif code in ('H', 'K'):
        lv.add(13, 2, PICKUP_FLAGS, x, y, [5 if code == 'K' else 0, 30], tag=code)
    elif code == 'E':
        lv.add(33, 0, PICKUP_FLAGS, x, y, [0, 0, 0], tag='E')
    elif code == 'M':
        lv.add(33, 1, PICKUP_FLAGS, x, y, [0, 0, 0], tag='M')
    elif code == 'D':
        lv.add(33, 2, 0x10, x, y, [0, 0, 0], tag='D')
        lv.occupied[(c, r)] = 'D'
    elif code.startswith('P'):
        t = int(code[1:])
        if t == 10:
            x += 14                    # wide prop: centred on the edge between c and c+1
        lv.add(t, 0, 0x10, x, y, [0, 0, 0], tag=code)
        lv.occupied[(c, r)] = code
        if t == 10:                                   # wide prop covers the next cell too
            lv.occupied[(c + 1, r)] = code
    else:
        raise ValueError(code)


def fill_room(lv, side, k, items):
    used = set()
    for it in items:
        if isinstance(it, tuple):
            code, u, v = it[0], it[1], it[2]
            c, r = lv.room_local(side, k, u, v)
            place_item(lv, code, c, r, facing=('R' if side == 'L' else 'L'))
            used.add((u, v))
    for it in items:
        if isinstance(it, tuple):
            continue
        code = it
        blocking = code not in ('H', 'K', 'E', 'M')
        choice = None
        for (u, v) in ROOM_ORDER:
            if (u, v) in used:
                continue
            if code == 'P10' and (u >= 4 or (u + 1, v) in used):
                continue
            if blocking:
                near = [(u + a, v + b) for a in (-1, 0, 1) for b in (-1, 0, 1)]
                if any(p in used and lv.occupied.get(lv.room_local(side, k, *p)) for p in near):
                    continue
            choice = (u, v)
            break
        if choice is None:
            choice = next(p for p in ROOM_ORDER if p not in used)
        used.add(choice)
        if code == 'P10':
            used.add((choice[0] + 1, choice[1]))
        c, r = lv.room_local(side, k, *choice)
        if code == 'P10' and side == 'R':
            c -= 1                     # the wide prop extends to the right of its cell
        place_item(lv, code, c, r, facing=('R' if side == 'L' else 'L'))


def corridor_patrol(lv, r_top, r_bot):
    """Patrol rectangle (pixels) for a corridor enemy: cols 10-11 only, rows r_top..r_bot."""
    x0 = 10 * TILE + 10
    x1 = 11 * TILE + 18
    return (x0, r_top * TILE + 12, x1, r_bot * TILE + 22)


def add_gate(lv, g, box_col=10):
    """Tripwire across the corridor on divider row g: emitter in the wall at col 8, end post in
    the wall at col 13 (same y => horizontal line), control box in the corridor 3 rows south."""
    ex, ey = cell_xy(8, g)
    px, py = cell_xy(13, g)
    bx, by = cell_xy(box_col, g + 3)
    return add_trap(lv, (ex, ey), (px, py), (bx, by), 'gate%d' % g, (box_col, g + 3))


def add_room_trap(lv, side, k):
    """Tripwire across a room on interior row 1 (v=1); the room's doorway must be at v=2.
    Left room: emitter in the corridor-side wall, end post in the outer wall.  Right room:
    emitter in the outer wall (x 602), so it is never live together with a corridor gate's
    emitter (x 238, more than a screen apart).  Box at v=3 near the door."""
    r = 2 + 5 * k
    if side == 'L':
        e, p, bc = (8, r), (0, r), 5
    else:
        e, p, bc = (21, r), (13, r), 16
    return add_trap(lv, cell_xy(*e), cell_xy(*p), cell_xy(bc, r + 2), 'trap%s%d' % (side, k),
                    (bc, r + 2))


def add_trap(lv, e, p, b, tag, bcell):
    # Slots: emitter E (33/5) stats = [post slot, 0, box slot]; post P (33/5) stats = [-1, 0, 0];
    # box B (33/3) stats = [E slot].  Actor.java:853-866 reads E.+18 (link) and E.stats[2]
    # (-> wireBoxSlot = B); Actor.java:843-851 box -> pendingStock = B.stats[0] = E,
    # pendingSlot = B; GameEngine.disarmTripwire: E.+18 = -1, B.state = 4; Actor.applyBombHit:
    # (B.+18 = E).+18 = -1, B.state = 4.
    base = len(lv.records)
    se, sp_, sb = base, base + 1, base + 2
    lv.add(33, 5, 0x10, e[0], e[1], [sp_, 0, sb], tag=tag + ':emitter')
    lv.add(33, 5, 0x10, p[0], p[1], [-1, 0, 0], tag=tag + ':post')
    lv.add(33, 3, 0x10, b[0], b[1], [se, 0, 0], tag=tag + ':box')
    lv.traps = getattr(lv, 'traps', []) + [(se, sp_, sb)]
    return se, sp_, sb


def base_records(lv):
    """Team (leader first), effect actor 11, overlay actors 35/36/37/38."""
    h = lv.hall
    lx, ly = cell_xy(10, h + 1)
    # team stats: [HP, dmg, hit%, facing, slot, 0 x 8] (b = 13); HP 90 leaves room for the
    # +5*skill bonus (<= +30) inside a signed byte.
    lv.add(0, 12, 0x18, lx, ly, [90, 11, 75, 3, 0] + [0] * 8, tag='leader')
    ff = 0x38                           # followers: 0x20 lets the team pass its own bodies
    fx, fy = cell_xy(9, h + 2)
    lv.add(0, 12, ff, fx, fy, [90, 9, 65, 3, 1] + [0] * 8, tag='member1')
    fx, fy = cell_xy(12, h + 2)
    lv.add(0, 12, ff, fx, fy, [90, 9, 65, 3, 2] + [0] * 8, tag='member2')
    px, py = cell_xy(1, h + 2)          # wall-free corner of the hall, not the bottom row
    lv.add(11, 0, 0x18, px, py, [], tag='fx11')
    lv.add(35, 0, 0x18, px, py, [], tag='ov35')
    lv.add(36, 0, 0x18, px, py, [], tag='grenade36')
    wx, wy = cell_xy(0, 0)              # visible state-0 overlays parked in the map corner wall
    lv.add(37, 0, 0x18, wx, wy, [], tag='ov37')
    lv.add(38, 0, 0x18, wx, wy, [], tag='ov38')
    for c, r in ((10, h + 1), (9, h + 2), (12, h + 2)):
        lv.occupied[(c, r)] = 'team'

# ----------------------------------------------------------------------------------------------
# Level specifications.
#   rooms: {('L'|'R', k): (hidden door type or None, dr, [items])}
#   items: T/U terrorist type 1/25, C bomb carrier, B boss 26, H hostage, K key hostage (stage 4),
#          D bomb, E evidence, M med-kit, P<t> prop of type t; ('X', u, v) = explicit spot.
#   corr:  [(code, row, col, facing, patrol rows or None)]
#   hall:  [(code, col, row offset 0..2)]
#   gates: divider indices k (gate on row 5+5k);  rtraps: [(side, k)]
# ----------------------------------------------------------------------------------------------
SPECS = {}

# ---- L 0: training (stage -1): no win/fail checks; signs open tutorial pages 168.. ----------
SPECS[0] = dict(n=4, rooms={
    ('L', 3): (None, 1, [('E', 1, 1), ('M', 3, 2)]),
    ('R', 3): (None, 2, [('P32', 1, 1), ('P15', 3, 3), ('P34', 0, 0)]),
    ('L', 2): (3, 1, [('H', 1, 2), ('T', 3, 0)]),
    ('R', 2): (None, 2, [('D', 1, 1), ('P28', 3, 3)]),
    ('L', 1): (None, 2, [('T', 2, 1), ('P10', 0, 3)]),
    ('R', 1): (18, 1, [('H', 2, 2), ('P29', 0, 0)]),
    ('L', 0): (None, 1, []),
    ('R', 0): (None, 2, [('E', 1, 2)]),
}, corr=[], hall=[('M', 18, 1)], gates=[1], rtraps=[])

# ---- missions ---------------------------------------------------------------------------------
# stage 0 (L1): rescue 1 of 2; neutralise exactly 9. The first mission: each room's terrorist
# guards its doorway three tiles in (u = 5, on the doorway row), so it can be fought from the
# corridor; the hostage of the hidden room L2 waits just inside, beside its doorway.
SPECS[1] = dict(n=4, rooms={
    ('L', 3): (None, 1, [('T', 5, 1), 'P32']),
    ('R', 3): (None, 2, [('T', 5, 2), 'P15']),
    ('L', 2): (3, 2, [('H', 6, 1), ('T', 5, 2)]),
    ('R', 2): (None, 1, [('T', 5, 1), 'E']),
    ('L', 1): (None, 1, [('T', 5, 1), 'P28']),
    ('R', 1): (18, 2, ['H', ('T', 5, 2)]),
    ('L', 0): (None, 2, [('T', 5, 2), 'M']),
    ('R', 0): (None, 1, [('T', 5, 1)]),
}, corr=[('T', 9, 11, 'D', (2, 13))], hall=[('P29', 19, 0)])

# stage 1 (L2): rescue 1 of 3; exactly 9; one bomb carrier (alarm event)
SPECS[2] = dict(n=4, rooms={
    ('L', 3): (None, 2, ['T', 'P15']),
    ('R', 3): (None, 1, ['U']),
    ('L', 2): (3, 1, ['H', 'T']),
    ('R', 2): (None, 2, ['C', 'P32']),
    ('L', 1): (19, 2, ['H', 'U']),
    ('R', 1): (None, 1, ['T', 'M']),
    ('L', 0): (None, 1, ['U', 'P34']),
    ('R', 0): (3, 2, ['H', 'T']),
}, corr=[('T', 7, 10, 'D', (2, 12))], hall=[('P28', 18, 0)])

# stage 2 (L3): rescue 2 of 4; defuse 2 of 3 (fail at the 2nd failed defuse)
SPECS[3] = dict(n=5, rooms={
    ('L', 4): (None, 1, ['T', 'D']),
    ('R', 4): (None, 2, ['P32', 'M']),
    ('L', 3): (3, 2, ['H', 'T']),
    ('R', 3): (None, 1, ['U', 'P15']),
    ('L', 2): (None, 1, ['D', 'P28']),
    ('R', 2): (18, 2, ['H', 'U']),
    ('L', 1): (6, 1, ['H']),
    ('R', 1): (None, 1, ['T', 'D']),
    ('L', 0): (None, 2, ['P34']),
    ('R', 0): (19, 1, ['H', 'T']),
}, corr=[], hall=[('P29', 19, 0)])

# stage 3 (L4): exactly 8 + capture the boss alive
SPECS[4] = dict(n=5, rooms={
    ('L', 4): (None, 2, ['T', 'P32']),
    ('R', 4): (None, 1, ['T', 'P15']),
    ('L', 3): (None, 1, ['U', 'M']),
    ('R', 3): (3, 2, ['T', 'H']),
    ('L', 2): (None, 2, ['T', 'P32']),
    ('R', 2): (None, 1, ['U', 'P28']),
    ('L', 1): (18, 1, ['T']),
    ('R', 1): (None, 2, ['P34', 'M']),
    ('L', 0): (3, 2, [('B', 1, 1), ('P32', 3, 3)]),
    ('R', 0): (None, 1, ['U']),
}, corr=[], hall=[('P29', 19, 0)])

# stage 4 (L5): exactly 12; 1 evidence; rescue the key hostage (stats[0] = 5)
SPECS[5] = dict(n=5, rooms={
    ('L', 4): (None, 1, ['T', 'P15']),
    ('R', 4): (None, 2, ['T', 'P32']),
    ('L', 3): (3, 2, ['H', 'T']),
    ('R', 3): (None, 1, ['T', 'E']),
    ('L', 2): (None, 2, ['U', 'M']),
    ('R', 2): (18, 1, ['T', 'U']),
    ('L', 1): (None, 1, ['T', 'P32']),
    ('R', 1): (None, 2, ['T', 'E']),
    ('L', 0): (19, 2, ['K', 'T']),
    ('R', 0): (None, 1, ['U', 'P28']),
}, corr=[('T', 12, 11, 'D', (7, 17))], hall=[('P29', 19, 0)])

# stage 5 (L6): exactly 9; solve 4 traps (5 placed); capture >= 3 (<= 6 killed); 10-min clock.
# Only one laser is live at a time (GameEngine.linePoints), so no two emitters may be on screen
# together: corridor gates on rows 5 and 20, right-room traps on rows 2, 17 and 32 (emitters in
# the outer wall), each pair at least 15 rows or 13 columns apart.
SPECS[6] = dict(n=7, rooms={
    ('L', 6): (None, 1, ['T', 'P32', 'M']),
    ('R', 6): (None, 2, [('U', 2, 0), ('E', 4, 0), ('P15', 2, 3)]),     # room trap (v=1 line)
    ('L', 5): (None, 2, ['P28']),
    ('R', 5): (None, 1, ['T', 'P32']),
    ('L', 4): (3, 1, ['T', 'P32']),
    ('R', 4): (None, 2, ['P34']),
    ('L', 3): (None, 1, ['U', 'P32', 'M']),
    ('R', 3): (None, 2, [('T', 2, 0), ('P32', 1, 3)]),                   # room trap
    ('L', 2): (None, 1, ['P15']),
    ('R', 2): (18, 2, ['T', 'P32']),
    ('L', 1): (None, 2, ['U', 'P32']),
    ('R', 1): (None, 1, ['M']),
    ('L', 0): (None, 1, ['T', 'P32']),
    ('R', 0): (None, 2, [('P29', 2, 3)]),                                # room trap
}, corr=[], hall=[('P32', 17, 0), ('P29', 19, 0)], gates=[3, 0], rtraps=[('R', 0), ('R', 3), ('R', 6)])

# stage 6 (L7): rescue 3 of 5; exactly 13
SPECS[7] = dict(n=5, rooms={
    ('L', 4): (None, 1, ['T', 'U']),
    ('R', 4): (None, 2, ['T', 'P32']),
    ('L', 3): (3, 2, ['H', 'T']),
    ('R', 3): (None, 1, ['U', 'M']),
    ('L', 2): (None, 1, ['T', 'P28']),
    ('R', 2): (18, 2, ['H', 'T']),
    ('L', 1): (19, 1, ['H', 'U']),
    ('R', 1): (None, 2, ['T', 'P15']),
    ('L', 0): (3, 2, ['H', 'T']),
    ('R', 0): (6, 1, ['H', 'U']),
}, corr=[('T', 12, 10, 'D', (7, 18)), ('U', 3, 11, 'D', (2, 8))], hall=[('P29', 19, 0)])

# stage 7 (L8): exactly 11; defuse 4 of 4 (no failed defuse allowed)
SPECS[8] = dict(n=5, rooms={
    ('L', 4): (None, 2, ['T', 'P15']),
    ('R', 4): (None, 1, ['D', 'M']),
    ('L', 3): (3, 1, ['D', 'T']),
    ('R', 3): (None, 2, ['T', 'U']),
    ('L', 2): (None, 2, ['U', 'P32']),
    ('R', 2): (18, 1, ['D', 'T']),
    ('L', 1): (None, 1, ['T', 'P28']),
    ('R', 1): (None, 2, ['U', 'M']),
    ('L', 0): (19, 2, ['D', 'T']),
    ('R', 0): (None, 1, ['T', 'P34']),
}, corr=[('U', 11, 11, 'D', (7, 18))], hall=[('P29', 19, 0)])

# stage 8 (L9): rescue 6 of 7; exactly 13
SPECS[9] = dict(n=6, rooms={
    ('L', 5): (None, 1, ['T', 'P15']),
    ('R', 5): (3, 2, ['H', 'T']),
    ('L', 4): (18, 2, ['H', 'U']),
    ('R', 4): (None, 1, ['T', 'M']),
    ('L', 3): (None, 1, ['U', 'P32']),
    ('R', 3): (19, 2, ['H', 'T']),
    ('L', 2): (3, 1, ['H', 'T']),
    ('R', 2): (None, 1, ['T', 'P28']),
    ('L', 1): (6, 2, ['H', 'U']),
    ('R', 1): (None, 2, ['T', 'M']),
    ('L', 0): (3, 1, ['H', 'T']),
    ('R', 0): (18, 2, ['H', 'U']),
}, corr=[('T', 16, 11, 'D', (12, 22))], hall=[('P29', 19, 0)])

# stage 9 (L10): rescue 6 of 8; capture >= 5 (<= 5 killed); no exact count (10 placed)
SPECS[10] = dict(n=6, rooms={
    ('L', 5): (None, 1, ['T', 'P32', 'M']),
    ('R', 5): (3, 2, ['H', 'U', 'P32']),
    ('L', 4): (18, 2, ['H', 'U']),
    ('R', 4): (None, 1, ['T', 'P32']),
    ('L', 3): (3, 1, ['H', 'H']),
    ('R', 3): (None, 2, ['U', 'P32']),
    ('L', 2): (None, 1, ['T', 'P32', 'M']),
    ('R', 2): (19, 2, ['H', 'T']),
    ('L', 1): (6, 2, ['H', 'P32']),
    ('R', 1): (None, 1, ['U', 'P32']),
    ('L', 0): (3, 1, ['H', 'T']),
    ('R', 0): (18, 2, ['H', 'U']),
}, corr=[], hall=[('P29', 19, 0), ('P32', 17, 0)])

# stage 10 (L11): exactly 13; defuse 1 of 1; break 1 trap with the pipe mini-game
SPECS[11] = dict(n=5, rooms={
    ('L', 4): (None, 1, ['T', 'P15']),
    ('R', 4): (None, 2, ['T', 'M']),
    ('L', 3): (None, 2, ['U', 'P32']),
    ('R', 3): (3, 1, ['T', 'U']),
    ('L', 2): (18, 1, ['T', 'U']),
    ('R', 2): (None, 2, ['T', 'P28']),
    ('L', 1): (None, 1, ['U', 'M']),
    ('R', 1): (19, 2, ['D', 'T']),
    ('L', 0): (3, 2, ['T', 'U']),
    ('R', 0): (None, 1, ['P34']),
}, corr=[('T', 3, 10, 'D', (2, 9))], hall=[('P29', 19, 0)], gates=[2])

# stage 11 (L12): rescue 6 of 6; exactly 12; capture the boss alive
SPECS[12] = dict(n=6, rooms={
    ('L', 5): (None, 1, ['T', 'P32']),
    ('R', 5): (3, 2, ['H', 'T']),
    ('L', 4): (18, 2, ['H', 'U']),
    ('R', 4): (None, 1, ['T', 'M']),
    ('L', 3): (None, 1, ['U', 'P15']),
    ('R', 3): (19, 2, ['H', 'T']),
    ('L', 2): (3, 1, ['H', 'U']),
    ('R', 2): (None, 2, ['T', 'P32']),
    ('L', 1): (6, 2, ['H', 'T']),
    ('R', 1): (None, 1, ['U', 'M']),
    ('L', 0): (3, 1, [('B', 1, 1), ('P32', 4, 0)]),
    ('R', 0): (18, 2, ['H', 'T']),
}, corr=[('T', 17, 11, 'D', (12, 23))], hall=[('P29', 19, 0)])

# stage 12 (L13): rescue 4 of 4; exactly 13; 3 evidence
SPECS[13] = dict(n=6, rooms={
    ('L', 5): (None, 1, ['T', 'E']),
    ('R', 5): (None, 2, ['U', 'P15']),
    ('L', 4): (3, 2, ['H', 'T']),
    ('R', 4): (None, 1, ['T', 'E', 'M']),
    ('L', 3): (None, 1, ['U', 'P28']),
    ('R', 3): (18, 2, ['H', 'T']),
    ('L', 2): (None, 2, ['T', 'E']),
    ('R', 2): (None, 1, ['U', 'P32']),
    ('L', 1): (19, 1, ['H', 'T']),
    ('R', 1): (None, 2, ['U', 'M']),
    ('L', 0): (3, 2, ['H', 'T']),
    ('R', 0): (None, 1, ['T', 'E']),
}, corr=[('U', 17, 11, 'D', (12, 23))], hall=[('P29', 19, 0)])

# stage 13 (L14): rescue 6 of 6; exactly 12; 1 evidence
SPECS[14] = dict(n=6, rooms={
    ('L', 5): (None, 1, ['T', 'P32']),
    ('R', 5): (3, 2, ['H', 'T']),
    ('L', 4): (18, 2, ['H', 'U']),
    ('R', 4): (None, 1, ['T', 'M']),
    ('L', 3): (None, 1, ['U', 'E']),
    ('R', 3): (19, 2, ['H', 'T']),
    ('L', 2): (3, 1, ['H', 'T']),
    ('R', 2): (None, 2, ['U', 'P28']),
    ('L', 1): (6, 2, ['H', 'T']),
    ('R', 1): (None, 1, ['U', 'M']),
    ('L', 0): (None, 1, ['T', 'P34']),
    ('R', 0): (3, 2, ['H']),
}, corr=[('U', 12, 10, 'D', (7, 18))], hall=[('P29', 19, 0)])

# stage 14 (L15): rescue 6 of 6; exactly 21; defuse 3 of 3; boss alive; 1 evidence -> ending
SPECS[15] = dict(n=7, rooms={
    ('L', 6): (None, 1, ['T', 'U', 'P15']),
    ('R', 6): (None, 2, ['T', 'U', 'M']),
    ('L', 5): (3, 2, ['H', 'T']),
    ('R', 5): (None, 1, ['U', 'D']),
    ('L', 4): (None, 1, ['T', 'U', 'P32']),
    ('R', 4): (18, 2, ['H', 'T']),
    ('L', 3): (19, 2, ['H', 'U']),
    ('R', 3): (None, 1, ['T', 'D', 'M']),
    ('L', 2): (None, 1, ['T', 'U', 'E']),
    ('R', 2): (3, 2, ['H', 'U']),
    ('L', 1): (6, 2, ['H', 'T']),
    ('R', 1): (None, 1, ['U', 'D', 'P34']),
    ('L', 0): (3, 1, [('B', 1, 1), ('T', 3, 3), ('P32', 4, 0)]),
    ('R', 0): (18, 2, ['H', 'T']),
}, corr=[('T', 27, 11, 'D', (22, 32)), ('U', 17, 10, 'D', (12, 22)), ('T', 7, 11, 'D', (2, 12))],
    hall=[('P29', 19, 0)])

# Training signs (type 39): stats [s, used, pages]; a sign shows pages 168+(s-1) .. 168+(s+n-2)
# through GameEngine.showTrainingTip + the pager; page 168 (index 0) opens on entry by itself,
# and the sign with s = 20 (2 pages: 187, 188) saves and returns to the level list.
TRAINING_SIGNS = [  # (s, pages, col, row)   -- rows for n = 4 (H = 25, hall rows 21..23)
    (2, 3, 14, 22),     # pages 169-171, next to the start
    (5, 3, 9, 19),      # pages 172-174, corridor before the first rooms (evidence / props)
    (8, 3, 12, 14),     # pages 175-177, before the hidden room with the hostage / the bomb
    (11, 3, 9, 14),     # pages 178-180, opposite
    (14, 3, 12, 12),    # pages 181-183, before the tripwire (gate on row 10, box at (10, 13))
    (17, 3, 9, 6),      # pages 184-186, past the tripwire
    (20, 2, 11, 2),     # pages 187-188, last sign (saves, back to the level list)
]

# Levels' required counts, checked against levelRequirements (GameEngine.java:803-810)
LEVEL_REQ = [[1, 2, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1], [1, 3, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1],
             [2, 4, -1, 2, 3, -1, -1, -1, -1, -1, -1, -1], [-1, -1, 8, -1, -1, -1, 1, -1, -1, -1, -1, -1],
             [-1, -1, 12, -1, -1, -1, -1, 1, 1, 1, -1, -1], [-1, -1, 9, -1, -1, 4, -1, -1, -1, -1, 3, -1],
             [3, 5, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1], [-1, -1, 11, 4, 4, -1, -1, -1, -1, -1, -1, -1],
             [6, 7, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1], [6, 8, 10, -1, -1, -1, -1, -1, -1, -1, 5, -1],
             [-1, -1, 13, 1, 1, -1, -1, -1, -1, -1, -1, 1], [6, 6, 12, -1, -1, -1, 1, -1, -1, -1, -1, -1],
             [4, 4, 13, -1, -1, -1, -1, 3, 3, -1, -1, -1], [6, 6, 12, -1, -1, -1, -1, 1, 1, -1, -1, -1],
             [6, 6, 21, 3, 3, -1, 1, 1, 1, -1, -1, -1]]


def build_level(L):
    spec = SPECS[L]
    lv = Level(L, spec['n'])
    base_records(lv)
    # rooms: doorways first (the room-trap rooms need their doorway at v = 2)
    rtraps = spec.get('rtraps', [])
    for (side, k), (hidden, dr, items) in sorted(spec['rooms'].items(), key=lambda kv: (-kv[0][1], kv[0][0])):
        if (side, k) in rtraps:
            assert hidden is None and dr == 2
        lv.add_room(side, k, hidden, dr)
    for (side, k), (hidden, dr, items) in sorted(spec['rooms'].items(), key=lambda kv: (-kv[0][1], kv[0][0])):
        fill_room(lv, side, k, items)
    for code, r, c, facing, prow in spec.get('corr', []):
        patrol = corridor_patrol(lv, prow[0], prow[1]) if prow else None
        place_item(lv, code, c, r, facing=facing, patrol=patrol)
    for code, c, dr in spec.get('hall', []):
        place_item(lv, code, c, lv.hall + dr)
    for k in spec.get('gates', []):
        add_gate(lv, 5 + 5 * k)
    for side, k in rtraps:
        add_room_trap(lv, side, k)
    if L == 0:
        for s, pages, c, r in TRAINING_SIGNS:
            x, y = cell_xy(c, r)
            lv.add(39, 0, 0x10, x, y, [s, 0, pages], tag='sign%d' % s)
            lv.occupied[(c, r)] = 'sign'
    return lv


def map_tiles(lv):
    tiles = []
    for r in range(lv.H):
        for c in range(lv.W):
            if lv.solid[r][c]:
                below_open = r + 1 < lv.H and not lv.solid[r + 1][c]
                tiles.append(T_FACE if below_open else T_WALL)
            else:
                tiles.append(lv.floor_tile[r][c])
    return tiles


def encode_map(lv):
    out = bytearray()
    out += struct.pack('>BH', 0, IMG_TILES)
    out += struct.pack('>HHHH', lv.W, lv.H, TILE, TILE)
    for t in map_tiles(lv):
        out += struct.pack('>H', t)
    out += struct.pack('>HHHH', lv.W, lv.H, TILE, TILE)
    for r in range(lv.H):
        for c in range(lv.W):
            out.append((lv.solid[r][c] & 1) | (lv.kind[r][c] << 2))
    return bytes(out)


def encode_scene(lv):
    out = bytearray(struct.pack('>H', len(lv.records)))
    for rec in lv.records:
        b = len(rec['stats'])
        body = struct.pack('>bbBbHH', rec['type'], rec['state'], rec['flags'], b, rec['x'], rec['y'])
        body += struct.pack('>4H', *rec['bounds'])
        body += struct.pack('>%db' % b, *rec['stats'])
        assert len(body) == 16 + b
        out += struct.pack('>H', len(body)) + body
    return bytes(out)


def container(entries):
    out = bytearray(struct.pack('>H', len(entries)))
    end = 0
    for e in entries:
        end += len(e)
        out += struct.pack('>i', end)
    for e in entries:
        out += e
    return bytes(out)


def java_utf(s):
    b = s.encode('utf-8')          # names are ASCII: modified UTF-8 == UTF-8
    return struct.pack('>H', len(b)) + b


def generate(dump=False):
    os.makedirs(RES, exist_ok=True)
    recs, sheets, sprites = build_sprites()
    for img, sh in sheets.items():
        sh.paint(os.path.join(RES, IMAGE_NAMES[img]))
    paint_tileset(os.path.join(RES, IMAGE_NAMES[IMG_TILES]))
    levels = [build_level(L) for L in range(16)]
    # str.bin: 16 empty per-level lists + the image-name table last
    table = bytes([len(IMAGE_NAMES)]) + b''.join(java_utf(n) for n in IMAGE_NAMES)
    write('str.bin', container([b'\x00'] * 16 + [table]))
    write('anim.bin', container([struct.pack('>H', len(recs)) + b''.join(recs)]))
    addi = bytearray([16])
    for lv in levels:
        types = sorted(set(r['type'] for r in lv.records))
        addi.append(len(types))
        addi += bytes(types)
    write('addi.bin', container([bytes(addi)]))
    write('map.bin', container([encode_map(lv) for lv in levels]))
    write('scn.bin', container([encode_scene(lv) for lv in levels]))
    return levels


def write(name, data):
    with open(os.path.join(RES, name), 'wb') as f:
        f.write(data)

# ----------------------------------------------------------------------------------------------
# Reader mirroring the Java code
# ----------------------------------------------------------------------------------------------

class Stream:
    def __init__(self, data, pos=0):
        self.d, self.p = data, pos

    def u8(self):
        if self.p >= len(self.d):
            raise EOFError('read past end at %d' % self.p)
        v = self.d[self.p]
        self.p += 1
        return v

    def s8(self):
        v = self.u8()
        return v - 256 if v > 127 else v

    def u16(self):
        return (self.u8() << 8) | self.u8()

    def s16(self):
        v = self.u16()
        return v - 65536 if v > 32767 else v

    def i32(self):
        v = struct.unpack('>i', self.d[self.p:self.p + 4])[0]
        self.p += 4
        return v

    def utf(self):
        n = self.u16()
        s = self.d[self.p:self.p + n].decode('utf-8')
        self.p += n
        return s


def open_resource(data, index):
    """GameScreen.openResource: returns (stream at entry start, entry length, entry count)."""
    s = Stream(data)
    n = s.u16()
    ends = [s.i32() for _ in range(n)]
    if index == -1:
        index = n - 1
    start = ends[index - 1] if index > 0 else 0
    length = ends[index] - start
    base = 2 + 4 * n
    assert base + ends[-1] == len(data), 'container: data length %d != last end %d' % (len(data) - base, ends[-1])
    assert all(ends[i] <= ends[i + 1] for i in range(n - 1))
    return Stream(data, base + start), length, n


def read_sprite(s):
    """SpriteData.load"""
    sd = {}
    s.u16()
    sd['palette'] = s.u16()
    rc = s.u16()
    sd['rects'] = [(s.s16(), s.s16(), s.s16(), s.s16()) for _ in range(rc)]
    fc = s.u16()
    frames = []
    for _ in range(fc):
        s.u8()
        pc = s.u8()
        parts = [(s.s16(), s.s16(), s.s16(), s.s16()) for _ in range(pc)]
        boxa = tuple(s.s8() for _ in range(4))
        boxb = tuple(s.s8() for _ in range(4))
        frames.append((parts, boxa, boxb))
    sd['frames'] = frames
    tc = s.u16()
    states = []
    for _ in range(tc):
        block = s.u8()
        count = s.u8()
        data = [s.u8() for _ in range(count * 2)]
        s.u8()
        k = (block - 1 - count * 2 - 1) // 2
        assert 0 <= k <= 4, 'offset count %d' % k
        for _ in range(k):
            s.s16()
        s.u8()
        states.append([(data[2 * i], data[2 * i + 1]) for i in range(count)])
    sd['states'] = states
    return sd


def read_map(s):
    """TileMap.load"""
    m = {}
    s.u8()
    m['layer'] = s.u16()
    m['cols'], m['rows'] = s.u16(), s.u16()
    m['tw'], m['th'] = s.u16(), s.u16()
    m['tiles'] = [s.u16() for _ in range(m['cols'] * m['rows'])]
    m['gcols'], m['grows'], m['cw'], m['ch'] = s.u16(), s.u16(), s.u16(), s.u16()
    m['flags'] = [s.u8() | 2 for _ in range(m['gcols'] * m['grows'])]     # covered bit forced
    return m


def read_scene(data):
    """GameScreen.loadScene + Actor.load field reads"""
    s = Stream(data)
    n = s.u16()
    recs = []
    off = 2
    for _ in range(n):
        ln = struct.unpack('>H', data[off:off + 2])[0]
        r = Stream(data, off + 2)
        rec = dict(off=off, len=ln)
        rec['type'] = r.s8()
        rec['state'] = r.s8()
        rec['flags'] = r.u8()
        b = r.s8()
        rec['b'] = b
        rec['x'], rec['y'] = r.u16(), r.u16()
        rec['bounds'] = [r.u16() for _ in range(4)]
        rec['stats'] = [r.s8() for _ in range(max(b, 0))]
        rec['consumed'] = r.p - (off + 2)
        recs.append(rec)
        off += 2 + ln
    return recs, off


def s8_of(data, off):
    v = data[off]
    return v - 256 if v > 127 else v


# states each placed type's code can enter (Actor.java), beyond the record's initial state
NEEDED_STATES = {0: 20, 1: 15, 25: 15, 26: 15, 40: 15, 13: 6, 33: 6, 11: 2, 35: 2, 36: 2,
                 37: 1, 38: 1, 39: 1, 3: 1, 6: 1, 18: 1, 19: 1, 10: 3, 15: 3, 28: 4, 29: 3,
                 32: 2, 34: 2, 12: 5}
CHAR_TYPES = {0, 1, 25, 26}
MAX_LIVE = 40


def verify(levels_meta=None, dump=False):
    errors, warnings = [], []

    def err(msg):
        errors.append(msg)

    def warn(msg):
        warnings.append(msg)

    rd = lambda n: open(os.path.join(RES, n), 'rb').read()
    # ---- str.bin
    data = rd('str.bin')
    s, ln, nent = open_resource(data, -1)
    cnt = s.u8()
    names = [s.utf() for _ in range(cnt)]
    if s.p - (len(data) - ln) != ln:
        err('str.bin: table entry length mismatch')
    if nent != 17:
        err('str.bin: %d entries, want 17' % nent)
    for L in range(16):
        s, ln, _ = open_resource(data, L)
        c = s.u8()
        for _ in range(c):
            s.utf()
    sizes = {}
    for i, nm in enumerate(names):
        if len(nm) < 4 or nm[-4] != '.':
            err('image name %r lacks a 3-letter extension' % nm)
        p = os.path.join(RES, nm)
        if not os.path.exists(p):
            err('missing image %s' % nm)
        else:
            sizes[i] = png_size(p)
    # ---- anim.bin
    data = rd('anim.bin')
    s, ln, _ = open_resource(data, 0)
    start = s.p
    n = s.u16()
    sprites = []
    for t in range(n):
        sprites.append(read_sprite(s))
    if s.p - start != ln:
        err('anim.bin: consumed %d of %d bytes' % (s.p - start, ln))
    for t, sd in enumerate(sprites):
        if not sd['states']:
            continue
        img = sd['palette']
        if img >= 64:
            err('type %d palette %d >= 64' % (t, img))
        if img not in sizes:
            err('type %d palette %d has no image' % (t, img))
            continue
        iw, ih = sizes[img]
        for (x, y, w, h) in sd['rects']:
            if x < 0 or y < 0 or x + w > iw or y + h > ih:
                err('type %d rect %s outside %s (%dx%d)' % (t, (x, y, w, h), names[img], iw, ih))
        for fi, (parts, boxa, boxb) in enumerate(sd['frames']):
            for p in parts:
                if not 0 <= (p[0] & 0xFF) < len(sd['rects']):
                    err('type %d frame %d part rect %d' % (t, fi, p[0]))
            if t in CHAR_TYPES and len(parts) < 2:
                err('type %d frame %d has %d parts (needs body + flash)' % (t, fi, len(parts)))
        for si, st in enumerate(sd['states']):
            if not st:
                err('type %d state %d empty' % (t, si))
            for fr, dur in st:
                if fr >= len(sd['frames']):
                    err('type %d state %d frame %d' % (t, si, fr))
        if t in NEEDED_STATES and len(sd['states']) < NEEDED_STATES[t]:
            err('type %d has %d states, needs %d' % (t, len(sd['states']), NEEDED_STATES[t]))
    if len(sprites[33]['states'][3]) != len(sprites[33]['states'][4]):
        err('type 33 states 3/4 frame counts differ (box state is rewritten in place)')
    # ---- addi.bin
    data = rd('addi.bin')
    s, ln, _ = open_resource(data, 0)
    start = s.p
    groups = []
    for _ in range(s.u8()):
        c = s.u8()
        groups.append([s.u8() for _ in range(c)])
    if s.p - start != ln:
        err('addi.bin: consumed %d of %d' % (s.p - start, ln))
    if len(groups) != 16:
        err('addi.bin: %d groups' % len(groups))
    # ---- map.bin / scn.bin per level
    mdata, sdata = rd('map.bin'), rd('scn.bin')
    summary = []
    for L in range(16):
        stage = L - 1
        ms, mlen, _ = open_resource(mdata, L)
        mstart = ms.p
        m = read_map(ms)
        if ms.p - mstart != mlen:
            err('L%d map: consumed %d of %d' % (L, ms.p - mstart, mlen))
        cols, rows = m['cols'], m['rows']
        if (m['tw'], m['th'], m['cw'], m['ch']) != (28, 28, 28, 28):
            err('L%d tile size' % L)
        if (m['gcols'], m['grows']) != (cols, rows):
            err('L%d grid %dx%d != tiles %dx%d' % (L, m['gcols'], m['grows'], cols, rows))
        if cols < 9 or rows < 12:
            err('L%d map too small' % L)
        if m['layer'] == 42 or m['layer'] not in sizes:
            err('L%d tileset id %d' % (L, m['layer']))
        tw, th = sizes[m['layer']]
        if tw % 28:
            err('tileset width not a multiple of 28')
        ntiles = (tw // 28) * (th // 28)
        for t in m['tiles']:
            if (t & 0xFF) != 255 and (t & 0xFF) >= ntiles:
                err('L%d tile id %d beyond tileset' % (L, t))
        # fog frames used by TileMap.drawRange/getFrameIndex (mapType 1)
        for t in (25, 26, 29, 31, 34, 37):
            if t >= ntiles:
                err('tileset lacks fog frame %d' % t)
        flags = m['flags']
        solid = lambda c, r: flags[r * cols + c] & 1
        kindat = lambda c, r: (flags[r * cols + c] >> 2) if flags[r * cols + c] < 128 else (flags[r * cols + c] - 256) >> 2
        for f in flags:
            if f & 0x80:
                err('L%d fog kind uses bit 7 (negative byte)' % L)
                break

        def covered(px, py):      # TileMap.getCoveredFlag(...) > 0
            if py >= rows * 28:
                return True
            c, r = px // 28, py // 28
            idx = r * cols + c % cols
            if idx < 0 or idx >= len(flags):
                return False
            k = kindat(c % cols, r)
            return k > 0 and (flags[idx] >> 1) & 1 == 1

        ss, slen, _ = open_resource(sdata, L)
        sceneData = sdata[ss.p:ss.p + slen]
        recs, end = read_scene(sceneData)
        if end != slen:
            err('L%d scene: records end at %d, entry length %d' % (L, end, slen))
        if sum(r['len'] + 2 for r in recs) + 2 != slen:
            err('L%d scene length mismatch' % L)
        for i, r in enumerate(recs):
            if r['len'] != 16 + r['b']:
                err('L%d slot %d len %d != 16+%d' % (L, i, r['len'], r['b']))
            if not 0 <= r['b'] <= 18:
                err('L%d slot %d b=%d' % (L, i, r['b']))
        types = [r['type'] for r in recs]
        # addi group
        g = set(groups[L]) if L < len(groups) else set()
        if set(types) - g:
            err('L%d addi group lacks types %s' % (L, sorted(set(types) - g)))
        # anim coverage
        for i, r in enumerate(recs):
            t = r['type']
            if t >= len(sprites) or not sprites[t]['states']:
                err('L%d slot %d type %d has no anim record' % (L, i, t))
                continue
            nst = len(sprites[t]['states'])
            if r['state'] >= nst:
                err('L%d slot %d type %d state %d >= %d' % (L, i, t, r['state'], nst))
            if t in NEEDED_STATES and nst < NEEDED_STATES[t]:
                err('L%d type %d has %d states < %d' % (L, t, nst, NEEDED_STATES[t]))
        # mandatory records
        if recs[0]['type'] != 0 or recs[0]['stats'][4] != 0:
            err('L%d: leader is not the first record' % L)
        slots = sorted(r['stats'][4] for r in recs if r['type'] == 0)
        if slots != [0, 1, 2]:
            err('L%d team slots %s' % (L, slots))
        for t in (11, 35, 36, 37, 38):
            rs = [r for r in recs if r['type'] == t]
            if len(rs) != 1 or (rs[0]['flags'] & 0x18) != 0x18:
                err('L%d needs exactly one type-%d record with flags 0x18' % (L, t))
        r36 = [r for r in recs if r['type'] == 36][0]
        c36, w36 = r36['x'] // 28, r36['y'] // 28
        if solid(c36, w36) or w36 >= rows - 1:
            err('L%d type 36 not on a wall-free cell above the bottom row' % L)
        for r in recs:
            if r['type'] == 0 and not 13 <= r['b'] <= 18:
                err('L%d team record b=%d' % (L, r['b']))
            if r['type'] in (1, 25, 26, 40) and r['b'] < 14:
                err('L%d enemy record b=%d (<14: adjustObjectStats writes +31)' % (L, r['b']))
            if r['type'] == 13 and (r['b'] != 2 or r['stats'][1] != 30):
                err('L%d hostage stats %s' % (L, r['stats']))
            if (r['flags'] & 0x10) == 0:
                err('L%d slot type %d lacks flag 0x10' % (L, r['type']))
        # positions: floor, not bottom row, fog only where a door reveals it
        door_kinds = set()
        for r in recs:
            if r['type'] in (3, 6, 18, 19):
                t1, t2 = r['stats'][0], r['stats'][1]
                a, b = (t2, t2) if t1 == 0 else ((t1, t1) if t2 == 0 else (t1, t2))
                door_kinds |= {2 * a - 1, 2 * a, 2 * b - 1, 2 * b}
                if a == 0:
                    err('L%d door with both stats 0' % L)
        fog_kinds = set(kindat(c, r) for r in range(rows) for c in range(cols)) - {0}
        if fog_kinds - door_kinds:
            err('L%d fog kinds %s revealed by no door' % (L, sorted(fog_kinds - door_kinds)))
        for k in fog_kinds:
            if k % 2:
                warn('L%d fog kind %d is odd: a door opens it but peeking never does' % (L, k))
        in_fog = 0
        for i, r in enumerate(recs):
            t = r['type']
            c, w = r['x'] // 28, r['y'] // 28
            wall_ok = (t in (37, 38)) or (t == 33 and r['state'] == 5)
            if solid(c, w) and not wall_ok:
                err('L%d slot %d type %d on a wall cell (%d,%d)' % (L, i, t, c, w))
            if w >= rows - 1:
                err('L%d slot %d in the bottom row' % (L, i))
            if r['flags'] & 0x08:
                if kindat(c, w):
                    err('L%d persistent slot %d inside fog' % (L, i))
                continue
            if t in (3, 6, 18, 19):
                blocked = covered(r['x'], r['y']) and covered(r['x'], r['y'] + 28)
            elif t in (1, 25, 26):
                blocked = covered(r['x'], r['y'])
            else:
                blocked = covered(r['x'], r['y'] + 28)
            if blocked:
                in_fog += 1
                k = kindat(c, w) if t in (1, 25, 26, 3, 6, 18, 19) else kindat(c, w + 1)
                if k not in door_kinds:
                    err('L%d slot %d type %d hidden in fog kind %d that no door reveals' % (L, i, t, k))
            else:
                # an object that spawns while the room around it is still covered
                if kindat(c, w):
                    err('L%d slot %d type %d stands in fog but spawns before the door opens' % (L, i, t))
        # patrol rectangles must contain the start point (Actor.isOffPath steps back otherwise)
        for i, r in enumerate(recs):
            if r['type'] in (1, 25, 26, 40) and r['bounds'][0] != r['bounds'][2]:
                b0, b1, b2, b3 = r['bounds']
                if not (b0 <= r['x'] <= b2 and b1 <= r['y'] <= b3):
                    err('L%d slot %d starts outside its patrol rectangle' % (L, i))
                for (c, w) in ((b0 // 28, b1 // 28), (b2 // 28, b3 // 28)):
                    if solid(c, w):
                        err('L%d slot %d patrol rectangle corner in a wall' % (L, i))
        # nothing blocking in or right beside a one-tile passage (doorways), except the door
        def narrow(c, w):
            if solid(c, w):
                return None
            if solid(c - 1, w) and solid(c + 1, w):
                return 'v'
            if solid(c, w - 1) and solid(c, w + 1):
                return 'h'
            return None
        for i, r in enumerate(recs):
            t = r['type']
            if t not in BLOCKING_TYPES or r['flags'] & 0x20 or t in (3, 6, 18, 19) or \
                    (t == 33 and r['state'] in (0, 1, 3, 5)):
                continue
            c, w = r['x'] // 28, r['y'] // 28
            for (nc, nw) in ((c, w), (c - 1, w), (c + 1, w), (c, w - 1), (c, w + 1)):
                a = narrow(nc, nw)
                if a and ((nc, nw) == (c, w) or (a == 'h' and nw == w) or (a == 'v' and nc == c)):
                    err('L%d slot %d type %d blocks the passage at (%d,%d)' % (L, i, t, nc, nw))
        # tripwires
        traps = 0
        for i, r in enumerate(recs):
            if r['type'] == 33 and r['state'] == 5 and r['stats'][0] != -1:
                traps += 1
                p, bx = r['stats'][0], r['stats'][2]
                if not (0 <= p < len(recs)) or not (0 <= bx < len(recs)):
                    err('L%d emitter %d links out of range' % (L, i))
                    continue
                rp, rb = recs[p], recs[bx]
                if rb['type'] != 33 or rb['state'] != 3 or rb['stats'][0] != i:
                    err('L%d emitter %d: stats[2]=%d is not a control box pointing back' % (L, i, bx))
                if rp['y'] != r['y'] and rp['x'] != r['x']:
                    err('L%d emitter %d: line not horizontal/vertical' % (L, i))
                if max(abs(rp['x'] - r['x']), abs(rp['y'] - r['y'])) // 2 > 127:
                    err('L%d emitter %d: line half-length > 127' % (L, i))
        boxes = [i for i, r in enumerate(recs) if r['type'] == 33 and r['state'] == 3]
        for bi in boxes:
            e = recs[bi]['stats'][0]
            if not (0 <= e < len(recs)) or recs[e]['type'] != 33 or recs[e]['state'] != 5:
                err('L%d box %d stats[0]=%d is not an emitter' % (L, bi, e))
        # goals
        cnt = lambda pred: sum(1 for r in recs if pred(r))
        nT = cnt(lambda r: r['type'] in (1, 25))
        nB = cnt(lambda r: r['type'] == 26)
        nH = cnt(lambda r: r['type'] == 13)
        nD = cnt(lambda r: r['type'] == 33 and r['state'] == 2)
        nE = cnt(lambda r: r['type'] == 33 and r['state'] == 0)
        nM = cnt(lambda r: r['type'] == 33 and r['state'] == 1)
        nCar = cnt(lambda r: r['type'] in (1, 25, 26) and r['stats'][5] > 20)
        if stage >= 0:
            q = LEVEL_REQ[stage]
            if q[2] != -1 and stage != 9 and nT != q[2]:
                err('L%d: %d terrorists, goal needs exactly %d' % (L, nT, q[2]))
            if stage == 9 and nT < q[10]:
                err('L%d: too few terrorists to capture %d' % (L, q[10]))
            if q[10] != -1 and q[2] != -1 and q[2] - q[10] < 0:
                err('L%d kill budget' % L)
            if (q[6] != -1) != (nB == 1):
                err('L%d: boss count %d vs goal column 6 = %d' % (L, nB, q[6]))
            if q[0] != -1 and nH != q[1]:
                err('L%d: %d hostages, goal "%d of %d"' % (L, nH, q[0], q[1]))
            if q[3] != -1 and nD != q[4]:
                err('L%d: %d bombs, goal "defuse %d of %d"' % (L, nD, q[3], q[4]))
            if q[3] == -1 and nD:
                err('L%d: bombs placed but no defuse goal' % L)
            if q[7] != -1 and nE < q[7]:
                err('L%d: %d evidence < %d' % (L, nE, q[7]))
            if stage == 5 and traps < q[5]:
                err('L%d: %d traps < %d' % (L, traps, q[5]))
            if stage == 10 and traps < q[11]:
                err('L%d: %d traps < %d' % (L, traps, q[11]))
            if stage == 4 and cnt(lambda r: r['type'] == 13 and r['stats'][0] == 5) != 1:
                err('L4/stage 4 needs one hostage with stats[0] == 5')
            if nB and (stage not in (3, 11, 14)):
                err('L%d: a boss outside stages 3/11/14 (killing it fails the level)' % L)
        else:
            # training sign chain: pages 1..20 each shown exactly once, in order, last s = 20
            signs = sorted((r['stats'][0], r['stats'][2]) for r in recs if r['type'] == 39)
            pages = []
            for sv, nv in signs:
                pages += list(range(sv - 1, sv - 1 + max(nv, 1)))
            if pages != list(range(1, 21)) or signs[-1] != (20, 2):
                err('training signs do not chain pages 1..20: %s' % signs)
        # reachability (cell BFS from the leader; doors/fog passable; blocking objects not)
        block = set()
        for r in recs:
            if r['type'] in (1, 25, 26, 40, 10, 15, 28, 29, 32, 34, 39) or \
                    (r['type'] == 33 and r['state'] == 2):
                block.add((r['x'] // 28, r['y'] // 28))
                if r['type'] == 10:
                    block.add((r['x'] // 28 + 1, r['y'] // 28))
        start = (recs[0]['x'] // 28, recs[0]['y'] // 28)
        seen = {start}
        dq = deque([start])
        while dq:
            c, w = dq.popleft()
            for dc, dw in ((1, 0), (-1, 0), (0, 1), (0, -1)):
                nc, nw = c + dc, w + dw
                if 0 <= nc < cols and 0 <= nw < rows and not solid(nc, nw) and (nc, nw) not in block \
                        and (nc, nw) not in seen:
                    seen.add((nc, nw))
                    dq.append((nc, nw))
        for i, r in enumerate(recs):
            if r['flags'] & 0x08 or (r['type'] == 33 and r['state'] == 5):
                continue
            c, w = r['x'] // 28, r['y'] // 28
            near = [(c, w), (c + 1, w), (c - 1, w), (c, w + 1), (c, w - 1)]
            if r['type'] == 10:
                near += [(c + 2, w), (c + 1, w + 1), (c + 1, w - 1)]
            if not any(p in seen for p in near):
                err('L%d slot %d type %d at (%d,%d) unreachable' % (L, i, r['type'], c, w))
        # live-object pool: persistent + everything whose spawn box overlaps one camera view
        pers = sum(1 for r in recs if r['flags'] & 0x08)
        maxX, maxY = cols * 28 - 240, rows * 28 - 320
        worst = 0
        boxes_ = []
        for r in recs:
            if r['flags'] & 0x08:
                continue
            sd = sprites[r['type']]
            fr = sd['states'][r['state']][0][0]
            bx = list(sd['frames'][fr][1])
            if r['flags'] & 1:
                bx[0], bx[2] = -bx[2], -bx[0]
            boxes_.append((r['x'], r['y'], bx))
        for cy in range(0, maxY + 1, 14):
            for cx in range(0, maxX + 1, 14):
                n_ = sum(1 for (x, y, bx) in boxes_
                         if x - cx + 30 + bx[2] > 0 and x - cx + bx[0] < 270 and
                         y - cy + 30 + bx[3] > 0 and y - cy + bx[1] < 350)
                worst = max(worst, n_)
        if pers + worst > MAX_LIVE:
            err('L%d: up to %d live actors (> %d pool)' % (L, pers + worst, MAX_LIVE))
        # tripwire emitters that can be active at the same time (only one line is live)
        ems = [r for r in recs if r['type'] == 33 and r['state'] == 5 and r['stats'][0] != -1]
        co = 0
        for a in range(len(ems)):
            for b in range(a + 1, len(ems)):
                if abs(ems[a]['x'] - ems[b]['x']) < 308 and abs(ems[a]['y'] - ems[b]['y']) < 394:
                    co += 1
                    err('L%d emitters %d and %d can be live together (one hides the other\'s laser)'
                        % (L, recs.index(ems[a]), recs.index(ems[b])))
        summary.append(dict(L=L, stage=stage, size='%dx%d' % (cols, rows), recs=len(recs), T=nT, B=nB,
                            H=nH, D=nD, E=nE, M=nM, traps=traps, carrier=nCar,
                            doors=cnt(lambda r: r['type'] in (3, 6, 18, 19)),
                            props=cnt(lambda r: r['type'] in (10, 15, 28, 29, 32, 34)),
                            signs=cnt(lambda r: r['type'] == 39), hidden=in_fog,
                            live=pers + worst, co_traps=co))
        if dump:
            print_map(L, cols, rows, flags, recs)
    return errors, warnings, summary, names, groups


def print_map(L, cols, rows, flags, recs):
    ch = {}
    sym = {0: '@', 1: 'T', 25: 'U', 26: 'B', 13: 'H', 3: 'd', 6: 'd', 18: 'd', 19: 'd', 39: 'S',
           10: 'p', 15: 'p', 28: 'p', 29: 'p', 32: 'x', 34: 'p', 11: '.', 35: '.', 36: '.', 37: '.', 38: '.'}
    for r in recs:
        c, w = r['x'] // 28, r['y'] // 28
        s = sym.get(r['type'], '?')
        if r['type'] == 33:
            s = 'eMD=^^'[r['state']] if r['state'] < 6 else '?'
            if r['state'] == 5 and r['stats'][0] == -1:
                s = '|'
            if r['state'] == 3:
                s = 'Q'
        if r['type'] in (1, 25) and r['stats'][5] > 20:
            s = 'C'
        if r['type'] == 13 and r['stats'][0] == 5:
            s = 'K'
        ch[(c, w)] = s
    print('--- L%d ---' % L)
    for w in range(rows):
        line = ''
        for c in range(cols):
            f = flags[w * cols + c]
            base = '#' if f & 1 else (',' if f >> 2 else ' ')
            line += ch.get((c, w), base)
        print(line)


def main():
    dump = '--dump' in sys.argv
    if '--check' not in sys.argv:
        generate()
    errors, warnings, summary, names, groups = verify(dump=dump)
    print('image table:')
    for i, n in enumerate(names):
        print('  %2d %s' % (i, n))
    print('addi groups:', ' '.join('L%d:%s' % (i, ','.join(map(str, g))) for i, g in enumerate(groups)))
    for s in summary:
        print('L%(L)2d stage %(stage)3d %(size)s recs %(recs)2d  T%(T)2d B%(B)d H%(H)d D%(D)d E%(E)d M%(M)d '
              'traps %(traps)d carrier %(carrier)d doors %(doors)d props %(props)d signs %(signs)d '
              'hidden-at-start %(hidden)2d  max-live %(live)2d  co-active-trap-pairs %(co_traps)d' % s)
    for w in warnings:
        print('WARNING:', w)
    for e in errors:
        print('ERROR:', e)
    print('%d errors, %d warnings' % (len(errors), len(warnings)))
    return 1 if errors else 0


if __name__ == '__main__':
    sys.exit(main())
