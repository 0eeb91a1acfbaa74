/*
 * Plans, shoots and rates scenes through the engine's commands and rule checks, on one game
 * started once for the class. planScene and newFilm go through page 309 as a player would. status
 * fills scene 0 directly and asks buildStatusText, where null means the scene may be shot. Film
 * records are 27 ints: average at 0, code at 1 and state at 2 (9 in progress, 8 finished), then
 * genre and rating pairs from 7 and 8 for ten scenes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Films: a new film, planning scenes, shooting them, and the rules that rate them. */
public class FilmTest {
    private static final int OFFICE = 1;

    @BeforeClass
    public static void play() {
        Host.newGame();
    }

    private static int player() {
        return ManagerEngine.indexOfSlot(ManagerEngine.playerUnit);
    }

    /** A new film from the films page, then a scene planned through the scene pages. */
    private static void planScene(int genre, int room, int... cast) {
        // Command 125 starts a scene and must land on frame 3; 123 and 124 then set its genre and
        // room.
        ManagerEngine.openScreen(13, 309, 1, false);
        ManagerEngine.queueCommand(125, 0, 0, 0);
        assertEquals(3, ManagerEngine.frameId);
        ManagerEngine.queueCommand(123, genre, 0, 0);
        ManagerEngine.queueCommand(124, room, 0, 0);
        for (int j = 0; j < cast.length; j++) {
            // Each cast place is picked from frame 3 reopened: 126 chooses place j and 127 puts
            // the staff index there.
            ManagerEngine.openScreen(13, 309, 3, false);
            ManagerEngine.queueCommand(126, j, 0, 0);
            ManagerEngine.queueCommand(127, cast[j], 0, 0);
        }
    }

    private static void newFilm() {
        ManagerEngine.openScreen(13, 309, 1, false);
        ManagerEngine.queueCommand(120, 0, 0, 0);
    }

    @Test
    public void aFilmFromNewToFinished() {
        ManagerEngine.bestScore = 0;
        // a finished film before it, rated in its tenth scene
        ManagerEngine.filmRecords[2] = 8;
        ManagerEngine.filmRecords[26] = 50;
        newFilm();
        assertTrue(ManagerEngine.filmInProgress);
        assertEquals(9, ManagerEngine.filmRecords[2]);
        assertEquals(ManagerEngine.currentFilmCode, ManagerEngine.filmRecords[1]);
        // The new record's ten scene pairs, words 7 to 26, all start at -1.
        for (int w = 7; w < 27; w++) {
            assertEquals(-1, ManagerEngine.filmRecords[w]);
        }
        assertEquals("the tenth rating moved with its film", 50, ManagerEngine.filmRecords[27 + 26]);

        planScene(0, OFFICE);
        int scene = ManagerEngine.currentScene;
        // With no cast, the status names place 1 with string 296. Once place 0 holds the player,
        // the status is null.
        assertEquals(ManagerEngine.lookupStringId(291) + "\n\n" + ManagerEngine.lookupStringId(369) + " 1: "
                + ManagerEngine.lookupStringId(296), ManagerEngine.getStatusMessage(scene));
        ManagerEngine.queueCommand(126, 0, 0, 0);
        ManagerEngine.queueCommand(127, player(), 0, 0);
        assertNull("ready", ManagerEngine.getStatusMessage(scene));
        assertEquals(1, ManagerEngine.sceneCount);

        // shoot it: the player is in the office already, the autoplay rates the scene
        ManagerEngine.queueCommand(145, scene, 0, 0);
        assertEquals(201, ManagerEngine.subScreen);
        assertTrue(ManagerEngine.sceneStarted[scene]);
        // Command 145 put the scene on sub-screen 201. The loop ticks until the film is finished,
        // capped at 300 ticks, so a stalled shoot fails on the asserts instead of hanging.
        int ticks = 0;
        while (ManagerEngine.filmRecords[2] != 8 && ticks++ < 300) {
            Host.tick(1);
        }
        int rating = ManagerEngine.filmRecords[8 + scene * 2];
        assertEquals(8, ManagerEngine.filmRecords[2]);
        assertEquals(0, ManagerEngine.filmRecords[7 + scene * 2]);
        assertTrue(rating > 0 && rating <= 100);
        // With one rated scene, the film's average in word 0 equals that rating, and bestScore
        // rises to it from 0.
        assertEquals("the average of one scene", rating, ManagerEngine.filmRecords[0]);
        assertEquals(rating, ManagerEngine.bestScore);
        assertEquals(0, ManagerEngine.playerUnit[4]);
        assertEquals("the office is a built room again", 1, ManagerEngine.roomRecords[OFFICE][2]);
    }

