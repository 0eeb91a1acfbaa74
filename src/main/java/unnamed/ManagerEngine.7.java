package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Scoring, slot bookkeeping, finances, random events and card evaluation of the engine.
// Helpers used here, such as lookupStringId, randomInt, getSlot and the message methods,
// are declared elsewhere in this class.
public class ManagerEngine extends MIDlet {

    public static int[] colorTable;
    public static int[] stateTable;
    public static int filledSlots;
    public static int selectedIndex;
    public static int[] slotData2 = new int[70];
    public static int currentSlot;
    public static int cursorIndex;
    public static int lastMax;
    public static int inputMask;
    public static boolean gameActive;
    public static boolean[] flagSlots = new boolean[10];
    public static boolean autoPlaying;
    public static boolean dispatchActive;
    public static int currentRound;
    public static int cursor;
    public static int idleTicks = 0;
    public static boolean paused;
    public static int[] slotLimits;
    public static int[] gameHistory = new int[135];
    public static int menuIndex;
    public static int phase;
    public static int bestScore;
    public static int bestRound;
    public static int bestCount;
    // Popularity per genre (row) and distribution channel (column), 10 x 7
    public static int[] genreStats = new int[70];
    public static int[] indexTable;
    public static int[] valueTable;
    public static int eventOutcome = 0;
    public static int dayCount;
    public static int scrollOffset;
    public static int menuOffset;
    public static int menuCount;
    public static int dialogState;
    public static int dialogTimer;
    public static int selectionIndex;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static int[] defaultRows;
    public static int[][] unitTable = new int[130][30];
    public static short[][] buildingGrid;
    public static String[] roomNames;
    public static int shopCount;
    public static int[][] rankTable = new int[3][4];
    public static String[] messageLines = new String[20];
    private static int[][] offsetTable;
    public static int gameTime;
    public static byte[] resourceData;
    public static String[][] textTable = null;
    public static byte[] settings;
    public static short[] shortTable = new short[66];
    public static Graphics screenGraphics;
    public static int cash;
    public static int tax;
    public static boolean[] flagValues = new boolean[10];
    public static final int[] sellCosts = { 0, 1500, 2500, 20000, 8000, 2000, 1500, 1500, 30000, 0, 0, 0 };
    public static int randomCardIndex = 0;
    public static Class gameClass;

