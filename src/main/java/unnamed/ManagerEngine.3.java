package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet {

  /*
   * Classe Principal do Jogo, Herda as Características da MIDlet,
   * MIDLET : Mobile Information Device Profile applet
   *
   */

  public static int[] dataTable;

  public static final int[] scratchSlot = new int[30];

  public static int[] workTable;

  public static int[] valueTable = new int[70];

  public static int counter = 0;

  public static int currentIndex;

  public static boolean gameFlag;

  public static int selection = 0;

  public static int selectedIndex = -1;

  public static int mode;

  public static int status;

  public static int[][] extraSlots = new int[6][30];

  public static long[] bitmaskRows = new long[25];

  public static short[] spriteData;

  public static int[] dialogData;

  public static int[][] genreData = new int[130][30];

  public static int[] slotOrder = new int[130];

  public static int animStep;

  public static byte[] slotVisible;

  public static int[] mapData;

  public static int[] mapFlags;

  public static short[][] buildingGrid;

  public static long[] levelBytes;

  public static byte[] levelData;

  public static int mapWidth;

  public static int mapHeight;

  public static int shopCount;

  public static short[][] spriteTable;

  public static int[][] distData = new int[3][4];

  public static int cameraX = 0;

  public static int queueDelay = 0;

  public static int offsetX;

  public static int focusX;

  public static int focusY;

  public static int screenX;

  public static int screenY;

  public static int difficulty2;

  public static int[] commandArgs;

  public static int moveStartX;

  public static int moveStartY;

  public static int moveSteps;

  public static int moveSpeed;

  public static int nextX;

  public static int nextY;

  public static int prevTargetX;

  public static int prevTargetY;

  private static int anchorX = 0;

  private static int anchorY = 0;

  public static String[] messages = new String[5];

  public static boolean canBuild;

  public static int[] messageTimes = new int[10];

  public static String[] messageLog = new String[20];

  public static int[] cooldowns = new int[10];

  public static int[] nextMessageTime = new int[9];

  public static int gameTime;

  public static SoundManager soundManager;

  public static byte stateByte = 0;

  public static String[][] textTable = null;

  public static byte[] settings;

  private static char[] breakChars = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};

  public static final Font[] fonts = new Font[3];

  public static Font currentFont = null;

  public static Image[] images = new Image[66];

  public static byte[] spriteFrames = new byte[66];

  public static short[] spriteX = new short[66];

  public static short[] spriteY = new short[66];

  public static Image backgroundImage;

  public static int mapTileCount;

  private static int offsetX2;

  private static int offsetY;

  private static int scrollCol;

  private static int scrollRow;

  private static int scrollDX;

  private static int scrollDY;

  public static int achievementFlags;

  public static int cheatCode;

  public static boolean frozen;

  public static final void updateFrame2() {
    prevTargetX = focusX;
    prevTargetY = focusY;
    // While a queued delay counts down nothing else in this block runs, but the scroll values
    // below are still not recomputed because of the early return.
    if (!frozen && queueDelay > 0) {
      queueDelay--;
      return;
    }
    if (!frozen) {
      switch (difficulty2) {
        case 1:
          startPath(commandArgs);
          break;
        case 2:
          moveStartX = commandArgs[0];
          moveStartY = commandArgs[1];
        // Case 2 falls through into case 3 on purpose: it latches the start point from
        // commandArgs, then runs the same stepping code.
        case 3:
          if (moveSteps < 6) {
            moveSteps++;
          }
          moveSpeed = 1;
          if (((focusX - moveStartX < 0) ? -(focusX - moveStartX) : (focusX - moveStartX))
              <= 2) {
            nextX = moveStartX;
          } else {
            if (((focusX - moveStartX < 0) ? -(focusX - moveStartX) : (focusX - moveStartX))
                <= 20) {
              moveSpeed = 2;
            }
            // The step is moveSteps / moveSpeed times the sign of the difference, so movement
            // slows to half once within 20 units. Example: focusX 100, moveStartX 90, moveSteps 6
            // gives speed 2 and nextX 97.
            nextX =
                focusX
                    - moveSteps / moveSpeed * ((focusX - moveStartX) /
                        ((focusX - moveStartX < 0) ? -(focusX - moveStartX) : (focusX - moveStartX)));
          }
          moveSpeed = 1;
          if (((focusY - moveStartY < 0) ? -(focusY - moveStartY) : (focusY - moveStartY))
              <= 2) {
            nextY = moveStartY;
          } else {
            if (((focusY - moveStartY < 0) ? -(focusY - moveStartY) : (focusY - moveStartY))
                <= 20) {
              moveSpeed = 2;
            }
            nextY =
                focusY
                    - moveSteps / moveSpeed * ((focusY - moveStartY) /
                        ((focusY - moveStartY < 0) ? -(focusY - moveStartY) : (focusY - moveStartY)
                            ));
          }
          moveTo(nextX, nextY);
          break;
        default:
          break;
      }
      // A step has finished when the point is within 2 units of the start on both axes, or when
      // focus did not move this frame; only then is the next entry of distData consumed.
      if (((nextX - moveStartX < 0) ? -(nextX - moveStartX) : (nextX - moveStartX))
          <= 2
          && ((nextY - moveStartY < 0) ? -(nextY - moveStartY) : (nextY - moveStartY))
              <= 2
          || focusX == prevTargetX && focusY == prevTargetY) {
        // offsetX is advanced before it is used as the index, so the entry read is the one after
        // the current offset; the bound cameraX - 1 keeps it inside the first cameraX rows of
        // distData.
        if (offsetX < cameraX - 1 && cameraX > 0) {
          queueDelay = distData[offsetX][3];
          offsetX++;
          switch (distData[offsetX][0]) {
            case 0:
              applyEffect(genreData[distData[offsetX][1]]);
              break;
            case 1:
              setTarget(distData[offsetX][1], distData[offsetX][2]);
              break;
            default:
              break;
          }
        } else if (difficulty2 == 2) {
          difficulty2 = 1;
        }
      }
    }
    int savedAnchorX = ManagerEngine.anchorX;
    if (anchorY > 104) {
    }
    scrollDX = focusX - ManagerEngine.anchorX;
    scrollDY = focusY - anchorY;
    scrollCol = scrollDX / 24;
    scrollRow = scrollDY / 24;
    // The view origin is aligned to the 24-pixel grid: the remainder of the scroll distance is
    // subtracted so whole tiles are drawn from scrollCol and scrollRow.
    offsetX2 = screenX - (focusX - scrollDX) - scrollDX % 24;
    offsetY = screenY - (focusY - scrollDY) - scrollDY % 24;
  }

  private static final void drawSpriteAt(
      Graphics graphics, int mapIndex, int x, int y, int sprite, int layer) {
    spriteFrames[0] = (byte) ((mapData[mapIndex] >>> 11 & 0x7f) - 1);
    spriteX[0] = (short) x;
    spriteY[0] = (short) y;
    drawSprite(graphics, 0, sprite, layer, 1, 2);
  }

  private static final void drawUnitSprite(Graphics graphics, int x, int y, int unitIndex) {
    int frame = 6;
    if (!isHidden(unitIndex)) {
      short typeA = buildingGrid[mapFlags[unitIndex] >> 12 & 0xf][2];
      short typeB = buildingGrid[mapFlags[unitIndex] >> 8 & 0xf][2];
      if (typeA != 0 && typeB != 0) {
        if (typeA != 7 && typeB != 7) {
          if (typeA == 1 && typeB == 1) {
            frame = 4;
          } else {
            frame = 8;
          }
        } else {
          frame = 7;
        }
      } else {
        frame = 5;
      }
    }
    spriteFrames[0] = (byte) frame;
    spriteX[0] = (short) x;
    spriteY[0] = (short) (y - 24);
    drawSprite(graphics, 0, 0, 0, 1, 2);
  }

  /* Draws a wall cell, picking its corner pieces from the four neighbouring cells. */
  private static final void drawWallTile(Graphics graphics, int cellX, int cellY, int screenX,
      int screenY) {
    int up = -1;
    int down = -1;
    int left = -1;
    int right = -1;
    if (cellX > 0) {
      left = mapData[cellY * mapWidth + (cellX - 1)] & 0xf;
    }
    if (cellX < mapWidth - 1) {
      right = mapData[cellY * mapWidth + (cellX + 1)] & 0xf;
    }
    if (cellY > 0) {
      up = mapData[(cellY - 1) * mapWidth + cellX] & 0xf;
    }
    if (cellY < mapHeight - 1) {
      down = mapData[(cellY + 1) * mapWidth + cellX] & 0xf;
    }
    int index = cellY * mapWidth + cellX;
    // The side-facing wall pieces are skipped entirely when cheatCode equals this value.
    if (cheatCode != -550272700) {
      if ((down & 1) == 0) {
        if ((right & 1) == 1 && (left & 1) == 1) {
          drawSpriteAt(graphics, index, screenX, screenY - 24, 0, 0);
        } else if ((left & 1) == 0 && (right & 1) == 1) {
          drawSpriteAt(graphics, index + 1, screenX, screenY - 24, 2, 5);
        } else if ((right & 1) == 0 && (left & 1) == 1) {
          drawSpriteAt(graphics, index - 1, screenX, screenY - 24, 1, 5);
        }
      } else if ((right & 1) == 1 && (left & 1) == 1) {
        drawSpriteAt(graphics, index - 1, screenX, screenY - 24, 1, -5);
        drawSpriteAt(graphics, index + 1, screenX, screenY - 24, 2, -5);
      } else if ((right & 1) == 0 && (left & 1) == 1) {
        drawSpriteAt(graphics, index - 1, screenX, screenY - 24, 1, -5);
      } else if ((left & 1) == 0 && (right & 1) == 1) {
        drawSpriteAt(graphics, index + 1, screenX, screenY - 24, 2, -5);
      }
    }
    // A missing lower neighbour at the map edge is treated as a wall so the corner pieces close
    // off the bottom row.
    if (down < 0) {
      down = 1;
    }
    int topLeft = -1;
    int topRight = -2;
    int bottomLeft = -3;
    int bottomRight = -4;
    if ((left & 1) == 0) {
      if ((up & 1) == 1) {
        if ((down & 1) == 1) {
          topLeft = 13;
        } else {
          topLeft = 1;
        }
      } else if ((down & 1) == 1) {
        topLeft = 2;
      }
    } else if ((up & 1) == 1) {
      if ((down & 1) == 1) {
        topLeft = 3;
      } else {
        topLeft = 15;
      }
    } else if ((down & 1) == 1) {
      topLeft = 14;
    } else {
      topLeft = 0;
    }
    if (right == 0) {
      if ((up & 1) == 1) {
        if ((down & 1) == 1) {
          topRight = 13;
        } else {
          topRight = 15;
        }
      } else if ((down & 1) == 1) {
        topRight = 14;
      }
    } else if ((up & 1) == 1) {
      if ((down & 1) == 1) {
        topRight = 3;
      } else {
        topRight = 1;
      }
    } else if ((down & 1) == 1) {
      topRight = 2;
    } else {
      topRight = 0;
    }
    if ((up & 1) == 0) {
      if ((right & 1) == 0) {
        if ((left & 1) == 1) {
          bottomLeft = 14;
        }
      } else if ((left & 1) == 0) {
        bottomLeft = 2;
      } else {
        bottomLeft = 0;
      }
    } else if ((right & 1) == 0) {
      if ((left & 1) == 0) {
        bottomLeft = 13;
      } else {
        bottomLeft = 15;
      }
    } else if ((left & 1) == 0) {
      bottomLeft = 1;
    } else {
      bottomLeft = 3;
    }
    if ((down & 1) == 0) {
      if ((right & 1) == 0) {
        if ((left & 1) == 1) {
          bottomRight = 15;
        }
      } else if ((left & 1) == 0) {
        bottomRight = 1;
      } else {
        bottomRight = 0;
      }
    } else if ((right & 1) == 0) {
      if ((left & 1) == 0) {
        bottomRight = 13;
      } else {
        bottomRight = 14;
      }
    } else if ((left & 1) == 0) {
      bottomRight = 2;
    } else {
      bottomRight = 3;
    }
    spriteX[0] = (short) screenX;
    spriteY[0] = (short) (screenY - 24);
    // When both top corners match, a single full piece is drawn, unless the bottom corners differ,
    // in which case the two bottom halves are drawn instead.
    if (topLeft == topRight) {
      if (bottomLeft != bottomRight && bottomLeft >= 0) {
        spriteFrames[0] = (byte) bottomLeft;
        drawSprite(graphics, 0, 3, 0, 1, 1);
        spriteFrames[0] = (byte) bottomRight;
        drawSprite(graphics, 0, 4, 0, 1, 1);
      } else if (topLeft > 0) {
        spriteFrames[0] = (byte) topLeft;
        drawSprite(graphics, 0, 0, 0, 1, 1);
      }
    } else {
      spriteFrames[0] = (byte) topLeft;
      drawSprite(graphics, 0, 1, 0, 1, 1);
      spriteFrames[0] = (byte) topRight;
      drawSprite(graphics, 0, 2, 0, 1, 1);
    }
  }

  public static final void drawWorld(Graphics graphics, int viewWidth, int viewHeight) {
    int unitIndex = 0;
    // Units are drawn row by row in order of increasing y, so slotOrder must be sorted first for
    // later rows to overlap earlier ones.
    sortSlotsByY();
    if (viewWidth > 88) {
      viewWidth = 88;
    }
    if (viewHeight > 104) {
      viewHeight = 104;
    }
    // The visible area is capped to 88 by 104 before counting tiles; the extra rows let tall
    // sprites above the view still be painted.
    int colCount = (viewWidth + screenX - offsetX2) / 24 + 1;
    int rowCount = (viewHeight + screenY - offsetY) / 24 + 2;
    graphics.drawImage(backgroundImage, offsetX2, offsetY, 0);
    graphics.drawImage(backgroundImage, offsetX2 + mapTileCount * 24, offsetY, 0);
    for (int row = scrollRow - 1 - 0; row < scrollRow + rowCount + 2 + 0; row++) {
      if (row >= -1 && row < mapHeight) {
        for (int col = scrollCol - 0; col < scrollCol + colCount + 0; col++) {
          if (col >= 0 && col < mapWidth) {
            int drawX = offsetX2 + (col - scrollCol) * 24;
            int drawY = offsetY + (row - scrollRow) * 24;
            if (row == mapHeight - 2
                && (mapData[(row + 1) * mapWidth + col] & 0xf) == 1) {
              spriteFrames[0] = (byte) 13;
              spriteX[0] = (short) drawX;
              spriteY[0] = (short) (drawY + 0);
              drawSprite(graphics, 0, 0, 0, 1, 1);
              spriteX[0] = (short) drawX;
              spriteY[0] = (short) (drawY + 24);
              drawSprite(graphics, 0, 0, 0, 1, 1);
            }
            // Walls are drawn one row late (row - 1) and kind-3 cells two rows late, so objects
            // standing on a row are painted after the tiles in front of them.
            if (row > 0
                && (mapData[(row - 1) * mapWidth + col] & 0xf) == 1) {
              drawWallTile(graphics, col, row - 1, drawX, drawY - 24);
            }
            if (row > 1
                && (mapData[(row - 2) * mapWidth + col] & 0xf) == 3) {
              drawUnitSprite(
                  graphics, drawX, drawY - 48, mapData[(row - 2) * mapWidth + col] >>> 4 & 0x7f);
            }
          }
        }
      }
      if (row > 0) {
        // unitIndex persists across rows: each row resumes where the previous row stopped and
        // breaks at the first unit below it, which relies on the sort done above.
        for (; unitIndex < 130; unitIndex++) {
          int[] unit = genreData[slotOrder[unitIndex]];
          int cellRow = unit[1] / 24;
          // Units are only drawn when within -20..196 pixels horizontally of the screen; kind-3
          // units with unit[12] set are skipped here and drawn after all tiles below.
          if (cellRow == row - 1 && screenX - (focusX - unit[0]) > -20
              && screenX - (focusX - unit[0]) < 196
              && (unit[3] != 3 || (unit[3] == 3 && unit[12] == 0))) {
            drawUnit(graphics, unit, scrollDX, scrollDY);
          }
          if (cellRow > row - 1) {
            break;
          }
        }
      }
    }
    for (int slotIndex = 0; slotIndex < animStep; slotIndex++) {
      if (slotVisible[slotIndex] >= 0) {
        drawUnitEffects(graphics, genreData[slotVisible[slotIndex]]);
      }
    }
    for (int slotIndex = 0; slotIndex < 130; slotIndex++) {
      int[] unit = getSlot(slotIndex);
      if (unit[3] == 3 && unit[12] == 1 && screenX - (focusX - unit[0]) > -20
          && screenX - (focusX - unit[0]) < 196
          && screenY - (focusY - unit[1]) > -40
          && screenY - (focusY - unit[1]) < 216) {
        drawUnit(graphics, unit, scrollDX, scrollDY);
      }
    }
    graphics.setClip(0, 0, 176, 208);
  }

  public static final void clearMessages() {
    for (int i = 0; i < 10; i++) {
      messageLog[i * 2 + 0] = null;
      messageLog[i * 2 + 1] = null;
      messageTimes[i] = 0;
      cooldowns[i] = -1;
    }
  }

  public static final void addLogEntry(String text, String key, int priority) {
    // A negative priority first clears every entry that was also added with a negative priority,
    // so at most one such entry survives.
    if (priority < 0) {
      for (int i = 0; i < 10; i++) {
        if (cooldowns[i] < 0 && messageLog[i * 2] != null) {
          messageLog[i * 2] = null;
        }
      }
    }
    int slot = -1;
    for (int i = 0; i < 10; i++) {
      if (messageLog[i * 2] == null) {
        slot = i;
        break;
      }
    }
    // When every slot is used, the first slot whose time is below Integer.MAX_VALUE is reused;
    // gameTime stays below that, so this is the first slot in practice.
    if (slot < 0) {
      for (int i = 0; i < 10; i++) {
        if (messageTimes[i] < Integer.MAX_VALUE) {
          slot = i;
          break;
        }
      }
    }
    if (messageLog[slot * 2] == null) {
      messageLog[slot * 2] = null;
    }
    messageLog[slot * 2 + 0] = key;
    messageLog[slot * 2 + 1] =
        text
            + " ("
            + lookupStringId(119)
            + " "
            + gameTime / 300
            + ")";
    messageTimes[slot] = gameTime;
    cooldowns[slot] = priority;
    // The log message is only announced as a popup once the 419 flag was already claimed; the
    // first call claims it and shows its own text instead.
    if (!claimFlag(419)) {
      pushMessage(lookupStringId(401) + ": " + text);
    }
  }

  public static final void resetMessages() {
    for (int i = 0; i < 5; i++) {
      messages[i] = null;
    }
    canBuild=false;
    for (int i = 0; i < 9; i++) {
      nextMessageTime[i] = -9999;
    }
  }

  public static final void pushMessage(String text) {
    if (dialogData == null&& settings[3] ==1) {
      if (messages[4] != null) {
        SoundManager.play(9);
      } else {
        SoundManager.play(8);
      }
    }
    // Messages shift toward index 4 and the oldest falls off; the sound differs when the list was
    // already full.
    for (int i = 4; i > 0; i--) {
      messages[i] = messages[i - 1];
    }
    messages[0] = text;
    canBuild=true;
  }

  /**
   * Each flag id maps to one bit of achievementFlags; unlisted ids map to bit 0, which is never
   * set, so they announce their text on every call.
   */
  public static final boolean claimFlag(int flag) {
    int bit = 0;
    switch (flag) {
      case 184:
        bit = 64;
        break;
      case 418:
        bit = 4;
        break;
      case 419:
        bit = 32;
        break;
      case 420:
        bit = 1;
        break;
      case 421:
        bit = 2;
        break;
      case 422:
        bit = 16;
        break;
      case 423:
        bit = 8;
        break;
      default:
        break;
    }
    // Returns true only the first time a given bit is set.
    if ((achievementFlags & bit) == 0) {
      achievementFlags |= bit;
      pushMessage(lookupStringId(flag));
      return true;
    }
    return false;
  }

  public static final void showTimedMessage(String text, int index, boolean force) {
    // A timed message repeats at most once every 600 ticks per index unless forced; index must be
    // below 9.
    if (nextMessageTime[index] < gameTime || force) {
      pushMessage(text);
      nextMessageTime[index] = gameTime + 600;
    }
  }

  /**
   * Removes the oldest message, the highest non-null index; canBuild is cleared only when the last
   * one goes.
   */
  public static final String popMessage() {
    int last = -1;
    for (int i = 0; i < 5; i++) {
      if (messages[i] != null) {
        last = i;
      }
    }
    String text = null;
    if (last >= 0) {
      if (last == 0) {
        canBuild=false;
      }
      text = messages[last];
      messages[last] = null;
    }
    return text;
  }

  public static final void drawMessages(Graphics graphics) {
    if (!canBuild) {
      return;
    }
    int x = 5;
    int y = 208 - (spriteData[553] + 5);
    short lineHeight = spriteData[552];
    spriteFrames[55] = (byte) 18;
    for (int i = 0; i < 5; i++) {
      if (messages[i] != null) {
        // Messages are laid out left to right; the newest one blinks on alternate two-tick periods
        // and the rest stay visible.
        if (x <= 176 - lineHeight && ((gameTime >> 1 & 1) == 0 || i > 0)) {
          spriteX[55] = (short) x;
          spriteY[55] = (short) y;
          drawSprite(graphics, 55, 0, 0, 1, 1);
        }
        x += lineHeight + 2;
      }
    }
  }

  // Takes the byte selected by the unit's bitmask row, minus one, as the unit's new low byte.
  public static final boolean decrementStatByte(int[] unit) {
    // Java's >>> binds looser than +, so the shift amount is 32 + (selector * 8): bits 0-1 of the
    // bitmask row pick one of four bytes above bit 32, or 24 (bits 24-31) when the row's top six
    // bits are zero. Example: row low bits 2 gives a shift of 48.
    int value =
        (int)
                (levelBytes[unit[13] & 0xff]
                    >>> 32
                        + (int)
                            (
                                (
                                        bitmaskRows[unit[12]]
                                            >>> 58
                                        > 0L)
                                    ? (bitmaskRows[unit[12]]
                                        & 3L)
                                    : -1L)
                            * 8
                    & 0xffL)
            - 1;
    // A selected byte of 0 yields -1 and is rejected, so the low byte of unit[13] only changes
    // when the stored value was 1..255; the return value tells the caller whether it changed.
    if (value >= 0 && value < 255) {
      unit[13] = unit[13] & ~0xff | value & 0xff;
      return true;
    }
    return false;
  }

  public static final void resetSlot(int[] slot) {
    for (int i = 0; i < 30; i++) {
      slot[i] = 0;
    }
    // Slots 18 and 19 hold indices where -1 means none, so a reset slot must not point at slot 0.
    slot[19] = -1;
    slot[18] = -1;
  }

  public static final void resetSlots2() {
    for (int i = 0; i < 130; i++) {
      resetSlot(genreData[i]);
      slotOrder[i] = i;
    }
    for (int i = 0; i < shopCount; i++) {
      GameRenderer.initSlot(i, false);
    }
  }

  public static final void sortSlotsByY() {
    int swapped = 0;
    // Bubble sort over all 130 slots, repeated until a pass makes no swap; empty slots are sorted
    // too.
    while (swapped == 0) {
      swapped = 1;
      for (int j = 0; j < 129; j++) {
        if (genreData[slotOrder[j]][1]
            > genreData[slotOrder[j + 1]][1]) {
          int tmp = slotOrder[j];
          slotOrder[j] = slotOrder[j + 1];
          slotOrder[j + 1] = tmp;
          swapped = 0;
        }
      }
    }
  }

  /* Closest active slot other than skip, optionally of one kind and within maxDist. */
  public static final int[] findNearest(int x, int y, int[] skip, int type, int maxDist) {
    int best = Integer.MAX_VALUE;
    int bestIndex = -1;
    // A negative maxDist means no distance limit; the result is null when no slot qualifies.
    if (maxDist < 0) {
      maxDist = Integer.MAX_VALUE;
    }
    for (int idx = 0; idx < 130; idx++) {
      int[] unit = genreData[idx];
      if (unit != skip && unit[3] > 0 && (type <= 0 || type == unit[3])) {
        int dist = distance(x, y, unit[0], unit[1]);
        if (dist < best && dist <= maxDist) {
          best = dist;
          bestIndex = idx;
        }
      }
    }
    return getSlot(bestIndex);
  }

  public static final int[] getSlot(int index) {
    if (index >= 0 && index < 130) {
      return genreData[index];
    }
    return null;
  }

  public static final int indexOfSlot(int[] slot) {
    for (int i = 0; i < 130; i++) {
      if (genreData[i] == slot) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Takes the first empty slot (kind 0); if none, the last kind-3 slot is overwritten. When
   * neither exists a fresh array is returned that is not part of genreData, so it is never drawn
   * or found.
   */
  public static final int[] allocSlot(int kind, int x, int y) {
    int freeIdx = -1;
    int fallbackIdx = -1;
    for (int idx = 0; idx < 130; idx++) {
      if (genreData[idx][3] == 0) {
        freeIdx = idx;
        break;
      }
      if (genreData[idx][3] == 3) {
        fallbackIdx = idx;
      }
    }
    int[] slot;
    if (freeIdx < 0) {
      if (fallbackIdx < 0) {
        return new int[30];
      }
      slot = genreData[fallbackIdx];
    } else {
      slot = genreData[freeIdx];
    }
    resetSlot(slot);
    slot[3] = kind;
    slot[0] = x;
    slot[1] = y;
    return slot;
  }

  /**
   * The slot is placed at the centre of its 24-pixel cell: cell column 3 gives x 84.
   */
  public static final int[] allocTileSlot(int kind, int cell) {
    int[] slot =
        allocSlot(
            kind, buildingGrid[cell][0] * 24 + 12, buildingGrid[cell][1] * 24 + 12);
    slot[21] = cell;
    return slot;
  }

  public static final int[] createUnit(
      int x,
      int y,
      int kind,
      int level,
      int state,
      int frame,
      int target,
      int power,
      int hits,
      int cost,
      int speed,
      boolean active) {
    // Parameter order differs from slot order: speed goes to slot 7 and target to slot 9.
    int[] slot = allocSlot(3, x, y);
    slot[2] = kind;
    slot[4] = level;
    slot[5] = state;
    slot[6] = frame;
    slot[7] = speed;
    slot[8] = cost;
    slot[9] = target;
    slot[10] = power;
    slot[11] = hits;
    slot[12] = active ? 1 : 0;
    return slot;
  }

  public static final void spawnRandomUnit(int x, int y, int kind, int level) {
    // roll is 1..3 assuming random(3) returns 0..2, and it is stored as the unit's kind-specific
    // level; all three branches create the same unit apart from that value.
    int roll = 1 + random(3);
    if (roll == 1) {
      createUnit(
          x + random(20) - 10,
          y + random(20) - 10,
          kind,
          roll,
          level,
          1,
          0,
          0,
          0,
          0,
          0,
          true);
    } else if (roll == 2) {
      createUnit(
          x + random(20) - 10,
          y + random(20) - 10,
          kind,
          roll,
          level,
          1,
          0,
          0,
          0,
          0,
          0,
          true);
    } else if (roll == 3) {
      createUnit(
          x + random(20) - 10,
          y + random(20) - 10,
          kind,
          roll,
          level,
          1,
          0,
          0,
          0,
          0,
          0,
          true);
    }
  }

  public static final int[] createEffect(
      int x,
      int y,
      int level,
      int state,
      int slotIndex,
      int frame,
      int value7,
      int value8,
      int value9,
      int value10,
      boolean force) {
    int[] slot = null;
    // The effect is only created when its image is loaded or force is set; otherwise null is
    // returned and callers must handle it.
    if (images[spriteData[spriteTable[slotIndex][3] * 10 + 0]] != null || force) {
      slot = allocSlot(4, x, y);
      slot[4] = level;
      slot[5] = state;
      slot[11] = slotIndex;
      slot[6] = frame;
      slot[7] = value7 / 1;
      slot[8] = value8 / 1;
      slot[9] = value9 / 1;
      slot[10] = value10 / 1;
    }
    return slot;
  }
}
