/*
 * Exercises the room and set rules in one new game, started once before all tests. It covers
 * building a room from its page, upgrading, downgrading and selling it, a bought set arriving
 * after days pass, the quality a room gives, and the daily upkeep. The tests read field 2 of a
 * room record as built and field 5 as its level. Each test writes those fields itself before it
 * acts, because the game state is shared between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rooms and sets: build, upgrade, downgrade, sell, buy a set; their quality and upkeep. */
public class RoomsTest {
    /**
     * Room indexes into roomRecords, roomPrices and genreRoomQuality.
     */
    private static final int BAR = 2;
    private static final int WAREHOUSE = 8;

    @BeforeClass
    public static void play() {
        Host.newGame();
    }

    /** The room's page, opened from the rooms list. */
    private static void openRoom(int room) {
        // Opens the rooms list (state 13, sub 320). Command 110 then picks the room, and the frame
        // becomes 10 plus the room index: 12 for the bar.
        ManagerEngine.openScreen(13, 320, 1, false);
        ManagerEngine.queueCommand(110, room, 0, 0);
        assertEquals(10 + room, ManagerEngine.frameId);
    }

    /** The amount after "label: " in the last text block of the page that shows one. */
    private static int shown(int label) {
        String name = ManagerEngine.lookupStringId(label) + ": ";
        Vector blocks = ManagerEngine.textBlocks;
        int amount = -1;
        // Every line of every block is scanned and the last match wins. For example, "Price: $5000
        // " becomes 5000 once the "$" is dropped and the rest trimmed.
        for (int b = 0; b < blocks.size(); b++) {
            for (String line : (String[]) blocks.elementAt(b)) {
                if (line != null && line.startsWith(name)) {
                    amount = Integer.parseInt(line.substring(name.length()).replace("$", "").trim());
                }
            }
        }
        // The amount starts at -1, so a page without the label fails here instead of returning a
        // bogus number.
        assertTrue("no " + name, amount >= 0);
        return amount;
    }

    @Test
    public void buildUpgradeDowngradeAndSell() {
        short[] bar = ManagerEngine.roomRecords[BAR];
        // Unbuilt at level 0, whatever earlier tests left, so the build starts from nothing.
        bar[2] = 0;
        bar[5] = 0;
        openRoom(BAR);
        int price = shown(112);
        assertEquals(ManagerEngine.roomPrices[BAR], price);

        // One short of the price: command 111 is refused and the cash stays as it was.
        ManagerEngine.cash = price - 1;
        ManagerEngine.queueCommand(111, 0, 0, 0);
        assertEquals("refused without the cash", 0, bar[2]);
        assertEquals(price - 1, ManagerEngine.cash);

        // Building leaves exactly 20000, so the later figures trace each step. Level 2 costs 4000
        // (20000 to 16000) and level 3 costs 10000 (16000 to 6000). Dropping back to level 2 pays
        // back 5000 (6000 to 11000).
        ManagerEngine.cash = price + 20000;
        ManagerEngine.queueCommand(111, 0, 0, 0);
        assertEquals(1, bar[2]);
        assertEquals(1, bar[5]);
        assertEquals(20000, ManagerEngine.cash);
        assertTrue("its door opens", ManagerEngine.isTileWalkable(7 * 24 + 12, 7 * 24 + 12, ManagerEngine.playerUnit));

        ManagerEngine.queueCommand(112, 0, 0, 0);
        assertEquals(2, bar[5]);
        assertEquals(16000, ManagerEngine.cash);
        ManagerEngine.queueCommand(112, 0, 0, 0);
        assertEquals(3, bar[5]);
        assertEquals(6000, ManagerEngine.cash);
        ManagerEngine.queueCommand(113, 0, 0, 0);
        assertEquals(2, bar[5]);
        assertEquals(11000, ManagerEngine.cash);

        // The page is reopened so that label 147 shows the refund for the current level. Selling
        // adds exactly that amount and clears both fields.
        openRoom(BAR);
        int refund = shown(147);
        ManagerEngine.queueCommand(114, 0, 0, 0);
        assertEquals(11000 + refund, ManagerEngine.cash);
        assertEquals(0, bar[2]);
        assertEquals(0, bar[5]);
    }

