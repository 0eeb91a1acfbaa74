package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet {

    public static int[][] slotPairs = new int[4][2];
    public static int[] indexList;
    public static final int[] rowTemplate = new int[30];
    public static int[] valueList;
    public static int[] extraList;
    public static int[] groupData = new int[70];
    public static int currentSlot;
    public static int tick;
    public static int frameCount;
    public static boolean gameActive;
    public static boolean[] flagSlots = new boolean[10];
    public static int initialized;
    public static int idleTicks = 0;
    public static boolean paused;
    public static int activeId = -1;
    public static int[] slotLimits;
    public static int[] gameHistory = new int[135];
    public static int spawnTimer;
    public static int bestScore;
    public static int runState;
    public static int stepCount;
    public static int killCount = 0;
    public static boolean debugMode = false;
    public static int[][] slotTable = new int[6][30];
    public static int[] activeIndices = new int[25];
    public static long[] bitmaskRows = new long[25];
    public static int itemCount = 0;
    public static int cardCount = 0;
    public static int lastTick = 0;
    public static short[] glyphMetrics;
    public static int itemListX;
    public static int[] defaultRows;
    public static int[][] genreData = new int[130][30];
    public static int[] packedPositions;
    public static short[][] buildingGrid;
    public static long[] encodedFrames;
    public static int frameIndex = 0;
    public static short[][] spriteTable;
    public static String[] labels = new String[2];
    public static int cameraX = 0;
    public static int offsetX;
    public static int focusX;
    public static int focusY;
    public static int screenX;
    public static int screenY;
    public static GameRenderer renderer;
    public static int gameTime;
    public static byte stateFlag = 0;
    public static String inputText = "";
    public static String[][] textPages = null;
    private static char[] breakChars = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
    public static final Font[] fonts = new Font[3];
    public static Image[] images = new Image[66];
    public static byte[] spriteFrames = new byte[66];
    public static short[] spriteX = new short[66];
    public static short[] spriteY = new short[66];
    public static int[] keyHistory = new int[8];
    public static int keyHead;
    public static int cheatCode;
    public static int cash;
    public static int speedCounter;
    public static int[] cache;
    public static int maxInstructions = 1;

    /**
     * Returns 0 for +y, 1 for +x, 2 for -y, 3 for -x. An axis counts only when its distance is
     * above r. If neither does, the result is -1.
     */
    public static final int pickDirection(int fromX, int fromY, int toX, int toY, int r, int prob) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        int dirX = -1;
        int dirY = -1;
        if (absDx > r) {
            if (dx > 0) {
                dirX = 1;
            } else {
                dirX = 3;
            }
        }
        if (absDy > r) {
            if (dy > 0) {
                dirY = 0;
            } else {
                dirY = 2;
            }
        }
        // When only one axis is past r, both choices take that axis, so the random draws below
        // cannot pick a dead axis.
        if (dirX == -1) {
            dirX = dirY;
        }
        if (dirY == -1) {
            dirY = dirX;
        }
        // prob is compared with a random byte, 0..255. A low prob mostly takes the x direction,
        // then the y direction. A prob of 255 or more always falls through to the axis with the
        // larger distance. Example: dx=50, dy=-10, r=12 gives dirX=1 and dirY=1, so the result is
        // 1 whatever the draws.
        if ((nextRandom() & 0x000000FF) > prob) {
            return dirX;
        } else if ((nextRandom() & 0x000000FF) > prob) {
            return dirY;
        } else if (absDx > absDy) {
            return dirX;
        } else {
            return dirY;
        }
    }


    /**
     * Pixel corners map to 24-pixel tiles, and each tile is tested at its centre, +12. Two
     * L-shaped paths between the corners are checked. r2 follows the start column and then the end
     * row. r1 follows the end column and then the start row. The area counts as walkable only when
     * both L paths are clear.
     */
    public static final boolean isAreaWalkable(int x1, int y1, int x2, int y2, int[] state) {
        boolean r1 = true;
        boolean r2 = true;
        int startY, endY;
        if (y2 < y1) {
            startY = y2 / 24;
            endY = y1 / 24;
        } else {
            startY = y1 / 24;
            endY = y2 / 24;
        }
        int startX, endX;
        if (x2 < x1) {
            startX = x2 / 24;
            endX = x1 / 24;
        } else {
            startX = x1 / 24;
            endX = x2 / 24;
        }
        // Corners in the same tile row or column give zero iterations on that axis. Two corners in
        // one tile test nothing and return true.
        for (int i = 0; i < (endY - startY); i++) {
            if (isTileWalkable(startX * 24 + 12, (startY + i) * 24 + 12, state) == false) {
                r2 = false;
            }
            if (isTileWalkable(endX * 24 + 12, (endY - i) * 24 + 12, state) == false) {
                r1 = false;
            }
        }
        for (int i = 0; i < (endX - startX); i++) {
            if (isTileWalkable((startX + i) * 24 + 12, startY * 24 + 12, state) == false) {
                r1 = false;
            }
            if (isTileWalkable((endX - i) * 24 + 12, endY * 24 + 12, state) == false) {
                r2 = false;
            }
        }
        return r1 && r2;
    }


    public static final long findRouteKey(int fromX, int fromY, int building, int[] state) {
        return GameRenderer.routeCost(fromX, fromY, buildingGrid[building][0], buildingGrid[building][1], state);
    }


    /**
     * The stored route is followed only when its mask is neither empty nor all ones and the low
     * byte of state[13] differs from its top byte. The route is cleared once decrementStatByte
     * reports false.
     */
    public static final boolean updateUnitPath(int[] state, boolean needMove) {
        if (bitmaskRows[state[12]] != 0L && bitmaskRows[state[12]] != 0xFFFFFFFFFFFFFFFFL && ((state[13] >> 0) & 0xFF) != ((state[13] >> 24) & 0xFF)) {
            if (decrementStatByte(state) == false) {
                bitmaskRows[state[12]] = 0L;
            } else {
                followPath(state);
            }
        } else if (needMove) {
            // A new target is picked at random from the first frameIndex entries of encodedFrames.
            // Bits 24 to 31 give the x coordinate and bits 16 to 23 give the y coordinate. The
            // method returns true only when this yields a non-zero route.
            int idx = randomBelow(frameIndex);
            bitmaskRows[state[12]] = GameRenderer.routeCost(state[0], state[1], (int) ((encodedFrames[idx] >>> 24) & 0xFF), (int) ((encodedFrames[idx] >>> 16) & 0xFF), state);
            if (bitmaskRows[state[12]] != 0L) {
                return true;
            }
        } else {
            bitmaskRows[state[12]] = 0L;
        }
        return false;
    }

    public static final void activateUnit(int active) {
        buildingGrid[active][2] = 8;
        buildingGrid[active][6] = 7;
        activeId = groupData[currentSlot * 7 + 6];
        // The layers are cleared and the camera recentred only for a unit other than the
        // defaultRows unit. Field 2 and field 6 are set for every unit.
        if (active != defaultRows[21]) {
            GameRenderer.clearLayer(0);
            GameRenderer.clearLayer(1);
            cameraX = 0;
            offsetX = 0;
            moveCamera(1, buildingGrid[active][0] * 24, buildingGrid[active][1] * 24, 0);
            moveCamera(0, indexOfSlot(defaultRows), 0, 0);
            updateCamera();
        }
    }

    public static final void markUnitIdle(int active) {
        buildingGrid[active][2] = 8;
        buildingGrid[active][6] = 1;
    }


    public static final boolean isTargetedBy(int building, int slot) {
        if (gameActive) {
            return (currentSlot >= 0 && groupData[currentSlot * 7 + 0] > 0 && groupData[currentSlot * 7 + 6] >= 0 && groupData[currentSlot * 7 + 0] == building && flagSlots[currentSlot]) && ((spriteTable[slot][5] >> 4) & 1) == 1;
        } else {
            return false;
        }
    }

    public static final void fireTower(int slot, int idx) {
        if (slot == 8 && spriteTable[idx][10] == 100 && buildingGrid[slot][5] > 0 && randomBelow(2) == 0) {
            spawnRandomUnit(spriteTable[idx][0], spriteTable[idx][1], spriteTable[idx][3], spriteTable[idx][4], idx, spriteTable[idx][5] & 1, spriteTable[idx][6], spriteTable[idx][7], spriteTable[idx][8], spriteTable[idx][9], false);
        }
    }

    public static final boolean isHeroCollided(int[] slot) {
        // The defaultRows unit, unless its state is 82 and while it fills one of the four member
        // entries of the current group, never counts as collided. Instead it warns once its
        // slot[11] stat is below 20.
        if (slot == defaultRows && (slot[15] & 0x7FFFFFFF) != 82 && (getSlot(groupData[currentSlot * 7 + 2]) == slot || getSlot(groupData[currentSlot * 7 + 3]) == slot || getSlot(groupData[currentSlot * 7 + 4]) == slot || getSlot(groupData[currentSlot * 7 + 5]) == slot)) {
            if (((slot[11] >> 0) & 0x7F) < 20) {
                GameRenderer.showMessage(lookupStringId(306), 30, 0, 2, 0);
                claimFlag(422);
            }
            return false;
        }
        return (slot[15] & 0x7FFFFFFF) == 82;
    }

    public static final void drawUnits() {
        // Index 0 of activeIndices is skipped.
        for (int i = 1; i < 25; i++) {
            if (activeIndices[i] >= 0) {
                GameRenderer.refresh(genreData[activeIndices[i]], false);
            }
        }
    }

    /**
     * Later rows move up one place to close the gap. Rows from the new itemCount to the end are
     * then reset, so no stale copy stays past the live items. A slot past the last item only
     * decrements the count.
     */
    private static final void removeUnit(int slot) {
        if (ManagerEngine.itemCount > 0) {
            if (slot < ManagerEngine.itemCount - 1) {
                for (int i = slot; i < slotTable.length - 2; i++) {
                    for (int j = 0; j < 30; j++) {
                        slotTable[i][j] = slotTable[i + 1][j];
                    }
                }
                resetSlot(slotTable[slotTable.length - 1]);
            }
            ManagerEngine.itemCount--;
            for (int m = ManagerEngine.itemCount; m < slotTable.length; m++) {
                resetSlot(slotTable[m]);
            }
        }
    }

    public static final void releaseUnitSlot(int idx) {
        // Index 0 of genreData is treated as free here, so a unit stored there is never released
        // by this method.
        if (activeIndices[idx] > 0) {
            resetSlot(genreData[activeIndices[idx]]);
            activeIndices[idx] = -1;
            cardCount--;
        }
    }

    /**
     * The new unit starts at the centre of building 0's tile. Its fresh stats are 70..89 in the
     * slot[10] field, 40..69 in slot[11] and 80..99 in slot[9].
     */
    public static final int[] spawnUnit(int slot) {
        int[] newArr = allocSlot(0, 0, 0);
        System.arraycopy(slotTable[slot], 0, newArr, 0, 30);
        newArr[0] = buildingGrid[0][0] * 24 + 12;
        newArr[1] = buildingGrid[0][1] * 24 + 12;
        newArr[21] = 0;
        int rval = 70 + randomBelow(20);
        newArr[10] &= 0xC07FFFFF;
        newArr[10] |= ((rval & 0x7F) << 23);
        rval = 40 + randomBelow(30);
        newArr[11] &= 0xFFFFFF80;
        newArr[11] |= ((rval & 0x7F) << 0);
        rval = 80 + randomBelow(20);
        newArr[9] &= 0xFFF01FFF;
        newArr[9] |= ((rval & 0x7F) << 13);
        newArr[17] = -1;
        newArr[18] = -1;
        newArr[19] = -1;
        // newArr takes the first free entry of activeIndices and stores that entry in field 12. If
        // all 25 entries are taken, field 12 keeps the value copied from the template row, yet
        // cardCount still increases.
        for (int idx = 0; idx < 25; idx++) {
            if (activeIndices[idx] == -1) {
                activeIndices[idx] = indexOfSlot(newArr);
                newArr[12] = idx;
                break;
            }
        }
        cardCount++;
        // The template row is removed only after it has been copied into newArr, because
        // removeUnit shifts the rows of slotTable.
        removeUnit(slot);
        GameRenderer.refresh(newArr, false);
        return newArr;
    }

    // Stats are packed as 7-bit fields in slots 9, 10 and 11 of the unit array.
    public static void setUnitPosition(int[] slot, int x, int y, int z) {
        // The slot[9] stat drops by one every 40 ticks. The slot[10] stat drops every tick while
        // the slot[9] stat is below 10, otherwise every 50 ticks. The slot[11] stat rises every 40
        // ticks only while the slot[10] stat is at least 30, or always for the defaultRows unit.
        if (gameTime % 40 == 0) {
            x--;
        }
        if (x < 10) {
            z--;
        } else if (gameTime % 50 == 0) {
            z--;
        }
        if ((z >= 30 || slot == defaultRows) && gameTime % 40 == 0) {
            y++;
        }
        y = Math.min(105, y > 0 ? y : 0);
        slot[11] &= 0xFFFFFF80;
        slot[11] |= (y & 0x7F) << 0;
        x = Math.min(100, x > 0 ? x : 0);
        // This mask clears bits 13 to 19, the field that line 305 writes.
        slot[9] &= 0xFFF01FFF;
        slot[9] |= (x & 0x7F) << 13;
        z = Math.min(100, z > 0 ? z : 0);
        // This mask clears bits 22 to 29, so bit 22 is also zeroed while the value goes into bits
        // 23 to 29.
        slot[10] &= 0xC07FFFFF;
        slot[10] |= (z & 0x7F) << 23;
    }

    public static final void drawUnitEffects(Graphics g, int[] slot) {
        // Units whose screen x is more than 20 pixels left of the view, or past 196, are skipped.
        if (screenX - (focusX - slot[0]) < -20 || screenX - (focusX - slot[0]) > 196 || slot == null) {
            return;
        }
        int idx = slot[6];
        int x;
        int y;
        switch (slot[15] & 0x7FFFFFFF) {
            case 2:
                if (slot[20] == 0 || slot[20] == 6) {
                    break;
                }
                spriteFrames[idx] = 0;
                spriteX[idx] = (short) (screenX - (focusX - (short) (packedPositions[slot[18] * 2 + 1] >>> 16)));
                spriteY[idx] = (short) (screenY - (focusY - (short) (packedPositions[slot[18] * 2 + 1] & 0xFFFF)));
                drawSpriteFrame(g, idx, 0, 0, 1, 1);
                break;
            case 10:
                spriteFrames[55] = 38;
                // gameTime % 16 - 8, made positive, forms a triangle wave from 0 to 8 with a
                // period of 16 ticks. It makes the marker bob from side to side.
                x = slot[0] - glyphMetrics[552] / 2 + (gameTime % 16 - 8 < 0 ? -(gameTime % 16 - 8) : gameTime % 16 - 8);
                spriteX[55] = (short) (screenX - (focusX - x));
                y = slot[1] - glyphMetrics[slot[8] * 10 + 3] * 2;
                spriteY[55] = (short) (screenY - (focusY - y));
                drawSpriteFrame(g, 55, 0, 0, 1, 1);
                // falls through to also draw the linked building markers
            case 5:
                for (int i = 0; i < 4; i++) {
                    // Only the slotPairs entries whose first value equals this unit's slot[18] are
                    // drawn, at the sprite from their second value.
                    if (slotPairs[i][0] != slot[18]) {
                        continue;
                    }
                    short[] info = spriteTable[slotPairs[i][1]];
                    if (info != null) {
                        spriteFrames[40] = 3;
                        spriteX[40] = (short) (screenX - (focusX - info[0]));
                        spriteY[40] = (short) (screenY - (focusY - info[1]));
                        drawSpriteFrame(g, 40, 0, 0, 1, 1);
                        spriteFrames[idx] = 0;
                        spriteX[idx] = (short) (screenX - (focusX - info[0]));
                        spriteY[idx] = (short) (screenY - (focusY - (info[1] - 40)));
                        drawSpriteFrame(g, idx, 0, 0, 1, 1);
                        spriteFrames[55] = 76;
                        x = info[0] + (gameTime % 16 - 8 < 0 ? -(gameTime % 16 - 8) : gameTime % 16 - 8);
                        spriteX[55] = (short) (screenX - (focusX - x));
                        y = info[1] - 80;
                        spriteY[55] = (short) (screenY - (focusY - y));
                        drawSpriteFrame(g, 55, 0, 0, 1, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    public static final void drawUnit(Graphics g, int[] slot, int bufIdx, int subIdx) {
        int centerX = screenX - (focusX - slot[0]);
        int centerY = screenY - (focusY - slot[1]);
        int cellY = slot[2];
        int dir = slot[5];
        switch (slot[3]) {
            default:
                return;
            case 1:
                break;
            case 2:
                if (slot[4] != 2) {
                    int flag = -1;
                    boolean needsChange = false;
                    int needsChangeI = 1;
                    if (gameActive && currentSlot >= 0 && flagSlots[currentSlot] && (slot[15] & 0x7FFFFFFF) == 82) {
                        needsChange = true;
                        if ((slot[15] & 0x7FFFFFFF) == 82) {
                            needsChangeI = 0;
                        }
                    }
                    // The blinking marker alternates every tick when the unit's state is 82.
                    // Otherwise it would alternate every two ticks. It takes priority over the
                    // stat warnings that follow, and it never shows for the defaultRows unit.
                    if (((gameTime >> needsChangeI) & 0x1) == 0 && needsChange == true && defaultRows != slot) {
                        flag = 88;
                    } else if (((slot[11] >> 0) & 0x7F) > 95) {
                        flag = 72;
                    } else if (((slot[10] >> 23) & 0x7F) < 20) {
                        flag = 87;
                    } else if (((slot[9] >> 13) & 0x7F) < 20) {
                        flag = 38;
                    }
                    if (flag != -1) {
                        spriteFrames[55] = (byte) flag;
                        spriteX[55] = (short) (centerX - glyphMetrics[552] / 2);
                        spriteY[55] = (short) (centerY - glyphMetrics[(slot[5] >> 0 & 0xFFFF) * 10 + 3] + cellY - glyphMetrics[553] * 2);
                        drawSpriteFrame(g, 55, 0, 0, 1, 1);
                    }
                }
                break;
            case 4:
                spriteFrames[slot[4]] = (byte) dir;
                spriteX[slot[4]] = (short) centerX;
                spriteY[slot[4]] = (short) centerY;
                drawSpriteFrame(g, slot[4], 0, 0, 1, 1);
                return;
            case 3:
                spriteFrames[slot[4]] = (byte) slot[7];
                spriteX[slot[4]] = (short) centerX;
                spriteY[slot[4]] = (short) (centerY + cellY);
                drawSpriteFrame(g, slot[4], 0, 0, 1, 1);
                return;
        }
        int enemyIdx = slot[5] >> 0 & 0xFFFF;
        int shadowIdx = slot[6];
        int step = slot[8];
        int direction = slot[7];
        boolean drawEnemy = false;
        // Type-2 units in states 70, 2, 80 and 81 draw their body only in some phases of slot[20].
        // State 5 never draws it here, because drawUnitEffects covers that state.
        switch (slot[4]) {
            case 2:
                switch (slot[15] & 0x7FFFFFFF) {
                    case 70:
                        if (slot[20] <= 1) {
                            drawEnemy = true;
                        }
                        break;
                    case 2:
                        if (slot[20] == 0 || slot[20] == 6) {
                            drawEnemy = true;
                        }
                        break;
                    case 80:
                    case 81:
                        if (slot[20] == 0 || slot[20] == 4) {
                            drawEnemy = true;
                        }
                        break;
                    case 5:
                        break;
                    default:
                        drawEnemy = true;
                        break;
                }
                break;
            default:
                drawEnemy = true;
                break;
        }
        if (drawEnemy == false) {
            return;
        }
        // The frame index is direction + step * 4, so each walk step holds four direction frames.
        spriteFrames[enemyIdx] = (byte) (direction + step * 4);
        spriteX[enemyIdx] = (short) centerX;
        spriteY[enemyIdx] = (short) (centerY + cellY);
        short hLineY = glyphMetrics[enemyIdx * 10 + 3];
        int dx = 0;
        int dy = 0;
        // These offsets move the second sprite, indexed by slot[6], on steps 1 and 3 to follow the
        // body's walk. Sideways directions also add a fixed one-pixel shift toward the facing
        // side.
        switch (direction) {
            default:
                break;
            case 1:
                if (step == 1) {
                    dx++;
                }
                if (step == 3) {
                    dx++;
                }
                ++dx;
                break;
            case 3:
                if (step == 1) {
                    --dx;
                }
                if (step == 3) {
                    --dx;
                }
                --dx;
                break;
            case 0:
                if (step == 1) {
                    dx = -1;
                    dy = 1;
                }
                if (step == 3) {
                    dx = 1;
                    dy = 1;
                }
                break;
            case 2:
                if (step == 1) {
                    dx = 1;
                }
                if (step == 3) {
                    dx = -1;
                }
                break;
        }
        spriteFrames[shadowIdx] = (byte) direction;
        spriteX[shadowIdx] = (short) (centerX + dx);
        spriteY[shadowIdx] = (short) (centerY - hLineY + dy + cellY);
        // When the direction is 0, the second sprite is drawn after the body so it appears on top.
        // In every other direction it is drawn first, behind the body.
        if (direction != 0) {
            drawSpriteFrame(g, shadowIdx, 0, 0, 1, 1);
        }
        drawSpriteFrame(g, enemyIdx, 0, 0, 1, 1);
        if (direction == 0) {
            drawSpriteFrame(g, shadowIdx, 0, 0, 1, 1);
        }
    }

    // Keeps rolling hashes of the recent key presses; a matching hash triggers a cheat.
    public static final void handleKey(int key) {
        keyHead = (keyHead + 1) % 8;
        keyHistory[keyHead] = 0x000D93FF;
        for (int i = 0; i < 8; i++) {
            int digit;
            switch (key) {
                case -4:
                    digit = 0xC;
                    break;
                case -3:
                    digit = 0xB;
                    break;
                case -2:
                    digit = 0xA;
                    break;
                case -1:
                    digit = 0x9;
                    break;
                case 49:
                    digit = 0x0;
                    break;
                case 50:
                    digit = 0x1;
                    break;
                case 51:
                    digit = 0x2;
                    break;
                case 52:
                    digit = 0x3;
                    break;
                case 53:
                    digit = 0x4;
                    break;
                case 54:
                    digit = 0x5;
                    break;
                case 55:
                    digit = 0x6;
                    break;
                case 56:
                    digit = 0x7;
                    break;
                case 57:
                    digit = 0x8;
                    break;
                default:
                    return;
            }
            // Each recognised key shifts its hash four bits left and mixes in a digit from 0x0 to
            // 0xC, with bit 29 masked off. Any other key returns above, after the head entry was
            // already reset, so the other hashes keep their state.
            keyHistory[i] = (keyHistory[i] << 4 ^ digit) & 0xDFFFFFFF;
            boolean cheatFound = true;
            switch (keyHistory[i]) {
                case -751757482:
                    lastTick = 0;
                    bestScore = 95;
                    break;
                case -751754928:
                    selectSlot(1);
                    break;
                case -751754927:
                    selectSlot(2);
                    break;
                case -751754926:
                    selectSlot(3);
                    break;
                case -751754925:
                    selectSlot(4);
                    break;
                case -751754924:
                    selectSlot(5);
                    break;
                case -751754923:
                    selectSlot(6);
                    break;
                case -751754922:
                    selectSlot(7);
                    break;
                case -751754921:
                    selectSlot(8);
                    break;
                case -751672733:
                    for (int idx = 0; idx < 25; idx++) {
                        int[] actor = getSlot(activeIndices[idx]);
                        if (actor != null) {
                            actor[10] &= 0xC07FFFFF;
                            actor[10] |= 0x28000000;
                            actor[11] &= 0xFFFFFF80;
                            actor[11] |= 0x50;
                            actor[9] &= 0xFFF01FFF;
                            actor[9] |= 0xA0000;
                        }
                    }
                    break;
                case -751610280:
                    for (int idx = 0; idx < 25; idx++) {
                        int[] actor = getSlot(activeIndices[idx]);
                        if (actor != null) {
                            actor[11] &= 0xFFFFFF80;
                            actor[11] |= 0x7E;
                        }
                    }
                    break;
                case -751478999:
                    defaultRows[1] -= 48;
                    break;
                case -751478998:
                    defaultRows[1] += 48;
                    break;
                case -751478997:
                    defaultRows[0] -= 48;
                    break;
                case -751478996:
                    defaultRows[0] += 48;
                    break;
                case -751478990:
                    for (int idx = 0; idx < 5; idx++) {
                        gameHistory[0 + idx * 27] = randomBelow(70) + 15;
                        gameHistory[1 + idx * 27] = allocateCode();
                        gameHistory[2 + idx * 27] = 8;
                        int randCount = randomBelow(9) + 1;
                        for (int j = 0; j < 10; j++) {
                            if (j >= randCount) {
                                gameHistory[7 + j * 2 + 0 + idx * 27] = -1;
                            } else {
                                gameHistory[7 + j * 2 + 0 + idx * 27] = randomBelow(10);
                            }
                            gameHistory[7 + j * 2 + 1 + idx * 27] = randomBelow(30) - 15 + gameHistory[0 + idx * 27];
                        }
                    }
                    break;
                case -751476458:
                    debugMode = true;
                    bestScore = 99;
                    break;
                case -751418556:
                    for (int idx = 0; idx < 25; idx++) {
                        int[] actor = getSlot(activeIndices[idx]);
                        if (actor != null) {
                            actor[10] &= 0xFFFFFF80;
                            actor[10] |= 0x50;
                            actor[9] &= 0xF80FFFFF;
                            actor[9] |= 0x5000000;
                            actor[11] &= 0xFFE03FFF;
                            actor[11] |= 0x140000;
                            for (int j = 0; j < 10; j++) {
                                GameRenderer.setStat(actor, j, 79 + randomBelow(20));
                            }
                        }
                    }
                    break;
                case -751413930:
                    for (int idx = 0; idx < buildingGrid.length; idx++) {
                        if (buildingGrid[idx][5] == 0) {
                            buildingGrid[idx][2] = 1;
                            buildingGrid[idx][4] = 0;
                            buildingGrid[idx][5] = 1;
                            GameRenderer.refreshBuilding(idx, false);
                        }
                    }
                    break;
                case -751406489:
                    startGame();
                    break;
                case -550301341:
                    addCash(1999999);
                    break;
                case -550279648:
                    maxInstructions = 1;
                    break;
                case -550279647:
                    maxInstructions = 2;
                    break;
                case -550279646:
                    maxInstructions = 3;
                    break;
                case -550279645:
                    maxInstructions = 4;
                    break;
                case -550279644:
                    maxInstructions = 5;
                    break;
                case -550279643:
                    maxInstructions = 8;
                    break;
                case -550279642:
                    maxInstructions = 16;
                    break;
                case -550279641:
                    maxInstructions = 32;
                    break;
                case -550279640:
                    maxInstructions = 64;
                    break;
                case -550272700:
                    break;
                case 323311142:
                    setLevel(123456789);
                    break;
                default:
                    cheatFound = false;
                    break;
            }
            if (cheatFound == false) {
                continue;
            }
            // Only the first matching hash in index order takes effect. The loop breaks right
            // after it.
            cheatCode = keyHistory[i];
            // After a match every hash goes back to the seed, so keys typed after a code cannot
            // complete a second code that overlaps it.
            for (int clearIdx = 0; clearIdx < 8; clearIdx++) {
                keyHistory[clearIdx] = 0x000D93FF;
            }
            break;
        }
    }

    /**
     * Sets cash to 1000 and clears speedCounter.
     */
    public static final void resetSpeedTimer() {
        cash = 1000;
        speedCounter = 0;
    }

    /**
     * initDefaults runs first. If cache is still null afterward, a three-entry cache of zeros is
     * created.
     */
    public static final void initCache() {
        if (cache == null) {
            initDefaults();
        }
        if (cache == null) {
            cache = new int[3];
            for (int i = 0; i < 3; i++) {
                cache[i] = 0;
            }
        }
    }

}
