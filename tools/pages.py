"""Page scripts: one int list per screen (SCRIPTS.md has the word layout).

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
LABEL0, LABEL1 = 512, 513
DETAILS = 0x2 | 0x40  # element 105: portraits and description


def signed(v):
    v &= 0xffffffff
    return v - (1 << 32) if v & 0x80000000 else v


def page(state, sub, frame, kind, *entries, row=18, gap=4):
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
             command(SAVE_AND_QUIT, L_SAVE_AND_QUIT), key(RIGHT_SOFT, BACK)),
        # the studio overview (*): the film in production
        page(12, 306, 140, LIST, colours(), FRAME, heading(L_STUDIO), element(121), spacer(),
             command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        # the unit page of primaryRow: name and details
        page(12, 306, 101, LIST, colours(), FRAME, element(106, 0, 0, LABEL0), heading(LABEL0),
             element(105, 0, 0, DETAILS), spacer(), command(BACK, L_BACK), key(RIGHT_SOFT, BACK)),
        # the main menu, whatever its sub
        page(5, 0, 0, LIST, colours(), FRAME, heading(L_MAIN_MENU),
             command(NEW_GAME, L_NEW_GAME),
             element(140), command(CONTINUE, L_CONTINUE),
             screen(5, 203, 0, L_HIGH_SCORE), screen(5, 204, 0, L_SETTINGS),
             command(CONFIRM, L_RESET, control=L_RESET_Q, action=RESET_ALL),
             command(EXIT, L_EXIT)),
    ]
