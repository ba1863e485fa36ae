#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/.

Run from anywhere: python3 tools/make_resources.py
Standard library only; the output is byte-for-byte the same on every run.

Files written:
  /1    group 1: images, font sheet + glyph table, level data, two MIDI sounds
  /2    group 2: the string bank of the "en" store (from tools/strings.txt)
  /8    group 8: id lists 500, 501 and the resource header 502
  /21a  shared animation tables;  /21b /21c /21d  animation files of groups 0, 1, 2
All art is a flat placeholder; animals are drawn as colour boxes (entry codes 212..216).
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def pack(fmt, *values):
    return struct.pack('>' + fmt, *values)


def utf(text):
    data = text.encode('utf-8')
    return pack('H', len(data)) + data


def group(entries, first_id=None):
    """Group file (Sprite.loadIndex): entries = [(index, bytes)] in ascending index order.
    With first_id the ids are sequential (flag 0x8000) and not stored."""
    count = len(entries)
    seq = first_id is not None
    size = sum(len(data) for _, data in entries)
    wide = 4 + (2 if seq else 0) + count * ((0 if seq else 2) + 2) + 4 + size > 0xffff
    toc = 4 + (2 if seq else 0) + count * ((0 if seq else 2) + (4 if wide else 2)) + 4
    out = pack('HH', (0x8000 if seq else 0) | (0x4000 if wide else 0), count)
    if seq:
        out += pack('H', first_id)
    pos = toc
    for index, data in entries:
        out += (b'' if seq else pack('H', index)) + pack('i' if wide else 'H', pos)
        pos += len(data)
    out += pack('i', pos)
    return out + b''.join(data for _, data in entries)


# ---------------------------------------------------------------- images

def png(width, height, pixels, palette, transparent=0):
    """8-bit palette PNG; palette index `transparent` (or None) is fully transparent.
    One IDAT holding one stored deflate block, filter 0: the only form Calc.scaleImage reads."""
    raw = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
    assert len(raw) <= 0xffff
    idat = b'\x78\x01\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xffff) + raw + pack('I', zlib.adler32(raw))

    def chunk(kind, data):
        return pack('I', len(data)) + kind + data + pack('I', zlib.crc32(kind + data))

    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pack('IIBBBBB', width, height, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(pack('I', c)[1:] for c in palette))
    if transparent is not None:
        out += chunk(b'tRNS', bytes(0 if i == transparent else 255 for i in range(transparent + 1)))
    return out + chunk(b'IDAT', idat) + chunk(b'IEND', b'')


# 5x7 font, own drawing: one entry per char 0x20..0x7E, 7 rows of 5 bits (bit 4 = left
# column; j has 9 rows). Drawn in 6x10 cells from row 1 (caps rows 1..7, baseline 8);
# g p q y start at row 3, so their tails reach rows 8..9.
FONT = """
00000000000000 04040404040004 0A0A0000000000 0A0A1F0A1F0A0A 040F140E051E04 18190204081303
0C12140815120D 04040000000000 02040808080402 08040202020408 0004150E150400 0004041F040400
000000000C0408 0000001F000000 00000000000C0C 00010204081000 0E11131519110E 040C040404040E
0E11010204081F 1F02040201110E 02060A121F0202 1F101E0101110E 0608101E11110E 1F010204080808
0E11110E11110E 0E11110F01020C 000C0C000C0C00 000C0C000C0408 02040810080402 00001F001F0000
08040201020408 0E110102040004 0E11010D15150E 0E1111111F1111 1E11111E11111E 0E11101010110E
1C12111111121C 1F10101E10101F 1F10101E101010 0E11101711110F 1111111F111111 0E04040404040E
0702020202120C 11121418141211 1010101010101F 111B1515111111 11111915131111 0E11111111110E
1E11111E101010 0E11111115120D 1E11111E141211 0F10100E01011E 1F040404040404 1111111111110E
11111111110A04 1111111515150A 11110A040A1111 1111110A040404 1F01020408101F 0E08080808080E
00100804020100 0E02020202020E 040A1100000000 0000000000001F 08040000000000 00000E010F110F
1010161911111E 00000E1010110E 01010D1311110F 00000E111F100E 0609081C080808 0F11110F01110E
10101619111111 04000C0404040E 02000602020202120C 10101214181412 0C04040404040E 00001A15151111
00001619111111 00000E1111110E 1E11111E101010 0F11110F010101 00001619101010 00000F100E011E
08081C08080906 0000111111130D 00001111110A04 0000111115150A 0000110A040A11 1111110F01110E
00001F0204081F 02040408040402 04040404040404 08040402040408 00000815020000
""".split()


