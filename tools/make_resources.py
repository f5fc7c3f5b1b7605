"""Write the game's run-time resources into src/main/resources/.

Run from the repo root:   python3 tools/make_resources.py

Writes (all placeholders, standard library only):
  config.bin  game tables (116 sections, big-endian, cumulative end-offset header)
  anim.bin    41 sprite sheets
  string.bin  161 interface labels, then one image file name per image id (161..)
  *.png       one flat-colour PNG per image id, sized to cover the frames that use it
  zz, zy      splash and title images (names the code packs as 0x7A7A / 0x7A79)
  3z, m0, m1, s0..s9, sa   one-note, one-hour MIDI songs (title, two menu songs, one per skin)
Layouts and constraints: ../shared/notes/resources.md, checked against the loaders.
"""
import colorsys, os, struct, zlib

OUT = os.path.join('src', 'main', 'resources')


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def shorts(vals):
    return b''.join(be('h', v) for v in vals)


def png(w, h, rgb):
    def chunk(t, d):
        return be('I', len(d)) + t + d + be('I', zlib.crc32(t + d) & 0xffffffff)
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def vlq(n):  # MIDI variable-length quantity
    b = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        b.insert(0, n & 0x7F | 0x80)
    return bytes(b)


def midi(note):
    # format 0, one track: tempo 120, program 0, one quarter note, then a rest up to one hour
    # (7200 beats, 96 ticks each), end of track. The game restarts the sweep whenever the song
    # ends, and the host closes a MIDI player at its end, so a song must outlast play.
    trk = bytes([0, 0xFF, 0x51, 3, 7, 0xA1, 0x20, 0, 0xC0, 0, 0, 0x90, note, 100,
                 0x60, 0x80, note, 0]) + vlq(7200 * 96 - 96) + bytes([0xFF, 0x2F, 0])
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(trk)) + trk


def pack(name):  # two-character resource name -> the short the code unpacks
    return ord(name[0]) << 8 | ord(name[1])


# ---------------------------------------------------------------- anim.bin
IMAGES = []  # [file name, colour, width, height]; image id = 161 + index


class Sheet:
    def __init__(self, names, colours=()):
        self.img = []
        for i, n in enumerate(names):
            c = colours[i] if i < len(colours) else [
                int(x * 255) for x in colorsys.hsv_to_rgb(len(IMAGES) * 0.13 % 1, 0.5, 0.8)]
            self.img.append(len(IMAGES))
            IMAGES.append([n, c, 0, 0])
        self.frames, self.sprites, self.anims = [], [], []

    def spr(self, *parts):  # part: (w, h, dx, dy[, image slot])
        refs = []
        for p in parts:
            f = (0, 0, p[0], p[1], p[4] if len(p) > 4 else 0)
            if f not in self.frames:
                self.frames.append(f)
            refs.append((self.frames.index(f), 0, p[2], p[3]))
        self.sprites.append(refs)
        return len(self.sprites) - 1

    def add(self, delay, *parts):  # one sprite and a one-step animation showing it
        self.anims.append([(delay, self.spr(*parts))])

    def size_images(self):  # each image covers its frames; unused banks get the sheet maximum
        def ext(fs):
            return max([f[2] for f in fs] + [1]), max([f[3] for f in fs] + [1])
        for slot, i in enumerate(self.img):
            used = [f for f in self.frames if f[4] == slot]
            IMAGES[i][2:] = ext(used or self.frames)

    def data(self):
        d = shorts([len(self.img)] + [161 + i for i in self.img] + [len(self.frames)])
        d += shorts([v for f in self.frames for v in f]) + shorts([len(self.sprites)])
        offs = [0]
        for s in self.sprites:
            offs.append(offs[-1] + 4 * len(s))
        d += shorts(offs) + shorts([v for s in self.sprites for r in s for v in r])
        offs = [0]
        for a in self.anims:
            offs.append(offs[-1] + 2 * len(a))
        return d + shorts([len(self.anims)] + offs + [v for a in self.anims for st in a for v in st])


FULL = (352, 416, -175, -201)
STYLE = [0, 1, 3, 0, 1, 3, 0, 1, 3, 2, 0]   # skin background style (word 3); skin 9 is mode 6
STEPS = 2                                    # background animation steps per skin (word 2)
sheets = []
for k in range(11):  # 0..10 skin backgrounds: A<step>; sheet 9 also A0..8 per puzzle
    s = Sheet(['bg%d.png' % k])
    top = s.spr(FULL if STYLE[k] == 3 else (352, 40, -175, -105))
    low = s.spr((352, 40, -175, 141))
    s.anims = [[(8, (top, low)[a % 2])] for a in range(9 if k == 9 else STEPS)]
    sheets.append(s)
