#!/usr/bin/env python3
"""Writes the game's resources in the formats ManagerEngine reads (see the comments by each part).

    python3 tools/make_resources.py OUTPUT_DIR

Maven runs it in generate-resources with OUTPUT_DIR = target/classes. It writes:
  ldf               the language descriptor (loadLanguageList)
  lang/en.lng       the English strings of src/main/lang/en.txt (loadLanguage, readLangString)
  unnamed/r         the world, sprite metrics, tables and page scripts (loadResources)
  <n>.png           blank one-colour placeholders for the sprite images, splash screens, floor
"""
import os, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import pages, world  # noqa: E402


def read_strings():
    table = {}
    with open(os.path.join(ROOT, 'src', 'main', 'lang', 'en.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            key, text = line.split('\t', 1)
            table[int(key)] = text.replace('\\n', '\n')
    return table


def language_file(strings):
    """Two bytes LE total length, then T: T[0] encoding 2 (modified UTF-8), T[1..2] unused,
    LE16 offsets into T from T[3] (string i spans offsets i..i+1), then the string bytes."""
    count = max(strings) + 1
    head = 3 + 2 * (count + 1)
    body = bytearray()
    offsets = []
    for i in range(count):
        offsets.append(head + len(body))
        body += strings.get(i, '').encode('utf-8')
    offsets.append(head + len(body))
    table = bytearray([2, 0, 0])
    for off in offsets:
        table += struct.pack('<H', off)
    table += body
    assert len(table) + 2 < 65536
    return struct.pack('<H', len(table) + 2) + bytes(table)


def ldf():
    """Byte 0 skipped, byte 1 mode 1 (the default file), byte 2 name length, the name."""
    return bytes([0, 1, 2]) + b'en'


def png(width, height, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


class Out:
    def __init__(self):
        self.data = bytearray()

    def int(self, v):
        self.data += struct.pack('>i', v)

    def long(self, v):
        self.data += struct.pack('>q', v)

    def ints(self, values):
        self.int(len(values))
        for v in values:
            self.int(v)

    def shorts(self, values):
        self.int(len(values))
        for v in values:
            self.data += struct.pack('>h', v)


def resource_r(strings):
    out = Out()
    world.write_header(out)
    out.shorts(world.sprite_metrics())
    tables = world.tables(strings)
    for name in ('prefixIds', 'nameSuffixIds', 'filmTitleIds', 'genreRoomQuality', 'baseGenreStats', 'slotLimits', 'setPrices'):
        out.ints(tables[name])
    scripts = pages.scripts()
    out.int(len(scripts))
    for script in scripts:
        out.ints(script)
    world.write_pairing(out)
    out.data += b'\0'
    return bytes(out.data)


def main():
    target = sys.argv[1]
    strings = read_strings()
    os.makedirs(os.path.join(target, 'lang'), exist_ok=True)
    os.makedirs(os.path.join(target, 'unnamed'), exist_ok=True)
    files = {
        'ldf': ldf(),
        os.path.join('lang', 'en.lng'): language_file(strings),
        os.path.join('unnamed', 'r'): resource_r(strings),
    }
    for name, (w, h, rgb) in world.images().items():
        files['%d.png' % name] = png(w, h, rgb)
    for name, data in files.items():
        with open(os.path.join(target, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