def glyph_rows(char):
    """(first cell row, list of 5-bit rows) of one char."""
    entry = FONT[ord(char) - 0x20]
    return (3 if char in 'gpqy' else 1), [int(entry[k:k + 2], 16) for k in range(0, len(entry), 2)]


class Image:
    """A palette canvas: index 0 is transparent."""

    def __init__(self, width, height, palette, fill=0):
        self.width, self.height, self.palette = width, height, palette
        self.pixels = bytearray([fill]) * (width * height)

    def rect(self, x, y, w, h, colour):
        for yy in range(max(y, 0), min(y + h, self.height)):
            for xx in range(max(x, 0), min(x + w, self.width)):
                self.pixels[yy * self.width + xx] = colour
        return self

    def frame(self, x, y, w, h, colour):
        self.rect(x, y, w, 1, colour).rect(x, y + h - 1, w, 1, colour)
        return self.rect(x, y, 1, h, colour).rect(x + w - 1, y, 1, h, colour)

    def text(self, text, colour, x=None, y=None, w=None, h=None):
        """Writes text with the 5x7 font, centred in the box (x, y, w, h), default the image."""
        x, y = x or 0, y or 0
        w, h = w or self.width - x, h or self.height - y
        x += (w - 6 * len(text) + 1) // 2
        y += (h - 7) // 2 - 1
        for char in text:
            top, rows = glyph_rows(char)
            for r, bits in enumerate(rows):
                for c in range(5):
                    if bits & (16 >> c):
                        self.rect(x + c, y + top + r, 1, 1, colour)
            x += 6
        return self

    def png(self):
        return png(self.width, self.height, self.pixels, self.palette)


def flat(width, height, rgb, label=None, text_rgb=0xFFFFFF):
    image = Image(width, height, [0, rgb, text_rgb], 1)
    return (image.text(label, 2) if label else image).png()


