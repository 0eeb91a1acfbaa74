"""The studio world, sprite metrics, the game's tables and the placeholder images.

The map is 21 x 12 tiles of 24 pixels: a hall across the middle (room 0, where hired staff
arrive), four rooms above it (5, 6, 7, 8) and four below (1, 2, 3, 4), each 4 x 3 tiles with a
door to the hall. Room 1 is where the player starts.
"""
WIDTH, HEIGHT = 21, 12
FLOOR, WALL, DOOR = 0, 1, 3
TOP_ROOMS, BOTTOM_ROOMS = (5, 6, 7, 8), (1, 2, 3, 4)
CAST = {0: 0, 1: 2, 2: 2, 3: 3, 4: 3, 5: 4, 6: 4, 7: 4, 8: 4}
BACKGROUND = 65002

# string ids of the name parts and film titles (src/main/lang/en.txt)
FIRST_NAMES, SURNAMES, FILM_TITLES, PLAYER_NAME = 15, 35, 236, 55


def room_column(k):
    return 1 + 5 * k


def tiles():
    grid = [[WALL] * WIDTH for _ in range(HEIGHT)]
    doors = []
    for x in range(1, WIDTH - 1):
        grid[5][x] = grid[6][x] = FLOOR
    for k in range(4):
        for y in range(1, 4):
            for x in range(room_column(k), room_column(k) + 4):
                grid[y][x] = FLOOR
                grid[y + 7][x] = FLOOR
        for room, y in ((TOP_ROOMS[k], 4), (BOTTOM_ROOMS[k], 7)):
            grid[y][room_column(k) + 1] = DOOR | len(doors) << 4
            doors.append(room << 12 | 0 << 8)
    # drawWallTile takes the missing neighbour left of the first tile for a wall and reads the
    # tile before it: the map's first tile is no wall
    grid[0][0] = FLOOR
    return grid, doors


def rooms():
    """roomRecords rows: x and y tile, state (1 built), cast size, 0, level, 0."""
    rows = {0: [10, 6, 1, CAST[0], 0, 1, 0]}
    for k in range(4):
        rows[TOP_ROOMS[k]] = [room_column(k) + 1, 2, 0, CAST[TOP_ROOMS[k]], 0, 0, 0]
        rows[BOTTOM_ROOMS[k]] = [room_column(k) + 1, 9, 0, CAST[BOTTOM_ROOMS[k]], 0, 0, 0]
    rows[1][2] = 1
    rows[1][5] = 1
    return [rows[i] for i in range(9)]


def decorations():
    """spriteTable rows: x, y, 0, sprite, state, bits (bit 4: lit while a scene is shot in its
    room), four values, 10th value (100: a prop that the set warehouse throws off). Sprite 40
    with state 0 becomes an effect unit at load."""
    return [
        # the snack machine in the hall, paired with the food spot below
        [12 * 24 + 12, 5 * 24 + 12, 0, 40, 0, 0, 0, 0, 0, 0, 0],
        # a prop in the set warehouse
        [room_column(3) * 24 + 36, 1 * 24 + 12, 0, 40, 0, 0, 0, 0, 0, 0, 100],
        # a spotlight in room 1
        [room_column(0) * 24 + 60, 8 * 24 + 12, 0, 40, 0, 0x10, 0, 0, 0, 0, 0],
    ]


def spots():
    """Pairing table entries: kind (4: the food spot at the effect unit standing there; 1: a
    seat for a break) and the spot's x, y. They lie on waypoints of the hall."""
    snack = decorations()[0]
    return [(4, snack[0], snack[1]), (1, 7 * 24 + 12, 6 * 24 + 12), (1, 17 * 24 + 12, 6 * 24 + 12)]


