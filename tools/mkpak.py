#!/usr/bin/env python3
"""Builds /main.pak, /talk.pak and /OhterTalk.pak in src/main/resources.

Pak layout (read by ArrayUtil): n + 1 big-endian ints, then the entries. Entry i holds the
bytes from offset[i] to offset[i + 1], counted from the start of the file. Indices with no
entry are empty. Texts are plain UTF-8, images PNG.
Sources: talk.txt, othertalk.txt (texts), images.txt (image sizes and colours).
"""
import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# 3x5 digit glyphs, one string of rows per digit
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111',
          '101101111001001', '111100111001111', '111100111101111', '111001010010010',
          '111101111101111', '111101111001111']


def pak(entries):
    n = max(entries) + 1
    body = [entries.get(i, b'') for i in range(n)]
    offsets = [4 * (n + 1)]
    for data in body:
        offsets.append(offsets[-1] + len(data))
    return struct.pack('>%di' % (n + 1), *offsets) + b''.join(body)


def read_texts(name):
    entries, idx, parts = {}, None, []
    for line in open(os.path.join(HERE, name), encoding='utf-8'):
        line = line.rstrip('\n')
        if not line.strip() or line.startswith('#'):
            continue
        if line.startswith('@'):
            if idx is not None:
                entries[idx] = '`'.join(parts).encode('utf-8')
            idx, parts = int(line[1:]), []
            continue
        m = re.match(r'^(.): (.*)$', line)
        parts += [m.group(1), m.group(2)] if m else [line]
    entries[idx] = '`'.join(parts).encode('utf-8')
    return entries


def png(w, h, pixels):
    """pixels: rows of (r, g, b, a) tuples."""
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in pixels)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def image(idx, w, h, rgb, style):
    col = tuple(int(rgb[i:i + 2], 16) for i in (0, 2, 4)) + (255,)
    dark = tuple(c // 2 for c in col[:3]) + (255,)
    clear = (0, 0, 0, 0)
    rows = []
    for y in range(h):
        row = []
        for x in range(w):
            if style == 'box':
                row.append(dark if x in (0, w - 1) or y in (0, h - 1) else col)
            elif style == 'digit':
                glyph = GLYPHS[idx % 61 if idx > 9 else idx]
                gx, gy = x * 3 // w, y * 5 // h
                row.append(col if glyph[gy * 3 + gx] == '1' else clear)
            else:
                row.append(clear)
        rows.append(row)
    return png(w, h, rows)


def main():
    images = {}
    for line in open(os.path.join(HERE, 'images.txt')):
        f = line.split()
        if f and not f[0].startswith('#'):
            images[int(f[0])] = image(int(f[0]), int(f[1]), int(f[2]), f[3], f[4])
    os.makedirs(OUT, exist_ok=True)
    for name, entries in (('main.pak', images), ('talk.pak', read_texts('talk.txt')),
                          ('OhterTalk.pak', read_texts('othertalk.txt'))):
        with open(os.path.join(OUT, name), 'wb') as out:
            out.write(pak(entries))


if __name__ == '__main__':
    main()
