/*
 * Drives contracts through the engine's commands on one game started once for the class: a first
 * film puts an offer in the message log, commands 140 and 141 select and accept it, and a later
 * film or the clock settles it. Slots are nine ints, read here as penalty, budget, field 2, genre,
 * quality, scenes, room and fame at 0 to 5, 7 and 8. Scenes are seven ints: room at 0, cast from 2
 * and genre at 6. The tests share this state, so each one sets round, acceptedContract and cash
 * itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Contracts: the first offer, the log, accepting, the contract's film and its outcome. */
public class ContractTest {
    private static final int BACKYARD = 7;

    @BeforeClass
    public static void play() {
        Host.newGame();
    }

    private static int player() {
        return ManagerEngine.indexOfSlot(ManagerEngine.playerUnit);
    }

    /** A new film of scenes in a room and genre, each shot with the player and rated. */
    private static void makeFilm(int scenes, int room, int genre) {
        // Field 2 at 1 is what the film tests read as a built room, and field 5 is set to 3 as
        // they also do.
        ManagerEngine.roomRecords[room][2] = 1;
        ManagerEngine.roomRecords[room][5] = 3;
        ManagerEngine.openScreen(13, 309, 1, false);
        // Command 120 on frame 1 of page 309 starts the new film that the scenes below fill.
        ManagerEngine.queueCommand(120, 0, 0, 0);
        for (int s = 0; s < scenes; s++) {
            ManagerEngine.sceneData[s * 7] = room;
            ManagerEngine.sceneData[s * 7 + 6] = genre;
            ManagerEngine.sceneData[s * 7 + 2] = player();
        }
        ManagerEngine.currentScene = 0;
        // Each submitResult rates the current scene. After the last one the film must be finished,
        // which shows as 8 in filmRecords[2].
        for (int s = 0; s < scenes; s++) {
            ManagerEngine.submitResult();
        }
        assertEquals(8, ManagerEngine.filmRecords[2]);
    }

    private static int logEntry() {
        for (int j = 0; j < 10; j++) {
            // The log holds ten entries of two strings each. An entry is an offer when its first
            // string is set and logContracts holds a contract index rather than a negative value.
            if (ManagerEngine.messageLog[j * 2] != null && ManagerEngine.logContracts[j] >= 0) {
                return j;
            }
        }
        throw new AssertionError("no contract in the log");
    }

    @Test
    public void offerAcceptAndDeliver() {
        // Round 0 with no contract held is the case in which the first film yields contract 0.
        ManagerEngine.round = 0;
        ManagerEngine.acceptedContract = -1;
        makeFilm(1, BACKYARD, 0);
        int entry = logEntry();
        assertEquals("the first film brings the first contract", 0, ManagerEngine.logContracts[entry]);

        ManagerEngine.openScreen(13, 308, 1, false);
        // Command 140 selects the log entry and shows its message as string 512.
        ManagerEngine.queueCommand(140, entry, 0, 0);
        assertEquals(ManagerEngine.messageLog[entry * 2], ManagerEngine.lookupStringId(512));
        int budget = ManagerEngine.slotData[1];
        ManagerEngine.cash = 1000;
        // Command 141 pays the budget at once: from 1000 with a budget of 2000, cash becomes 3000.
        // A second 141 while contract 0 is held changes nothing.
        ManagerEngine.queueCommand(141, 0, 0, 0);
        assertEquals(1000 + budget, ManagerEngine.cash);
        assertEquals(0, ManagerEngine.acceptedContract);
        ManagerEngine.queueCommand(141, 0, 0, 0);
        assertEquals("a second accept is refused", 1000 + budget, ManagerEngine.cash);
        assertEquals(ManagerEngine.lookupStringId(489), ManagerEngine.lookupStringId(513));

        // the first contract: two scenes of genre 0 in the backyard
        makeFilm(2, BACKYARD, 0);
        // Two backyard scenes of genre 0 meet contract 0. Cash keeps the budget with no penalty
        // taken, the contract is cleared, and message 98, the met notice, follows 235.
        assertEquals(1000 + budget, ManagerEngine.cash);
        assertEquals(-1, ManagerEngine.acceptedContract);
        assertTrue(ManagerEngine.messages[0].startsWith(ManagerEngine.lookupStringId(235)));
        assertTrue(ManagerEngine.messages[1].startsWith(ManagerEngine.lookupStringId(98)));
    }

    private static void acceptFirstContract() {
        ManagerEngine.round = 0;
        ManagerEngine.acceptedContract = -1;
        ManagerEngine.offerFirstContract();
        ManagerEngine.selectedLogEntry = logEntry();
        ManagerEngine.queueCommand(141, 0, 0, 0);
        assertEquals(0, ManagerEngine.acceptedContract);
    }