for k in range(11):  # 11..21 foreground layers, one layer per step; 19 A1 = blackout layer
    s = Sheet(['layer%d.png' % k])
    if k == 10:  # mode-4 skin: A0 is the time bar, played by progress over its total delay
        s.anims.append([(20, s.spr((64 * i + 64, 6, -159, -105))) for i in range(5)])
    else:
        s.add(8, (320, 4, -159, -67))
    s.add(8, (320, 4, -159, 137))
    sheets.append(s)

s = Sheet(['hud.png'])  # 22: HUD, digits and icons, A0..40 (sprite i = anim i)
for p in [(324, 2, -161, -67), (20, 20, 0, 0), (324, 2, 162, 165), (324, 14, -161, 158),
          (324, 14, -161, 158), (8, 8, 0, 3), (4, 14, 2, 0)] + [(10, 14, 0, 0)] * 10 + \
        [(28, 24, 0, 0)] * 10 + [(10, 14, 0, 0)] * 10 + \
        [(16, 16, 0, 0), (8, 2, 0, 6), (40, 14, -20, 186), (10, 14, 0, 0)]:
    s.add(1, p)
sheets.append(s)
s = Sheet(['hud_time.png'])  # 23: mode-4 HUD
s.add(1, (324, 2, -161, -67))
sheets.append(s)
s = Sheet(['hud_duel.png'])  # 24: duel HUD: frame, left/right bars, divider
for p in [(324, 2, -161, -67), (324, 14, -161, 167), (324, 14, -161, 167), (4, 200, -2, 0)]:
    s.add(1, p)
sheets.append(s)
for k in range(9):  # 25..33 stage-clear banner per skin; its end clears the effect
    s = Sheet(['clear%d.png' % k])
    s.add(20, (240, 40, -120, -20))
    sheets.append(s)

s = Sheet(['fx.png'])  # 34: effects A0..28; ends of A0/A1/A16/A18 are waited for (< 128)
for d, p in [(8, (20, 20, 0, 0))] * 2 + [(4, (4, 200, -2, -63))] + [(4, (20, 20, 0, 0))] * 3 + \
        [(1, (8, 10, 0, 0))] * 10 + [(8, (20, 20, 0, 0)), (13, (20, 10, 0, 0))] + \
        [(12, (20, 20, 0, 0))] * 3 + [(20, (20, 20, 0, 0)), (25, (6, 6, 0, 0))] + \
        [(6, (12, 12, 4, -14))] * 6:
    s.add(d, p)
sheets.append(s)

# 35: block atlas. Slots 0..2 are skin banks (skin word 1 picks one and the code swaps it to
# slot 0), slot 3 is the common image the code always loads too; parts use only 0 and 3.
s = Sheet(['blocks0.png', 'blocks1.png', 'blocks2.png', 'blocks_common.png'],
          [(200, 60, 60), (60, 110, 210), (60, 170, 80), (230, 230, 230)])
s.add(1, (0, 0, 0, 0))  # tile 0: all four cells empty
for t in range(1, 256):  # 2x2 tile: bounding box of the filled cells, colour of the first
    q = [(t >> 6 & 3, 0, 0), (t >> 4 & 3, 1, 0), (t >> 2 & 3, 1, 1), (t & 3, 0, 1)]
    c = [e for e in q if e[0]]
    x0, x1 = min(e[1] for e in c), max(e[1] for e in c)
    y0, y1 = min(e[2] for e in c), max(e[2] for e in c)
    s.add(1, (20 * (x1 - x0 + 1), 20 * (y1 - y0 + 1), 20 * x0, 20 * y0, 3 if c[0][0] == 2 else 0))
for i in range(256, 306):  # overlays, special piece 288, ghosts 289..301 (295 special), gems
    w = 40 if i == 288 else 32 if i == 295 else 16 if i > 288 and i < 302 else 20
    s.add(4 if i > 301 else 1, (w, w, 0, 20 if 259 <= i < 265 else 0, 3 if i % 2 or i == 288 else 0))
sheets.append(s)

