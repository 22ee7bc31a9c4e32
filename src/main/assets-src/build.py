#!/usr/bin/env python3
"""Builds src/main/assets/assets.dl from puzzles.txt (maps/cat.json and one PNG per map, one pixel
per cell), from the guild map's sprite atlases (atlas/buildings and atlas/decor: placeholder PNGs of one
solid shape per frame, with the .grid file unnamed.SpriteSheet reads) and from the files under files/,
stored under their relative paths. The archive is the plainest form app.gfx.ArchiveReader reads: a header (0x67de, the
entry count, 0), an index block, then one block per entry; blocks are neither packed nor scrambled.
Run from anywhere: python3 src/main/assets-src/build.py"""
import json, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'assets', 'assets.dl')


def png(rows, colors):
    """RGBA PNG, one pixel per character of rows."""
    h, w = len(rows), len(rows[0])
    raw = b''.join(b'\0' + b''.join(bytes(colors[c]) + b'\xff' for c in row) for row in rows)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def rgba_png(w, rows):
    """RGBA PNG from rows of raw RGBA bytes, w pixels wide."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, len(rows), 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + r for r in rows), 9)) + chunk(b'IEND', b''))


def grid(cell_w, cell_h, cols, rows):
    """A SpriteSheet .grid of a uniform grid: no region list, the cell size, columns and rows, no animations."""
    return struct.pack('>hhhhhh', 0, cell_w, cell_h, cols, rows, 0)


def span_rows(w, h, spans, rgb):
    """h rows of w pixels: in row y, pixels spans(y) = (x0, x1) have colour rgb, the rest are transparent."""
    rows = []
    for y in range(h):
        x0, x1 = spans(y)
        rows.append(b'\0\0\0\0' * x0 + bytes(rgb) + b'\xff' + (bytes(rgb) + b'\xff') * (x1 - x0 - 1)
                    + b'\0\0\0\0' * (w - x1) if x1 > x0 else b'\0\0\0\0' * w)
    return rows


def atlases():
    """The guild map's atlases. buildings: frame type * 4 + level (GameTables: 32 building types; level 0 is the
    empty plot, a low slab; levels 1-3 a house, taller at each level), one hue per type. decor: one frame over the
    whole map, a dark green strip of ground along its bottom, clear above it."""
    import colorsys
    cw, ch, cols, types = 120, 112, 16, 32
    frames = types * 4
    atlas = [b''] * (ch * (frames // cols))
    for f in range(frames):
        t, level = divmod(f, 4)
        r, g, b = colorsys.hsv_to_rgb((t * 0.381966) % 1.0, 0.65 if level else 0.25, 0.9 if level else 0.55)
        rgb = (int(r * 255), int(g * 255), int(b * 255))
        if level == 0:
            spans = lambda y: (10, cw - 10) if y >= ch - 20 else (0, 0)
        else:
            top = ch - 40 - 24 * level  # the roof's peak; the walls start 30 px below it
            def spans(y, top=top):
                if y < top:
                    return (0, 0)
                if y < top + 30:
                    half = (cw // 2 - 8) * (y - top) // 30
                    return (cw // 2 - half, cw // 2 + half + 1)
                return (16, cw - 16)
        cell = span_rows(cw, ch, spans, rgb)
        row = f // cols
        for y in range(ch):
            atlas[row * ch + y] += cell[y]
    dw, dh = 480, 270
    decor = span_rows(dw, dh, lambda y: (0, dw) if y >= dh - 24 else (0, 0), (40, 90, 40))
    return {'atlas/buildings.png': rgba_png(cw * cols, atlas), 'atlas/buildings.grid': grid(cw, ch, cols, frames // cols),
            'atlas/decor.png': rgba_png(dw, decor), 'atlas/decor.grid': grid(dw, dh, 1, 1)}


def parse(path):
    palette = {'.': (255, 255, 255), '#': (0, 0, 0)}
    cats, entries, cat, rows = [], {}, None, None
    for line in open(path, encoding='utf-8'):
        line = line.rstrip('\n')
        if not line or line.startswith('#') and not set(line) <= {'#', '.'}:
            continue
        word = line.split(' ', 2)
        if word[0] == 'palette':
            for item in line.split()[1:]:
                key, rgb = item.split('=')
                palette[key] = tuple(bytes.fromhex(rgb))
        elif word[0] == 'cat':
            title = word[2].split(' ')
            cat = {'fname': word[1], 'langs': {'xx': title[0]}, 'list': []}
            if 'color' in title[1:]:
                cat['color'] = True
            cats.append(cat)
        elif word[0] == 'map':
            rows = []
            # Leading "+flag" words of the title set cat.json flags of the map (+tutor, +color).
            title, flags = word[2], {}
            while title.startswith('+'):
                flag, _, title = title.partition(' ')
                flags[flag[1:]] = True
            cat['list'].append(dict({'fname': word[1], 'langs': {'en': title}, 'rows': rows}, **flags))
        else:
            rows.append(line)
    for cat in cats:
        for m in cat['list']:
            rows = m.pop('rows')
            assert rows and all(len(r) == len(rows[0]) for r in rows), m['fname']
            m['sz'] = '%dx%d' % (len(rows[0]), len(rows))
            entries['maps/%s/%s.png' % (cat['fname'], m['fname'])] = png(rows, palette)
    entries['maps/cat.json'] = json.dumps({'cats': cats}, indent=1).encode('utf-8')
    return entries


def block(data):
    return struct.pack('<iii', 0x27de, len(data), 0) + data


def archive(entries):
    names = sorted(entries)
    index_size = sum(len(n) + 1 + 4 for n in names)
    offset = 12 + 12 + index_size
    index, body = b'', b''
    for n in names:
        index += n.encode('ascii') + b'\0' + struct.pack('<i', offset + len(body))
        body += block(entries[n])
    return struct.pack('<iii', 0x67de, len(names), 0) + block(index) + body


if __name__ == '__main__':
    entries = parse(os.path.join(HERE, 'puzzles.txt'))
    entries.update(atlases())
    files = os.path.join(HERE, 'files')
    for root, _, names in os.walk(files):
        for n in names:
            path = os.path.join(root, n)
            entries[os.path.relpath(path, files).replace(os.sep, '/')] = open(path, 'rb').read()
    data = archive(entries)
    with open(OUT, 'wb') as f:
        f.write(data)
    print('wrote', os.path.normpath(OUT), len(data), 'bytes')