    @Test
    public void aBoughtSetArrivesAfterItsDays() {
        // The warehouse is built at level 1 and set 4 is not yet owned before the set page (sub
        // 321) opens.
        ManagerEngine.roomRecords[WAREHOUSE][2] = 1;
        ManagerEngine.roomRecords[WAREHOUSE][5] = 1;
        ManagerEngine.ownedSets[4] = false;
        ManagerEngine.cash = 100000;
        ManagerEngine.openScreen(13, 321, 1, false);
        // Command 115 charges setPrices[4] at once, but the set is not owned yet.
        ManagerEngine.queueCommand(115, 4, 0, 0);
        assertEquals(100000 - ManagerEngine.setPrices[4], ManagerEngine.cash);
        assertFalse(ManagerEngine.ownedSets[4]);
        int days = 0;
        while (!ManagerEngine.ownedSets[4] && days++ < 10) {
            // Jumps to the next multiple of 300, for example 650 to 900. The days++ guard allows
            // at most 10 jumps. The asserts then need the delivery counter at 0 and more than one
            // jump taken.
            ManagerEngine.gameTime = (ManagerEngine.gameTime / 300 + 1) * 300;
            GameRenderer.updateWorld();
        }
        assertTrue(ManagerEngine.ownedSets[4]);
        assertEquals(ManagerEngine.setDeliveryDays[4], 0);
        assertTrue(days > 1);
    }

    @Test
    public void qualityFollowsTheLevelAndTheSets() {
        short[] bar = ManagerEngine.roomRecords[BAR];
        bar[2] = 1;
        // Index 3 * 7 + 2 - 1 = 22, read here as genre 3's entry for the bar. Each level scales it
        // by 30, 65 or 100 percent with integer division, so a full value of 50 gives 15, 32 and
        // 50.
        int full = ManagerEngine.genreRoomQuality[3 * 7 + BAR - 1];
        int[] percent = {0, 30, 65, 100};
        for (int level = 1; level <= 3; level++) {
            bar[5] = (short) level;
            assertEquals(full * percent[level] / 100, ManagerEngine.computeQuality(3, BAR));
        }
        bar[2] = 0;
        assertEquals("an unbuilt room gives nothing", 0, ManagerEngine.computeQuality(3, BAR));
        // For the warehouse at level 3 the first argument picks a set: owned set 6 gives 100 and
        // unowned set 7 gives 0.
        ManagerEngine.roomRecords[WAREHOUSE][2] = 1;
        ManagerEngine.roomRecords[WAREHOUSE][5] = 3;
        ManagerEngine.ownedSets[6] = true;
        ManagerEngine.ownedSets[7] = false;
        assertEquals(100, ManagerEngine.computeQuality(6, WAREHOUSE));
        assertEquals(0, ManagerEngine.computeQuality(7, WAREHOUSE));
        // condition 152 fails once the room of its id has a level: ids 4 and 5 name room 3
        ManagerEngine.roomRecords[3][5] = 1;
        // With the room at level 1, both ids give 0. Once the level is back at 0, id 5 gives 1.
        assertEquals(0, ManagerEngine.evaluateCondition(152, 4, 0, 0, null, 0));
        assertEquals(0, ManagerEngine.evaluateCondition(152, 5, 0, 0, null, 0));
        ManagerEngine.roomRecords[3][5] = 0;
        assertEquals(1, ManagerEngine.evaluateCondition(152, 5, 0, 0, null, 0));
    }

    @Test
    public void upkeepCountsTheBuiltRoomsThatCost() {
        // Clears the built field of all nine rooms, so the sum starts at 0.
        for (int room = 0; room < 9; room++) {
            ManagerEngine.roomRecords[room][2] = 0;
        }
        assertEquals(0, ManagerEngine.computeRoomUpkeep());
        ManagerEngine.roomRecords[7][2] = 1;
        assertEquals("room 7 costs no upkeep", 0, ManagerEngine.computeRoomUpkeep());
        ManagerEngine.roomRecords[3][2] = 1;
        // A built field of 8 is counted like 1 here. Each counted room adds its price plus 5000,
        // and the whole sum is divided by 100.
        ManagerEngine.roomRecords[WAREHOUSE][2] = 8;
        assertEquals((ManagerEngine.roomPrices[3] + 5000 + ManagerEngine.roomPrices[WAREHOUSE] + 5000) / 100,
                ManagerEngine.computeRoomUpkeep());
    }
}