# 36: menu UI. Image 0 at boot; 1, 2 only for A16 (drawn only when image 1 is loaded);
# 3..6 only for the more-games art A50..53. TD(3) = 10 and TD(8) = 6 are divisors.
s = Sheet(['menu%d.png' % i for i in range(7)])
line, tiny = (236, 2, 0, 30), (4, 4, 0, 0)
for a in range(57):
    p = {0: line, 1: line, 2: (236, 1, 0, 35), 3: (236, 1, 0, 35), 4: (6, 18, 4, 4),
         6: (8, 8, -4, 140), 7: (6, 18, 226, 4), 8: (16, 8, -8, -4), 9: (16, 8, -8, -4),
         10: (236, 2, -119, -25), 11: (24, 4, -12, 42), 12: (22, 2, -11, 11),
         13: (54, 4, 0, 50), 14: line, 15: (8, 14, 0, 0), 17: (16, 16, 110, 12),
         19: (16, 2, 0, -2), 49: (24, 12, 0, 6), 54: (0, 0, 0, 0),
         56: (16, 16, -180, -8)}.get(a, tiny)
    if 20 <= a <= 23:
        p = (16, 16, 0, -16)
    elif 24 <= a <= 35:
        p = (40 if a < 32 else 60, 8, 6, -20)
    elif 36 <= a <= 48:
        p = (100, 36, 2, 2)
    elif 50 <= a <= 53:
        p = (200, 120, -100, -140, a - 47)
    if a == 16:
        s.anims.append([(10, s.spr(FULL + (1,), (352, 64, -175, -201, 2)))])
    else:
        s.add(6 if a in (8, 9) else 10, p)
sheets.append(s)

s = Sheet(['faces.png'])  # 37: A2c avatar c (0..8), A18 none/locked, A20..29 duel portraits
for a in range(30):
    s.add(8, (40, 40, -20, -20) if a % 2 == 0 else (32, 32, -16, -16))
sheets.append(s)
s = Sheet(['intro.png'])  # 38: pre-play intro; the intro lasts as long as A1
for d, p in [(30, (200, 40, -100, -60)), (30, (160, 20, -80, 0)), (10, (100, 20, -50, 40))]:
    s.add(d, p)
sheets.append(s)

