#!/usr/bin/env python3
"""Builds src/main/assets/assets.dl from puzzles.txt (maps/cat.json and one PNG per map, one pixel
per cell) and from the files under files/, stored under their relative paths. The archive is the plainest form app.gfx.ArchiveReader reads: a header (0x67de, the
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
    files = os.path.join(HERE, 'files')
    for root, _, names in os.walk(files):
        for n in names:
            path = os.path.join(root, n)
            entries[os.path.relpath(path, files).replace(os.sep, '/')] = open(path, 'rb').read()
    data = archive(entries)
    with open(OUT, 'wb') as f:
        f.write(data)
    print('wrote', os.path.normpath(OUT), len(data), 'bytes')
