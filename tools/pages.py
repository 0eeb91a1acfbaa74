"""Page scripts: one int list per screen (the helpers below give the word layout of each entry).

A script is found by dispatchToSaved through word 0: state + 1 (0: any state), sub - 200 (0: any
sub), frame (0: any frame); the first match in this list wins, so specific pages come first.
"""
LIST, GRID = 1, 2
RIGHT_SOFT, LEFT_SOFT, FIRE, LEFT, RIGHT, UP, DOWN = 1, 2, 3, 4, 5, 6, 7
NO_ICON = 255
ANY = -1

# game commands (queueCommand) and page keys
EXIT, NEW_GAME_START, RESET_SCORE, SAVE_AND_QUIT = 1, 2, 6, 7
MUSIC, EFFECTS, SOUND_OFF, VOLUME, RESET_ALL, CONFIRMED, CONFIRM, CONTINUE, NEW_GAME, SOUND_ANSWER = \
    14, 15, 16, 17, 18, 19, 20, 22, 23, 24
SELECT, BACK, SLIDER_DOWN, SLIDER_UP = 500, 501, 504, 505

# language ids of the page labels (src/main/lang/en.txt)
L_NEW_GAME, L_CONTINUE, L_HIGH_SCORE, L_SETTINGS, L_RESET, L_EXIT, L_YES, L_NO, L_OK, L_BACK = range(440, 450)
L_SOUND, L_MUSIC, L_EFFECTS, L_OFF, L_VOLUME, L_ENABLE_SOUND, L_RESET_SCORE, L_RESET_SCORE_Q, L_RESET_Q = \
    range(450, 459)
L_RESUME, L_SAVE_AND_QUIT, L_MAIN_MENU, L_GAME_MENU, L_STUDIO = range(459, 464)
L_HIRE, L_ROOMS, L_FILMS, L_RELEASE, L_BUILD, L_UPGRADE, L_DOWNGRADE, L_SELL, L_SETS, L_BUY_SET = range(464, 474)
L_NEW_FILM, L_NEW_SCENE, L_SCENES, L_SHOOT, L_FILMED, L_FIRE, L_COURSE = range(474, 481)
L_GENRE_CHOICE, L_ROOM_CHOICE, L_ACCEPT = 483, 484, 485
L_ACTOR_CHOICE, L_CHANNEL_CHOICE = 490, 491
L_STAFF_FULL, L_BANKRUPT, L_MESSAGE_LOG, L_COURSE_TEXT = 482, 488, 401, 71
ROOM_NAMES = (355, 360, 358, 361, 363, 362, 354, 359, 364)
GENRE_NAMES = (162, 161, 160, 157, 156, 154, 159, 153, 158, 155)

# GameRenderer.handleCommand
CANDIDATE, HIRE, FIRE_STAFF, COURSE, UNIT_PAGE = 102, 103, 104, 105, 106
ROOM, BUILD, UPGRADE, DOWNGRADE, SELL, BUY_SET = 110, 111, 112, 113, 114, 115
NEW_FILM, EDIT_SCENE, GENRE, ROOM_OF_SCENE, NEW_SCENE, CAST_PLACE, CAST = 120, 122, 123, 124, 125, 126, 127
FILM, CHANNEL, SHOOT, FILMED_SCENE = 130, 131, 145, 151
LOG_ENTRY, ACCEPT, GAME_OVER = 140, 141, 150
LABEL0, LABEL1 = 512, 513
DETAILS = 0x2 | 0x4 | 0x8 | 0x20 | 0x40 | 0x80  # element 105: portraits, stats, skills, bars, state, wage


def signed(v):
    v &= 0xffffffff
    return v - (1 << 32) if v & 0x80000000 else v


def page(state, sub, frame, kind, *entries, row=18, gap=4):
    assert 0 <= (sub - 200 if sub >= 200 else 0) < 128 and 0 <= frame < 256, 'sub or frame out of its bits'
    words = [(state + 1) << 7 | (sub - 200 if sub >= 200 else 0) | frame << 15 | kind << 23, row | gap << 10]
    for entry in entries:
        words += entry
    return [signed(w) for w in words]


def element(kind, first=0, second=0, third=0):
    return [1 | kind << 4 | third << 16, first | second << 16]


def command(cmd, label, state=2, icon=NO_ICON, frame=0, param=0, control=0, action=0):
    return [2 | cmd << 4 | state << 21, label << 16 | icon << 8 | frame, param << 16, control | action << 16]


def screen(state, sub, frame, label, on=2, icon=NO_ICON, iframe=0):
    return [3 | (state + 1) << 4 | on << 21, label << 16 | icon << 8 | iframe, 0, frame | sub << 16]


def key(slot, cmd, control=0, on=2, icon=NO_ICON, frame=0):
    return [4 | slot << 4 | control << 12, cmd | on << 12 | frame << 16 | icon << 24]


