/*
 * Releases finished films and runs the market, chart, events and daily finances through the engine
 * on one game started once for the class. genreStats is ten genres by seven channels, a cell at
 * genre * 7 + channel, holding a popularity that releases and events move. slotLimits has three
 * ints per channel: a profit cap at 1 and a minimum film rating at 2. finishedFilm and market
 * rebuild the state each test reads, since all tests share it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Release, the market, the chart, random events, finances and the end of a game. */
public class MarketTest {
    private static final int CINEMA = 0;

    @BeforeClass
    public static void play() {
        Host.newGame();
    }

    /** Record 0: a finished film of three scenes rated 60, 70 and 80. */
    private static void finishedFilm() {
        // shiftHistory frees record 0, which is written as a finished film: state 8, average 70,
        // and genres 0, 2, 2 rated 60, 70 and 80 in the pairs from word 7.
        ManagerEngine.shiftHistory();
        int[] genres = {0, 2, 2};
        for (int i = 0; i < 3; i++) {
            ManagerEngine.filmRecords[7 + i * 2] = genres[i];
            ManagerEngine.filmRecords[8 + i * 2] = 60 + 10 * i;
        }
        ManagerEngine.filmRecords[0] = 70;
        ManagerEngine.filmRecords[1] = 5 << 6 | 1;
        ManagerEngine.filmRecords[2] = 8;
    }

    private static void market(int popularity) {
        // All 70 cells get one popularity, so the profit does not vary with genre or channel.
        for (int i = 0; i < 70; i++) {
            ManagerEngine.genreStats[i] = popularity;
        }
    }

    @Test
    public void releaseThroughAChannel() {
        finishedFilm();
        market(40);
        ManagerEngine.openScreen(13, 307, 1, false);
        // Command 130 opens the release page on frame 2. String 520 + channel then reads the
        // channel name, the estimate and the share of 60%.
        ManagerEngine.queueCommand(130, 0, 0, 0);
        assertEquals(2, ManagerEngine.frameId);
        int expected = ManagerEngine.computeProfit(0, CINEMA, false, false);
        assertTrue(expected > 0);
        assertEquals("the channel shows its estimate and share",
                ManagerEngine.getChannelName(CINEMA) + ": " + ManagerEngine.estimateProfit(0, CINEMA) + "$ / 60%",
                ManagerEngine.lookupStringId(520 + CINEMA));
        ManagerEngine.cash = 1000;
        // Command 131 releases on the cinema channel. Cash rises by exactly computeProfit's value,
        // and the record keeps channel 0 in word 2, the profit in word 4 and the 60% share in word
        // 6 before the result page, frame 3, opens.
        ManagerEngine.queueCommand(131, CINEMA, 0, 0);
        assertEquals(1000 + expected, ManagerEngine.cash);
        assertEquals(CINEMA, ManagerEngine.filmRecords[2]);
        assertEquals(expected, ManagerEngine.filmRecords[4]);
        assertEquals(60, ManagerEngine.filmRecords[6]);
        assertEquals(0, ManagerEngine.lastReleasedRecord);
        assertEquals("the result page", 3, ManagerEngine.frameId);
        // The release moves genre 0's cinema cell from 40, and it stays below 74.
        assertTrue(ManagerEngine.genreStats[0] < 40 + 17 * 2);
    }

    @Test
    public void theResultsPageShowsTheProductionCost() {
        ManagerEngine.openScreen(13, 309, 1, false);
        ManagerEngine.queueCommand(120, 0, 0, 0);
        // With room 2 built and cash at 100000, the day at tick 300 charges the new film's first
        // cost.
        ManagerEngine.roomRecords[2][2] = 1;
        ManagerEngine.cash = 100000;
        ManagerEngine.gameTime = 300;
        ManagerEngine.updateFinance();
        int cost = 100000 - ManagerEngine.cash;
        assertTrue(cost > 0);
        // the film is finished as submitResult ends one: the next day is no cost of it
        ManagerEngine.filmRecords[7] = 0;
        ManagerEngine.filmRecords[8] = 60;
        ManagerEngine.filmRecords[0] = 60;
        ManagerEngine.filmRecords[2] = 8;
        ManagerEngine.resetProduction();
        ManagerEngine.gameTime = 600;
        ManagerEngine.updateFinance();
        ManagerEngine.openScreen(13, 307, 1, false);
        ManagerEngine.queueCommand(130, 0, 0, 0);
        ManagerEngine.queueCommand(131, CINEMA, 0, 0);
        assertTrue(ManagerEngine.lookupStringId(512).endsWith(ManagerEngine.lookupStringId(232) + ": " + cost + "$"));
    }