def font_sheet():
    """Sheet 570491390: white glyphs 0x20..0x7E, 16 per row in 6x10 cells, on transparent."""
    image = Image(96, 60, [0, 0xFFFFFF])
    for i in range(95):
        top, rows = glyph_rows(chr(0x20 + i))
        for r, bits in enumerate(rows):
            for c in range(5):
                if bits & (16 >> c):
                    image.rect(i % 16 * 6 + c, i // 16 * 10 + top + r, 1, 1, 1)
    return image.png()


def font_table():
    """Glyph table 587268612 (BitmapFont.loadFont): 95 glyphs, no extra chars."""
    out = pack('BBBBBBbbHH', 0, 0, 0, 0, 8, 10, 0, 0, 95, 0)
    out += utf(''.join(chr(0x20 + i) for i in range(95)))
    for i in range(95):
        out += pack('hhbbbbbb', i % 16 * 6, i // 16 * 10, 6, 10, 0, 0, 6, 0)
    return out + utf('')


def soft_keys():
    """570491387: three icons side by side: 0 left key, 1 right key, 2 right key on exit."""
    image = Image(78, 12, [0, 0x2A2A2A, 0xFFFFFF])
    for i, label in enumerate(['OK', 'BACK', 'EXIT']):
        image.rect(26 * i + 1, 0, 24, 12, 1).text(label, 2, 26 * i, 0, 26, 12)
    return image.png()


def logo():
    image = Image(96, 40, [0, 0x2F4A1F, 0xE0D0A0])
    return image.rect(0, 0, 96, 40, 1).frame(2, 2, 92, 36, 2).text('FOREST HUNT', 2).png()


def stacked(width, height, labels, rgb, left=0):
    """Frames of one size stacked top to bottom, each a labelled box; the `left` columns of
    each frame stay transparent."""
    image = Image(width, height * len(labels), [0, rgb, 0xFFFFFF])
    for i, label in enumerate(labels):
        image.rect(left, i * height, width - left, height, 1).frame(left, i * height, width - left, height, 2)
        image.text(label, 2, left, i * height, width - left, height)
    return image.png()


def aim_frame(width, height, gap):
    """Transparent frame with a centre cross; its size is the aiming viewport."""
    image = Image(width, height, [0, 0x101010])
    image.frame(0, 0, width, height, 1)
    cx, cy = width // 2, height // 2
    image.rect(1, cy, cx - gap, 1, 1).rect(cx + gap, cy, width - cx - gap - 1, 1, 1)
    return image.rect(cx, 1, 1, cy - gap, 1).rect(cx, cy + gap, 1, height - cy - gap - 1, 1).png()


def images():
    """Group 1 images by index (id 0x22010000 | index)."""
    weapons = ['LR', 'HR', 'SG', 'BW', 'XB', 'SR']   # weapon types 0..5
    items = ['DC', 'RH', 'SL', 'CS', 'FB']           # item types 6..10
    out = {
        480: flat(16, 10, 0x4A6B2A),                 # decor: bush
        481: flat(10, 28, 0x2F4A1F),                 # decor: tree
        493: aim_frame(120, 90, 6),                  # aiming frame, viewport size
        494: aim_frame(40, 40, 3),                   # zoom overlay (weapon mode 3)
        495: flat(24, 14, 0x3A7A3A, 'ON'),           # screen 45 choice 1
        496: flat(24, 14, 0x3A7A3A, 'ON'),           # screen 45 choice 0
        497: flat(24, 14, 0x7A3A3A, 'OFF'),          # screen 45 choice 2
        # form image, 3 frames (the day cycle Vec2.cellY); screen 40 draws one at x = 7+100,
        # over the centred title, so its left part is transparent
        499: stacked(104, 14, ['DAY 1', 'DAY 2', 'DAY 3'], 0x5A4020, 60),
        504: flat(32, 26, 0x6B6A2A),                 # lane 2 strip
        # compass: Sprite draws frame (north - view direction) / 45 degrees, and angles grow to
        # the right, so the frames run counter-clockwise
        505: stacked(24, 12, ['N', 'NW', 'W', 'SW', 'S', 'SE', 'E', 'NE'], 0x303030),
        507: soft_keys(),
        509: flat(5, 5, 0x909090),                   # map icon D
        510: font_sheet(),
        511: flat(5, 5, 0xE0E040),                   # map icon C
        521: flat(32, 50, 0x3B5A2A),                 # lane 1 strip (far)
        527: flat(7, 7, 0x4060FF),                   # map marker at the player
        529: logo(),
        530: flat(32, 12, 0x645624),                 # lane 3 strip (bottom)
        531: flat(5, 5, 0xE04040),                   # map icon A
        535: flat(5, 5, 0xE09040),                   # map icon B
    }
    for t, label in enumerate(weapons + items):
        out[482 + t] = flat(24, 12, 0x303030 if t < 6 else 0x304830, label)
    return out


# ---------------------------------------------------------------- sounds

def midi(program, notes, ticks=96):
    """Standard MIDI File, format 0: notes = [(key, length in ticks)] on channel 0."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, program])
    for key, length in notes:
        track += bytes([0, 0x90, key, 100]) + vlq(length) + bytes([0x80, key, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + pack('IHHH', 6, 0, 1, ticks) + b'MTrk' + pack('I', len(track)) + track


def vlq(value):
    out = bytes([value & 0x7f])
    while value > 0x7f:
        value >>= 7
        out = bytes([0x80 | (value & 0x7f)]) + out
    return out


# ---------------------------------------------------------------- strings

def strings():
    """Group 2 entries 0x100..0x218 from tools/strings.txt, plain UTF-8."""
    texts = {}
    with open(os.path.join(HERE, 'strings.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            idx, text = line.split(' ', 1)
            assert int(idx, 16) not in texts, idx
            texts[int(idx, 16)] = text.replace('\\n', '\n')
    assert sorted(texts) == list(range(0x100, 0x219)), 'strings.txt must hold 0x100..0x218'
    return [(i, texts[i].encode('utf-8')) for i in sorted(texts)]


# ---------------------------------------------------------------- animation tables

# Entry codes 212..216: colour boxes {RGB or -1 = invisible hit zone, width, height, hitId}.
# Sized so that an animal at the far end of the view (drawn at 0.27) is still about 13 px wide.
BOXES = [
    (0x8B5A2B, 48, 24, 0),   # 212 deer body
    (0x5A3A1A, 12, 16, 0),   # 213 head / leg
    (0x6B4423, 64, 32, 0),   # 214 elk body
    (0x3A3A3A, 40, 24, 0),   # 215 boar body
    (-1, 12, 12, 1),         # 216 vitals: invisible; hitTest returns its hitId 1 (body: 0)
]


def tables():
    """/21a (Sprite.loadTables): no palette tables, all 58 pieces in group 0 (none used),
    106 pairs and 212 slots unused, the 5 boxes, 3 empty substitution tables."""
    out = pack('hh', 0, 0) + pack('hhhh', 58, 0, 0, 0)
    out += pack('hb', 0, -1) * 106 + pack('hbb', 0, 0, 0) * 212
    for rgb, w, h, hit in BOXES:
        out += pack('ihhb', rgb, w, h, hit)
    return out + pack('h', 0) * 3


# Cells: (code, x, y) parts; origin at the feet, facing right; transform 2 mirrors.
DEER = [
    [(216, 8, -36), (212, -24, -40), (213, 20, -52), (213, -20, -16), (213, 8, -16)],  # stand / step A
    [(216, 8, -36), (212, -24, -40), (213, 20, -52), (213, -12, -16), (213, 0, -16)],  # step B
    [(216, 8, -20), (212, -24, -24), (213, 20, -16)],  # dead
]
ELK = [
    [(216, 12, -40), (214, -32, -48), (213, 28, -60), (213, -28, -16), (213, 16, -16)],
    [(216, 12, -40), (214, -32, -48), (213, 28, -60), (213, -16, -16), (213, 4, -16)],
    [(216, 12, -24), (214, -32, -32), (213, 28, -16)],
]
BOAR = [
    [(216, 4, -22), (215, -20, -28), (213, 16, -20)],
    [(216, 4, -24), (215, -20, -30), (213, 16, -22)],
    [(216, 4, -18), (215, -20, -24), (213, 16, -12)],
]
# Unit types 0..3 of unit_types() (the order of ANIMALS below) and their cells.
SHAPES = [DEER, DEER, ELK, BOAR]


def animation():
    """/21b../21d (Sprite.loadLevel): per unit type t, sequences 4t+0 stand, 4t+1 walk,
    4t+2 run, 4t+3 dead; 8 layers with empty piece bitmaps (boxes need no images)."""
    cells = [cell for shape in SHAPES for cell in shape]
    out = pack('h', len(cells))
    for cell in cells:
        out += pack('b', len(cell)) + b''.join(pack('hhh', *part) for part in cell)
    out += pack('h', 4 * len(SHAPES))
    for t in range(len(SHAPES)):
        stand, step, dead = 3 * t, 3 * t + 1, 3 * t + 2
        for frames in ([(stand, 100)], [(stand, 20), (step, 20)], [(stand, 10), (step, 10)], [(dead, 100)]):
            out += pack('b', len(frames)) + b''.join(pack('hh', c, time) for c, time in frames)
    out += pack('b', 8)
    for _ in range(8):
        out += pack('HH', 212, 0) + bytes(27) + pack('b', -1)
    return out


# ---------------------------------------------------------------- level data

# Unit type indices (records of unit_types()) of the four animals. Spawn ranges and level
# waves use only these names, so the Unit table may reorder them here.
BUCK, DOE, ELK_T, BOAR_T = ANIMALS = [0, 1, 2, 3]


# Unit behaviour (Unit.readState): states, how each moves, and the reaction codes that
# Engine.typeForMode, GameScene and Unit itself send with setSpeed.
GRAZE, WALK, ALERT, FLEE, APPROACH, HERD, BAITED, DEAD = range(8)    # DEAD must stay last
STAND, WANDER, RUN_OFF, TO_HUNTER, TO_BAIT, TO_HERD = range(6)        # move kinds
NOISE, AIMED, RATTLE, CALL, LURE, LURE2, LURE3, HERDING, BAIT, HIT, SHOT, RESPAWN = \
    2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14
# Per state: sequence (stand 0, walk 1, run 2, dead 3 of the type's 4), move, next state on
# timeout, timing (pair k of Vec2.slotData[type][3]: 1, 2 = 5-10 s, 3 = 3-4 s, 4 = 5-10 s).
STATES = [(0, STAND, WALK, 1), (1, WANDER, GRAZE, 2), (0, STAND, GRAZE, 3), (2, RUN_OFF, WALK, 4),
          (1, TO_HUNTER, GRAZE, 2), (1, TO_HERD, GRAZE, 2), (1, TO_BAIT, GRAZE, 4), (3, STAND, DEAD, 0)]
# Reactions as (code, state, chance in percent; below 100 one chance every 250 ms).
WARY = [(NOISE, ALERT, 5), (AIMED, ALERT, 3), (SHOT, FLEE, 100), (HIT, FLEE, 100)]
CALM = WARY + [(LURE, APPROACH, 20), (LURE2, APPROACH, 40), (LURE3, APPROACH, 60),
               (BAIT, BAITED, 30), (RESPAWN, WALK, 100)]
# kind, target group (screen 45: 0 antlered, 1 other), tier (0 antlered trophies, 1 other),
# sub (with the tier the kill category: 0 bucks, 1 other deer, 2 big, 3 small game), species
# (trophy names 0x14B..), weight kg min/max, antler points min/max, animation group/variant,
# walk and run speed (percent of the view depth per second), flight distance (percent of it),
# the calls it answers.
UNITS = [
    (1, 0, 0, 0, 0, 60, 110, 3, 10, 0, 0, 2, 10, 15, [RATTLE, CALL]),   # BUCK: whitetail buck
    (1, 1, 1, 0, 0, 40, 70, 0, 0, 0, 1, 2, 10, 18, [CALL]),             # DOE: whitetail doe
    (2, 0, 0, 1, 3, 250, 400, 4, 10, 0, 3, 2, 12, 20, [RATTLE]),        # ELK_T: elk
    (3, 1, 1, 1, 5, 50, 120, 0, 0, 0, 4, 2, 9, 10, []),                 # BOAR_T: wild boar
]


def unit_types():
    """UNIT TYPES SECTION: s8 U, then U x { s16 ignored ; Unit.readState record }:
    s8 kind, group, tier, sub, species ; s16 weight min, max ; s8 points min, max ;
    s8 animation group, variant ; 3 x s8 stat % ; s8 S ; S x { s8 sequence, move, reactions,
    next, timing ; reactions x { s8 code, state, chance % } }. Type t is ANIMALS[t]."""
    out = pack('b', len(UNITS))
    for t, unit in enumerate(UNITS):
        kind, grp, tier, sub, species, wmin, wmax, pmin, pmax, agroup, variant, walk, run, flight, calls = unit
        answers = [(code, APPROACH, 40) for code in calls]
        reactions = [CALM + answers, CALM + answers + [(HERDING, HERD, 20)], [(NOISE, FLEE, 10), (SHOT, FLEE, 100),
                     (HIT, FLEE, 100)], [], WARY, WARY, WARY, []]
        out += pack('h', 0) + pack('bbbbbhhbbbbbbbb', kind, grp, tier, sub, species, wmin, wmax, pmin, pmax,
                                    agroup, variant, walk, run, flight, len(STATES))
        for (sequence, move, after, timing), own in zip(STATES, reactions):
            out += pack('bbbbb', 4 * t + sequence, move, len(own), after, timing)
            out += b''.join(pack('bbb', *r) for r in own)
    return out


def engine(mode, weights, bias, offset, mins, maxs, ranges, times, counts=None):
    """One Engine.readState record (stimulus source `mode`); values are percentages."""
    out = pack('bi', mode, -1) + pack('Bbbbb', weights[0], weights[1], weights[2], bias, offset)
    out += pack('bbbbbbbb', mins[0], mins[1], maxs[0], maxs[1], ranges[0], ranges[1], ranges[2], ranges[3])
    out += pack('HHHHH', *times) + bytes(6)
    return out + (bytes(counts) if mode == 8 else b'')


# Stimulus sources 0..9 (the index is forced into mode by resetUpgrades; 8 needs its byte):
# weights per level index, bias, offset, multiplier near/far for both phases,
# distance window (low0, low1, high0, high1), times in ms (base, elapsed, accum, cooldown, step).
ENGINES = [
    engine(0, (60, 80, 100), 100, 50, (100, 60), (30, 10), (0, 0, 120, 120), (1500, 0, 500, 0, 100)),     # shot
    engine(1, (60, 80, 100), 100, 50, (100, 60), (30, 10), (0, 0, 120, 120), (0, 0, 0, 0, 100)),          # aimed at
    engine(2, (60, 80, 100), 100, 50, (100, 60), (30, 10), (0, 0, 80, 80), (1000, 0, 500, 0, 100)),       # hit nearby
    engine(3, (50, 70, 90), 100, 50, (80, 50), (40, 20), (0, 0, 120, 120), (5000, 1000, 1000, 0, 100)),   # rattle
    engine(4, (50, 70, 90), 100, 50, (80, 50), (40, 20), (0, 0, 120, 120), (5000, 1000, 1000, 0, 100)),   # rattle
    engine(5, (50, 70, 90), 100, 50, (80, 50), (40, 20), (0, 0, 120, 120), (5000, 1000, 1000, 0, 100)),   # call
    engine(6, (40, 60, 80), 100, 50, (60, 40), (30, 20), (0, 0, 120, 120), (8000, 0, 2000, 10000, 100)),  # scent
    engine(7, (40, 60, 80), 100, 50, (60, 40), (30, 20), (0, 0, 120, 120), (8000, 0, 2000, 10000, 100)),  # cover
    engine(8, (50, 70, 90), 100, 50, (80, 50), (40, 20), (0, 0, 120, 120), (0, 0, 0, 0, 100), [2] * 9),   # bait
    engine(9, (30, 40, 50), 100, 50, (60, 40), (20, 10), (0, 0, 60, 60), (0, 0, 0, 0, 100)),              # herd
]

# Weapon types 0..5 (Sprite.readState): ammo, range %, sway at skill 0 / full %,
# recoil %, base points, unused u16, scope flag (zooms while aiming). Types 0, 1, 2 and 4 aim
# only through the zoomed view (GameScene.paint draws their reticles there, and without it
# the aim stays at the view's top-left corner); 3 and 5 never zoom (Vec2.setAutoMode) and
# move a crosshair over the whole view instead, so their flag stays 0.
WEAPONS = [
    (5, 80, 100, 30, 40, 10, 1),    # 0 light rifle
    (4, 100, 120, 40, 80, 15, 1),   # 1 hunting rifle
    (2, 40, 60, 20, 100, 10, 1),    # 2 shotgun
    (1, 30, 80, 20, 0, 25, 0),      # 3 bow
    (1, 45, 70, 20, 0, 20, 1),      # 4 crossbow
    (5, 120, 90, 20, 60, 12, 0),    # 5 scoped rifle
]


def spawn_block(rank):
    """Spawn ranges of one rank: 2 lists of { type ; 3x3 (weather x cycle) min, max },
    count = min if min == max, else random in [min, max)."""
    ranges = {BUCK: (1, 3 + rank // 2), DOE: (2, 4 + rank // 2),
              ELK_T: (0, 2 + rank // 3) if rank else (0, 0), BOAR_T: (1, 3)}
    out = pack('b', 2)
    for types in ([BUCK, ELK_T], [DOE, BOAR_T]):
        out += pack('b', len(types))
        for t in types:
            out += pack('b', t) + pack('bb', *ranges[t]) * 9
    return out


TIME, SEL_KILLS, OTHER_KILLS, CLEAN_KILLS, WAITING, SHOTS, AMMO, KIND5 = range(8)   # sources
GT, LT, EQ, NE, LE, GE = range(6)                                                  # operators
LOST_IN_TIME = (0, TIME, LE, 0)


def level(weather, cycle, waves, weapons, items, scroll, time_ms, select, pages, skills=(50,) * 4):
    """One level record; pages = [(result > 0 = won, source, op, target)], first match ends."""
    wave = [0] * 30
    for t, n in waves.items():
        wave[t] = n
    out = pack('bbbb', weather, 50, 50, cycle) + bytes(4) + pack('4b', *skills) + pack('30b', *wave)
    out += pack('b', len(weapons)) + bytes(weapons) + pack('b', len(items)) + bytes(items)
    out += pack('bbi', scroll, 0, time_ms) + pack('b', len(select)) + bytes(select)
    out += pack('b', len(pages))
    for result, source, op, target in pages:
        out += pack('bbbbi', result, 1, source, op, target)
    return out


# Stage 0 = career free hunt (time only; spawns from the ranges); stages 1..8 = tournament
# levels (names in strings.txt 0x179..; time is doubled by the game). 1..6 start in the stand,
# 7 and 8 on the map.
LEVELS = [
    level(0, 0, {}, [1, 3], [6, 7], 0, 300000, [], [(1, TIME, LE, 0)]),
    level(0, 0, {}, [1], [6], 1, 30000, [], [(1, SHOTS, GE, 3), LOST_IN_TIME]),   # range: sight in, no game
    level(0, 1, {BUCK: 2, DOE: 3}, [0], [7], 1, 60000, [DOE],
          [(0, OTHER_KILLS, GE, 1), (1, SEL_KILLS, GE, 2), LOST_IN_TIME]),
    level(1, 0, {BUCK: 2, DOE: 2, BOAR_T: 2}, [1, 2], [6, 8], 1, 75000, [], [(1, SEL_KILLS, GE, 3), LOST_IN_TIME]),
    level(0, 2, {DOE: 2, BOAR_T: 3}, [3], [9], 1, 75000, [BOAR_T], [(1, SEL_KILLS, GE, 1), LOST_IN_TIME]),
    level(1, 1, {BUCK: 3, DOE: 3}, [1], [6, 7], 1, 75000, [], [(1, CLEAN_KILLS, GE, 2), LOST_IN_TIME]),
    level(2, 0, {ELK_T: 4, DOE: 2}, [5], [8], 1, 90000, [ELK_T],
          [(1, SEL_KILLS, GE, 2), (0, AMMO, LE, 0), LOST_IN_TIME]),
    level(0, 1, {BUCK: 3, DOE: 3}, [1], [6, 7], 0, 90000, [BUCK],
          [(0, OTHER_KILLS, GE, 1), (1, SEL_KILLS, GE, 2), LOST_IN_TIME]),
    level(1, 2, {DOE: 5, BOAR_T: 2}, [0], [9, 10], 0, 90000, [DOE], [(1, SEL_KILLS, GE, 3), LOST_IN_TIME]),
]


def level_data():
    """587268602 (Vec2.loadLevelData)."""
    out = pack('b', 10) + b''.join(pack('h', 0) + e for e in ENGINES)
    out += unit_types()
    out += pack('bb', 0, 6) + b''.join(pack('bbbbbbbHb', t, *w[:6], 0, w[6]) for t, w in enumerate(WEAPONS))
    out += pack('b', 7) + b''.join(spawn_block(rank) for rank in range(7))
    return out + pack('b', len(LEVELS)) + b''.join(LEVELS)


# ---------------------------------------------------------------- header and output

def header():
    """537395702 (Sprite.loadHeaders): no id map; one store "en" whose string bank is group 2."""
    return pack('i', 0) + pack('B', 1) + utf('en') + utf('English') + pack('i', 2)


def main():
    group1 = images()
    group1[506] = level_data()
    group1[514] = midi(115, [(60, 24)])                                      # shot
    group1[516] = font_table()
    group1[537] = midi(60, [(67, 48), (72, 48), (76, 48), (79, 96), (76, 48), (79, 144)])  # title
    files = {
        '1': group(sorted(group1.items())),
        '2': group(strings(), 0x100),
        '8': group([(500, pack('h', 0)), (501, pack('h', 0)), (502, header())]),
        '21a': tables(),
        '21b': animation(),
        '21c': animation(),
        '21d': animation(),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-4s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