# 39: font, two colour banks. Glyph g = sprite g = anim g, g = 0..135 ('!'..'f', then
# accented letters); A101 doubles as the 9x5 name-entry picker grid.
s = Sheet(['font0.png', 'font1.png'], [(255, 255, 255), (255, 204, 0)])
for g in range(136):
    if g == 101:
        s.add(1, *[(20, 22, -109 + 22 * (c % 9), -16 + 24 * (c // 9)) for c in range(45)
                   if c != 26 and not 38 < c < 44])
    else:
        s.add(1, (4 if chr(g + 33) in "!',.:;|I1`" else 8, 12, 0, 0))
sheets.append(s)

s = Sheet(['banner.png'])  # 40: banners; A11/A12 results are waited for
for d, p in [(30, (240, 40, -120, -20))] + [(1, (16, 16, 20, -8))] * 8 + \
        [(1, (60, 12, -80, -6)), (1, (200, 12, -100, -6)), (30, (200, 40, -100, -20)),
         (30, (200, 40, -100, -20)), (1, (80, 12, -100, -6))] + [(1, (28, 32, 0, -16))] * 10 + \
        [(1, (300, 60, -150, -130))]:
    s.add(d, p)
sheets.append(s)
for s in sheets:
    s.size_images()

# ---------------------------------------------------------------- string.bin
HELP = ''.join('^LINE %d' % i for i in range(2, 17))  # help texts run past the view, so they scroll
L = ['', 'ENABLE SOUND?', 'PLAY TUTORIAL?', 'NEW GAME', 'CANCEL', 'ACCEPT', 'YES', 'NO',
     'OFF', 'ON', 'PLAY', 'SELECT', 'BACK', 'NEXT', 'UNUSED', 'PRESS ANY KEY',
     'STAGE CLEAR', 'SQUARES', 'TIME', 'SCORE', 'LINES', 'POINTS', 'CHAIN BONUS', 'TOTAL',
     'GAME OVER', 'NEW AVATAR', 'WELL DONE', 'YOU LOSE', 'PUZZLE SOLVED', 'PAUSED',
     'PLAY', 'GAME MODES', 'MORE GAMES', 'OPTIONS', 'HELP', 'HIGH SCORES', 'ABOUT', 'EXIT',
     'RULES', 'CONTROLS', 'CHOOSE THEME', 'THEME A', 'THEME B', 'THEME C',
     'STORY', 'ENDLESS', 'DUEL', 'SKIN TRIAL', 'TIME ATTACK', 'PUZZLE', 'SHUFFLE',
     'RESUME', 'RETRY', 'MAIN MENU', 'CONTROLS', 'SOUND', 'EXIT GAME',
     '1 MINUTE', '2 MINUTES', '3 MINUTES', '5 MINUTES'] + \
    ['PUZZLE %d' % i for i in range(1, 10)] + ['SKIN %d' % i for i in range(1, 10)] + \
    ['CONTROLS', 'SOUND', 'CHANGE NAME', 'ERASE DATA', 'BLACKOUT', 'SKIP TUTORIAL',
     'ROTATION', 'MUTE', 'LOW', 'MEDIUM', 'HIGH', 'TIME', 'SINGLE COLOUR BONUS ',
     'ALL CLEAR BONUS ', ' POINTS', 'LOADING', 'STAGE UP', 'NEXT RIVAL', 'ENTER NAME',
     'MISSION', 'CHOOSE AVATAR', 'PLAYER', 'RIVAL', 'RULES HELP TEXT' + HELP,
     'CONTROLS HELP TEXT' + HELP, 'PLEASE WAIT', 'ABOUT TEXT^VERSION ~',
     'ROTATION A INFO', 'ROTATION B INFO', 'RANK', 'LEVEL', 'NAME', 'EXIT GAME?',
     'RETRY STAGE?', 'QUIT GAME?', 'ERASE ALL DATA?'] + \
    ['TUTORIAL PAGE %d' % i for i in range(1, 5)] + ['UNUSED'] * 15 + \
    ['TIME GRADES', 'TARGET', 'STORY RECORDS', 'ENDLESS RECORDS', 'NEW SKIN',
     'ALL PUZZLES SOLVED', 'MORE GAMES', 'MAIN MENU'] + \
    ['LINK %d INFO' % i for i in range(1, 6)] + \
    ['VISIT', 'OPEN LINK AND EXIT?', 'GET IT', 'LINES ', 'PROGRESS', 'LOADING NOTE A',
     'LOADING NOTE B', 'YOU FINISHED', 'ALL DUELS WON', ' NOW', 'GO ON TO ',
     'GO ON TO THEME C NOW?', 'ALL THEMES FINISHED', 'GAME FINISHED']
assert len(L) == 161, len(L)

# ---------------------------------------------------------------- config.bin
SONGS = ['s' + '0123456789a'[k] for k in range(11)]
sec = [shorts([11, pack('m0'), pack('m1'), 120])]  # s0: skins, menu songs, menu tempo


def duel(n, skins):  # s1..s4: speed triples for duel stages 0..5, then 7 shorts per rival
    t = [0] * 12 + [v for i in range(6) for v in (5, 8 - i, 20 + 5 * i)]
    for lv, sk in enumerate(skins):  # skin, AI mistake period, think/drop delay, portrait, %
        t += [sk, 2 + lv, 12 - 2 * lv, 8 - lv, 10 + lv, 60, 85]
    return shorts(t[:n])


sec += [duel(65, [0, 2, 4, 6, 8])] + [duel(58, [(3 * t + i) % 9 for i in range(4)])
                                     for t in range(3)]
sec.append(shorts([60, 120, 180, 300, 5, 6]))  # s5: time-attack seconds, drop offset/interval
PAT = [  # s6/s7 puzzles: w, h, cells of one colour (A), cells not of it (B); A holds all four
    (2, 2, [(0, 0), (1, 0), (0, 1), (1, 1)], []),  # bbox corners, so no all-off-board match
    (3, 2, [(x, y) for y in range(2) for x in range(3)], []),
    (2, 3, [(x, y) for y in range(3) for x in range(2)], []),
    (3, 3, [(0, 0), (2, 0), (1, 1), (0, 2), (2, 2)], [(1, 0), (0, 1), (2, 1), (1, 2)]),
    (3, 2, [(0, 0), (2, 0), (0, 1), (2, 1)], [(1, 0), (1, 1)]),
    (4, 2, [(x, y) for y in range(2) for x in range(4)], []),
    (3, 3, [(x, y) for y in range(3) for x in range(3) if (x, y) != (1, 1)], [(1, 1)]),
    (4, 3, [(0, 0), (3, 0), (1, 1), (2, 1), (0, 2), (3, 2)], [(1, 0), (2, 0), (1, 2), (2, 2)]),
    (4, 4, [(x, y) for y in range(4) for x in range(4) if x in (0, 3) or y in (0, 3)],
     [(1, 1), (2, 1), (1, 2), (2, 2)])]
sec.append(bytes([40 + 10 * d for d in range(9)] + [v for p in PAT for v in p[:2]]
                 + [v for p in PAT for v in (len(p[2]), len(p[3]))]))
sec.append(bytes(v for i in (2, 3) for p in PAT for c in p[i] for v in c))
sec.append(shorts([v for n in range(10) for v in (5, max(2, 8 - n), 0, 20 + 5 * n,
                                                  30 if n > 2 else 0)]))  # s8: 10 slots
sec.append(shorts([v for t in range(1, 4) for v in (10 * t, 10 * t, 1000 * t, 5000 * t, 10 * t)]))
ENDS = (1, 3, 5, 8, 11, 14, 17, 19)  # s10: last stage of each of the 8 levels
sec.append(shorts([v for t in range(3) for s in range(20) for v in (
    5, max(2, 8 - s // 3 - t), s in ENDS, 8 if s == 0 else 20 + 2 * s + 5 * t, 40 if s > 1 else 0, 0,
    5, 10, 15, 20 if s > 3 else 0, 30 if s > 7 else 0, 70, 90, 30, 60, 85,
    60 + 5 * s, 90 + 5 * s, 120 + 5 * s)]))
LEN = [-1] * 66  # s11: tutorial page text ids; stage 0 has three pages, mode 6 one
LEN[0:3], LEN[63] = [115, 116, 117], 118
sec.append(shorts(LEN))


def page(cmd, shape, types, sweep=True, loop=True):  # demo: hinted piece, sweep, wait
    d = bytes([cmd << 4 | shape, types >> 8, types & 255, 0x70, 0x0F])
    return d + (bytes([0x20, 0, 0, 0, 80]) if sweep else b'') + \
        (bytes([0x10, 0, 0, 0, 20]) if loop else b'')


script = [b''] * 62  # s12..73
script[0:3] = [page(3, 0, 0x0000), page(4, 0, 0x0101, False), page(5, 1, 0x0011)]
script[60] = page(3, 0, 0x0101)
script[61] = page(3, 0, 0, False, False) + bytes([0x10, 0, 0, 0, 0]) * 8 + \
    bytes([0x20, 0, 0, 0, 80])  # 50 bytes; the sweep entry at byte 45 ends in the caption
sec += script
for s in range(20):  # s74..93: empty 16x10 layout, a few floor cells on odd stages
    b = bytearray([0xAA] * 80)
    if s % 2:
        b[72:74] = b'\x01\x10'
    if s == 0:  # three scripted pieces: shape nibble, then four cell types
        b += bytes([0, 0x00, 0x00, 0, 0x11, 0x11, 1, 0x01, 0x10])
    sec.append(bytes(b))
for k in range(11):  # s94..104 skin records
    sec.append(shorts([0, k % 3, STEPS, STYLE[k], pack(SONGS[k]), 120 + 2 * k, 130 + 2 * k,
                       140 + 2 * k] + [1, 2, 0, 2] * 3))
for k in range(11):  # s105..115: two background colours per skin
    c = [int(x * 255) for v in (0.3, 0.45) for x in colorsys.hsv_to_rgb(k / 11, 0.6, v)]
    sec.append(shorts([2] + c))
assert len(sec) == 116
ends, n = [], 0
for b in sec:
    n += len(b)
    ends.append(n)
config = shorts([len(sec)] + ends) + b''.join(sec)

# ---------------------------------------------------------------- write
os.makedirs(OUT, exist_ok=True)
names = [i[0] for i in IMAGES]
files = {
    'config.bin': config,
    'anim.bin': shorts([len(sheets)]) + b''.join(s.data() for s in sheets),
    'string.bin': shorts([len(L) + len(names)]) + b''.join(
        be('H', len(t)) + t.encode('ascii') for t in L + names),
    'zz': png(200, 80, (90, 90, 160)), 'zy': png(352, 416, (40, 40, 70)),
    '3z': midi(72), 'm0': midi(60), 'm1': midi(64)}
for k, n in enumerate(SONGS):
    files[n] = midi(48 + 2 * k)
for n, c, w, h in IMAGES:
    files[n] = png(w, h, c)
for n, d in files.items():
    with open(os.path.join(OUT, n), 'wb') as f:
        f.write(d)
print('wrote %d files to %s' % (len(files), OUT))