    @Test
    public void profitRules() {
        finishedFilm();
        market(50);
        // Channel 6 gives 0 for three scenes. Channel 0 gives 0 once the average is one below its
        // minimum at slotLimits[2].
        int[] limits = ManagerEngine.slotLimits;
        // too few scenes for the channel that needs four: nothing
        assertEquals(0, ManagerEngine.computeProfit(0, 6, false, false));
        // a low quality for a channel's minimum: nothing
        ManagerEngine.filmRecords[0] = limits[0 * 3 + 2] - 1;
        assertEquals(0, ManagerEngine.computeProfit(0, 0, false, false));
        ManagerEngine.filmRecords[0] = 70;
        // The expected value is summed per scene as (1100 + rating * 100 + 100 * half of channel
        // 2's minimum) * popularity / 100. For a rating of 60, a minimum of 40 and popularity 50,
        // that is (1100 + 6000 + 2000) * 50 / 100 = 4550. Above the cap only a quarter of the
        // excess counts, so a raw 20000 against a cap of 12000 gives 14000.
        int raw = 0;
        for (int i = 0; i < 3; i++) {
            raw += ((50 + 3 * 350) + (60 + 10 * i) * 100 + 100 * (limits[2 * 3 + 2] / 2)) * 50 / 100;
        }
        int cap = limits[2 * 3 + 1];
        assertEquals(raw > cap ? cap + (raw - cap) / 4 : raw, ManagerEngine.computeProfit(0, 2, false, false));
        // a release moves the market, every cell kept in 1..99
        market(1);
        ManagerEngine.computeProfit(0, 2, true, false);
        for (int i = 0; i < 70; i++) {
            assertTrue(ManagerEngine.genreStats[i] >= 1 && ManagerEngine.genreStats[i] <= 99);
        }
        market(99);
        ManagerEngine.computeProfit(0, 2, true, false);
        assertTrue(ManagerEngine.genreStats[2 * 7 + 2] < 99);
    }

    @Test
    public void theChartAtTick9150() {
        // updateChart acts at tick 9150. With bestScore 0 it stays on sub-screen 201; otherwise it
        // opens 311 with chartQuality set from bestScore. A score of 60 from two films ranks 20 to
        // 29, and 100 from three ranks first.
        ManagerEngine.openScreen(12, 201, 1, false);
        ManagerEngine.bestScore = 0;
        ManagerEngine.gameTime = 9150;
        ManagerEngine.instance.updateChart();
        assertEquals("no film, no chart", 201, ManagerEngine.subScreen);
        ManagerEngine.bestScore = 60;
        ManagerEngine.bestCount = 2;
        ManagerEngine.instance.updateChart();
        assertEquals(311, ManagerEngine.subScreen);
        assertEquals(60, ManagerEngine.chartQuality);
        assertTrue(ManagerEngine.chartRank >= 20 && ManagerEngine.chartRank <= 29);
        ManagerEngine.bestScore = 100;
        ManagerEngine.bestCount = 3;
        ManagerEngine.instance.updateChart();
        assertEquals("film of the year", 1, ManagerEngine.chartRank);
        // After command 501, tick 9151 brings no chart.
        ManagerEngine.queueCommand(501, 0, 0, 0);
        ManagerEngine.gameTime = 9151;
        ManagerEngine.subScreen = 201;
        ManagerEngine.instance.updateChart();
        assertEquals(201, ManagerEngine.subScreen);
    }

