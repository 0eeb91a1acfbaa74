package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet
{
    public static final int[] slotUses = new int[30];
    public static int selectedIndex;
    public static int currentSlot;
    public static int cursorIndex;
    public static int lastMax;
    public static int inputMask;
    public static int gameMode;
    public static int frameCount;
    public static boolean gameActive;
    public static boolean[] flagSlots = new boolean[10];
    public static boolean autoPlaying;
    public static boolean dispatchActive;
    public static int currentRound;
    public static int cursor;
    public static int idleTicks = 0;
    public static int baseX;
    public static int stepCounter = 0;
    public static int activeId = -1;
    public static int[] slotLimits;
    public static int[] gameHistory = new int[135];
    public static int areaBottom;
    public static int phase;
    public static int bestScore;
    public static int bestRound;
    public static int bestCount;
    public static int[] slotTotals = new int[70];
    public static int[] baseRatings;
    public static int[] extraRows;
    public static int eventOutcome = 0;
    public static int killCount = 0;
    public static boolean debugMode = false;
    public static int[][] slotTable = new int[6][30];
    public static int[] activeIndices = new int[25];
    public static int itemCount = 0;
    public static int cardCount = 0;
    public static int currentSet;
    public static int lastTick = 0;
    public static boolean locked = false;
    public static int score = 0;
    public static int frameId = 0;
    public static short[] glyphMetrics;
    public static int deadline = 0;
    public static int cursorPos;
    public static int cursorX = 0;
    public static int cursorY;
    public static int repeatCount;
    public static int[] defaultRows;
    public static int[][] genreData = new int[130][30];
    public static byte[] slotVisible;
    public static int[] packedPositions;
    public static short[][] buildingGrid;
    public static String[] roomNames;
    public static int shopCount;
    public static short[][] spriteTable;
    public static int spriteCount = 0;
    public static int[] pendingPair = new int[2];
    public static int[][] regionTable = new int[3][4];
    public static int screenX;
    public static int screenY;
    public static String[] messages2 = new String[5];
    public static boolean canBuild;
    public static int[] messageTimes = new int[10];
    public static String[] messageLog = new String[20];
    public static int[] cooldowns = new int[10];
    public static int gameState;
    public static int lastHeight;
    public static boolean isBusy = false;
    public static int gameTime;
    public static int globalTick;
    public static String[][] textTable = null;
    private static char[] separatorChars = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
    public static int achievementFlags;
    public static int cash;
    public static int speedCounter;
    public static int[] highScores;
    public static int[] slotData = new int[45];
    public static int conditionIndex;
    public static boolean needsBackdrop;
    public static Class gameClass;

    /**
     * Adds cash above 1000 to speedCounter, then, if the result beats the top entry, stores it as
     * a 3-int record (value, clamped best score, time) and saves. Only index 0 is checked, and the
     * inner shift loop never runs because n starts at 0 and must be greater than i.
     */
    public static final void runRandomEvents()
    {
        initCache();
        speedCounter += cash - 1000;

        for (int i = 0; i < 1; ++i)
        {
            if (highScores[i] < speedCounter)
            {
                for (int n = 0; n > i; --n)
                {
                    highScores[n * 3 + 0] = highScores[(n - 1) * 3 + 0];
                    highScores[n * 3 + 2] = highScores[(n - 1) * 3 + 2];
                    highScores[n * 3 + 1] = highScores[(n - 1) * 3 + 1];
                }

                highScores[i * 3 + 0] = speedCounter;
                highScores[i * 3 + 2] = bestScoreClamped();
                highScores[i * 3 + 1] = gameTime;
                saveStats();
                break;
            }        }
    }

    public static boolean dirty;
    public static int pendingCommand = -1;
    public static int tax;
    public static int[] unitDelays = new int[10];
    public static boolean[] flagValues = new boolean[10];
    public static int lastSeenTime;
    public static int round;
    public static byte[] settings;

    public static final void addCash(int c)
    {
        cash += c;
        speedCounter += c;
    }

    public static final boolean canAfford(int c)
    {
        if (cash - c < 0)
        {
            return false;
        }

        return true;
    }

    public static final void spendCash(int c)
    {
        cash -= c;
    }

    /**
     * Writes the three highScores ints as record 1. Errors are swallowed, so a failed save leaves
     * the stored record as it was.
     */
    public static final void saveStats()
    {
        ByteArrayOutputStream stream = null;
        DataOutputStream output = null;
        byte[] s;

        try
        {
            stream = new ByteArrayOutputStream();
            output = new DataOutputStream(stream);

            for (int i = 0; i < 3; ++i)
            {
                output.writeInt(highScores[i]);
            }

            s = stream.toByteArray();

            writeRecord(s, 1);
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                stream.close();
                output.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * A record under 8 bytes is ignored. Because 3 ints take 12 bytes, a record of 8 to 11 bytes
     * throws inside the read loop, and the entries filled before the throw are kept.
     */
    public static final void loadStats()
    {
        byte[] b;
        try
        {
            b = readRecord(1);

            if (b.length < 8)
            {
                return;
            }
        }
        catch (Exception e)
        {
            return;
        }

        ByteArrayInputStream stream = null;
        DataInputStream dis = null;

        try
        {
            stream = new ByteArrayInputStream(b);
            dis = new DataInputStream(stream);

            if (highScores == null)
            {
                highScores = new int[3];
            }

            for (int j = 0; j < 3; j++)
            {
                highScores[j] = dis.readInt();
            }
        }
        catch (Exception e2)
        {
        }
        finally
        {
            try
            {
                stream.close();
                dis.close();
            }
            catch (Exception e2)
            {
            }
        }
    }

    public static final void writeInts(DataOutputStream dos, int[] values) throws Exception
    {
        writeInts(dos, values, values.length);
    }

    public static final void readInts(DataInputStream dis, int[] values) throws Exception
    {
        readInts(dis, values, values.length);
    }

    public static final void writeInts(DataOutputStream dos, int[] values, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
        {
            dos.writeInt(values[i]);
        }
    }

    /**
     * Reads count ints and zeroes the rest of the array, so a shorter stored array still leaves no
     * stale data.
     */
    public static final void readInts(DataInputStream dis, int[] values, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
        {
            values[i] = dis.readInt();
        }

        if (count < values.length)
        {
            for (int i = count; i < values.length; i++)
            {
                values[i] = 0;
            }
        }
    }

    public static final void writeShorts(DataOutputStream dos, short[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            dos.writeShort(values[i]);
        }
    }

    public static final void readShorts(DataInputStream dis, short[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = dis.readShort();
        }
    }

    public static final void writeBytes(DataOutputStream dos, byte[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            dos.writeByte(values[i]);
        }
    }

    public static final void readBytes(DataInputStream dis, byte[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = dis.readByte();
        }
    }

    public static final void writeBooleans(DataOutputStream dos, boolean[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            dos.writeBoolean(values[i]);
        }
    }

    public static final void readBooleans(DataInputStream dis, boolean[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = dis.readBoolean();
        }
    }

    /**
     * Each entry is a flag byte (1 or 0) and then, only for non-null entries, a UTF string, so
     * null entries survive a round trip.
     */
    public static final void writeStrings(DataOutputStream dos, String[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null)
            {
                dos.writeByte(1);
                dos.writeUTF(values[i]);
            }
            else
            {
                dos.writeByte(0);
            }
        }
    }

    public static final void readStrings(DataInputStream dis, String[] values) throws Exception
    {
        for (int i = 0; i < values.length; i++)
        {
            if (dis.readByte() == 1)
            {
                values[i] = dis.readUTF();
            }
            else
            {
                values[i] = null;
            }
        }
    }

    public static final void saveGame()
    {
        ByteArrayOutputStream stream = null;
        DataOutputStream dos = null;
        byte[] s;
        int n;
        int[] row;
        int[] next;
        int end;

        try
        {
            stream = new ByteArrayOutputStream();
            dos = new DataOutputStream(stream);

            // rows whose state is not 1 or 2 are stored only as a run length
            for (int i = 0; i < 130; i++)
            {
                // Each of the 130 rows is written either as a zero marker followed by its 30 ints,
                // or as one short giving how many consecutive rows in a row (this one included)
                // have a state other than 1 or 2; loadGame relies on exactly this pairing.
                row = genreData[i];
                n = 0;

                if (row[3] == 1 || row[3] == 2)
                {
                    dos.writeShort(0);
                    writeInts(dos, row, 30);
                    continue;
                }

                // The scan starts at the current row, so n is at least 1 here, because row i
                // already failed the state test above.
                end = i;

                while (true)
                {
                    if (end >= 130)
                    {
                        break;
                    }

                    next = genreData[end];

                    if (next[3] == 1 || next[3] == 2)
                    {
                        break;
                    }
                    else
                    {
                        end++; n++;
                    }
                }

                // Skips the rest of the run; together with the loop's own increment, i lands on
                // the first row whose state is 1 or 2. Example: rows 5 to 8 idle gives n = 4, i
                // becomes 8, then 9 after the increment.
                i += (n - 1);
                // A run length is never zero, so the value 0 stays free to mark a fully stored
                // row. Runs cannot exceed 130, so the short cast does not truncate.
                dos.writeShort((short)n);
            }

            writeInts(dos, slotTotals);
            writeInts(dos, activeIndices);
            writeInts(dos, gameHistory);

            // baseX and bestCount are stored as single bytes; values outside -128..127 come back
            // wrapped, because loadGame reads them with readByte.
            dos.writeByte(baseX);
            dos.writeInt(areaBottom);
            dos.writeInt(phase);
            dos.writeInt(bestScore);
            dos.writeByte(bestCount);
            dos.writeInt(bestRound);
            dos.writeInt(filledSlots);
            dos.writeInt(selectedIndex);

            writeInts(dos, slotData2);

            dos.writeInt(currentSlot);
            dos.writeInt(cursorIndex);
            dos.writeInt(lastMax);
            dos.writeInt(inputMask);
            dos.writeInt(gameMode);
            dos.writeInt(frameCount);
            dos.writeBoolean(gameActive);

            writeBooleans(dos, flagSlots);

            dos.writeBoolean(autoPlaying);
            dos.writeBoolean(dispatchActive);

            dos.writeInt(currentRound);
            dos.writeInt(cursor);
            dos.writeInt(activeId);

            writeStrings(dos, messageLog);
            writeInts(dos, cooldowns);
            writeInts(dos, messageTimes);
            writeInts(dos, slotUses);
            writeInts(dos, slotData);

            dos.writeInt(conditionIndex);
            dos.writeInt(round);

            writeBytes(dos, slotVisible);
            dos.writeBoolean(locked);
            // Written as a byte that decides how many slotTable rows follow, and written again as
            // an int further down; loadGame reads both copies and the later int wins.
            dos.writeByte(itemCount);

            // Only the first itemCount rows of slotTable are written; more than 6 would index past
            // the table.
            for (int i = 0; i < itemCount; i++)
            {
                writeInts(dos, slotTable[i]);
            }

            writeInts(dos, activeIndices);

            dos.writeInt(itemCount);
            dos.writeInt(cardCount);
            dos.writeInt(lastTick);
            dos.writeInt(tax);

            writeInts(dos, unitDelays);
            writeBooleans(dos, flagValues);

            dos.writeInt(gameTime);
            dos.writeInt(cash);
            dos.writeInt(speedCounter);

            // The number of buildingGrid rows is not stored; loading assumes shopCount is
            // unchanged and each row keeps its length.
            for (int i = 0; i < shopCount; i++)
            {
                writeShorts(dos, buildingGrid[i]);
            }

            writeStrings(dos, messages2);

            dos.writeBoolean(canBuild);
            // The row is saved as its index and turned back into a row with getSlot on load.
            dos.writeInt(indexOfSlot(defaultRows));

            dos.writeInt(achievementFlags);

            s = stream.toByteArray();

            writeRecord(s, 2);
        }
        catch (Exception exception)
        {
            // Any failure while building or writing the record queues this command; a partial
            // stream is never written, because writeRecord is reached only after every field has
            // been serialized.
            queueCommand(21, 58, 135, 99);
        }
        finally
        {
            try
            {
                stream.close();
                dos.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    public static final void loadGame()
    {
        byte[] b;
        try
        {
            b = readRecord(2);

            // An empty or missing record leaves all state unchanged.
            if (b.length < 1)
            {
                return;
            }
        }
        catch (Exception e)
        {
            return;
        }

        ByteArrayInputStream stream = null;
        DataInputStream dis = null;
        int index;
        int[] slotRow;
        short run;

        try
        {
            stream = new ByteArrayInputStream(b);
            dis = new DataInputStream(stream);

            // Mirrors the run-length encoding in saveGame: 0 means 30 stored ints follow, while
            // any other value n resets n rows in a row, starting at i.
            for (int i = 0; i < 130; i++)
            {
                run = dis.readShort();

                if (run == 0)
                {
                    int[] row = genreData[i];
                    readInts(dis, row, 30);
                    continue;
                }

                // A corrupt run length that goes past row 129 throws here, and the load stops at
                // the catch with the earlier rows already overwritten.
                for (int n = 0; n < run; ++n)
                {
                    resetSlot(genreData[i + n]);
                }

                i += (run - 1);
            }

            readInts(dis, slotTotals);
            readInts(dis, activeIndices);
            readInts(dis, gameHistory);

            // Fields must be read in exactly the order and width saveGame writes them; any change
            // on one side shifts every later field.
            baseX = dis.readByte();
            areaBottom = dis.readInt();
            phase = dis.readInt();
            bestScore = dis.readInt();
            bestCount = dis.readByte();
            bestRound = dis.readInt();
            filledSlots = dis.readInt();
            selectedIndex = dis.readInt();

            readInts(dis, ManagerEngine.slotData2);

            currentSlot = dis.readInt();
            cursorIndex = dis.readInt();
            lastMax = dis.readInt();
            inputMask = dis.readInt();
            gameMode = dis.readInt();
            frameCount = dis.readInt();
            gameActive = dis.readBoolean();

            readBooleans(dis, flagSlots);

            autoPlaying = dis.readBoolean();
            dispatchActive = dis.readBoolean();

            currentRound = dis.readInt();
            cursor = dis.readInt();
            activeId = dis.readInt();

            readStrings(dis, messageLog);
            readInts(dis, cooldowns);
            readInts(dis, messageTimes);
            readInts(dis, slotUses);
            readInts(dis, ManagerEngine.slotData);

            conditionIndex = dis.readInt();
            round = dis.readInt();

            readBytes(dis, slotVisible);
            locked = dis.readBoolean();
            itemCount = dis.readByte();

            // Rows at or beyond the stored count are zeroed, so stale entries never survive a
            // load.
            for (index = 0; index < 6; ++index)
            {
                slotRow = slotTable[index];

                if (index < itemCount)
                {
                    readInts(dis, slotRow);
                }
                else
                {
                    for (int ii = 0; ii < slotRow.length; ++ii)
                    {
                        slotRow[ii] = 0;
                    }
                }
            }

            readInts(dis, activeIndices);

            // This int overrides the byte count read above, which has already been used for
            // slotTable.
            itemCount = dis.readInt();
            cardCount = dis.readInt();
            lastTick = dis.readInt();
            tax = dis.readInt();

            readInts(dis, unitDelays);
            readBooleans(dis, flagValues);

            gameTime = dis.readInt();
            cash = dis.readInt();
            speedCounter = dis.readInt();

            for (index = 0; index < shopCount; ++index)
            {
                readShorts(dis, buildingGrid[index]);
            }

            readStrings(dis, messages2);
            canBuild = dis.readBoolean();

            defaultRows = getSlot(dis.readInt());

            achievementFlags = dis.readInt();
        }
        catch (Exception exception)
        {
            // A load failure queues this command, and the fields read before the failure keep
            // their new values.
            queueCommand(21, 58, 133, 99);
        }
        finally
        {
            try
            {
                stream.close();
                dis.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Clears the pending command and the dirty flag after calling the reset hook.
     */
    public static final void resetSelection()
    {
        pendingCommand = -1;
        reset();
        dirty = false;
    }

    /**
     * Music state machine driven each tick. pendingCommand counts down below -1 while idle. A
     * value of SoundManager.pendingTrack below -8 means the wait has run out and a new track
     * starts: a random track 1 to 3 in state 12, track 0 elsewhere once globalTick passes 20.
     */
    public static final void updateSelection()
    {
        if (needsBackdrop || isBusy || dirty)
        {
            return;
        }

        if (gameState <= 2)
        {
            SoundManager.pendingTrack = -1;
            SoundManager.stopAll();
            return;
        }

        if (pendingCommand > -1)
        {
            SoundManager.pendingTrack = -1;
            SoundManager.play(pendingCommand);
            pendingCommand = -1;
        }
        else if (settings[2] == 1)
        {
            pendingCommand = -1;

            if (gameState == 12 && (!SoundManager.playing || SoundManager.pendingTrack < 1 || SoundManager.pendingTrack > 3))
            {
                if (SoundManager.pendingTrack < -8)
                {
                    SoundManager.playing = true;
                    SoundManager.mediaTime = 0L;
                    SoundManager.pendingTrack = 1 + nextRandom(3);
                    SoundManager.play(SoundManager.pendingTrack);
                }
                else
                {
                    SoundManager.playing = false;

                    if (SoundManager.pendingTrack >= 0)
                    {
                        SoundManager.stopAll();
                        SoundManager.pendingTrack = -1;
                    }
                    else
                    {
                        // A negative track value counts down one per tick until it falls below -8.
                        SoundManager.pendingTrack--;
                    }
                }
            }

            if (globalTick > 20 && gameState != 12)
            {
                if (!SoundManager.playing || (SoundManager.pendingTrack != 0))
                {
                    if (SoundManager.pendingTrack < -8)
                    {
                        SoundManager.playing = true;
                        SoundManager.mediaTime = 0L;
                        SoundManager.pendingTrack = 0;
                        SoundManager.play(SoundManager.pendingTrack);
                    }
                    else
                    {
                        SoundManager.playing = false;

                        if (SoundManager.pendingTrack >= 0)
                        {
                            SoundManager.stopAll();
                            SoundManager.pendingTrack = -1;
                        }
                        else
                        {
                            SoundManager.pendingTrack--;
                        }
                    }
                }
            }
        }
        else
        {
            pendingCommand--;
        }
    }

    /**
     * Only accepts a new command once the idle countdown has gone below -8; the second argument is
     * ignored.
     */
    public static final void setPendingCommand(int s, int f)
    {
        if (pendingCommand < -8)
        {
            pendingCommand = s;
        }
    }

    public static final void setTileAnchor(int tileIndex)
    {
        // Converts grid cells to pixel centers with 24-pixel cells; for example, cell 3 gives
        // 3*24+12 = 84.
        defaultRows[0] = buildingGrid[tileIndex][0] * 24 + 12;
        defaultRows[1] = buildingGrid[tileIndex][1] * 24 + 12;
        defaultRows[21] = tileIndex;
    }

    public static final int bestScoreClamped()
    {
        // Clamps bestScore to the range 0..100; for example, -5 becomes 0 and 150 becomes 100.
        return 100 < (bestScore > 0 ? bestScore : 0) ? 100 : bestScore > 0 ? bestScore : 0;
    }

    public static int[] prefixIds;
    public static int[] scratchInts;
    public static int[] itemCounts;
    public static int[] colorTable;
    public static int filledSlots;
    public static int[] slotData2 = new int[70];
    public static Font defaultFont = null;
    public static int foreColor;
    public static int backColor;

    /**
     * Reads resource "r" in a fixed order. Any read error is swallowed, and the fields after the
     * failure point keep their previous values.
     */
    public static final void loadResources()
    {
        int idx;
        int slotIndex;
        int row;
        int code;
        foreColor = 0x00ffffff;
        backColor = 0x00002255;

        InputStream stream = null;

        try
        {
            stream = gameClass.getResourceAsStream("r");

            DataInputStream byteBuf = new DataInputStream(stream);

            readHeader(byteBuf);
            glyphMetrics = readGlyphs(byteBuf);

            prefixIds = readIntArray(byteBuf);
            scratchInts = readIntArray(byteBuf);

            itemCounts = readIntArray(byteBuf);
            extraRows = readIntArray(byteBuf);
            baseRatings = readIntArray(byteBuf);
            slotLimits = readIntArray(byteBuf);
            colorTable = readIntArray(byteBuf);

            Layout.readLayout(byteBuf);

            roomNames[0] = lookupStringId(355);
            roomNames[1] = lookupStringId(360);
            roomNames[2] = lookupStringId(358);
            roomNames[3] = lookupStringId(361);
            roomNames[4] = lookupStringId(363);
            roomNames[5] = lookupStringId(362);
            roomNames[6] = lookupStringId(354);
            roomNames[7] = lookupStringId(359);
            roomNames[8] = lookupStringId(364);

            readVisibility(byteBuf);

            // Consumes one trailing byte; if it is missing, the read throws and the exception is
            // ignored.
            byteBuf.readByte();
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        int pairCount = 0;

        for (int i = 0; i < spriteCount; ++i)
        {
            if (spriteTable[i][3] == 40 && spriteTable[i][4] == 0)
            {
                createEffect(spriteTable[i][0], spriteTable[i][1], spriteTable[i][3], spriteTable[i][4], i, spriteTable[i][5] & 1, spriteTable[i][6], spriteTable[i][7], spriteTable[i][8],
                             spriteTable[i][9], true);
            }
        }

        for (int i = 0; i < slotVisible.length; ++i)
        {
            slotIndex = i * 2;
            idx = i * 2 + 1;
            row = packedPositions[slotIndex];

            // Only entries whose bits 16..23 equal 4 are paired. The partner entry packs two
            // shorts (high and low halves), and at most 4 pairs are recorded.
            if ((row >>> 16 & 255) == 4)
            {
                code = findSlotIndex((short)(packedPositions[idx] >>> 16), (short)(packedPositions[idx] & 65535));

                if (code >= 0)
                {
                    if (pairCount < 4)
                    {
                        slotPairs[pairCount][0] = i;
                        slotPairs[pairCount][1] = genreData[code][11];

                        pairCount++;
                    }
                }
            }
        }
    }

    public static final void initTexts()
    {
        showText(512, lookupStringId(417));
        setupPanel(12, 301, 108, false, false);

        pushMessage(lookupStringId(424));

        achievementFlags = 0;
    }

    public static final void resetAll()
    {
        resetSlots2();
        resetMessages();
        clearMessages();
        resetSlots();
        resetGame();
        resetGameState();
        clearSlotUses();

        defaultRows = allocTileSlot(1, 1);
        defaultRows[5] = 5;
        defaultRows[6] = 14;
        // Masks clear a bit field before setting it. For example, 0xc07fffff clears bits 23..29,
        // and 838860800 (0x32000000) sets the value 100 in that field.
        defaultRows[10] &= 0xc07fffff;
        defaultRows[10] |= 838860800;
        // -128 clears the low 7 bits, and 50 is then placed there.
        defaultRows[11] &= -128;
        defaultRows[11] |= 50;
        // -1040385 clears bits 13..19 for the value 819200 (100 << 13). Then -8191 clears bits
        // 1..12 for the value 1320.
        defaultRows[9] &= -1040385;
        defaultRows[9] |= 819200;
        defaultRows[9] &= -8191;
        defaultRows[9] |= 1320;

        Layout.setSlotRow(defaultRows, 0, 10);
        Layout.setSlotRow(defaultRows, 1, 10);
        Layout.setSlotRow(defaultRows, 6, 10);
        Layout.setSlotRow(defaultRows, 2, 10);

        for (int i = 1; i < 25; ++i)
        {
            activeIndices[i] = -1;
        }

        activeIndices[0] = indexOfSlot(defaultRows);
        cardCount = 1;

        Layout.refreshLayout();
        resetSpeedTimer();

        bestScore = 0;
        gameTime = 0;
        itemCount = 0;
        lastTick = 100;
        pendingPair[0] = -1;
        pendingPair[1] = -1;
        tax = 100;
        stepCounter = 0;

        for (int i = 0; i < 10; ++i)
        {
            unitDelays[i] = 0;
            flagValues[i] = false;
        }

        setupSlot(defaultRows);

        lastHeight = 201;
        screenX = 88;
        screenY = 104;

        for (int i = 0; i < slotVisible.length; ++i)
        {
            slotVisible[i] = -1;
        }
    }

    public static int[][] slotPairs = new int[4][2];

    public static final String getGenreName(int type)
    {
        switch (type)
        {
            case 0:
                return lookupStringId(162);
            case 1:
                return lookupStringId(161);
            case 2:
                return lookupStringId(160);
            case 3:
                return lookupStringId(157);
            case 4:
                return lookupStringId(156);
            case 5:
                return lookupStringId(154);
            case 6:
                return lookupStringId(159);
            case 7:
                return lookupStringId(153);
            case 8:
                return lookupStringId(158);
            case 9:
                return lookupStringId(155);
            default:
                return lookupStringId(315);
        }
    }

    public static final String getGenreLabel(int type)
    {
        switch (type)
        {
            case 0:
                return lookupStringId(375);
            case 1:
                return lookupStringId(374);
            case 2:
                return lookupStringId(383);
            case 3:
                return lookupStringId(381);
            case 4:
                return lookupStringId(376);
            case 5:
                return lookupStringId(382);
            case 6:
                return lookupStringId(379);
            default:
                return "";
        }
    }

    public static final void updateCommands()
    {
        // Rate limit: the method acts at most once every 20 time units, unless gameTime has gone
        // back below lastSeenTime.
        if (lastSeenTime + 20 > gameTime && gameTime >= lastSeenTime)
        {
            return;
        }

        lastSeenTime = gameTime;

        if (settings[3] == 1)
        {
            switch (nextRandom(4))
            {
                case 0:
                    setPendingCommand(15, 0);
                    break;
                case 1:
                    setPendingCommand(16, 0);
                    break;
                case 2:
                    setPendingCommand(17, 0);
                    break;
                case 3:
                    setPendingCommand(18, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void reset()
    {
    }

    public static final void handleTick(int id)
    {

    }

    public static final void handleFlag(int p)
    {
    }

    public static final void clearSlotUses()
    {
        for (int i = 0; i < slotUses.length; ++i)
        {
            slotUses[i] = 0;
        }
    }

}