    /**
     * Finds the genre row and the distribution column with the highest summed popularity. Only a
     * strictly greater sum replaces the leader, so ties keep the lower index and an all-zero table
     * reports index 0.
     */
    public static final void showStats(int slot) {
        int genreId = 0;
        int max = 0;
        for (int i = 0; i < 10; i++) {
            int score = 0;
            for (int j = 0; j < 7; j++) {
                score += genreStats[i * 7 + j];
            }
            if (score > max) {
                max = score;
                genreId = i;
            }
        }
        int distId = 0;
        max = 0;
        for (int i = 0; i < 7; i++) {
            int score = 0;
            for (int j = 0; j < 10; j++) {
                score += genreStats[j * 7 + i];
            }
            if (score > max) {
                max = score;
                distId = i;
            }
        }
        String s = (new StringBuffer()).append(lookupStringId(227)).append("\n\n").toString();
        s = (new StringBuffer()).append((new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(81)).toString()).append(": ").toString()).append(distName(distId)).append("\n\n").toString();
        s = (new StringBuffer()).append((new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(82)).toString()).append(": ").toString()).append(genreName(genreId)).append("\n").toString();
        // A negative slot shows only the overall leaders. Records whose status is 8 or 9 also skip
        // the per-genre breakdown.
        if (slot >= 0) {
            int d = gameHistory[2 + slot * 27];
            if (d >= 0 && d != 8 && d != 9) {
                s = (new StringBuffer()).append(s).append("\n").toString();
                s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(57)).toString()).append(":\n\n").toString();
                s = (new StringBuffer()).append((new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(124)).toString()).append(": ").toString()).append(distName(d)).append("\n").toString();
                // Each genre is listed once, even if several entries of the record share it.
                int[] seen = new int[10];
                for (int i = 0; i < 10; i++) {
                    int g = gameHistory[7 + (0 + i * 2) + slot * 27];
                    if (g >= 0 && seen[g] < 1) {
                        seen[g]++;
                        s = (new StringBuffer()).append(s).append(genreName(g)).toString();
                        // The shown percentage is 100 minus the popularity, so a popularity of 30
                        // prints as 70%.
                        s = (new StringBuffer()).append((new StringBuffer()).append(s).append(" = ").toString()).append(100 - genreStats[g * 7 + d]).toString();
                        s = (new StringBuffer()).append(s).append("%\n").toString();
                    }
                }
            }
        }
        addLogEntry(lookupStringId(226), s, -1);
    }

    public static final int estimateProfit(int slot, int room) {
        return computeProfit(slot, room, false, true);
    }

    /**
     * Each history record holds 27 ints. Word 0 is the quality, word 1 the round and word 2 the
     * status (8 is finished, 9 is fresh). Words 7+2i and 8+2i hold the genre and rating of entry
     * i. When flag1 is set, a neutral popularity of 50 is used instead of the table, so no market
     * data affects the estimate.
     */
    public static final int computeProfit(int slot, int room, boolean flag, boolean flag1) {
        int profit = 0;
        int quality = gameHistory[0 + slot * 27];
        int filled = 0;
        for (int i = 0; i < 10; i++) {
            if (gameHistory[7 + (0 + i * 2) + slot * 27] >= 0) {
                filled++;
            }
        }

        if (quality < 1) {
            quality = 1;
        }
        // Returns nothing unless the record has at least the room's minimum entry count (limit
        // word 0) and at least its minimum quality (limit word 2).
        if (filled < slotLimits[room * 3 + 0] || quality < slotLimits[room * 3 + 2]) {
            return 0;
        }
        int numSlots = slotLimits[room * 3 + 0];
        for (int i = 0; i < 10; i++) {
            int genre = gameHistory[7 + (0 + i * 2) + slot * 27];
            int roomEntry = gameHistory[7 + (1 + i * 2) + slot * 27];
            if (genre >= 0 && genre < 10) {
                int stat;
                if (flag1) {
                    stat = 50;
                } else {
                    stat = genreStats[genre * 7 + room];
                }
                if (stat < 1) {
                    stat = 1;
                }
                if (stat > 100) {
                    stat = 100;
                }
                int unitQuality = filled;
                if (filled > numSlots + 2) {
                    unitQuality = numSlots + 2;
                }
                // Worked example with numSlots 3, filled 4, rating 60, limit word 2 of 5 and
                // popularity 50: (50 + 4*350 + 60*100 + 100*2) * 50 / 100 = 3825 for that entry.
                // Filled entries beyond numSlots+2 add nothing further.
                profit += ((50 + unitQuality * 350) + roomEntry * 100 + 100 * (slotLimits[room * 3 + 2] / 2)) * stat / 100;
            }
        }

        // Profit above the room cap counts only a quarter. For example, a cap of 10000 and a raw
        // profit of 14000 yield 11000.
        int limit = slotLimits[room * 3 + 1];
        if (profit > limit) {
            profit = limit + (profit - limit) / 4;
        }
        // The real payout changes the market. Each released genre adds 2 to 17 random cells and
        // takes 2 from its own row and from the room's column. Afterwards every cell is clamped to
        // 1..99.
        if (flag) {
            for (int i = 0; i < 10; i++) {
                int genre = gameHistory[7 + (0 + i * 2) + slot * 27];
                if (genre >= 0) {
                    for (int j = 0; j < 17; j++) {
                        genreStats[randomInt(70)] += 2;
                    }
                    for (int j = 0; j < 7; j++) {
                        genreStats[genre * 7 + j] -= 2;
                    }
                    for (int j = 0; j < 10; j++) {
                        genreStats[j * 7 + room] -= 2;
                    }
                }
            }
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 7; j++) {
                    int val = genreStats[i * 7 + j];
                    if (val < 1) {
                        val = 1;
                    }
                    if (val > 99) {
                        val = 99;
                    }
                    genreStats[i * 7 + j] = val;
                }
            }
        }
        return profit;
    }

    public static final void clearSlot2(int idx) {
        for (int i = 0; i < 7; i++) {
            slotData2[idx * 7 + i] = -1;
        }
    }

    public static final void resetGame() {
        filledSlots = 0;
        selectedIndex = 0;
        currentSlot = -1;
        inputMask = -1;
        gameActive = false;
        for (int i = 0; i < 10; i++) {
            clearSlot2(i);
        }
    }

    /**
     * Finds the first of the four newest records that is not finished (status 8) and shifts the
     * records before it one place older, overwriting it. Record 0 is then blanked and marked fresh
     * (status 9).
     */
    public static final void shiftHistory() {
        int base = 4;
        for (int i = 0; i < 4; i++) {
            if (gameHistory[2 + i * 27] != 8) {
                base = i;
                break;
            }
        }

        for (int e = base; e > 0; e--) {
            for (int d = 0; d < 26; d++) {
                gameHistory[d + e * 27] = gameHistory[d + (e - 1) * 27];
            }
        }
        for (int i = 0; i < 26; i++) {
            gameHistory[i] = -1;
        }
        gameHistory[2] = 9;
    }

    public static final void clearSelection() {
        if (currentSlot >= 0 && flagSlots[currentSlot]) {
            activateUnit(slotData2[currentSlot * 7 + 0]);
            drawUnits();
        }
        cursor = 0;
        autoPlaying = false;
    }

    /**
     * Each card can add at most 475 quality points. Worked example: four cards worth 950 out of
     * 1900 give 50 + 4*2 = 58. With a computeQuality of 70, the result is (58*2 + 70) / 3 = 62,
     * capped at 100.
     */
    public static final int rateSlot(int si) {
        int bid = slotData2[si * 7 + 0];
        int cardQuality = 0;
        int maxQuality = 0;
        int count = 0;
        int level = slotData2[si * 7 + 6];
        for (int j = 2; j <= 5; j++) {
            int[] card = getSlot(slotData2[si * 7 + j]);
            if (card == null) {
                continue;
            }
            count++;
            int quality = ScreenPanel.getSkill(card, level) + (card[9] >> 20 & 0x7f) + (card[10] >> 0 & 0x7f) + 10 + (card[10] >> 23 & 0x7f) + (card[11] >> 14 & 0x7f);
            if (quality < 1) {
                quality = 1;
            }
            cardQuality += quality;
            maxQuality += 475;
        }

        int quality = 100 * cardQuality / maxQuality + count * 2;
        int q2 = computeQuality(level, bid);
        int result = (quality * 2 + q2) / 3;
        if (result > 100) {
            result = 100;
        }
        return result;
    }

    public static final void accumulateScore() {
        if (currentSlot < 0)
            return;
        cursorIndex = rateSlot(currentSlot);
        lastMax = 100;
        filledSlots += cursorIndex;
        selectedIndex += lastMax;
    }

    public static final void unequipSlot(boolean flag) {
        if (currentSlot < 0)
            return;
        // Building 8 is tracked in buildingGrid rather than as a unit, so its availability flag is
        // set back to 1.
        if (slotData2[currentSlot * 7 + 0] != 8) {
            markUnitIdle(slotData2[currentSlot * 7 + 0]);
        } else {
            buildingGrid[slotData2[currentSlot * 7 + 0]][2] = 1;
        }
        for (int i = 2; i <= 5; i++) {
            int[] card = getSlot(slotData2[currentSlot * 7 + i]);
            if (card == null) {
                continue;
            }
            if (flag) {
                // Bits 14..20 of card[11] rise by 2. They are masked back to 7 bits, so a value
                // above 127 wraps.
                int success = (card[11] >> 14 & 0x7f) + 2;
                card[11] &= ~0x1fc000;
                card[11] |= (success & 0x7f) << 14;
                ScreenPanel.raiseSkill(card, slotData2[currentSlot * 7 + 6], 1);
            }
            ScreenPanel.setAssigned(card, false);
        }

        idleTicks = 0;
    }

    /**
     * Returns the first eligible slot that has a flag set. Without one, it returns the last
     * eligible slot, or -1 if none has a positive id, a level of 0 or more and no rating yet in
     * record 0.
     */
    public static final int findNextSlot() {
        int result = -1;
        for (int i = 0; i < 10; i++) {
            if (slotData2[i * 7 + 0] > 0 && slotData2[i * 7 + 6] >= 0 && gameHistory[7 + (1 + i * 2) + 0] < 0) {
                result = i;
                if (flagSlots[i]) {
                    return i;
                }
            }
        }
        return result;
    }

    public static final void submitResult() {
        if (currentSlot < 0) {
            return;
        }
        // The slot's level and rating are stored in record 0 before the cards are released,
        // because unequipSlot changes card stats that rateSlot reads.
        gameHistory[7 + (0 + currentSlot * 2) + 0] = slotData2[currentSlot * 7 + 6];
        gameHistory[7 + (1 + currentSlot * 2) + 0] = rateSlot(currentSlot);
        unequipSlot(true);
        currentSlot = findNextSlot();
        if (currentSlot < 0) {
            filledSlots = 0;
            selectedIndex = 0;
            int cnt = 0;
            for (int i = 0; i < 10; i++) {
                if (gameHistory[7 + (0 + i * 2) + 0] >= 0) {
                    int d = gameHistory[7 + (1 + i * 2) + 0];
                    filledSlots += d;
                    selectedIndex += 100;
                    cnt++;
                }
            }

            // The final score is the average rating of the rated entries. For example, ratings of
            // 80 and 60 give 140*100/200 = 70. At least the entry just written counts, so the
            // divisor is nonzero.
            filledSlots = 100 * filledSlots / selectedIndex;
            selectedIndex = 100;
            gameHistory[0] = filledSlots;
            gameHistory[2] = 8;
            gameHistory[1] = currentRound;
            if (dispatchActive) {
                finishSlot();
                dispatchActive = false;
            }
            String s = (new StringBuffer()).append(lookupStringId(235)).append("\n").toString();
            s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(282)).toString()).append(": ").toString();
            s = (new StringBuffer()).append(s).append(describeEntry(currentRound)).append("\n").toString();
            s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(267)).toString()).append(": ").toString();
            s = (new StringBuffer()).append(s).append(filledSlots).append("%\n").toString();
            // Using >= lets a later equal score replace the earlier best round.
            if (filledSlots >= bestScore) {
                bestScore = filledSlots;
                bestRound = currentRound;
                bestCount = cnt;
            }
            pushMessage(s);
            claimFlag(421);
            // phase advances only once every slot of the record is done. resetGame then clears all
            // slot assignments.
            phase++;
            resetGame();
        } else if (currentSlot >= 0 && flagSlots[currentSlot]) {
            clearSelection();
        } else if (!paused) {
            showTimedMessage(lookupStringId(303), 3, true);
        }
    }

    public static final void updateGame() {
        if (!gameActive)
            return;
        if (currentSlot < 0) {
            showTimedMessage(lookupStringId(302), 3, false);
        } else if (!flagSlots[currentSlot]) {
            if (!paused)
                showTimedMessage(lookupStringId(303), 3, false);
        } else if ((defaultRows[15] & 0x7fffffff) == 82 && defaultRows[4] != 5) {
            showTimedMessage(replaceToken(lookupStringId(301), "<room>", roomNames[slotData2[currentSlot * 7 + 0]]), 3, false);
        } else if (autoPlaying) {
            // Autoplay advances every 5 game ticks. Steps 1..7 spawn effects and drain 4 from the
            // low 7 bits of card[11], floored at 0. Step 8 submits the result. The sound plays on
            // cursor 0, 2 and 4.
            if (gameTime % 5 == 0) {
                if ((cursor & 1) == 0 && cursor < 5 && settings[3] == 1) {
                    playSound(7, 0);
                }
                cursor++;
                if (cursor < 8) {
                    for (int i = 2; i <= 5; i++) {
                        int[] card = getSlot(slotData2[currentSlot * 7 + i]);
                        if (card != null) {
                            spawnRandomUnit(card[0], card[1], 0, randomInt(4) + 10);
                            int orig = card[11] >> 0 & 0x7f;
                            int dec = orig - 4;
                            if (dec < 0) {
                                dec = 0;
                            }
                            if (dec > 100) {
                                dec = 100;
                            }
                            card[11] &= ~0x7f;
                            card[11] |= (dec & 0x7f) << 0;
                        }
                    }

                } else {
                    submitResult();
                    autoPlaying = false;
                    refreshView();
                }
            }
        } else if (isReadyToFinish()) {
            autoPlaying = true;
            accumulateScore();
        }
    }

    public static final boolean allCardsMatch() {
        for (int i = 2; i <= 5; i++) {
            int[] card = getSlot(slotData2[currentSlot * 7 + i]);
            if (card != null && card[21] != slotData2[currentSlot * 7 + 0]) {
                return false;
            }
        }

        return true;
    }

    /**
     * idleTicks counts only calls made while a slot is selected, so at least 10 such calls must
     * pass. Every card must then have state 5 and sit in the slot's unit.
     */
    public static final boolean isReadyToFinish() {
        if (currentSlot < 0) {
            return false;
        }
        if (++idleTicks < 10) {
            return false;
        }
        for (int i = 2; i <= 5; i++) {
            int[] card = getSlot(slotData2[currentSlot * 7 + i]);
            if (card != null && (card[4] != 5 || card[21] != slotData2[currentSlot * 7 + 0])) {
                return false;
            }
        }

        return true;
    }

    public static final int evaluateCard(int[] d) {
        // defaultRows is an identity sentinel for an empty card and is worth nothing.
        if (d == defaultRows) {
            return 0;
        }
        int val = 100;
        val += (d[9] >> 20 & 0x7f) * 10 + (d[10] >> 0 & 0x7f) * 10 + (d[11] >> 14 & 0x7f) * 15;
        for (int i = 0; i < 10; i++) {
            val += ScreenPanel.getSkill(d, i) * 5;
        }
        return val;
    }

    /**
     * Each built shop of type 2..6 or 8 yields 1% of its sell cost plus 5000. For type 3 that is
     * (20000+5000)/100 = 250 per finance tick.
     */
    public static final int computeBonus() {
        int profit = 0;
        for (int i = 0; i < shopCount; i++) {
            if (buildingGrid[i][2] == 0) {
                continue;
            }
            switch (i) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                profit = profit + sellCosts[i] + 5000;
                break;
            case 7:
            default:
                break;
            }
        }

        profit = 1 * profit / 100;
        return profit;
    }

    /**
     * Each active unit contributes 3% of the 16-bit field at bits 7..22 of word 10. A value of
     * 1000 gives 30.
     */
    public static final int computeRevenue() {
        int revenue = 0;
        for (int i = 0; i < 25; i++) {
            int uid = activeIndices[i];
            int[] unit = getSlot(uid);
            if (unit != null) {
                int val = unit[10] >> 7 & 0xffff;
                revenue += 3 * val / 100;
            }
        }

        return revenue;
    }

    /**
     * This is positive only when cash is negative: 10% of the debt, so -2000 gives 200. The caller
     * adds it to the amount passed to applyUpkeep.
     */
    public static final int computeDebtInterest() {
        int interest = 0;
        interest = 10 * (0 - cash) / 100;
        return interest;
    }

    public static final void updateFinance() {
        // Finances settle once every 300 game ticks.
        if (gameTime % 300 != 0) {
            return;
        }
        int revenue = computeBonus() + computeRevenue();
        if (cash < 0) {
            revenue += computeDebtInterest();
        }
        applyUpkeep(revenue);
        // A warning appears below 50 cash. Below -5000 the loss dialog also opens.
        if (cash < 50) {
            String s = (new StringBuffer()).append(lookupStringId(229)).append("\n").toString();
            s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(112)).toString()).append(": ").toString();
            s = (new StringBuffer()).append(s).append(revenue).append("$\n").toString();
            s = (new StringBuffer()).append((new StringBuffer()).append(s).append(lookupStringId(3)).toString()).append(": ").toString();
            s = (new StringBuffer()).append(s).append(cash).append("$").toString();
            showTimedMessage(s, 0, false);
            if (cash < -5000) {
                if (settings[3] == 1) {
                    InputHandler.playTrack(20);
                }
                openDialog(12, 312, 0, false);
            }
        }
    }

    public static int killCount = 0;
    public static boolean debugMode = false;

    public final void updateChart() {
        // The chart runs at tick 150 of every 9000-tick cycle, but not on the very first one.
        if (gameTime % 9000 != 150 || gameTime <= 150) {
            return;
        }
        if (bestScore >= 1) {
            killCount = bestScore;
            if (debugMode) {
                eventOutcome = 1;
                debugMode = false;
            } else if (bestScore >= 98 && bestCount >= 3) {
                if (bestScore >= 100) {
                    eventOutcome = 1;
                } else {
                    eventOutcome = 1 + randomInt(100 - (bestScore - 1));
                }
            } else {
                int tmp = 50 - bestScore / 2 + randomInt(10);
                if (tmp < 2) {
                    tmp = 2;
                }
                if (tmp > 60) {
                    tmp = 60;
                }
                eventOutcome = tmp;
            }
            if (eventOutcome == 1 && settings[3] == 1) {
                InputHandler.playTrack(19);
            }
            openDialog(12, 311, 0, false);
        }
    }

    public static final int[] eventChances = { 30, 50, 8, 12, 30, 50 };

    public static final void runRandomEvents() {
        // Events start after tick 5100 and roll every 300 ticks. Each of the six fires
        // independently when randomInt(chance) returns 0, so smaller entries in eventChances fire
        // more often.
        if (gameTime < 5100 || gameTime % 300 != 0) {
            return;
        }
        // Resetting the index lets pickRandomCard choose a card at most once per roll, because it
        // draws only while the index is negative.
        randomCardIndex = -1;
        for (int i = 0; i < 6; i++) {
            int chance = eventChances[i];
            if (randomInt(chance) == 0) {
                runEvent(i);
            }
        }
    }

    public static int[][] slotTable = new int[6][30];
    public static int[] activeIndices = new int[25];
    public static int cardCount = 0;
    public static boolean locked = false;

    public static final int[] pickRandomCard(String s) {
        int[] card = null;
        // A card is drawn only when more than one is active. Index 0 of activeIndices is never
        // chosen.
        if (randomCardIndex < 0 && cardCount > 1) {
            for (; randomCardIndex < 0; randomCardIndex = randomInt(24) + 1) {
                ;
            }
            int cardId = activeIndices[randomCardIndex];
            card = getSlot(cardId);
            if (card != null) {
                pushMessage(replaceToken(s, "<name>", buildFullName(card[9] >> 1 & 0xfff)));
            }
        }
        return card;
    }

    public static final void runEvent(int event) {
        switch (event) {
        case 0:
            int genre = randomInt(10);
            int dist = randomInt(7);
            String s = replaceToken(lookupStringId(140), "<genre>", genreName(genre));
            s = replaceToken(s, "<dist>", distName(dist));
            for (int i = 0; i < genreStats.length; i++) {
                int d = genreStats[i] + (2 + randomInt(5));
                if (d < 0) {
                    d = 0;
                }
                genreStats[i] = d;
            }

            for (int i = 0; i < 7; i++) {
                int d = genreStats[i * 7 + genre] - (20 + randomInt(20));
                if (d < 0) {
                    d = 0;
                }
                genreStats[i * 7 + genre] = d;
            }

            for (int i = 0; i < 10; i++) {
                int d = genreStats[dist * 7 + i] - (20 + randomInt(20));
                if (d < 0) {
                    d = 0;
                }
                genreStats[dist * 7 + i] = d;
            }

            pushMessage(s);
            break;

        case 1:
            // The tax is cleared only while building 2 exists.
            if (tax > 0 && buildingGrid[2][2] != 0) {
                pushMessage(lookupStringId(138));
                tax = 0;
            }
            break;

        case 2:
            int[] card = pickRandomCard(lookupStringId(137));
            if (card != null) {
                // These masks set three 7-bit fields to 100: bits 13..19 of word 9, bits 0..6 of
                // word 11 and bits 23..29 of word 10.
                card[9] &= ~0xfe000;
                card[9] |= 0xc8000;
                card[11] &= ~0x7f;
                card[11] |= 0x64;
                card[10] &= 0xc07fffff;
                card[10] |= 0x32000000;
            }
            break;

        case 3:
            card = pickRandomCard(lookupStringId(136));
            if (card != null) {
                // These are the same three fields as the previous case, each set to 20.
                card[9] &= ~0xfe000;
                card[9] |= 0x28000;
                card[11] &= ~0x7f;
                card[11] |= 0x14;
                card[10] &= 0xc07fffff;
                card[10] |= 0xa000000;
            }
            break;

        case 4:
            for (int i = 0; i < genreStats.length; i++) {
                int d = genreStats[i] - (2 + randomInt(5));
                if (d < 0) {
                    d = 0;
                }
                genreStats[i] = d;
            }

            genre = randomInt(10);
            dist = randomInt(7);
            s = replaceToken(lookupStringId(139), "<genre>", genreName(genre));
            s = replaceToken(s, "<dist>", distName(dist));
            for (int i = 0; i < 7; i++) {
                int d = genreStats[i * 7 + genre] + (20 + randomInt(20));
                if (d > 100) {
                    d = 100;
                }
                genreStats[i * 7 + genre] = d;
            }

            for (int i = 0; i < 10; i++) {
                int d = genreStats[dist * 7 + i] + (20 + randomInt(20));
                if (d > 100) {
                    d = 100;
                }
                genreStats[dist * 7 + i] = d;
            }

            pushMessage(s);
            break;

        case 5:
            boolean any = false;
            // This checks that at least one flag is set, so the retry loop below terminates.
            // Exactly one set flag is cleared.
            for (int i = 0; i < flagValues.length; i++) {
                if (flagValues[i] || any) {
                    any = true;
                }
            }

            if (!any) {
                break;
            }
            do {
                genre = randomInt(10);
            } while (!flagValues[genre]);
            pushMessage(replaceToken(lookupStringId(141), "<set>", String.valueOf(genreName(genre))));
            flagValues[genre] = false;
            break;
        }
    }

}