    @Test
    public void theSixEvents() {
        market(50);
        // Event 0 drops one genre on every channel from 50 to 36 or below, and event 4 lifts one
        // to 64 or above.
        ManagerEngine.runEvent(0);
        int lowRow = -1;
        for (int genre = 0; genre < 10; genre++) {
            boolean low = true;
            for (int c = 0; c < 7; c++) {
                low &= ManagerEngine.genreStats[genre * 7 + c] <= 50 + 6 - 20;
            }
            if (low) {
                lowRow = genre;
            }
        }
        assertTrue("one genre falls on every channel", lowRow >= 0);
        market(50);
        ManagerEngine.runEvent(4);
        boolean highRow = false;
        for (int genre = 0; genre < 10; genre++) {
            boolean high = true;
            for (int c = 0; c < 7; c++) {
                high &= ManagerEngine.genreStats[genre * 7 + c] >= 50 - 6 + 20;
            }
            highRow |= high;
        }
        assertTrue("one genre rises on every channel", highRow);

        ManagerEngine.tax = 100;
        // Event 1 zeroes the tax only while room 2 is built.
        ManagerEngine.roomRecords[2][2] = 0;
        ManagerEngine.runEvent(1);
        assertEquals("no tax break without the bar", 100, ManagerEngine.tax);
        ManagerEngine.roomRecords[2][2] = 1;
        ManagerEngine.runEvent(1);
        assertEquals(0, ManagerEngine.tax);


        ManagerEngine.nextCandidateRefresh = -1;
        ManagerEngine.bestScore = 50;
        ManagerEngine.openScreen(13, 310, 1, false);
        int[] unit = ManagerEngine.spawnUnit(0);
        // Every other staff member in places 1 to 24 is fired, so events 3 and 2 can land only on
        // the new unit. randomStaffIndex goes back to -1 before each roll.
        for (int i = 1; i < 25; i++) {
            if (ManagerEngine.activeIndices[i] >= 0 && ManagerEngine.unitRecords[ManagerEngine.activeIndices[i]] != unit) {
                GameRenderer.fire(ManagerEngine.unitRecords[ManagerEngine.activeIndices[i]]);
            }
        }
        // the card is drawn among all 24 places, so it takes some rolls to hit the one member
        for (int roll = 0; roll < 2000 && (unit[10] >> 23 & 0x7f) != 20; roll++) {
            ManagerEngine.randomStaffIndex = -1;
            ManagerEngine.runEvent(3);
        }
        // Event 3 set the seven-bit field at bit 23 of word 10 to 20. Event 2 below sets word 11's
        // low field and the field at bit 13 of word 9 to 100.
        assertEquals(20, unit[10] >> 23 & 0x7f);
        for (int roll = 0; roll < 2000 && (unit[11] & 0x7f) != 100; roll++) {
            ManagerEngine.randomStaffIndex = -1;
            ManagerEngine.runEvent(2);
        }
        assertEquals(100, unit[11] & 0x7f);
        assertEquals(100, unit[9] >> 13 & 0x7f);

        // With set 7 the only one owned, event 5 removes it.
        for (int g = 0; g < 10; g++) {
            ManagerEngine.ownedSets[g] = g == 7;
        }
        ManagerEngine.runEvent(5);
        assertFalse("the only set is stolen", ManagerEngine.ownedSets[7]);
        GameRenderer.fire(unit);
    }

    @Test
    public void aDayOfFinancesThenBankruptcy() {
        ManagerEngine.gameTime = 600;
        // With room 3 built, a day at tick 600 takes room upkeep plus wages from cash, so 10000
        // drops by exactly those costs.
        ManagerEngine.roomRecords[3][2] = 1;
        ManagerEngine.cash = 10000;
        int costs = ManagerEngine.computeRoomUpkeep() + ManagerEngine.computeWages();
        assertTrue(costs > 0);
        ManagerEngine.updateFinance();
        assertEquals(10000 - costs, ManagerEngine.cash);

        // In debt, 100 more is charged on -1000, so cash ends at -1100 minus the costs.
        ManagerEngine.cash = -1000;
        ManagerEngine.updateFinance();
        assertEquals("interest on the debt", -1000 - costs - 100, ManagerEngine.cash);

        ManagerEngine.initHighScores();
        ManagerEngine.highScores[0] = 0;
        ManagerEngine.totalEarnings = 9000;
        // At -6000 the day opens sub-screen 312. Command 150 then returns to state 5 and stores
        // totalEarnings plus the day's cash minus 1000 as high score 0.
        ManagerEngine.cash = -6000;
        ManagerEngine.updateFinance();
        assertEquals(312, ManagerEngine.subScreen);
        ManagerEngine.queueCommand(150, 0, 0, 0);
        assertEquals(5, ManagerEngine.gameState);
        int tally = 9000 + ManagerEngine.cash - 1000;
        assertEquals(tally, ManagerEngine.highScores[0]);
        ManagerEngine.highScores[0] = 0;
        // loadStats reads the score back after it was zeroed, which shows it was saved.
        ManagerEngine.loadStats();
        assertEquals("saved", tally, ManagerEngine.highScores[0]);
    }
}