    @Test
    public void aFilmInTheWrongGenrePaysThePenalty() {
        acceptFirstContract();
        // Genre 2 in place of the contract's genre 0 costs the penalty from slotData[0] and
        // reports string 99. Only its first 20 characters are compared.
        int penalty = ManagerEngine.slotData[0];
        ManagerEngine.cash = 50000;
        makeFilm(2, BACKYARD, 2);
        assertEquals(50000 - penalty, ManagerEngine.cash);
        assertEquals(-1, ManagerEngine.acceptedContract);
        boolean told = false;
        for (String message : ManagerEngine.messages) {
            told |= message != null && message.startsWith(ManagerEngine.lookupStringId(99).substring(0, 20));
        }
        assertTrue(told);
    }

    @Test
    public void anAcceptedContractThatRunsOutPaysThePenalty() {
        acceptFirstContract();
        int penalty = ManagerEngine.slotData[0];
        ManagerEngine.cash = 50000;
        // With slot field 2 at 1 and the clock at 1, a single updateTick runs the contract out and
        // charges its penalty.
        ManagerEngine.slotData[2] = 1;
        ManagerEngine.gameTime = 1;
        ManagerEngine.updateTick();
        assertEquals(50000 - penalty, ManagerEngine.cash);
        assertEquals(-1, ManagerEngine.acceptedContract);
    }

    @Test
    public void offersStayInTheirRanges() {
        ManagerEngine.acceptedContract = -1;
        // Each round clears field 2 of all five slots before generateContract, then checks the
        // slot it returns: 2 to 6 scenes, quality 8 to 80, a penalty above the budget and a budget
        // of at least 1800.
        for (int round = 1; round < 40; round++) {
            for (int i = 0; i < 5; i++) {
                ManagerEngine.slotData[i * 9 + 2] = 0;
            }
            ManagerEngine.round = round;
            int slot = ManagerEngine.generateContract();
            int base = slot * 9;
            int scenes = ManagerEngine.slotData[base + 5];
            int quality = ManagerEngine.slotData[base + 4];
            assertTrue(scenes >= 2 && scenes <= 6);
            assertTrue(quality <= 80 && quality >= 8);
            assertTrue(ManagerEngine.slotData[base] > ManagerEngine.slotData[base + 1]);
            assertTrue(ManagerEngine.slotData[base + 1] >= 1800);
        }
    }

    @Test
    public void theFirstFailedRuleIsTheOneReported() {
        int[] unit = ManagerEngine.playerUnit;
        ManagerEngine.acceptedContract = 0;
        int[] data = ManagerEngine.slotData;
        // genre 0, quality 50, two scenes, room 7, famous 30
        data[0] = 5000;
        data[3] = 0;
        data[4] = 50;
        data[5] = 2;
        data[7] = BACKYARD;
        data[8] = 30;
        // The same two-scene film, in room 1 with genre 2, is settled five times. acceptedContract
        // is set to 0 before each finishSlot because settling clears it, and each step mends the
        // rule reported before.
        ManagerEngine.resetProduction();
        for (int s = 0; s < 2; s++) {
            ManagerEngine.sceneData[s * 7] = 1;
            ManagerEngine.sceneData[s * 7 + 6] = 2;
            ManagerEngine.sceneData[s * 7 + 2] = player();
        }
        // A rating sum of 10 out of 100 makes a 10% film against the contract's quality of 50.
        ManagerEngine.ratingSum = 10;
        ManagerEngine.maxRatingSum = 100;
        // This clears the seven-bit field at bit 14 of the player's word 11, so the player has 0
        // against the contract's fame of 30.
        unit[11] &= ~(0x7f << 14);
        ManagerEngine.finishSlot();
        assertTrue("fame first", ManagerEngine.messages[0].startsWith(ManagerEngine.lookupStringId(97).substring(0, 20)));

        ManagerEngine.acceptedContract = 0;
        data[8] = 0;
        ManagerEngine.finishSlot();
        assertTrue("then quality", ManagerEngine.messages[0].startsWith(ManagerEngine.lookupStringId(96).substring(0, 20)));

        ManagerEngine.acceptedContract = 0;
        // A sum of 60 out of 100 clears quality 50, leaving genre as the first failure.
        ManagerEngine.ratingSum = 60;
        ManagerEngine.finishSlot();
        assertTrue("then genre", ManagerEngine.messages[0].startsWith(ManagerEngine.lookupStringId(99).substring(0, 20)));

        ManagerEngine.acceptedContract = 0;
        data[3] = 2;
        ManagerEngine.finishSlot();
        assertTrue("then room", ManagerEngine.messages[0].startsWith(ManagerEngine.lookupStringId(100).substring(0, 20)));

        ManagerEngine.acceptedContract = 0;
        // With room 9 the film meets the contract, and cash is unchanged because a met contract
        // charges nothing.
        data[7] = 9;
        int cash = ManagerEngine.cash;
        ManagerEngine.finishSlot();
        assertTrue("met", ManagerEngine.messages[0].startsWith(ManagerEngine.lookupStringId(98)));
        assertEquals(cash, ManagerEngine.cash);
    }
}