def margins(top, left, bottom, right):
    return [6 | top << 4 | left << 14, bottom | right << 10]


def spacer():
    return [7, 0]


def heading(label, icon=NO_ICON, frame=0):
    return [8, label | icon << 16 | frame << 24]


def text(label, font=1):
    return [9 | font << 4, label]


def option_group(label, chosen, *options):
    words = [10 | chosen << 4 | 2 << 12, label | NO_ICON << 16]
    for cmd, option_label in options:
        words += [11 | cmd << 12, option_label | NO_ICON << 16]
    return words


def slider(label, cmd, value, low, high, on=2):
    return [13 | high << 4, cmd | on << 12 | label << 16, value << 4, low | NO_ICON << 16]


def colours(back=0x002255, fore=0xFFFFFF):
    return [14 | back << 4, fore]


FRAME = margins(24, 12, 24, 12)


def room_page(r):
    """A room: build it (state 0), upgrade up to level 3 and back to 1, sell it, its sets."""
    return page(13, 320, 10 + r, LIST, colours(), FRAME, heading(ROOM_NAMES[r]),
                element(107, r, 0), element(102), element(107, r, 0), command(BUILD, L_BUILD),
                element(110, r, 3), element(118), element(110, r, 3), command(UPGRADE, L_UPGRADE),
                element(110, r, 1), element(119), element(110, r, 1), command(DOWNGRADE, L_DOWNGRADE),
                element(108, r, 0), element(130), element(108, r, 0), command(SELL, L_SELL),
                *([element(108, 8, 0), screen(13, 321, 1, L_SETS)] if r == 8 else []),
                command(BACK, L_BACK), key(RIGHT_SOFT, BACK))