def waypoints():
    """Nodes at each room's tile and on the two hall rows below and above each door column;
    bits 24..31 x tile, 16..23 y tile, byte 4 + d the neighbour + 1 in direction d (0 down,
    1 right, 2 up, 3 left)."""
    nodes = []
    for k in range(4):
        x = room_column(k) + 1
        nodes += [(x, 2), (x, 5), (x, 6), (x, 9)]
    index = {p: i for i, p in enumerate(nodes)}
    step = {0: (0, 1), 1: (1, 0), 2: (0, -1), 3: (-1, 0)}
    words = []
    for (x, y) in nodes:
        word = x << 24 | y << 16
        for d, (dx, dy) in step.items():
            for n in range(1, WIDTH):
                other = (x + dx * n, y + dy * n)
                if other in index and (d in (0, 2) or y in (5, 6)):
                    word |= (index[other] + 1) << (32 + 8 * d)
                    break
        words.append(word)
    return words


def write_header(out):
    grid, doors = tiles()
    out.int(WIDTH)
    out.int(HEIGHT)
    out.ints([cell for row in grid for cell in row])
    out.ints(doors)
    out.int(9)
    for row in rooms():
        out.shorts(row)
    deco = decorations()
    out.int(len(deco))
    for row in deco:
        out.shorts(row)
    nodes = waypoints()
    out.int(len(nodes))
    for word in nodes:
        out.long(word - (1 << 64) if word >= 1 << 63 else word)
    out.int(WIDTH)
    out.int(BACKGROUND)


def write_pairing(out):
    """Pairs of words: bits 16..23 the kind, then x << 16 | y of the spot."""
    words = []
    for kind, x, y in spots():
        words += [kind << 16, x << 16 | y]
    out.ints(words)


def sprite_sizes():
    """width, height, x offset, y offset of each of the 66 sprites."""
    sizes = {s: (16, 16, -8, -16) for s in range(66)}
    sizes[0] = (24, 24, 0, 24)
    for s in range(1, 14):
        sizes[s] = (16, 24, -8, -24)
    for s in range(14, 40):
        sizes[s] = (12, 12, -6, -12)
    for s in (53, 54, 55):
        sizes[s] = (8, 8, 0, 0)
    for s in range(56, 64):
        sizes[s] = (8, 8, 0, 0)
    sizes[64] = (16, 16, 0, 0)
    return sizes


def sprite_metrics():
    metrics = []
    for s, (w, h, ox, oy) in sorted(sprite_sizes().items()):
        metrics += [s, 0, w, h, ox, oy, 0, 0, 0, 0]
    return metrics


def images():
    """Blank one-colour placeholders: a sprite's image holds a 10 x 10 grid of its frames."""
    result = {65000: (176, 208, (255, 255, 255)), 65001: (176, 208, (255, 41, 189)),
              BACKGROUND: (WIDTH * 24, HEIGHT * 24, (60, 50, 40))}
    for s, (w, h, _, _) in sprite_sizes().items():
        shade = 80 + s * 2
        result[s] = (w * 10, h * 10, (shade, 255 - shade, 160))
    return result


def tables(strings):
    return {
        # name parts: rows 0..9 and 10..19 of first names, 20 surnames; part 20 of each names the
        # player (resetAll gives the player name code 660: row 20, name 20)
        'prefixIds': list(range(FIRST_NAMES, FIRST_NAMES + 20)) + [PLAYER_NAME],
        'nameSuffixIds': list(range(SURNAMES, SURNAMES + 20)) + [PLAYER_NAME + 1],
        # film titles by the genre part of a film code
        'filmTitleIds': list(range(FILM_TITLES, FILM_TITLES + 30)),
        # quality of each genre in rooms 1..7
        'genreRoomQuality': [40 + (g * 13 + r * 29) % 61 for g in range(10) for r in range(7)],
        # starting popularity, genre x channel
        'baseGenreStats': [30 + (g * 17 + c * 23) % 41 for g in range(10) for c in range(7)],
        # per channel: minimum scenes, profit cap, minimum quality
        'slotLimits': [3, 60000, 40, 2, 25000, 20, 1, 8000, 0, 2, 15000, 10,
                       3, 40000, 30, 1, 5000, 0, 4, 90000, 60],
        # prices of the ten genre sets
        'setPrices': [1500, 2000, 2500, 3000, 2000, 3500, 4000, 2500, 3000, 5000],
    }
