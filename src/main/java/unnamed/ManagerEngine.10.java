package unnamed;

import app.AppMain;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet {
    public static ManagerEngine instance;
    public static int[] cache;
    public static int[] scratchInts;
    public static int[] itemCounts;
    public static int[] slotData2 = new int[70];
    public static int tickC = 0;
    public static int bestRound;
    public static int bestCount;
    public static int eventOutcome = 0;
    public static int[][] slotTable = new int[6][30];
    public static int[] selectionIds = new int[10];
    public static int trueWidth = 0;
    public static String hintText = null;
    public static int[] itemRecord;
    public static short[] glyphMetrics;
    public static int[] commandBuffer;
    public static boolean ready = false;
    public static Vector pendingEvents;
    public static boolean atTop;
    public static boolean atBottom;
    public static int deadline;
    public static int[] cooldowns2 = new int[8];
    public static int cursorPos = 0;
    public static int[] frameData = new int[120];
    public static int[] lineHeights = new int[40];
    public static int drawIndex;
    public static int dayCount;
    public static int fontGap;
    public static int cursorX;
    public static int cursorY;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int itemCounter;
    public static int menuOffset;
    public static int highlightPos;
    public static int foreColor;
    public static int backColor;
    public static int[] defaultRecord;
    public static int vt;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapLayer;
    public static int lastKey = -1;
    public static int frameIndex = 0;
    public static int nestingDepth = 0;
    public static int repeatCount = 0;
    private static int anchorX = 0;
    private static int anchorY = 0;
    public static int bgColor;
    public static int fadeColorB;
    public static int gameState;
    public static int lastHeight;
    public static boolean isBusy = false;
    public static int introStage = 0;
    public static int logoX;
    public static int logoY;
    public static final Font[] fonts = new Font[3];
    public static boolean highlightActive;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static byte[] spriteFrames = new byte[66];
    public static short[] spriteX = new short[66];
    public static short[] spriteY = new short[66];
    public static Graphics drawContext;
    public static int[] resultStats;
    public static boolean dirty;
    public static int keyBuffer;
    public static int lastKeyCode;
    public static int pendingKey;
    public static int nextAction;
    public static int pendingMenuId = -5;
    public static boolean needsBackdrop;
    public static boolean frozen;

    /**
     * Key handling in priority order: ignored while busy, then the soft key and '0' in play, then
     * any open menu, then the pause overlay, and only then movement in play.
     */
    public void keyPressed(int keyCode) {
        if (isBusy) {
            return;
        }
        // Key code -7 in play (state 12) opens menu 13, but only when no menu is already open.
        if (keyCode == -7 && gameState == 12 && commandBuffer == null) {
            openMenu(13, 301, 0, false);
            return;
        }
        // '0' toggles the pause overlay
        if (keyCode == 48 && gameState == 12 && commandBuffer == null) {
            if (frozen) {
                frozen = false;
                dirty = false;
            } else if (gameState == 12) {
                frozen = true;
                SoundManager.stopAll();
            }
            return;
        }
        // While a menu is open, every key is stored as both pendingKey and nextAction, and
        // deadline drops to 0 so the key is acted on at once. keyReleased sets deadline back to
        // Integer.MAX_VALUE.
        if (commandBuffer != null) {
            deadline = 0;
            pendingKey = keyCode;
            nextAction = keyCode;
            return;
        }
        // While paused, the key is stored in pendingMenuId instead of moving the player. Its
        // initial value of -5 means no key is waiting.
        if (frozen && gameState == 12 && commandBuffer == null) {
            pendingMenuId = keyCode;
            return;
        }
        switch (gameState) {
            case 12:
                // Shift the held-direction buffer left, append the new direction nibble
                keyBuffer <<= 4;
                switch (keyCode) {
                    case -4:
                    case 54:
                        keyBuffer |= 2;
                        break;
                    case -3:
                    case 52:
                        keyBuffer |= 4;
                        break;
                    case -2:
                    case 56:
                        keyBuffer |= 1;
                        break;
                    case -1:
                    case 50:
                        keyBuffer |= 3;
                        break;
                    default:
                        // Any other key clears every held direction, not just the newest.
                        keyBuffer = 0;
                        break;
                }
                // Keeps only two nibbles, so a third direction pushes out the oldest.
                keyBuffer &= 0xFF;
                lastKeyCode = keyCode;
                break;
        }
    }

    /**
     * Releasing a key clears pendingKey and sets deadline to its maximum. While paused in play,
     * releases are ignored so the held state survives the overlay.
     */
    public void keyReleased(int keyCode) {
        if (isBusy) {
            return;
        }
        if (frozen && gameState == 12 && commandBuffer == null) {
            return;
        }
        pendingKey = 0;
        deadline = Integer.MAX_VALUE;

        switch (gameState) {
            case 12:
                // Uses the same code mapping as keyPressed. dir stays 0 for non-direction keys,
                // and keyBuffer is then left as it is.
                int dir = 0;
                switch (keyCode) {
                    case -4:
                    case 54:
                        dir = 2;
                        break;
                    case -3:
                    case 52:
                        dir = 4;
                        break;
                    case -2:
                    case 56:
                        dir = 1;
                        break;
                    case -1:
                    case 50:
                        dir = 3;
                        break;
                }
                if (dir > 0) {
                    // If the released direction is the newest one, the older held direction
                    // becomes current again. Example: 0x32 with right released becomes 0x3.
                    if ((keyBuffer & 0xF) == dir) {
                        // Drop the released direction and any empty nibbles behind it
                        while (keyBuffer > 0) {
                            keyBuffer >>>= 4;
                            if ((keyBuffer & 0xF) > 0) {
                                break;
                            }
                        }
                    } else {
                        // Otherwise the released code is cleared wherever the masked compare
                        // matches, leaving the newer direction current.
                        for (int b = 0; b < 8; b++) {
                            if ((keyBuffer & (0xF << b)) == (dir << b)) {
                                keyBuffer &= ~(0xF << b);
                            }
                        }
                    }
                }
                // lastKeyCode is zeroed on any release in play, even one that does not match a
                // held direction.
                lastKeyCode = 0;
                break;
        }
    }

    /**
     * Draws one frame of play or of the current menu. Locks on drawContext, so that field must be
     * set before the first paint; isBusy is checked again inside the lock because it can change
     * while another thread holds the lock.
     */
    private void drawPage(Graphics graphics) {
        synchronized (drawContext) {
            if (isBusy) {
                return;
            }
            switch (gameState) {
                case 12:
                    // Only layout 201 has a world view: a black 176x208 screen, with the world
                    // anchored at its centre (88,104) and drawn before the scene and the HUD.
                    int remap = lastHeight;
                    switch (remap) {
                        case 0xC9: // 201
                            graphics.setColor(0x000000);
                            graphics.fillRect(0, 0, 176, 208);
                            anchorX = 88;
                            anchorY = 104;
                            clipX = 0;
                            clipY = 0;
                            clipWidth = 176;
                            clipHeight = 208;
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            updateFrame2();
                            drawWorld(graphics, anchorX, anchorY);
                            GameRenderer.drawScene(graphics);
                            drawHud(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // === Menu overlay on top ===
            if (commandBuffer != null) {
                if (ready) {
                    dayCount = commandBuffer[1] & 0x3FF;
                    fontGap = commandBuffer[1] >> 10 & 0x3FF;
                    // Layout state is rebuilt on every frame. cursorX and cursorY are offsets
                    // inside the content rectangle clipLeft..clipRight by clipTop..clipBottom,
                    // which starts as the full 176x208 screen and can be narrowed by command 6.
                    cursorX = 0;
                    cursorY = 0;
                    clipLeft = 0;
                    clipTop = 0;
                    clipRight = 176;
                    clipBottom = 208;
                    // itemCounter numbers only the selectable entries, in drawing order.
                    // frameData[cursorPos*6] is the focused number, [+4] is the current scroll
                    // offset and [+5] is the target scroll.
                    itemCounter = 0;
                    menuOffset = 0;
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 176, 208);
                    int menuType = commandBuffer[0] >> 23 & 0xFF;
                    highlightActive = false;
                    clipX = 0;
                    clipY = 0;
                    clipWidth = 176;
                    clipHeight = 208;
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    int bufferSize = commandBuffer.length;
                    // cursorTopY stays -1 until the focused entry is reached. It and cursorBottomY
                    // give the focused entry's vertical extent for auto-scroll.
                    int cursorTopY = -1;
                    int cursorBottomY = 0;
                    int cursorHeaderPos = 0;
                    // backgroundSet2 makes sure only the first colour command in a buffer paints
                    // the background.
                    int backgroundSet2 = 0;
                    for (int itemCursor = 2; itemCursor < bufferSize; itemCursor += 2) {
                        // highlightPos keeps the word index of the focused entry. The corner
                        // sprite command reads its type from there.
                        if (frameData[cursorPos * 6] == itemCounter) {
                            highlightPos = itemCursor;
                            if (cursorTopY < 0) {
                                cursorTopY = cursorY;
                            }
                        }
                        int itemStart = itemCounter;
                        int commandType = commandBuffer[itemCursor] & 0xF;
                        switch (menuType) {
                            case 1:
                                // List menu
                                switch (commandType) {
                                    case 2:
                                    case 3: {
                                        // Bits 21-22 give the entry state. State 0 hides the
                                        // entry: the continue skips drawing, numbering and extent
                                        // tracking, so hidden entries can never take focus.
                                        int itemState = commandBuffer[itemCursor] >> 21 & 0x3;
                                        if (itemState == 0) {
                                            continue;
                                        }
                                        graphics.setFont(fonts[1]);
                                        boolean cursorHere = frameData[cursorPos * 6] == itemCounter;
                                        if (cursorHere) {
                                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                            highlightActive = true;
                                            graphics.setColor(0x55B6);
                                            // The highlight bar spans from the indent to the right
                                            // margin and is shifted by the scroll offset. Half the
                                            // gap is added so the bar sits centred on the text
                                            // row.
                                            graphics.fillRect(cursorX + clipLeft, cursorY + clipTop - frameData[cursorPos * 6 + 4] + fontGap / 2, clipRight - clipLeft - cursorX, dayCount);
                                        }
                                        int cmdParam = commandBuffer[itemCursor + 1] >> 16 & 0xFFFF;
                                        drawMenuItem(graphics,
                                                lookupStringId(cmdParam),
                                                commandBuffer[itemCursor + 1] >> 8 & 0xFF,
                                                commandBuffer[itemCursor + 1] & 0xFF,
                                                cursorHere, itemState);
                                        itemCounter++;
                                        highlightActive = false;
                                        break;
                                    }
                                    case 10: {
                                        graphics.setFont(fonts[1]);
                                        // Bits 24-31 and 14-21 give the range of values this entry
                                        // covers. The entry counts as highlighted while focus
                                        // falls anywhere inside that range.
                                        int rangeStart = commandBuffer[itemCursor] >> 24 & 0xFF;
                                        int rangeEnd = commandBuffer[itemCursor] >> 14 & 0xFF;
                                        boolean highlighted = frameData[cursorPos * 6] >= itemCounter && frameData[cursorPos * 6] <= itemCounter + (rangeEnd - rangeStart);
                                        if (highlighted) {
                                            highlightActive = true;
                                        }
                                        // Bits 4-11 count the value pairs that follow. The pair at
                                        // itemCursor + 2*tableSize supplies the currently shown
                                        // value, so the label reads "name: value".
                                        int tableSize = commandBuffer[itemCursor] >> 4 & 0xFF;
                                        int extraEntry = itemCursor + 2 * tableSize;
                                        if (extraEntry > 0) {
                                            int c1 = commandBuffer[itemCursor + 1] & 0xFFFF;
                                            int c2 = commandBuffer[extraEntry + 1] & 0xFFFF;
                                            drawMenuItem(graphics,
                                                    new StringBuffer().append(lookupStringId(c1)).append(": ")
                                                            .append(lookupStringId(c2)).toString(),
                                                    commandBuffer[itemCursor + 1] >> 16 & 0xFF,
                                                    commandBuffer[itemCursor + 1] >> 24 & 0xFF,
                                                    highlighted, commandBuffer[itemCursor] >> 12 & 0x3);
                                        } else {
                                            drawMenuItem(graphics,
                                                    lookupStringId(commandBuffer[itemCursor + 1] & 0xFFFF),
                                                    commandBuffer[itemCursor + 1] >> 16 & 0xFF,
                                                    commandBuffer[itemCursor + 1] >> 24 & 0xFF,
                                                    highlighted, commandBuffer[itemCursor] >> 12 & 0x3);
                                        }
                                        highlightActive = false;
                                    }
                                    break;
                                    case 11: {
                                        // Indented entry whose state is read from another entry
                                        int tableStart = commandBuffer[itemCursor] >> 4 & 0xFF;
                                        graphics.setFont(fonts[0]);
                                        int linkState = commandBuffer[tableStart] >> 12 & 0x3;
                                        if (linkState == 0) {
                                            continue;
                                        }
                                        // Indents by 30 px for this entry only. The change is
                                        // undone below so later entries are not shifted.
                                        cursorX += 30;
                                        boolean linkCursor = frameData[cursorPos * 6] == itemCounter;
                                        if (linkCursor) {
                                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                            highlightActive = true;
                                            graphics.setColor(0x55B6);
                                            graphics.fillRect(cursorX + clipLeft, cursorY + clipTop - frameData[cursorPos * 6 + 4] + fontGap / 2, clipRight - clipLeft - cursorX, dayCount);
                                        }
                                        int linkParam = commandBuffer[itemCursor + 1] >> 16 & 0xFF;
                                        drawMenuItem(graphics,
                                                lookupStringId(commandBuffer[itemCursor + 1] & 0xFFFF),
                                                linkParam,
                                                commandBuffer[itemCursor + 1] >> 24 & 0xFF,
                                                linkCursor, linkState);
                                        cursorX -= 30;
                                        highlightActive = false;
                                        itemCounter++;
                                    }
                                    break;
                                    case 13: {
                                        // Slider with a label above the bar
                                        int sliderState = commandBuffer[itemCursor + 1] >> 12 & 0x3;
                                        if (sliderState == 0) {
                                            continue;
                                        }
                                        boolean highlighted = frameData[cursorPos * 6] == itemCounter;
                                        int barColor = 0x000000;
                                        if (sliderState == 1) {
                                            if (highlighted) {
                                                barColor = blendColor(50, backColor, foreColor);
                                            } else {
                                                barColor = blendColor(30, backColor, foreColor);
                                            }
                                        } else if (sliderState >= 2) {
                                            if (highlighted) {
                                                barColor = foreColor;
                                            } else {
                                                barColor = blendColor(50, backColor, foreColor);
                                            }
                                        }
                                        graphics.setFont(fonts[1]);
                                        if (highlighted) {
                                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                            highlightActive = true;
                                            graphics.setColor(0x55B6);
                                            // The highlight covers both the label row and the bar
                                            // below it, so it is fontGap + 2*dayCount tall.
                                            graphics.fillRect(cursorX + clipLeft, cursorY + clipTop - frameData[cursorPos * 6 + 4], clipRight - cursorX, fontGap + dayCount * 2);
                                        }
                                        drawMenuItem(graphics,
                                                lookupStringId(commandBuffer[itemCursor + 1] >> 16 & 0xFFFF),
                                                commandBuffer[itemCursor + 3] >> 16 & 0xFF,
                                                commandBuffer[itemCursor + 3] >> 24 & 0xFF,
                                                highlighted, (commandBuffer[itemCursor + 1] >> 12 & 0x3));
                                        // The filled part of the bar is barWidth - barValue.
                                        // Example: with a width field of 100 and a value of 30, 70
                                        // is passed as the fill.
                                        int barWidth = commandBuffer[itemCursor] >> 4 & 0xFFFF;
                                        int barValue = commandBuffer[itemCursor + 3] & 0xFFFF;
                                        drawBlock(graphics, cursorX + clipLeft, cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                clipRight - clipLeft - cursorX - 2,
                                                dayCount / 2,
                                                commandBuffer[itemCursor + 2] >> 4 & 0xFFFF,
                                                barWidth - barValue,
                                                blendColor(80, backColor, barColor), barColor);
                                        // Moves past the bar only. The label row itself was
                                        // advanced by drawMenuItem.
                                        cursorY += fontGap / 2 + dayCount;
                                        highlightActive = false;
                                        itemCounter++;
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                break;
                            case 2: {
                                // Icon grid
                                switch (commandType) {
                                    case 2:
                                    case 3: {
                                        int slotEnabled = commandBuffer[itemCursor] >> 21 & 0x3;
                                        if (slotEnabled == 0) {
                                            continue;
                                        }
                                        int slotIdx = commandBuffer[itemCursor + 1] >> 8 & 0xFF;
                                        int galleryCmdY = cursorY + clipTop - frameData[cursorPos * 6 + 4];
                                        // Cells are dayCount+fontGap square. visibleW is half the
                                        // width left over after the columns, which centres the
                                        // grid. Example: a 176-wide area with 3 columns of 40
                                        // gives (176-120)/2 = 28.
                                        int cols = commandBuffer[1] >> 20 & 0xF;
                                        int visibleW = (clipRight - clipLeft - (dayCount + fontGap) * cols) / 2;
                                        boolean isSelected = frameData[cursorPos * 6] == itemCounter;
                                        int cellSize = dayCount + fontGap;
                                        if (isSelected) {
                                            clipX = clipLeft;
                                            clipY = clipTop;
                                            clipWidth = clipRight - clipLeft;
                                            clipHeight = clipBottom - clipTop;
                                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                            graphics.setColor(0x55B6);
                                            graphics.fillRect(cursorX + clipLeft + visibleW, galleryCmdY, cellSize, cellSize);
                                            // Remembers the focused cell's word index so that a
                                            // later caption command (type 12) can label it.
                                            cursorHeaderPos = itemCursor;
                                        }
                                        // Sprite slots must lie in 0..65 to fit the spriteFrames,
                                        // spriteX and spriteY arrays.
                                        if (slotIdx >= 0 && slotIdx < 66) {
                                            clipX = clipLeft;
                                            clipY = clipTop;
                                            clipWidth = clipRight - clipLeft;
                                            clipHeight = clipBottom - clipTop;
                                            spriteFrames[slotIdx] = (byte) (commandBuffer[itemCursor + 1] & 0xFF);
                                            // glyphMetrics holds 10 shorts per sprite: [2] width,
                                            // [3] height, [4] and [5] the draw offset. Centring
                                            // subtracts the offset after halving the spare space.
                                            spriteX[slotIdx] = (short) (cursorX + clipLeft + visibleW + (cellSize - glyphMetrics[slotIdx * 10 + 2]) / 2 - glyphMetrics[slotIdx * 10 + 4]);
                                            spriteY[slotIdx] = (short) (galleryCmdY + (cellSize - glyphMetrics[slotIdx * 10 + 3]) / 2 - glyphMetrics[slotIdx * 10 + 5]);
                                            // Sprite centered in its cell
                                            drawSprite(graphics, slotIdx, 0, 0, 1, 1);
                                        }
                                        cursorX += cellSize;
                                        // Wraps to the next row when the next cell would cross the
                                        // right edge of the content area.
                                        if (cursorX + cellSize > clipRight - clipLeft) {
                                            cursorX = 0;
                                            cursorY += cellSize;
                                        }
                                        itemCounter++;
                                    }
                                    break;
                                    case 12: {
                                        // Caption bar for the selected grid entry
                                        int td = commandBuffer[cursorHeaderPos] & 0xF;
                                        highlightActive = true;
                                        graphics.setFont(fonts[1]);
                                        clipX = 0;
                                        clipY = 0;
                                        clipWidth = 176;
                                        clipHeight = 208;
                                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                        graphics.setColor(blendColor(10, backColor, foreColor));
                                        graphics.fillRect(clipLeft - 2, clipBottom - 2 - graphics.getFont().getHeight() - fontGap / 2,
                                                clipRight + 2 + 2 - clipLeft, graphics.getFont().getHeight() + 2 + 2 + fontGap / 2);
                                        graphics.setColor(foreColor);
                                        String tipLabel;
                                        if (td == 3 || td == 2) {
                                            boolean ableTip = (commandBuffer[cursorHeaderPos] >> 21 & 0x3) == 1;
                                            if (ableTip) {
                                                graphics.setColor(blendColor(50, backColor, foreColor));
                                            }
                                            tipLabel = lookupStringId(commandBuffer[cursorHeaderPos + 1] >> 16 & 0xFFFF);
                                        } else {
                                            tipLabel = "---";
                                        }
                                        drawTextRect(graphics, tipLabel,
                                                clipLeft, clipRight,
                                                clipBottom - graphics.getFont().getHeight() - fontGap / 4,
                                                clipBottom, foreColor, true, 4);
                                        // The caption takes a strip from the bottom of the content
                                        // area, so entries and scrolling that follow stop above
                                        // it.
                                        clipBottom -= graphics.getFont().getHeight() + fontGap;
                                        // Closes a partly filled grid row so the next entry starts
                                        // on a new line.
                                        if (cursorX > 0) {
                                            cursorX = 0;
                                            cursorY += dayCount + fontGap;
                                        }
                                        highlightActive = false;
                                        clipX = clipLeft;
                                        clipY = clipTop;
                                        clipWidth = clipRight - clipLeft;
                                        clipHeight = clipBottom - clipTop;
                                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }
                            break;
                            default:
                                break;
                        }
                        // ===== Commands shared by all menu types =====
                        switch (commandType) {
                            case 1: {
                                int elementType = commandBuffer[itemCursor + 1] & 0xFFFF;
                                int elementArg = commandBuffer[itemCursor + 1] >> 16 & 0xFFFF;
                                // In a type-1 element, bits 16-31 of the first word hold flags
                                // (bfr) and bits 4-11 the element kind (bl). The second word holds
                                // two 16-bit arguments.
                                int bfr = commandBuffer[itemCursor] >> 16 & 0xFFFF;
                                int bl = commandBuffer[itemCursor] >> 4 & 0xFF;
                                switch (bl) {
                                    case 2:
                                        graphics.setFont(fonts[1]);
                                        drawTextBlocks(graphics, true);
                                        break;
                                    case 5:
                                        graphics.setFont(fonts[1]);
                                        drawTextBlocks(graphics, true);
                                        break;
                                    case 7: {
                                        graphics.setFont(fonts[1]);
                                        // Layout for the result page. The text is indented by the
                                        // width of "8" in the large font, and each row is two half
                                        // lines tall.
                                        int halfLine = graphics.getFont().getHeight() >> 1;
                                        int textWidth = clipRight - clipLeft;
                                        graphics.setFont(fonts[2]);
                                        int textLeft = graphics.getFont().stringWidth("8") + clipLeft;
                                        int textRight = textWidth + clipLeft;
                                        // The loop runs for a single stats row. A non-positive
                                        // first stat means nothing is shown.
                                        for (int row = 0; row < 1; row++) {
                                            int statValue = resultStats[row * 3 + 0];
                                            if (statValue <= 0) {
                                                break;
                                            }
                                            cursorY += halfLine;
                                            graphics.setFont(fonts[1]);
                                            int top = cursorY + clipTop - frameData[cursorPos * 6 + 4];
                                            cursorY += halfLine << 1;
                                            int bottom = cursorY + clipTop - frameData[cursorPos * 6 + 4];
                                            drawTextRect(graphics,
                                                    new StringBuffer().append(lookupStringId(372)).append(": ")
                                                            .append(Integer.toString(statValue)).toString(),
                                                    textLeft, textRight, top, bottom, foreColor, true, 4);
                                            top = cursorY + clipTop - frameData[cursorPos * 6 + 4];
                                            cursorY += halfLine << 1;
                                            bottom = cursorY + clipTop - frameData[cursorPos * 6 + 4];
                                            drawTextRect(graphics,
                                                    new StringBuffer().append(lookupStringId(186)).append(": ")
                                                            .append(Integer.toString(resultStats[row * 3 + 2])).append("%")
                                                            .toString(),
                                                    textLeft, textRight, top, bottom, foreColor, true, 4);
                                            top = cursorY + clipTop - frameData[cursorPos * 6 + 4];
                                            cursorY += halfLine << 1;
                                            bottom = cursorY + clipTop - frameData[cursorPos * 6 + 4];
                                            drawTextRect(graphics,
                                                    new StringBuffer().append(lookupStringId(187)).append(": ")
                                                            .append(Integer.toString(resultStats[row * 3 + 1] / 300)).toString(),
                                                    textLeft, textRight, top, bottom, foreColor, true, 4);
                                        }
                                        break;
                                    }
                                    case 101:
                                        drawBorders(graphics);
                                        break;
                                    case 102:
                                    case 118:
                                    case 119:
                                    case 130:
                                        graphics.setFont(fonts[1]);
                                        drawTextBlocks(graphics, true);
                                        break;
                                    // --- Item details page ---
                                    case 105: {
                                        highlightActive = false;
                                        graphics.setFont(fonts[1]);
                                        // In the item-details page, each bfr bit turns on one
                                        // section: 0x2 portraits, 0x40 description, 0x80 prices,
                                        // 0x4/0x800/0x1000 the first stat group, 0x20/0x100/0x200
                                        // the attribute bars, 0x10/0x8 icon counters.
                                        if ((bfr & 0x2) != 0) {
                                            cursorY += 0;
                                            int playerAvatar = itemRecord[5] >> 0 & 0xFFFF;
                                            int petAvatar = itemRecord[6];
                                            // The second avatar is drawn one portrait height above
                                            // the first. Both take the first avatar's height, and
                                            // both are shifted down by itemRecord[2].
                                            short portraitH = glyphMetrics[playerAvatar * 10 + 3];
                                            cursorY += portraitH;
                                            int cx = (clipRight - clipLeft) / 2 + clipLeft;
                                            int portraitY = cursorY + portraitH + clipTop - frameData[cursorPos * 6 + 4];
                                            spriteFrames[playerAvatar] = 0;
                                            spriteX[playerAvatar] = (short) cx;
                                            spriteY[playerAvatar] = (short) (portraitY + itemRecord[2]);
                                            spriteFrames[petAvatar] = 0;
                                            spriteX[petAvatar] = (short) cx;
                                            spriteY[petAvatar] = (short) (portraitY - portraitH + itemRecord[2]);
                                            drawSprite(graphics, playerAvatar, 0, 0, 1, 1);
                                            drawSprite(graphics, petAvatar, 0, 0, 1, 1);
                                            // Restore full-screen clip after image draw
                                            clipX = 0;
                                            clipY = 0;
                                            clipWidth = 176;
                                            clipHeight = 208;
                                            graphics.setClip(0, 0, 176, 208);
                                            cursorY += portraitH + graphics.getFont().getHeight() / 2;
                                        }
                                        // --- Description line — bit 6 (0x40) ---
                                        if ((bfr & 0x40) != 0 && itemRecord != defaultRecord) {
                                            hintText = lookupStringId(8);
                                            switch (itemRecord[4]) {
                                                case 4:
                                                    hintText = lookupStringId(13);
                                                    break;
                                                default:
                                                    // Bit 31 is masked off, so the same category matches
                                                    // whether or not the top bit is set. Categories
                                                    // without a case keep the default text.
                                                    switch (itemRecord[15] & 0x7FFFFFFF) {
                                                        case 0x02: // 2
                                                            hintText = lookupStringId(11);
                                                            break;
                                                        case 0x05: // 5
                                                            hintText = lookupStringId(12);
                                                            break;
                                                        case 0x0A: // 10
                                                            hintText = lookupStringId(7);
                                                            break;
                                                        case 0x50: // 80
                                                        case 0x51: // 81
                                                            hintText = lookupStringId(10);
                                                            break;
                                                        case 0x46: // 70
                                                            hintText = lookupStringId(14);
                                                            break;
                                                        case 0x52: // 82
                                                            hintText = lookupStringId(9);
                                                            break;
                                                    }
                                                    break;
                                            }
                                            cursorY += graphics.getFont().getHeight() / 2;
                                            drawTextRect(graphics, hintText,
                                                    clipLeft, clipRight,
                                                    cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                    cursorY + graphics.getFont().getHeight() + clipTop - frameData[cursorPos * 6 + 4],
                                                    foreColor, true, 1);
                                            cursorY += graphics.getFont().getHeight();
                                        }
                                        // --- Price section — bit 7 (0x80) ---
                                        if ((bfr & 0x80) != 0 && itemRecord != defaultRecord) {
                                            cursorY += graphics.getFont().getHeight() / 2;
                                            String deposit1val = new StringBuffer()
                                                    .append((itemRecord[10] >> 7 & 0xFFFF) * 3 / 100)
                                                    .append(" $ ").toString();
                                            int wc = measureText(deposit1val, fonts[1]);
                                            int deposit1off = 0;
                                            // Put the value on its own line when label and value don't fit together
                                            if (clipLeft + measureText(new StringBuffer()
                                                    .append(lookupStringId(0x16D))
                                                    .append(": ").toString(), fonts[1]) > clipRight - wc) {
                                                deposit1off = graphics.getFont().getHeight();
                                            }
                                            drawTextRect(graphics, new StringBuffer()
                                                            .append(lookupStringId(0x16D)).append(":").toString(),
                                                    5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                    cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                    cursorY + clipTop - frameData[cursorPos * 6 + 4] + graphics.getFont().getHeight(),
                                                    foreColor, true, 4);
                                            cursorY += deposit1off;
                                            drawTextLine(graphics, deposit1val,
                                                    clipRight - clipLeft - wc + clipLeft,
                                                    cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                    20, backColor, foreColor);
                                            cursorY += graphics.getFont().getHeight() + deposit1off;
                                            String nondepVal = new StringBuffer()
                                                    .append(itemRecord[10] >> 7 & 0xFFFF)
                                                    .append(" $ ").toString();
                                            int nondepW2 = measureText(nondepVal, fonts[1]);
                                            int b2off = 0;
                                            if (clipLeft + measureText(new StringBuffer()
                                                    .append(lookupStringId(0xBD))
                                                    .append(": ").toString(), fonts[1]) > clipRight - nondepW2) {
                                                b2off = graphics.getFont().getHeight();
                                            }
                                            drawTextRect(graphics, new StringBuffer()
                                                            .append(lookupStringId(0xBD)).append(":").toString(),
                                                    5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                    cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                    cursorY + clipTop - frameData[cursorPos * 6 + 4] + graphics.getFont().getHeight(),
                                                    foreColor, true, 4);
                                            cursorY += b2off;
                                            drawTextLine(graphics, nondepVal,
                                                    clipRight - clipLeft - nondepW2 + clipLeft,
                                                    cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                    20, backColor, foreColor);
                                            cursorY += graphics.getFont().getHeight() + b2off;
                                        }
                                        // Column of the stat bars; moves below the label when too narrow
                                        int c3 = trueWidth + 5 + 5 + clipLeft;
                                        int verticalOff = 0;
                                        // Five stat icons plus a quarter spacing each must fit to
                                        // the right of the label column. If they do not, the bars
                                        // start from the right edge instead, and verticalOff
                                        // pushes them one text line lower.
                                        if (trueWidth + 5 + 5 > clipRight - (glyphMetrics[532] + glyphMetrics[532] / 4) * 5) {
                                            verticalOff = 0 + graphics.getFont().getHeight();
                                            c3 = clipRight - (glyphMetrics[532] + glyphMetrics[532] / 4) * 5;
                                        }
                                        if ((bfr & 0x4) != 0 || (bfr & 0x800) != 0 || (bfr & 0x1000) != 0) {
                                            int firstStat = itemRecord[9] >> 20 & 0x7F;
                                            int secondStat = itemRecord[10] >> 0 & 0x7F;
                                            // && binds before ||, so bit 0x4 always shows this
                                            // line, while 0x800 shows it only when 0x1000 is
                                            // clear.
                                            if ((bfr & 0x4) != 0 || (bfr & 0x800) != 0 && (bfr & 0x1000) == 0) {
                                                drawTextRect(graphics, new StringBuffer()
                                                                .append(lookupStringId(220)).append(":").toString(),
                                                        5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                        cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                        cursorY + clipTop - frameData[cursorPos * 6 + 4] + graphics.getFont().getHeight(),
                                                        foreColor, true, 4);
                                                GameRenderer.drawStatLine(graphics, c3,
                                                        cursorY + verticalOff + clipTop - frameData[cursorPos * 6 + 4], firstStat);
                                                cursorY += graphics.getFont().getHeight() + verticalOff + 0;
                                            }
                                            if ((bfr & 0x4) != 0 || (bfr & 0x1000) != 0 && (bfr & 0x800) == 0) {
                                                String statLabel;
                                                // Bit 0 of itemRecord[9] chooses which of two labels
                                                // the second stat gets.
                                                if ((itemRecord[9] >> 0 & 1) == 0) {
                                                    statLabel = lookupStringId(400);
                                                } else {
                                                    statLabel = lookupStringId(399);
                                                }
                                                drawTextRect(graphics, new StringBuffer()
                                                                .append(statLabel).append(":").toString(),
                                                        5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                        cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                        cursorY + clipTop - frameData[cursorPos * 6 + 4] + graphics.getFont().getHeight(),
                                                        foreColor, true, 4);
                                                GameRenderer.drawStatLine(graphics, c3,
                                                        cursorY + verticalOff + clipTop - frameData[cursorPos * 6 + 4], secondStat);
                                                cursorY += graphics.getFont().getHeight() + verticalOff + 0;
                                            }
                                            if ((bfr & 0x800) == 0 && (bfr & 0x1000) == 0) {
                                                drawTextRect(graphics, new StringBuffer()
                                                                .append(lookupStringId(142)).append(":").toString(),
                                                        5 + clipLeft, clipRight - clipLeft + clipLeft,
                                                        cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                        cursorY + clipTop - frameData[cursorPos * 6 + 4] + graphics.getFont().getHeight(),
                                                        foreColor, true, 4);
                                                GameRenderer.drawStatLine(graphics, c3,
                                                        cursorY + verticalOff + clipTop - frameData[cursorPos * 6 + 4],
                                                        itemRecord[11] >> 14 & 0x7F);
                                                cursorY += graphics.getFont().getHeight() + verticalOff + 0;
                                            }
                                        }
                                        // --- Attribute stat bars ---
                                        if ((bfr & 0x20) != 0 || (bfr & 0x100) != 0 || (bfr & 0x200) != 0) {
                                            // Limits the first attribute to 0..100 before the
                                            // +/-20 adjustment. The adjusted values, including dc
                                            // and dd, are not limited again.
                                            int wa = 100 < (itemRecord[11] >> 0 & 0x7F)
                                                    ? 100 : (itemRecord[11] >> 0 & 0x7F)
                                                    > 0 ? itemRecord[11] >> 0 & 0x7F : 0;
                                            int dc = itemRecord[10] >> 23 & 0x7f;
                                            int dd = itemRecord[9] >> 13 & 0x7f;
                                            // Flag 0x100 lowers the first two attributes by 20 and
                                            // 0x200 raises them. 0x100 wins when both are set.
                                            if ((bfr & 0x100) != 0) {
                                                wa -= 20;
                                                dc -= 20;
                                            } else if ((bfr & 0x200) != 0) {
                                                wa += 20;
                                                dc += 20;
                                            }
                                            drawTextLine(graphics, new StringBuffer()
                                                            .append(lookupStringId(223)).append(":").toString(),
                                                    5 + clipLeft, cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                    20, backColor, foreColor);
                                            GameRenderer.drawStatLine(graphics, c3,
                                                    cursorY + verticalOff + clipTop - frameData[cursorPos * 6 + 4], wa);
                                            cursorY += graphics.getFont().getHeight() + verticalOff;
                                            drawTextLine(graphics, new StringBuffer()
                                                            .append(lookupStringId(230)).append(":").toString(),
                                                    5 + clipLeft, cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                    20, backColor, foreColor);
                                            GameRenderer.drawStatLine(graphics, c3,
                                                    cursorY + verticalOff + clipTop - frameData[cursorPos * 6 + 4], dc);
                                            cursorY += graphics.getFont().getHeight() + verticalOff;
                                            if ((bfr & 0x20) != 0 && (bfr & 0x400) == 0) {
                                                drawTextLine(graphics, new StringBuffer()
                                                                .append(lookupStringId(130)).append(":").toString(),
                                                        5 + clipLeft, cursorY + clipTop - frameData[cursorPos * 6 + 4],
                                                        20, backColor, foreColor);
                                                GameRenderer.drawStatLine(graphics, c3,
                                                        cursorY + verticalOff + clipTop - frameData[cursorPos * 6 + 4], dd);
                                                cursorY += graphics.getFont().getHeight() + verticalOff;
                                            }
                                        }
                                        // --- Icon counters, two per row ---
                                        int maxItems = 0;
                                        // 0x10 limits the check to the first 3 selection ids and
                                        // 0x8 allows all 10. The 0x10 flag takes priority.
                                        if ((bfr & 0x10) != 0) {
                                            maxItems = 3;
                                        } else if ((bfr & 0x8) != 0) {
                                            maxItems = 10;
                                        }
                                        cursorY += 5;
                                        int displayedCount = 0;
                                        for (int si = 0; si < maxItems; si++) {
                                            if (GameRenderer.countItems(itemRecord, selectionIds[si]) > 0) {
                                                spriteFrames[55] = (byte) (53 + selectionIds[si]);
                                                // Icons go in two columns. Even positions are at the
                                                // left margin and odd positions half the area width
                                                // to the right.
                                                spriteX[55] = (short) (5 + clipLeft + displayedCount % 2 * ((clipRight - clipLeft) / 2));
                                                spriteY[55] = (short) (cursorY + clipTop - frameData[cursorPos * 6 + 4]);
                                                drawSprite(graphics, 55, 0, 0, 1, 1);
                                                // The icon draw changes the clip, so it is widened
                                                // to the full screen again before the count text is
                                                // drawn.
                                                graphics.setClip(0, 0, 176, 208);
                                                // Count right of icon
                                                drawTextLine(graphics,
                                                        String.valueOf(GameRenderer.countItems(itemRecord, selectionIds[si])),
                                                        5 + clipLeft + (displayedCount % 2 * ((clipRight - clipLeft) / 2)
                                                                + glyphMetrics[552] + 5),
                                                        cursorY + glyphMetrics[553] / 2
                                                                - fonts[1].getHeight() / 2
                                                                + 0 + clipTop - frameData[cursorPos * 6 + 4],
                                                        20, backColor, foreColor);
                                                // The row advances only after the right-hand icon,
                                                // by whichever is taller, the text or the icon.
                                                if ((1 + displayedCount) % 2 == 0) {
                                                    short iconH = glyphMetrics[553];
                                                    cursorY += graphics.getFont().getHeight() > iconH ? graphics.getFont().getHeight() : (int) iconH;
                                                }
                                                displayedCount++;
                                            }
                                        }
                                        // An odd count leaves a half row open, which is closed
                                        // here by one icon height.
                                        if (displayedCount % 2 != 0) {
                                            cursorY += glyphMetrics[553];
                                        }
                                        itemCounter++;
                                        break;
                                    }
                                    case 121:
                                        graphics.setFont(fonts[1]);
                                        drawTextBlocks(graphics, false);
                                        break;
                                    case 147:
                                        // The banner sprite is drawn only when eventOutcome is 1
                                        // or the element argument is 1. Its frame is the argument
                                        // itself.
                                        if (eventOutcome != 1 && elementType != 1) {
                                            break;
                                        }
                                        cursorY += glyphMetrics[643] / 2;
                                        spriteFrames[64] = (byte) elementType;
                                        spriteX[64] = (short) ((clipRight - clipLeft) / 2 + clipLeft);
                                        spriteY[64] = (short) (cursorY + clipTop - frameData[cursorPos * 6 + 4]);
                                        drawSprite(graphics, 64, 0, 0, 1, 1);
                                        cursorY += glyphMetrics[643] / 2 + 0;
                                        break;
                                    default:
                                        break;
                                }
                                // A type-1 element may use more entries than its own pair.
                                // commandWords returns how many extra pairs to skip, and the loop
                                // then adds its usual 2.
                                int advanceByTicks = commandWords(bl, elementType, elementArg, bfr, commandBuffer, itemCursor);
                                itemCursor += 2 * advanceByTicks;
                                // When the element uses the rest of the buffer, the clip reset is
                                // skipped because nothing follows.
                                if (itemCursor >= bufferSize - 1) {
                                    continue;
                                }
                                clipX = clipLeft;
                                clipY = clipTop;
                                clipWidth = clipRight - clipLeft;
                                clipHeight = clipBottom - clipTop;
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                            break;
                            // === 4/5 — sprite in a bottom screen corner ===
                            case 4:
                            case 5: {
                                // In a corner sprite, bits 24-31 of the second word give the
                                // sprite slot and bits 16-23 its frame. Bits 4-11 of the first
                                // word choose the corner: 2 is bottom left, 1 is bottom right, and
                                // anything else draws nothing.
                                int spriteIdx = commandBuffer[itemCursor + 1] >> 24 & 0xFF;
                                if (spriteIdx >= 0 && spriteIdx < 66) {
                                    int spriteFrame = commandBuffer[itemCursor + 1] >> 16 & 0xFF;
                                    int spriteSlot = commandBuffer[itemCursor] >> 4 & 0xFF;
                                    int item4Flags = commandBuffer[itemCursor + 1] >> 12 & 0x3;
                                    if (item4Flags != 2 && item4Flags != 3) {
                                        break;
                                    }
                                    // With cooldown 500 the sprite shows only while a selectable entry is focused
                                    if (cooldowns2[spriteSlot] == 500) {
                                        int curItemType = commandBuffer[highlightPos] & 0xF;
                                        boolean suppress = true;
                                        switch (curItemType) {
                                            case 2:
                                            case 3:
                                            case 11:
                                            case 13:
                                                suppress = false;
                                                break;
                                        }
                                        if (suppress) {
                                            break;
                                        }
                                    }
                                    clipX = 0;
                                    clipY = 0;
                                    clipWidth = 176;
                                    clipHeight = 208;
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    short scrH = 208;
                                    // Sits 3 px above the bottom screen edge. The corners are 14
                                    // px in from each side, ignoring the content margins.
                                    int yPos = scrH - glyphMetrics[spriteIdx * 10 + 3] - 3;
                                    if (spriteSlot == 2) {
                                        spriteX[spriteIdx] = 14;
                                        spriteY[spriteIdx] = (short) yPos;
                                    } else if (spriteSlot == 1) {
                                        spriteX[spriteIdx] = (short) (176 - glyphMetrics[spriteIdx * 10 + 2] - 14);
                                        spriteY[spriteIdx] = (short) yPos;
                                    } else {
                                        break;
                                    }
                                    if (!isBusy) {
                                        spriteFrames[spriteIdx] = (byte) spriteFrame;
                                        drawSprite(graphics, spriteIdx, 0, 0, 1, 1);
                                    }
                                    // Restore area clip after unclipped sprite draw
                                    clipX = clipLeft;
                                    clipY = clipTop;
                                    clipWidth = clipRight - clipLeft;
                                    clipHeight = clipBottom - clipTop;
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                }
                            }
                            break;
                            // === 6 — content area margins ===
                            case 6:
                                // Margins are 10-bit fields. Left and top are distances from the
                                // origin, while right and bottom are subtracted from 176 and 208.
                                // Example: margins of 8 on each side give the rectangle 8..168 by
                                // 8..200.
                                clipLeft = commandBuffer[itemCursor] >> 14 & 0x3FF;
                                clipRight = 176 - (commandBuffer[itemCursor + 1] >> 10 & 0x3FF);
                                clipTop = commandBuffer[itemCursor] >> 4 & 0x3FF;
                                clipBottom = 208 - (commandBuffer[itemCursor + 1] & 0x3FF);
                                clipX = clipLeft;
                                clipY = clipTop;
                                clipWidth = clipRight - clipLeft;
                                clipHeight = clipBottom - clipTop;
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                break;
                            case 7:
                                // Type 7 is a half-row vertical spacer.
                                cursorY += dayCount / 2;
                                break;
                            case 8: {
                                // Leaves no gap above a heading that is first on the page.
                                if (cursorY > 0) {
                                    cursorY += dayCount / 2;
                                }
                                int bl = commandBuffer[itemCursor + 1] >> 16 & 0xFF;
                                graphics.setFont(fonts[2]);
                                highlightActive = true;
                                drawMenuItem(graphics, lookupStringId(commandBuffer[itemCursor + 1] & 0xFFFF),
                                        bl, commandBuffer[itemCursor + 1] >> 24 & 0xFF, true, 2);
                                cursorY += fontGap / 2;
                                highlightActive = false;
                                break;
                            }
                            case 9:
                                // Bits 4-9 index fonts, which has only 3 entries, so values 0..2
                                // are valid.
                                graphics.setFont(fonts[commandBuffer[itemCursor] >> 4 & 0x3F]);
                                drawTextBlocks(graphics, true);
                                break;
                            case 14:
                                // Bits 4-27 give the 24-bit background colour. The second word
                                // gives the text colour, and every later type-14 entry still
                                // changes both colours.
                                backColor = commandBuffer[itemCursor] >> 4 & 0xFFFFFF;
                                foreColor = commandBuffer[itemCursor + 1] & 0xFFFFFF;
                                if (backgroundSet2 == 0) {
                                    graphics.setClip(0, 0, 176, 208);
                                    graphics.setColor(backColor);
                                    // Fills 2 px beyond the content area on the left and top. The
                                    // width and height are the right and bottom edges plus 2.
                                    graphics.fillRect(clipLeft - 2, clipTop - 2,
                                            clipRight + 2, clipBottom + 2);
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    backgroundSet2 = 1;
                                }
                                break;
                            default:
                                break;
                        }

                        // Track the vertical extent of the focused entry
                        if (frameData[cursorPos * 6 + 0] == itemStart) {
                            cursorBottomY = cursorY;
                            // Zero-height entries still get one row
                            if (cursorBottomY == cursorTopY) {
                                cursorBottomY += dayCount + fontGap;
                            }
                        }
                    }

                    // atTop and atBottom tell whether the focused entry lies fully inside the
                    // visible area at the current scroll.
                    atTop = cursorTopY - frameData[cursorPos * 6 + 4] >= 0;
                    atBottom = cursorBottomY - frameData[cursorPos * 6 + 4] <= clipBottom - clipTop;

                    // Clamp cursor position
                    if (frameData[cursorPos * 6 + 0] < 0) {
                        atTop = false;
                        frameData[cursorPos * 6 + 0] = 0;
                    }
                    if (frameData[cursorPos * 6 + 0] >= itemCounter) {
                        atBottom = false;
                        frameData[cursorPos * 6 + 0] = itemCounter - 1;
                    }

                    // Ensure cursor is visible
                    if (cursorBottomY - cursorTopY <= clipBottom - clipTop - 26 * 2) {
                        if (cursorBottomY + 26 > frameData[cursorPos * 6 + 4] + (clipBottom - clipTop)) {
                            frameData[cursorPos * 6 + 5] =
                                    clipTop + cursorBottomY + 26 - clipBottom;
                        }
                        if (cursorTopY - 26 < frameData[cursorPos * 6 + 4]) {
                            frameData[cursorPos * 6 + 5] = cursorTopY - 26;
                        }
                    }

                    // Scroll bounds
                    boolean scrollDown;
                    boolean scrollUp;
                    // Content that fits needs no scroll. Otherwise the target is limited to
                    // 0..(content height - area height), and each arrow shows whether there is
                    // more content in that direction.
                    if (cursorY <= clipBottom - clipTop) {
                        scrollDown = false;
                        frameData[cursorPos * 6 + 5] = 0;
                        scrollUp = false;
                    } else {
                        if (frameData[cursorPos * 6 + 5] >= cursorY - (clipBottom - clipTop)) {
                            scrollDown = false;
                            frameData[cursorPos * 6 + 5] = cursorY - (clipBottom - clipTop);
                        } else {
                            scrollDown = true;
                        }
                        if (frameData[cursorPos * 6 + 5] <= 0) {
                            scrollUp = false;
                            frameData[cursorPos * 6 + 5] = 0;
                        } else {
                            scrollUp = true;
                        }
                    }

                    // Smooth scroll interpolation
                    frameData[cursorPos * 6 + 4] += frameData[cursorPos * 6 + 5]
                            - frameData[cursorPos * 6 + 4] >> 1;

                    // Scroll indicator arrows
                    short arrUpW = glyphMetrics[542];
                    short arrUpH = glyphMetrics[543];
                    if (scrollUp) {
                        spriteFrames[54] = 4;
                        spriteX[54] = (short) (clipRight - arrUpW - 1);
                        spriteY[54] = (short) (clipTop + 1);
                        drawSprite(graphics, 54, 0, 0, 1, 1);
                    }
                    if (scrollDown) {
                        spriteFrames[54] = 5;
                        spriteX[54] = (short) (clipRight - arrUpW - 1);
                        spriteY[54] = (short) (clipBottom - arrUpH - 1);
                        drawSprite(graphics, 54, 0, 0, 1, 1);
                    }
                } else {
                    // Menu data not ready yet
                    drawLogo(graphics, logoX, logoY);
                }
            }
        }
    }

    public void paint(Graphics graphics) {
        // drawIndex counts how many lineHeights entries this frame fills. Entries past it are
        // zeroed after drawing, so old rows do not linger.
        drawIndex = 0;

        switch (gameState) {
            // States -1, 1 and 3 are full-screen splash screens. For 1 and 3 the image is drawn
            // only once per needsBackdrop request and is not redrawn on later paints.
            case -1:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 208);
                return;

            case 1:
                try {
                    if (needsBackdrop) {
                        needsBackdrop = false;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(Image.createImage("/65000.png"),
                                88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } catch (Exception missingBackdrop) {
                }
                return;

            case 3:
                try {
                    if (needsBackdrop) {
                        needsBackdrop = false;
                        bgColor = 0xFFF720;
                        fadeColorB = 0xFFCC00;
                        graphics.setColor(0xFF29BD);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(Image.createImage("/65001.png"),
                                88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } catch (Exception missingBackdrop) {
                }
                return;

            default:
                break;
        }

        if (isBusy) {
            graphics.setClip(0, 0, 176, 208);
            // Stage 2 draws the frame and then drops to stage 1, so the frame is drawn once while
            // the message and logo are redrawn every paint.
            if (introStage >= 2) {
                graphics.setColor(0x2255);
                graphics.fillRect(15, 18, 146, 167);
                drawBorders(graphics);
                introStage = 1;
            }
            if (introStage >= 1) {
                graphics.setColor(0x2255);
                graphics.fillRect(17, 87 - graphics.getFont().getHeight(),
                        142, 3 * graphics.getFont().getHeight());
                drawTextRect(graphics, lookupStringId(0x153),
                        17, 17 + 142, 87, 183,
                        fadeColorB, true, 1);
            }
            drawLogo(graphics, logoX, logoY);
        } else {
            // Both colours are reset to white whenever normal drawing resumes, undoing the values
            // set by splash state 3.
            bgColor = 0xFFFFFF;
            fadeColorB = 0xFFFFFF;
            drawPage(graphics);

            // The pause overlay is drawn after the page, over the whole screen, and only in play
            // with no menu open.
            if (frozen && gameState == 12 && commandBuffer == null) {
                graphics.setClip(0, 0, 176, 208);
                drawOverlay(graphics);
            }
            for (int iw = drawIndex; iw < 40; iw++) {
                lineHeights[iw] = 0;
            }
        }
    }

    public static void runMainStep() { stepMain(); }
    /**
     * Each step wrapper only forwards to its routine, so the four can be called from outside
     * without exposing those routines.
     */
    public static void runEventStep() { stepEvents(); }
    /**
     * Forwards one script step.
     */
    public static void runScriptStep() { stepScript(); }
    /**
     * Forwards one timer step.
     */
    public static void runTimerStep() { stepTimers(); }

    /**
     * Startup is handed to AppMain, which must already have an instance here.
     */
    public void startApp() { AppMain.instance.start2(); }

    public ManagerEngine() {
        // The MIDlet registers itself with AppMain on construction, before startApp runs.
        AppMain.midlet = this;
    }
}