def scripts():
    return [
        # the confirmation dialog: label 512 is the question, yes runs the command kept by 20
        page(ANY, 202, 2, LIST, colours(), FRAME, text(LABEL0), spacer(),
             command(CONFIRMED, L_YES), command(BACK, L_NO), key(RIGHT_SOFT, BACK)),
        # the message dialog: labels 512 and 513
        page(ANY, 202, 3, LIST, colours(), FRAME, text(LABEL0, 2), text(LABEL1), spacer(),
             command(BACK, L_OK), key(RIGHT_SOFT, BACK), key(FIRE, BACK)),
        # the sound question after loading
        page(2, 0, 0, LIST, colours(), FRAME, heading(L_ENABLE_SOUND), spacer(),
             command(SOUND_ANSWER, L_YES, control=1), command(SOUND_ANSWER, L_NO, control=0)),
        # high score
        page(5, 203, 0, LIST, colours(), FRAME, heading(L_HIGH_SCORE), element(7), spacer(),
             command(CONFIRM, L_RESET_SCORE, control=L_RESET_SCORE_Q, action=RESET_SCORE),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        # settings: the sound choice and the volume
        page(5, 204, 0, LIST, colours(), FRAME, heading(L_SETTINGS),
             option_group(L_SOUND, 2, (MUSIC, L_MUSIC), (EFFECTS, L_EFFECTS), (SOUND_OFF, L_OFF)),
             spacer(), slider(L_VOLUME, VOLUME, 10, 0, 10), command(BACK, L_BACK),
             key(LEFT, SLIDER_DOWN), key(RIGHT, SLIDER_UP), key(RIGHT_SOFT, BACK)),
        # play: a message (labels 512, 513 set before it opens)
        page(12, 301, 108, LIST, colours(), FRAME, text(LABEL0), spacer(), command(BACK, L_OK),
             key(RIGHT_SOFT, BACK), key(LEFT_SOFT, BACK), key(FIRE, BACK)),
        # the game menu (right soft key in play)
        page(13, 301, 0, LIST, colours(), FRAME, heading(L_GAME_MENU), command(BACK, L_RESUME),
             screen(13, 310, 1, L_HIRE), screen(13, 320, 1, L_ROOMS), screen(13, 309, 1, L_FILMS),
             element(127), screen(13, 307, 1, L_RELEASE), screen(13, 308, 1, L_MESSAGE_LOG),
             command(SAVE_AND_QUIT, L_SAVE_AND_QUIT), key(RIGHT_SOFT, BACK)),
        # hiring: the candidates, then the one chosen (candidateRows[candidateIndex])
        page(13, 310, 1, LIST, colours(), FRAME, heading(L_HIRE), element(103), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 310, 2, LIST, colours(), FRAME, element(162, 2, 0, LABEL0), heading(LABEL0),
             element(105, 2, 0, 0x2 | 0x4 | 0x8 | 0x80), element(161, 2, 0, LABEL1), text(LABEL1),
             element(128, 25), text(L_STAFF_FULL), command(HIRE, L_HIRE), command(BACK, L_BACK),
             key(RIGHT_SOFT, BACK)),
        # rooms: the list, then one page a room
        page(13, 320, 1, LIST, colours(), FRAME, heading(L_ROOMS),
             *[command(ROOM, ROOM_NAMES[r], control=r) for r in range(1, 9)],
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        *[room_page(r) for r in range(1, 9)],
        # the sets of the set warehouse (room 8)
        page(13, 321, 1, LIST, colours(), FRAME, heading(L_SETS), element(132), element(142),
             *[entry for g in range(10) for entry in (element(131, g, 0), command(BUY_SET, GENRE_NAMES[g], control=g))],
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        # films: the film in production, new film, scenes, shooting
        page(13, 309, 1, LIST, colours(), FRAME, heading(L_FILMS), element(121),
             element(154), element(133, LABEL1), element(154), text(LABEL1),
             element(139), command(NEW_FILM, L_NEW_FILM),
             element(134, 5), command(NEW_SCENE, L_NEW_SCENE), screen(13, 309, 2, L_SCENES),
             screen(13, 309, 7, L_SHOOT),
             element(163), screen(13, 309, 8, L_FILMED), command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 309, 2, LIST, colours(), FRAME, heading(L_SCENES), element(114, EDIT_SCENE), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        # a scene: genre, room and four cast places (labels from element 115)
        page(13, 309, 3, LIST, colours(), FRAME, element(115), heading(575),
             screen(13, 309, 4, LABEL0), screen(13, 309, 5, LABEL1),
             *[entry for j in range(4) for entry in (element(159, j), command(CAST_PLACE, 514 + j, control=j))],
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 309, 4, LIST, colours(), FRAME, heading(L_GENRE_CHOICE), element(117, 520), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 309, 5, LIST, colours(), FRAME, heading(L_ROOM_CHOICE), element(116, 520), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 309, 6, LIST, colours(), FRAME, heading(L_ACTOR_CHOICE), element(104, CAST, 1), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 309, 7, LIST, colours(), FRAME, heading(L_SHOOT), element(136, 520), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 309, 8, LIST, colours(), FRAME, heading(L_FILMED), element(151, 520), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        # release: the finished films, a film's channels, the result
        page(13, 307, 1, LIST, colours(), FRAME, heading(L_RELEASE), element(122, FILM), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 307, 2, LIST, colours(), FRAME, element(124, LABEL0), text(LABEL0, 0), heading(L_CHANNEL_CHOICE),
             element(125, 520), *[command(CHANNEL, 520 + c, control=c) for c in range(7)],
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 307, 3, LIST, colours(), FRAME, element(126, LABEL0), text(LABEL0), spacer(),
             command(BACK, L_OK, control=2), key(RIGHT_SOFT, BACK, control=2), key(FIRE, BACK, control=2)),
        # the message log and one entry of it (label 512), a contract with Accept
        page(13, 308, 1, LIST, colours(), FRAME, heading(L_MESSAGE_LOG), element(111, LOG_ENTRY), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        page(13, 308, 2, LIST, colours(), FRAME, text(LABEL0), spacer(), element(113), command(ACCEPT, L_ACCEPT),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        # the chart every 9000 ticks, and bankruptcy
        page(12, 311, 0, LIST, colours(), FRAME, element(153, 0, 1), element(147, 1), element(148, LABEL0), text(LABEL0), spacer(),
             command(BACK, L_OK), key(RIGHT_SOFT, BACK), key(FIRE, BACK)),
        page(12, 312, 0, LIST, colours(), FRAME, text(L_BANKRUPT, 2), spacer(), command(GAME_OVER, L_OK),
             key(FIRE, GAME_OVER)),
        # the studio overview (*): the film in production
        page(12, 306, 140, LIST, colours(), FRAME, heading(L_STUDIO), element(121), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        # the unit page of pageUnit: name, details, and for staff the course and Fire
        page(12, 306, 101, LIST, colours(), FRAME, element(106, 0, 0, LABEL0), heading(LABEL0),
             element(105, 0, 0, DETAILS), element(160, 0), text(9),
             element(156, 0, 0, 6), element(145, LABEL1, L_COURSE_TEXT), text(LABEL1), command(COURSE, L_COURSE),
             element(123, 0, 0, 514), command(CONFIRM, L_FIRE, control=514, action=FIRE_STAFF),
             element(146, 0), command(BACK, L_BACK, icon=55), key(RIGHT_SOFT, BACK)),
        # the main menu, whatever its sub
        page(5, 0, 0, LIST, colours(), FRAME, heading(L_MAIN_MENU),
             command(NEW_GAME, L_NEW_GAME),
             element(140), command(CONTINUE, L_CONTINUE),
             screen(5, 203, 0, L_HIGH_SCORE), screen(5, 204, 0, L_SETTINGS),
             command(CONFIRM, L_RESET, control=L_RESET_Q, action=RESET_ALL),
             command(EXIT, L_EXIT)),
    ]
