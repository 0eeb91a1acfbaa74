package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet {
    private static final byte MAX_GENRES = 10;
    private static final int ROLE_PRODUCER = 1;

    public static final int[] valueTable = new int[30];
    public static int[] itemValues;
    public static int progressDone;
    public static int progressTotal;
    public static int[] slotData2 = new int[70];
    public static int sceneCount;
    public static int currentSlot;
    public static int currentMemberSlot;
    public static boolean filmInProgress;
    public static boolean[] sceneFilmed = new boolean[10];
    public static boolean showExtraInfo;
    public static int currentFilmId;
    public static int[] releaseData = new int[135];
    public static int currentRelease;
    public static int bestScore;
    public static int bestRound;
    public static int pendingValue;
    public static int[] memberStats = new int[70];
    public static int eventOutcome = 0;
    public static int bestCount = 0;
    public static int[][] slotTable = new int[6][30];
    public static int[] activeIndices = new int[25];
    public static long[] slotTimes = new long[25];
    public static int filledSlots = 0;
    public static int selectedIndex = 0;
    public static int dispatchActive = 0;
    public static int[] selectionIds = new int[10];
    public static boolean optionEnabled = false;
    public static int menuIndex = 0;
    public static String pendingText = null;
    public static int[] itemRecord;
    public static int clipWidth = 0;
    public static int[] menuCommands;
    public static int clipLeft;
    public static int clipRight;
    public static int[][] genreData = new int[130][30];
    public static short[][] buildingGrid;
    public static long[] timestamps;
    public static String[] roomNames;
    public static int currentBuilding = -1;
    public static int[][] layoutGrid = new int[3][4];
    public static String[] textSlots = new String[5];
    public static int[] messageTimes = new int[10];
    public static String[] eventLog = new String[20];
    private static int[][] lookupTable;
    public static int time;
    public static byte[] rawData;
    public static String[][] textTable = (String[][]) null;
    public static final Font[] fonts = new Font[3];
    public static int textOffset = 0;
    public static Font defaultFont = null;
    public static boolean[] eventFlags = new boolean[66];
    public static Image backgroundImage;
    public static int[] selectedRecord;
    public static int[] pendingCounts = new int[10];
    public static boolean[] itemOwned = new boolean[10];
    public static final int[] buildingPrices = {0, 1500, 2500, 20000, 8000, 2000, 1500, 1500, 30000, 0, 0, 0};
    public static int extraInfoIndex;

    public static void applyCommand(int command, int node, int val, int action, int[] cmds,
            int cmdsOffset) {
        int[] args;
        switch (command) {
            case 102: {
                // The price is the full listed amount, and upkeep is 1% of it. For a price of
                // 2500, upkeep is 25.
                int price = buildingPrices[currentBuilding] * 100 / 100;
                int upkeep = buildingPrices[currentBuilding] * 1 / 100;
                showMessage(lookupStringId(62) + "\n" + lookupStringId(353) + ": " + roomNames[currentBuilding]
                        + "\n" + lookupStringId(112) + ": " + price + "$\n" + lookupStringId(350)
                        + ": " + upkeep + "$", fonts[1]);
                break;
            }
            case 103: {
                // regenerate the candidates once the timer passes the next refresh point
                if (time > dispatchActive) {
                    // The next regeneration happens 150 time units later. Until then, reopening
                    // this menu re-lists the same slotTable entries without rerolling them.
                    dispatchActive = time + 150;
                    // With no best score there are no candidates, and the menu falls through to
                    // the empty-list entry 25/310.
                    if (bestScore > 0) {
                        filledSlots = randomInt(4) + 2;
                        // Keeps selectedIndex + filledSlots below 25. For example, with
                        // selectedIndex 22 and 5 slots drawn, filledSlots becomes 2. If
                        // selectedIndex is 24 or more the value goes negative, and the next check
                        // clamps it to 0.
                        if (selectedIndex + filledSlots >= 25) {
                            filledSlots = 24 - selectedIndex;
                        }

                        if (filledSlots < 0) {
                            filledSlots = 0;
                        }

                    } else {
                        filledSlots = 0;
                    }

                    for (int i = 0; i < slotTable.length; i++) {
                        resetSlot(slotTable[i]);
                    }

                    // filledSlots is at most 5, so it never exceeds the 6 rows of slotTable. All
                    // rows are reset first so that stale candidates do not survive.
                    for (int i = 0; i < filledSlots; i++) {
                        int[] areaData = slotTable[i];
                        areaData[3] = 2;
                        int flags = randomInt(2);
                        // Forcing the flag to the slot index guarantees that when at least two
                        // slots are generated, one of each kind appears.
                        if (i < 2) {
                            flags = i;
                        }

                        int cost = randomInt(5 + bestScore);

                        // About 10 in 128 draws get an extra cost boost, scaled by bestScore.
                        if ((randomBits() & 0x7f) < 10) {
                            cost += randomInt(bestScore + 1) + 5;
                        }

                        // values are packed into bit fields of the record
                        int starCount = 90 < (cost > 0 ? cost : 0) ? 90 : cost > 0 ? cost : 0;
                        areaData[11] &= ~0x1fc000;
                        areaData[11] |= (starCount & 0x7f) << 14;

                        // Each arm of this clamp calls randomInt again, so the value that is
                        // tested and the value that is stored are separate draws. The result is
                        // still always between 0 and 90.
                        int popularity = 90 < (randomInt(20) + starCount > 0 ? randomInt(20) + starCount : 0) ? 90
                                : randomInt(20) + starCount > 0 ? randomInt(20) + starCount : 0;
                        // The mask 0xf80fffff clears bits 20..26, matching the 7-bit popularity
                        // field shifted by 20.
                        areaData[9] &= 0xf80fffff;
                        areaData[9] |= (popularity & 0x7f) << 20;

                        // As with popularity, every reference draws a fresh random number, so the
                        // stored speed is not the value that was compared against 90 or 0. It
                        // stays within 0..90 and fits the 7-bit field at bits 0..6 of word 10.
                        int speed = 90 < (randomInt(20 + starCount) > 0 ? randomInt(20 + starCount) : 0) ? 90
                                : randomInt(20 + starCount) > 0 ? randomInt(20 + starCount) : 0;
                        areaData[10] &= ~0x7f;
                        areaData[10] |= (speed & 0x7f) << 0;

                        int bonus = randomInt(6) * 2;
                        if (flags == 1) {
                            areaData[5] = 6;
                            areaData[6] = 15 + bonus;
                        } else {
                            areaData[5] = 10 + randomInt(2) + 0;
                            areaData[6] = 16 + bonus;
                        }

                        for (int j = 0; j < MAX_GENRES; j++) {
                            int rating = randomInt(5 + (starCount / 2));

                            // Ratings below 5 are zeroed, so most genres start unrated unless
                            // starCount is high.
                            if (rating < 5) {
                                rating = 0;
                            }

                            ScreenPanel.setField(areaData, j, rating);
                        }

                        // The loop runs starCount/20 + 3 times, overwriting random genres with
                        // higher ratings. For example, starCount 45 gives 5 overwrites. The same
                        // genre may be hit more than once.
                        for (int j = starCount / 20 + 2; j >= 0; j--) {
                            ScreenPanel.setField(areaData, randomInt(MAX_GENRES), 10 + randomInt(20 + (starCount / 2)));
                        }

                        // Bit 0 of word 9 is the flag also read by cases 105 and 146. Only 0 or 1
                        // is kept here.
                        areaData[9] &= ~1;
                        areaData[9] |= (flags & 1) << 0;
                        // The code is chosen from the flag, so the flag must be stored before or
                        // alongside it. The flag for the first two slots is forced to 0 and 1.
                        int code = pickUniqueCode(flags);
                        // Bits 1..12 of word 9 hold a 12-bit code. Every reader extracts it with
                        // (x >> 1 & 0xfff) and passes it to buildFullName, so moving this field
                        // would break all name labels.
                        areaData[9] &= ~0x1ffe;
                        areaData[9] |= (code & 0xfff) << 1;
                        int v = 25 + randomInt(50);
                        // The mask 0xc07fffff clears bits 23..29 for a value in 25..74, which
                        // always fits in 7 bits.
                        areaData[10] &= 0xc07fffff;
                        areaData[10] |= (v & 0x7f) << 23;
                        v = 25 + randomInt(50);
                        areaData[11] &= ~0x7f;
                        areaData[11] |= (v & 0x7f) << 0;
                        v = 25 + randomInt(50);
                        areaData[9] &= ~0xfe000;
                        areaData[9] |= (v & 0x7f) << 13;
                        // The record is evaluated only after every other field is written, because
                        // evaluateCard reads the finished record. Its result goes in bits 7..22 of
                        // word 10, which case 161 reads back as the cash figure.
                        v = evaluateCard(areaData);
                        // ~0x7fff80 clears bits 7..22, the 16-bit field. A value above 0xffff
                        // would be truncated by the mask.
                        areaData[10] &= ~0x7fff80;
                        areaData[10] |= (v & 0xffff) << 7;
                    }
                }

                if (filledSlots > 0) {
                    for (int i = 0; i < filledSlots; i++) {
                        setLabel(512 + i, buildFullName(slotTable[i][9] >> 1 & 0xfff));
                        args = new int[] { 4195938, ((512 + i) << 16) | (slotTable[i][6] << 8) | 0, 0, 0 | i };

                        menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                    }

                    break;
                }

                args = new int[] { 25, 310 };
                menuCommands = insertCommands(menuCommands, args, cmdsOffset);

                break;
            }
            case 104: {
                int role = -1;

                if (currentSlot >= 0) {
                    // Each slot takes 7 ints in slotData2: [0] is the building, [2..5] the four
                    // member styles, [6] the genre/role. slotData2 holds 10 slots.
                    role = slotData2[(currentSlot * 7) + 6];
                }

                // Two identical passes decide the state for each entry. The first pass lists
                // state-1 entries and the second lists state-2 ones, so disabled and enabled rows
                // stay grouped. The state logic must stay identical in both loops.
                for (int i = 0; i < 25; i++) {
                    if (activeIndices[i] >= 0) {
                        int styleIndex = activeIndices[i];
                        int[] genreData = ManagerEngine.genreData[styleIndex];
                        int state = 1;

                        // Outside the producer role, every entry is state 2. In the producer role,
                        // an entry also needs a rating of at least 1 in the slot's role field.
                        if ((val != ROLE_PRODUCER) || (role < 0) || ScreenPanel.getField(genreData, role) >= 1) {
                            state = 2;
                        }

                        if (val == ROLE_PRODUCER) {
                            for (int j = 0; j < 4; j++) {
                                int style = slotData2[(currentSlot * 7) + (2 + j)];

                                // A style already assigned to another member position of the same
                                // slot is forced back to state 1, which prevents duplicate
                                // assignment. The member's own position is exempt.
                                if ((currentMemberSlot != j) && (style == styleIndex)) {
                                    state = 1;
                                }
                            }
                        }

                        if (state == 1) {
                            args = new int[] { 0 | (state << 21) | 0 | (node << 4) | 2,
                                    ((512 + i) << 16) | (genreData[6] << 8) | 0, 0, 0 | styleIndex };

                            menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                            setLabel(512 + i, buildFullName(genreData[9] >> 1 & 0xfff));
                        }
                    }
                }

                for (int i = 0; i < 25; i++) {
                    if (activeIndices[i] >= 0) {
                        int styleIndex = activeIndices[i];
                        int[] genreData = ManagerEngine.genreData[styleIndex];
                        int state = 1;

                        if ((val != ROLE_PRODUCER) || (role < 0) || ScreenPanel.getField(genreData, role) >= 1) {
                            state = 2;
                        }

                        if (val == ROLE_PRODUCER) {
                            for (int j = 0; j < 4; j++) {
                                int style = slotData2[(currentSlot * 7) + (2 + j)];

                                if ((currentMemberSlot != j) && (style == styleIndex)) {
                                    state = 1;
                                }
                            }
                        }

                        if (state == 2) {
                            args = new int[] { 0 | (state << 21) | 0 | (node << 4) | 2,
                                    ((512 + i) << 16) | (genreData[6] << 8) | 0, 0, 0 | styleIndex };

                            menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                            setLabel(512 + i, buildFullName(genreData[9] >> 1 & 0xfff));
                        }
                    }
                }

                // Only the producer variant gets the extra trailing command.
                if (val == ROLE_PRODUCER) {
                    args = new int[] { 0x400000 | (node << 4) | 2, 20264706, 0, 130 };

                    menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                }

                break;
            }
            case 105:
                itemRecord = selectRows(node, val);
                clipWidth = clipRight - clipLeft;

                wrapText(buildFullName(itemRecord[9] >> 1 & 0xfff), fonts[0], clipWidth, 0);

                textOffset = 0;
                defaultFont = fonts[1];

                addLine(lookupStringId(365) + ":");
                addLine(lookupStringId(189) + ":");
                addLine(lookupStringId(220) + ":");

                if ((itemRecord[9] >> 0 & 1) == 0) {
                    addLine(lookupStringId(400) + ":");
                } else {
                    addLine(lookupStringId(399) + ":");
                }

                addLine(lookupStringId(142) + ":");
                addLine(lookupStringId(230) + ":");
                addLine(lookupStringId(223) + ":");
                addLine(lookupStringId(130) + ":");

                // menuIndex marks where the header lines end, so later text can be appended after
                // them.
                menuIndex = textOffset;

                for (int j = 0; j < 10; j++) {
                    selectionIds[j] = j;
                }

                // When flag 0x10 is set, selectionIds is bubble-sorted so that genres with higher
                // ratings come first. Equal ratings keep their order.
                if ((action & 0x10) != 0) {
                    boolean swapped = true;

                    while (swapped) {
                        swapped = false;

                        for (int j = 0; j < 9; j++) {
                            if (ScreenPanel.getField(itemRecord, selectionIds[j]) < ScreenPanel.getField(itemRecord,
                                    selectionIds[j + 1])) {
                                int temp = selectionIds[j];
                                selectionIds[j] = selectionIds[j + 1];
                                selectionIds[j + 1] = temp;
                                swapped = true;
                            }
                        }
                    }
                }

                break;
            case 106:
                setLabel(action, buildFullName(selectRows(node, val)[9] >> 1 & 0xfff));

                break;
            case 111: {
                int count = 0;
                int prevCost = -1;

                // list the log entries in ascending order of their times
                for (int i = 0; i < 10; i++) {
                    // If no larger time remains, minCost stays at MAX_VALUE. Later passes then
                    // match nothing unless an entry's time equals MAX_VALUE.
                    int minCost = Integer.MAX_VALUE;

                    for (int j = 0; j < 10; j++) {
                        int cost = messageTimes[j];

                        // eventLog holds pairs: the even index is the presence marker and the odd
                        // index is the text shown.
                        if ((eventLog[j * 2] != null) && (cost > prevCost) && (cost < minCost)) {
                            minCost = cost;
                        }
                    }

                    prevCost = minCost;

                    for (int j = 0; j < 10; j++) {
                        if ((eventLog[j * 2] != null) && (prevCost == messageTimes[j])) {
                            setLabel(512 + j, eventLog[j * 2 + 1]);
                            args = new int[] { 0x400000 | (node << 4) | 2,
                                    (512 + j) << 16 | 0x3700 | 0x2a,
                                    0, 0 | j };

                            menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                            count++;
                        }
                    }
                }

                // An empty log still produces one placeholder entry.
                if (count == 0) {
                    args = new int[] { 25, 313 };
                    menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                }

                break;
            }
            case 114:
                for (int i = 9; i >= 0; i--) {
                    // A slot is listed only when it has a building id above 0 and a genre of 0 or
                    // more. The loop runs from 9 down, presumably because insertCommands places
                    // each new command at the same offset, so the final order comes out reversed.
                    if ((slotData2[(i * 7) + 0] > 0) && (slotData2[(i * 7) + 6] >= 0)) {
                        int cardId = slotData2[(i * 7) + 0];
                        int genre = slotData2[(i * 7) + 6];

                        setLabel(512 + i, lookupStringId(369) + " " + (i + 1) + ": "
                                + roomNames[cardId] + ", " + describeGenre(genre));

                        args = new int[] { 0x400000 | (node << 4) | 2,
                                (512 + i) << 16 | 0x3700 | 0x1c,
                                0, 0 | i };

                        menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                    }
                }

                break;
            case 115: {
                int genre = slotData2[(currentSlot * 7) + 6];

                if (genre >= 0) {
                    setLabel(512, lookupStringId(152) + ": " + describeGenre(genre));
                } else {
                    setLabel(512, describeGenre(genre));
                }

                int card = slotData2[(currentSlot * 7) + 0];

                if (card >= 0) {
                    setLabel(513, lookupStringId(353) + ": " + roomNames[card]);
                } else {
                    setLabel(513, lookupStringId(318));
                }

                for (int i = 0; i < 4; i++) {
                    String label;

                    int styleIndex = slotData2[(currentSlot * 7) + (2 + i)];

                    if (styleIndex >= 0) {
                        int[] area = genreData[styleIndex];
                        label = lookupStringId(4) + ": " + buildFullName(area[9] >> 1 & 0xfff);
                    } else {
                        label = lookupStringId(309);
                    }

                    setLabel(514 + i, label);
                }

                setLabel(575, lookupStringId(369) + " " + (currentSlot + 1));

                break;
            }
            case 116: {
                // These are pairs of building type and string id. Only building types whose grid
                // column 2 is non-zero are offered.
                int[] buildingId = { 8, 364, 1, 360, 7, 359, 2, 358, 3, 361, 4, 363, 5, 362, 6, 354 };

                for (int i = buildingId.length / 2 - 1; i >= 0; i--) {
                    int buildingType = buildingId[(i * 2) + 0];

                    if (buildingGrid[buildingType][2] != 0) {
                        int quality = computeQuality(slotData2[(currentSlot * 7) + 6], buildingType);
                        int cost = encodedLength(buildingType);

                        setLabel(node + i,
                                lookupStringId(buildingId[(i * 2) + 1]) + " (" + quality + "%, " + cost + " "
                                + lookupStringId(6) + ")");
                        args = new int[] { 4196290,
                                (node + i) << 16 | 0x3700 | 0x13,
                                0, 0 | buildingType };

                        menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                    }
                }

                break;
            }
            case 117: {
                // These are triples of member type, string id and frame. The loop index i is used
                // as the genre field index when skilled records are counted, so the table order
                // must match the field order.
                int[] crewTable = { 0, 162, 53, 1, 161, 54, 2, 160, 55, 3, 157, 56, 4, 156, 57, 5, 154, 58, 6, 159,
                        59, 7, 153, 60, 8, 158, 61, 9, 155, 62 };

                // first pass adds the disabled entries, second pass the enabled ones
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = crewTable.length / 3 - 1; i >= 0; i--) {
                        int memberType = crewTable[i * 3];
                        int frame = crewTable[i * 3 + 2];
                        int building = slotData2[(currentSlot * 7) + 0];
                        boolean usable = false;

                        // A member type is shown only if it has a non-zero quality for at least
                        // one of building types 1..7.
                        for (int j = 1; j < 8; j++) {
                            if (computeQuality(memberType, j) > 0) {
                                usable = true;
                            }
                        }

                        if (usable) {
                            if (building >= 0) {
                                int quality = computeQuality(memberType, building);
                                setLabel(node + i, lookupStringId(crewTable[i * 3 + 1]) + " (" + quality + "%)");
                            } else {
                                setLabel(node + i, lookupStringId(crewTable[i * 3 + 1]));
                            }

                            int skilled = 0;

                            for (int j = 0; j < 25; j++) {
                                int[] record = findRecord(activeIndices[j]);

                                if (record != null && ScreenPanel.getField(record, i) >= 1) {
                                    skilled++;
                                }
                            }

                            boolean enabled = true;

                            switch (i) {
                                case 0:
                                case 1:
                                case 6:
                                    break;
                                // Index 5 needs at least 4 skilled records. It falls through into
                                // the general rule of at least 2, which is then redundant for it.
                                // Indices 0, 1 and 6 are always enabled.
                                case 5:
                                    if (skilled < 4) {
                                        enabled = false;
                                    }
                                    // falls through
                                default:
                                    if (skilled < 2) {
                                        enabled = false;
                                    }
                                    break;
                            }

                            int state = enabled ? 2 : 1;

                            // Adds the entry only in its own pass: disabled entries in pass 0,
                            // enabled ones in pass 1.
                            if ((pass == 1) == enabled) {
                                args = new int[] { 0 | (state << 21) | 0 | 0x7b0 | 2,
                                        (node + i) << 16 | 0x3700 | frame << 0, 0, 0 | memberType };

                                menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                            }
                        }
                    }
                }

                break;
            }
            case 118: {
                int amount = 0;

                // Levels other than 1 and 2 leave the amount at 0.
                if (buildingGrid[currentBuilding][5] == 1) {
                    amount = 4000;
                }

                if (buildingGrid[currentBuilding][5] == 2) {
                    amount = 10000;
                }

                showMessage(lookupStringId(76) + "\n" + lookupStringId(353) + ": " + roomNames[currentBuilding]
                        + "\n" + lookupStringId(112) + ": " + amount, fonts[1]);

                break;
            }
            case 119: {
                int amount = 0;

                // Levels other than 2 and 3 leave the amount at 0.
                if (buildingGrid[currentBuilding][5] == 2) {
                    amount = 2000;
                }

                if (buildingGrid[currentBuilding][5] == 3) {
                    amount = 5000;
                }

                showMessage(lookupStringId(67) + "\n" + lookupStringId(353) + ": " + roomNames[currentBuilding]
                        + "\n" + lookupStringId(147) + ": " + amount + "$", fonts[1]);

                break;
            }
            case 121: {
                String s;

                if (filmInProgress && sceneCount > 0) {
                    int filmed = 0;

                    for (int i = 0; i < 10; i++) {
                        if (slotData2[(i * 7) + 0] > 0 && slotData2[(i * 7) + 6] >= 0
                                && releaseData[7 + (1 + i * 2) + 0] >= 0) {
                            filmed++;
                        }
                    }

                    String s1 = describeEntry(currentFilmId) + "\n" + lookupStringId(234) + ": "
                            + filmed + "/" + sceneCount + "\n" + lookupStringId(267) + ": ";
                    String s2;

                    // Guards the percentage against division by zero. With 3 of 8 done, 3*100/8
                    // shows as 37%.
                    if (progressTotal > 0) {
                        s2 = s1 + progressDone * 100 / progressTotal;
                    } else {
                        s2 = s1 + "0";
                    }

                    s = s2 + "%";

                    if (showExtraInfo && extraInfoIndex >= 0) {
                        s = s + "\n\n" + lookupStringId(95) + ":\n" + composeDetails(extraInfoIndex, false) + "\n";
                    }
                } else {
                    s = lookupStringId(317);
                }

                showMessage(s, fonts[1]);

                break;
            }
            case 122: {
                int count = 0;

                for (int i = 4; i >= 0; i--) {
                    // releaseData holds 5 records of 27 ints each, which is 135 in total. Index 2
                    // is the category, and only category 8 is listed.
                    if (releaseData[2 + i * 27] == 8) {
                        setLabel(512 + i, describeEntry(releaseData[1 + i * 27]));
                        args = new int[] { 0x400000 | (node << 4) | 2, (512 + i) << 16 | 0x3700 | 0x18, 0, 0 | i };

                        menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                        count++;
                    }
                }

                if (count == 0) {
                    args = new int[] { 25, 314 };
                    menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                }

                break;
            }
            case 123: {
                String name = buildFullName(selectRows(node, val)[9] >> 1 & 0xfff);

                setLabel(action, lookupStringId(68) + "\n" + lookupStringId(4) + ": " + name);

                break;
            }
            case 124: {
                int entry = releaseData[1 + currentRelease * 27];
                int progress = releaseData[0 + currentRelease * 27];
                String s = lookupStringId(282) + ": " + describeEntry(entry) + "\n"
                        + lookupStringId(267) + ": " + progress + "%\n" + lookupStringId(370) + ":\n";

                for (int i = 0; i < 10; i++) {
                    int genre = releaseData[7 + (0 + i * 2) + currentRelease * 27];
                    int rating = releaseData[7 + (1 + i * 2) + currentRelease * 27];

                    if (genre >= 0) {
                        s = s + "  " + (i + 1) + " " + describeGenre(genre) + " " + rating + "%\n";
                    }
                }

                setLabel(node, s);

                break;
            }
            case 125: {
                for (int i = 0; i < 7; i++) {
                    int cost = releaseCost(currentRelease, i);
                    int total = 0;
                    int counted = 0;

                    if (cost > 0) {
                        for (int j = 0; j < 10; j++) {
                            int member = releaseData[7 + (0 + j * 2) + currentRelease * 27];

                            // Only pair values in 0..9 count as members, since memberStats holds
                            // 10 members with 7 stats each.
                            if (member >= 0 && member < 10) {
                                counted++;
                                total += 100 - memberStats[member * 7 + i];
                            }
                        }

                        // counted can be 0 when cost > 0 but no pair holds a valid member. The
                        // division then throws ArithmeticException.
                        total /= counted;
                    }

                    // The percentage is clamped to 0..100.
                    int percent = 100 < (total > 0 ? total : 0) ? 100 : total > 0 ? total : 0;

                    setLabel(node + i, describeCategory(i) + ": " + cost + "$ / " + percent + "%");

                    if (cost > 0) {
                        // Bits 21..22 of the command word hold the entry state. Each menu entry
                        // takes 4 ints after a 2-int header, so entry i is at offset 2 + 4*i.
                        menuCommands[cmdsOffset + 2 + 4 * i] &= ~0x600000;
                        menuCommands[cmdsOffset + 2 + 4 * i] |= 0x400000;
                    } else {
                        menuCommands[cmdsOffset + 2 + 4 * i] &= ~0x600000;
                        menuCommands[cmdsOffset + 2 + 4 * i] |= 0x200000;
                    }
                }

                break;
            }
            case 126: {
                String s = lookupStringId(378) + ":\n\n";
                int entry = releaseData[1 + currentRelease * 27];
                int progress = releaseData[0 + currentRelease * 27];
                int category = releaseData[2 + currentRelease * 27];
                int spent = releaseData[3 + currentRelease * 27];
                int earned = releaseData[4 + currentRelease * 27];
                int share = releaseData[6 + currentRelease * 27];

                setLabel(node, s + lookupStringId(282) + ": " + describeEntry(entry) + "\n"
                        + lookupStringId(267) + ": " + progress + "%\n" + lookupStringId(124) + ": "
                        + describeCategory(category) + "\n\n" + lookupStringId(233) + ": " + earned + "$\n"
                        + lookupStringId(228) + ": " + share + "%\n" + lookupStringId(232) + ": "
                        + spent + "$");

                break;
            }
            case 130: {
                // The refund is 60% of the price, plus bonuses for level 2 or higher and level 3
                // or higher. For building 8 it also adds half the value of each owned item. For
                // example, a price of 2500 at level 3 gives 1500 + 2000 + 5000 = 8500.
                int refund = buildingPrices[currentBuilding] * 60 / 100;
                short level = buildingGrid[currentBuilding][5];

                if (level >= 2) {
                    refund += 2000;
                }

                if (level >= 3) {
                    refund += 5000;
                }

                if (currentBuilding == 8) {
                    for (int i = 0; i < 10; i++) {
                        if (itemOwned[i]) {
                            refund += itemValues[i] / 2;
                        }
                    }
                }

                showMessage(lookupStringId(74) + "\n" + lookupStringId(353) + ": " + roomNames[currentBuilding]
                        + "\n" + lookupStringId(147) + ": " + refund + "$", fonts[1]);

                break;
            }
            case 132: {
                boolean allOwned = true;

                for (int i = 0; i < 10; i++) {
                    if (!itemOwned[i]) {
                        allOwned = false;
                    }
                }

                if (allOwned) {
                    args = new int[] { 25, 320 };
                    menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                }

                break;
            }
            case 133:
                setLabel(node, composeDetails(extraInfoIndex, false));

                break;
            case 136:
                for (int i = 9; i >= 0; i--) {
                    if (slotData2[(i * 7) + 0] > 0 && slotData2[(i * 7) + 6] >= 0) {
                        int building = slotData2[(i * 7) + 0];
                        int genre = slotData2[(i * 7) + 6];
                        String s = lookupStringId(353) + ": " + roomNames[building] + "\n"
                                + lookupStringId(152) + ": " + describeGenre(genre) + "\n" + lookupStringId(6) + ": ";

                        for (int j = 0; j < 4; j++) {
                            int[] record = findRecord(slotData2[(i * 7) + (2 + j)]);

                            if (record != null) {
                                s = s + "\n" + buildFullName(record[9] >> 1 & 0xfff);
                            }
                        }

                        setLabel(node + i + 10, lookupStringId(369) + " " + Integer.toString(i + 1));
                        setLabel(node + i, replacePlaceholder(lookupStringId(406), "<scene>", Integer.toString(i + 1)));
                        setLabel(node + i + 20, s);

                        int state = 2;

                        // Filmed scenes are given state 0 instead of 2.
                        if (sceneFilmed[i]) {
                            state = 0;
                        }

                        // This inserts two commands, a heading and a detail, ahead of the
                        // selectable entry. It uses three label ranges: node+i, node+i+10 and
                        // node+i+20.
                        args = new int[] { 8, 0x58370000 | node + i + 10, 25, node + i + 20,
                                0 | (state << 21) | 0 | 0x910 | 2, (node + i) << 16 | 0x3700 | 0x20, 0, 0 | i };

                        menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                    }
                }

                break;
            case 140: {
                int index = cmdsOffset + 2;
                int state;

                if (isAvailable(2)) {
                    state = 2;
                } else {
                    state = 0;
                }

                menuCommands[index] &= ~0x600000;
                menuCommands[index] |= state << 21;

                break;
            }
            case 142: {
                boolean nonePending = true;

                for (int i = 0; i < 10; i++) {
                    if (pendingCounts[i] > 0) {
                        nonePending = false;
                    }
                }

                if (nonePending) {
                    args = new int[] { 25, 416 };
                    menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                }

                break;
            }
            case 143:
                selectedRecord = selectRows(node, val);

                break;
            case 145: {
                String text = lookupStringId(val);

                // Message 71 uses 15000 as the cash figure, and all others use 5000. The increase
                // is 10 in both.
                if (val == 71) {
                    text = replacePlaceholder(text, "<cash>", Integer.toString(15000));
                    text = replacePlaceholder(text, "<increase>", Integer.toString(10));
                } else {
                    text = replacePlaceholder(text, "<cash>", Integer.toString(5000));
                    text = replacePlaceholder(text, "<increase>", Integer.toString(10));
                }

                setLabel(node, text);

                break;
            }
            case 146: {
                int[] record = selectRows(node, val);
                int buttonFrame = 66;

                // Bit 0 of word 9 chooses button frame 65 or 66. The frame sits in the low byte of
                // the second command word.
                if ((record[9] >> 0 & 1) == 1) {
                    buttonFrame = 65;
                }

                menuCommands[cmdsOffset + 2 + 1] &= ~0xff;
                menuCommands[cmdsOffset + 2 + 1] |= buttonFrame;

                break;
            }
            case 148: {
                String str = lookupStringId(433) + " " + describeEntry(bestRound) + "\n"
                        + lookupStringId(267) + ": " + bestCount + "%\n";

                // An outcome of 1 gets its own message. Every other outcome is shown as a rank
                // number.
                if (eventOutcome == 1) {
                    str = str + lookupStringId(326);
                } else {
                    str = str + replacePlaceholder(lookupStringId(325), "<rank>", String.valueOf(eventOutcome));
                }

                setLabel(node, str);

                break;
            }
            case 151: {
                int count = 0;

                for (int i = 9; i >= 0; i--) {
                    if (sceneFilmed[i] && slotData2[(i * 7) + 0] > 0 && slotData2[(i * 7) + 6] >= 0) {
                        String s = replacePlaceholder(lookupStringId(408), "<scene>", Integer.toString(i + 1));
                        int quality = releaseData[7 + (1 + i * 2) + 0];
                        String qualityText = "?";

                        if (quality >= 0) {
                            qualityText = Integer.toString(quality);
                        }

                        setLabel(node + i, replacePlaceholder(s, "<quality>", qualityText));
                        args = new int[] { 4196722, (node + i) << 16 | 0x3700 | 0x1e, 0, 0 | i };

                        menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                        count++;
                    }
                }

                if (count <= 0) {
                    args = new int[] { 25, 319 };
                    menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                }

                break;
            }
            case 155: {
                boolean noneOwned = true;

                for (int i = 0; i < 10; i++) {
                    if (itemOwned[i]) {
                        noneOwned = false;
                    }
                }

                if (noneOwned) {
                    args = new int[] { 25, 321 };
                    menuCommands = insertCommands(menuCommands, args, cmdsOffset);
                }

                break;
            }
            case 159: {
                int building = slotData2[(currentSlot * 7) + 0];
                int index = cmdsOffset + 2;
                int state;

                // The entry stays enabled only while node is below the length returned by
                // encodedLength for the slot's building. A slot with no building disables it.
                if (building >= 0 && node < encodedLength(building)) {
                    state = 2;
                } else {
                    state = 1;
                }

                menuCommands[index] &= ~0x600000;
                menuCommands[index] |= state << 21;

                // This case returns, while every other case breaks. No code follows the switch, so
                // the effect is the same.
                return;
            }
            case 161: {
                int[] record = selectRows(node, val);

                setLabel(action, replacePlaceholder(lookupStringId(69), "<cash>",
                        Integer.toString(record[10] >> 7 & 0xffff)));

                break;
            }
            case 162:
                setLabel(action, buildFullName(selectRows(node, val)[9] >> 1 & 0xfff));

                break;
            case 163: {
                int state = 1;

                // The entry is enabled as soon as one filmed scene has a valid building and genre.
                for (int i = 9; i >= 0; i--) {
                    if (sceneFilmed[i] && slotData2[(i * 7) + 0] > 0 && slotData2[(i * 7) + 6] >= 0) {
                        state = 2;
                        break;
                    }
                }

                menuCommands[cmdsOffset + 2] &= ~0x600000;
                menuCommands[cmdsOffset + 2] |= state << 21;

                break;
            }
            default:
                break;
        }
    }
}