    /** Two staff of the given genders with a skill in every genre. */
    private static int[] staff(int... genders) {
        // Each hire opens page 310 with nextCandidateRefresh at -1 before spawnUnit(0). Bit 0 of
        // word 9 is then replaced by the given gender, and every genre skill is set to 20.
        ManagerEngine.bestScore = 50;
        int[] cast = new int[genders.length];
        for (int i = 0; i < genders.length; i++) {
            ManagerEngine.nextCandidateRefresh = -1;
            ManagerEngine.openScreen(13, 310, 1, false);
            int[] unit = ManagerEngine.spawnUnit(0);
            unit[9] = unit[9] & ~1 | genders[i];
            for (int genre = 0; genre < 10; genre++) {
                GameRenderer.setSkill(unit, genre, 20);
            }
            cast[i] = ManagerEngine.indexOfSlot(unit);
        }
        return cast;
    }

    private static String status(int genre, int room, int... cast) {
        // Returns the first failing rule's text for scene 0 of a fresh film, or null when every
        // rule passes.
        GameRenderer.newFilm();
        ManagerEngine.filmInProgress = true;
        ManagerEngine.sceneData[6] = genre;
        ManagerEngine.sceneData[0] = room;
        for (int j = 0; j < cast.length; j++) {
            ManagerEngine.sceneData[2 + j] = cast[j];
        }
        return ManagerEngine.buildStatusText(0, true);
    }

    @Test
    public void genreRulesForTheCast() {
        int[] staff = staff(0, 0, 1, 1);
        for (int room = 1; room < 8; room++) {
            ManagerEngine.roomRecords[room][2] = 1;
            ManagerEngine.roomRecords[room][5] = 3;
        }
        int stage = 5;
        // Staff 0 and 1 share gender 0, and staff 2 and 3 gender 1. Action and horror take any
        // cast, a documentary takes only one member, and war takes only one gender, else string
        // 291 followed by 295.
        assertNull("action: anyone", status(0, stage, staff[0]));
        assertNull("horror: anyone", status(6, stage, staff[0], staff[2]));
        assertNull("documentary: one", status(1, stage, staff[0]));
        assertNotNull("documentary: not two", status(1, stage, staff[0], staff[1]));
        assertNull("war: all alike", status(3, stage, staff[0], staff[1]));
        assertEquals(ManagerEngine.lookupStringId(291) + ManagerEngine.lookupStringId(295), status(3, stage, staff[0], staff[2]));
        assertNull(status(5, stage, staff));
        // the room takes no more cast than its size: its fourth place is dropped
        status(5, 3, staff);
        // Room 3 holds fewer than four, so its fourth place, sceneData[5], is set to -1.
        assertEquals(-1, ManagerEngine.sceneData[5]);
        // An unbuilt room 5 reports string 298. With no genre (-1), room 8 reports 288 ahead of
        // any genre rule.
        ManagerEngine.roomRecords[stage][2] = 0;
        assertEquals(ManagerEngine.lookupStringId(298), status(0, stage, staff[0]));
        assertEquals("the set warehouse before a genre", ManagerEngine.lookupStringId(288), status(-1, 8, staff[0]));
        // The four hires are fired again through GameRenderer.fire.
        for (int unit : staff) {
            GameRenderer.fire(ManagerEngine.getSlot(unit));
        }
    }

    @Test
    public void ratingsAndTheNextScene() {
        int[] staff = staff(0);
        int[] actor = ManagerEngine.getSlot(staff[0]);
        ManagerEngine.roomRecords[4][2] = 1;
        ManagerEngine.roomRecords[4][5] = 3;
        status(2, 4, staff[0]);
        // The card adds the genre-2 skill, four seven-bit fields from words 9, 10 and 11, and 10.
        int card = GameRenderer.getSkill(actor, 2) + (actor[9] >> 20 & 0x7f) + (actor[10] & 0x7f) + 10
                + (actor[10] >> 23 & 0x7f) + (actor[11] >> 14 & 0x7f);
        // Worked example: a card of 475 scales to 100, plus 2 is 102, doubled is 204; adding a
        // room quality of 50 gives 254, which over 3 is 84 in integer division, below the cap of
        // 100.
        int expected = Math.min(100, ((100 * card / 475 + 2) * 2 + ManagerEngine.computeQuality(2, 4)) / 3);
        assertEquals(expected, ManagerEngine.rateSlot(0));

        // the next scene: a committed one first, else the last planned one without a rating
        ManagerEngine.shiftHistory();
        // After shiftHistory, scenes 1 to 3 are planned in room 4 with genre 2 and none is rated,
        // so the last one, 3, comes next. A started scene 2 goes first, but once it has a rating
        // and is no longer started, 3 is next again.
        for (int s = 1; s <= 3; s++) {
            ManagerEngine.sceneData[s * 7] = 4;
            ManagerEngine.sceneData[s * 7 + 6] = 2;
        }
        assertEquals(3, ManagerEngine.findNextSlot());
        ManagerEngine.sceneStarted[2] = true;
        assertEquals(2, ManagerEngine.findNextSlot());
        ManagerEngine.filmRecords[8 + 2 * 2] = 50;
        ManagerEngine.sceneStarted[2] = false;
        assertEquals(3, ManagerEngine.findNextSlot());
        GameRenderer.fire(actor);
    }
}
