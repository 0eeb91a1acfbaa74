package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen Canvas the MIDlet shows. It forwards paint and keys to ManagerEngine, runs the
 * game loop thread and holds the studio's world-side routines that the engine calls.
 */
public class GameRenderer extends Canvas implements Runnable {
    public static boolean inGame;

    /** Milliseconds per tick of the loop. */
    private static final int TICK = 80;

    private final Image buffer = Image.createImage(176, 208);
    private volatile boolean running;
    private int scheduledEvent;
    private int scheduledState;
    private long scheduledAt;

    public GameRenderer() {
        setFullScreenMode(true);
        ManagerEngine.drawContext = buffer.getGraphics();
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long started = System.currentTimeMillis();
            tick();
            repaint();
            // The sleep is the rest of the 80 ms tick, but at least 10 ms. A tick that took 75 ms
            // leaves 5, so the loop sleeps 10 and that round lasts 85 ms.
            long left = TICK - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
                // An interrupt ends the loop thread for good, even though running stays true.
                return;
            }
        }
    }

    /** One step of the game: the scheduled event when due, the frame update and the steps. */
    public void tick() {
        // While isBusy, a due event waits in its slot and is not lost.
        if (scheduledEvent != 0 && System.currentTimeMillis() >= scheduledAt && !ManagerEngine.isBusy) {
            int event = scheduledEvent;
            // The slot is cleared before dispatch, so an event that the dispatch schedules anew is
            // kept rather than wiped.
            scheduledEvent = 0;
            // If the state changed since scheduling, the event is dropped, not kept for later.
            if (scheduledState == ManagerEngine.gameState) {
                dispatch(event);
            }
        }
        ManagerEngine.instance.updateFrame();
        ManagerEngine.runMainStep();
        ManagerEngine.runEventStep();
        ManagerEngine.runScriptStep();
        ManagerEngine.runTimerStep();
        ManagerEngine.updateAudio();
    }

    /**
     * After delayMs, dispatches event as a key's event is: bit 0x400 opens a screen, anything else
     * goes to queueCommand; only while the game is still in the state that asked for it. A
     * request for the event already waiting does not restart its delay.
     */
    public void scheduleCommand(int delayMs, int event, boolean once) {
        // There is only one slot, so any other event replaces the one waiting.
        if (once && scheduledEvent == event) {
            return;
        }
        scheduledEvent = event;
        scheduledState = ManagerEngine.gameState;
        scheduledAt = System.currentTimeMillis() + delayMs;
    }

    private static void dispatch(int event) {
        if ((event & 0x400) > 0) {
            // Event layout: bits 0..9 are the state, bit 10 marks a screen, bit 11 is openScreen's
            // flag, bits 12..21 and 22..31 are its next two arguments. For example, 0x400 | 5
            // opens state 5 with 0, 0 and false.
            ManagerEngine.openScreen(event & 0x3FF, (event >> 12) & 0x3FF, (event >> 22) & 0x3FF, (event & 0x800) > 0);
        } else {
            // The low 16 bits are the command and the high bits, shifted with their sign, the
            // control. For example, 3 << 16 | 120 gives queueCommand(120, 3, 0, 0).
            ManagerEngine.queueCommand(event & 0xffff, event >> 16, 0, 0);
        }
    }

    protected void paint(Graphics g) {
        ManagerEngine.instance.paint(g);
    }

    protected void keyPressed(int keyCode) {
        ManagerEngine.instance.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        ManagerEngine.instance.keyReleased(keyCode);
    }

    /** Days a bought set takes to arrive. */
    private static final int SET_DAYS = 3;

    /** Every game command of the pages that queueCommand does not handle itself. */
    public static void handleCommand(int commandId, int controlId, int action, int param) {
        short[] roomRow;
        // Only the low 10 bits choose the command.
        switch (commandId & 0x3FF) {
            case 102:
                // a candidate chosen: its page
                ManagerEngine.candidateIndex = controlId;
                open(13, 310, 2);
                break;
            case 103:
                hire();
                break;
            case 104:
                fire(ManagerEngine.pageUnit);
                back(1);
                break;
            case 105:
                // the intensive course of element 145: its price, then every skill rises
                if (pay(15000)) {
                    for (int genre = 0; genre < 10; genre++) {
                        // Each of the ten skills rises by 10, capped at 100.
                        raiseSkill(ManagerEngine.pageUnit, genre, 10);
                    }
                    back(0);
                }
                break;
            case 106:
                // the unit page of pageUnit (the player, or the staff member found by fire)
                ManagerEngine.openScreen(12, 306, 101, false);
                break;
            case 110:
                ManagerEngine.currentBuilding = controlId;
                open(13, 320, 10 + controlId);
                break;
            case 111:
                roomRow = ManagerEngine.roomRecords[ManagerEngine.currentBuilding];
                if (roomRow[2] == 0 && pay(ManagerEngine.roomPrices[ManagerEngine.currentBuilding])) {
                    roomRow[2] = 1;
                    roomRow[4] = 0;
                    roomRow[5] = 1;
                    roomChanged();
                }
                break;
            case 112:
                roomRow = ManagerEngine.roomRecords[ManagerEngine.currentBuilding];
                if (roomRow[5] == 1 || roomRow[5] == 2) {
                    // Going from level 1 to 2 costs 4000, and from 2 to 3 costs 10000.
                    if (pay(roomRow[5] == 1 ? 4000 : 10000)) {
                        roomRow[5]++;
                        roomChanged();
                    }
                }
                break;
            case 113:
                roomRow = ManagerEngine.roomRecords[ManagerEngine.currentBuilding];
                if (roomRow[5] == 2 || roomRow[5] == 3) {
                    // A step down refunds half of what that step up cost.
                    ManagerEngine.cash += roomRow[5] == 2 ? 2000 : 5000;
                    roomRow[5]--;
                    roomChanged();
                }
                break;
            case 114:
                sell(ManagerEngine.currentBuilding);
                break;
            case 115:
                // A set cannot be bought while it is owned or on its way; it is paid for up front.
                if (!ManagerEngine.ownedSets[controlId] && ManagerEngine.setDeliveryDays[controlId] == 0
                        && pay(ManagerEngine.setPrices[controlId])) {
                    ManagerEngine.setDeliveryDays[controlId] = SET_DAYS;
                    ManagerEngine.queueCommand(21, 473, 492, 0);
                }
                break;
            case 120:
                newFilm();
                back(0);
                break;
            case 122:
            case 125:
                if (shooting()) {
                    ManagerEngine.queueCommand(21, 486, 487, 0);
                } else {
                    // Case 125 takes the first free scene; when all ten are in use this gives -1
                    // and nothing opens.
                    ManagerEngine.currentScene = (commandId & 0x3FF) == 122 ? controlId : freeScene();
                    if (ManagerEngine.currentScene >= 0) {
                        open(13, 309, 3);
                    }
                }
                break;
            case 123:
                // Each scene is 7 ints: word 0 the room, 2..5 the cast, 6 the value that
                // countScenes requires to be 0 or more.
                ManagerEngine.sceneData[ManagerEngine.currentScene * 7 + 6] = controlId;
                countScenes();
                back(0);
                break;
            case 124:
                ManagerEngine.sceneData[ManagerEngine.currentScene * 7 + 0] = controlId;
                countScenes();
                back(0);
                break;
            case 126:
                ManagerEngine.castPosition = controlId;
                open(13, 309, 6);
                break;
            case 127:
                // the "- empty -" entry sends 130, which is no unit
                ManagerEngine.sceneData[ManagerEngine.currentScene * 7 + 2 + ManagerEngine.castPosition] =
                        controlId < 130 ? controlId : -1;
                back(0);
                break;
            case 130:
                ManagerEngine.currentRelease = controlId;
                open(13, 307, 2);
                break;
            case 131:
                release(ManagerEngine.currentRelease, controlId);
                open(13, 307, 3);
                break;
            case 140:
                ManagerEngine.selectedLogEntry = controlId;
                ManagerEngine.setLabel(512, ManagerEngine.messageLog[controlId * 2]);
                open(13, 308, 2);
                break;
            case 141:
                if (ManagerEngine.beginSlot(ManagerEngine.logContracts[ManagerEngine.selectedLogEntry])) {
                    back(1);
                } else {
                    ManagerEngine.queueCommand(21, 486, 489, 0);
                }
                break;
            case 145:
                shoot(controlId);
                break;
            case 150:
                // bankrupt: the end-of-game tally, then the main menu
                ManagerEngine.recordFinalScore();
                ManagerEngine.openScreen(5, 200, 0, true);
                break;
            default:
                break;
        }
    }

    private static void open(int state, int sub, int frame) {
        ManagerEngine.openScreen(state, sub, frame, false);
    }

    /** Back by count + 1 pages; back(0) also lays the page out anew. */
    private static void back(int count) {
        ManagerEngine.queueCommand(501, count, 0, 0);
    }

    /** Pays an amount, or says that the cash does not cover it. */
    private static boolean pay(int amount) {
        if (!ManagerEngine.canAfford(amount)) {
            ManagerEngine.queueCommand(21, 486, 481, 0);
            return false;
        }
        ManagerEngine.spendCash(amount);
        return true;
    }

    /** Hires the chosen candidate for the fee its page shows, while there is room and cash. */
    private static void hire() {
        int[] row = ManagerEngine.candidateRows[ManagerEngine.candidateIndex];
        // 25 staff is the limit, the same count as the active slots that updateWorld walks
        // through.
        if (ManagerEngine.staffCount >= 25) {
            ManagerEngine.queueCommand(21, 486, 482, 0);
        } else if (pay(row[10] >> 7 & 0xffff)) {
            ManagerEngine.spawnUnit(ManagerEngine.candidateIndex);
            ManagerEngine.claimFlag(418);
            back(1);
        }
    }

    /** A staff member leaves: off every scene's cast, then out of the studio. */
    static void fire(int[] unit) {
        // A null unit and the player are never fired.
        if (unit == null || unit == ManagerEngine.playerUnit) {
            return;
        }
        int index = ManagerEngine.indexOfSlot(unit);
        // 70 is 10 scenes of 7 ints each; only words 2..5 of a scene hold its cast.
        for (int i = 0; i < 70; i++) {
            if (i % 7 >= 2 && i % 7 <= 5 && ManagerEngine.sceneData[i] == index) {
                ManagerEngine.sceneData[i] = -1;
            }
        }
        ManagerEngine.releaseUnitSlot(unit[12]);
    }

    /** A room is sold for what element 130 shows, its sets with it for the set warehouse. */
    private static void sell(int room) {
        short[] roomRow = ManagerEngine.roomRecords[room];
        if (roomRow[2] == 0) {
            return;
        }
        // A sale refunds 60% of the price plus the level refunds. A 20000 room at level 3 returns
        // 12000 + 2000 + 5000 = 19000.
        int refund = ManagerEngine.roomPrices[room] * 60 / 100;
        if (roomRow[5] >= 2) {
            refund += 2000;
        }
        if (roomRow[5] >= 3) {
            refund += 5000;
        }
        // Selling room 8 also sells every owned set at half its price.
        if (room == 8) {
            for (int genre = 0; genre < 10; genre++) {
                if (ManagerEngine.ownedSets[genre]) {
                    refund += ManagerEngine.setPrices[genre] / 2;
                    ManagerEngine.ownedSets[genre] = false;
                }
            }
        }
        ManagerEngine.cash += refund;
        roomRow[2] = 0;
        roomRow[5] = 0;
        roomChanged();
    }

    private static void roomChanged() {
        // This redraws currentBuilding, so the changed room must be currentBuilding, as it is for
        // every caller here.
        refreshRoomWalls(ManagerEngine.currentBuilding, true);
        back(0);
    }

    /**
     * A new film: the records move on, record 0 gets a new title code and a production cost of 0,
     * the scenes are cleared and none is committed; it is for the accepted contract when there is
     * one.
     */
    static void newFilm() {
        // The history moves on before record 0 is written, so the previous film is not
        // overwritten.
        ManagerEngine.shiftHistory();
        ManagerEngine.filmRecords[3] = 0;
        ManagerEngine.currentFilmCode = ManagerEngine.allocateCode();
        ManagerEngine.filmRecords[1] = ManagerEngine.currentFilmCode;
        ManagerEngine.resetProduction();
        for (int scene = 0; scene < 10; scene++) {
            ManagerEngine.sceneStarted[scene] = false;
        }
        ManagerEngine.filmInProgress = true;
        ManagerEngine.filmForContract = ManagerEngine.acceptedContract >= 0;
        ManagerEngine.sceneCount = 0;
    }

    /** Whether the current scene is being shot. */
    private static boolean shooting() {
        int slot = ManagerEngine.currentScene;
        return slot >= 0 && ManagerEngine.sceneStarted[slot];
    }

    private static int freeScene() {
        for (int s = 0; s < 10; s++) {
            // A scene is free when it has no room, word 6 is below 0, and it is not being shot.
            if (ManagerEngine.sceneData[s * 7] <= 0 && ManagerEngine.sceneData[s * 7 + 6] < 0 && !ManagerEngine.sceneStarted[s]) {
                return s;
            }
        }
        return -1;
    }

    /** The film's planned scenes: those with a room and a genre. */
    private static void countScenes() {
        int count = 0;
        for (int s = 0; s < 10; s++) {
            if (ManagerEngine.sceneData[s * 7] > 0 && ManagerEngine.sceneData[s * 7 + 6] >= 0) {
                count++;
            }
        }
        ManagerEngine.sceneCount = count;
    }

    /**
     * Commits a ready scene to shooting; when no other scene is being shot it becomes the current
     * one and its room is activated, and play resumes.
     */
    static void shoot(int scene) {
        String reason = ManagerEngine.getStatusMessage(scene);
        if (reason != null) {
            // When there is a reason, the scene is neither committed nor started.
            ManagerEngine.setLabel(512, ManagerEngine.lookupStringId(493));
            ManagerEngine.setLabel(513, reason);
            ManagerEngine.openScreen(-1, 202, 3, false);
            return;
        }
        // Taken before the scene is marked, or shooting() would count this very scene when it is
        // already the current one.
        boolean another = shooting();
        ManagerEngine.sceneStarted[scene] = true;
        if (!another) {
            ManagerEngine.currentScene = scene;
            ManagerEngine.beginScene();
        }
        ManagerEngine.openScreen(12, 201, 1, false);
    }

    /**
     * Releases a finished film through a channel: computeProfit pays and moves the market; the
     * record keeps the channel as its status, the earnings and the audience share that the
     * channel page shows; the market report will speak of it.
     */
    static void release(int record, int channel) {
        // Each film record is 27 ints: word 2 the status, word 4 the profit, word 6 the share, and
        // the genres in words 7, 9, ... 25.
        int base = record * 27;
        int share = 0;
        int genres = 0;
        for (int i = 0; i < 10; i++) {
            int genre = ManagerEngine.filmRecords[base + 7 + i * 2];
            if (genre >= 0 && genre < 10) {
                // The share is the mean of 100 minus each genre's stat for the channel, clamped to
                // 0..100. Stats of 30 and 50 give (70 + 50) / 2 = 60. A record with no genres gets
                // 0.
                share += 100 - ManagerEngine.genreStats[genre * 7 + channel];
                genres++;
            }
        }
        share = genres > 0 ? Math.max(0, Math.min(100, share / genres)) : 0;
        // The share is taken before computeProfit moves the market, so it reflects the market as
        // it was before this release.
        int profit = ManagerEngine.computeProfit(record, channel, true, false);
        ManagerEngine.addCash(profit);
        ManagerEngine.filmRecords[base + 2] = channel;
        ManagerEngine.filmRecords[base + 4] = profit;
        ManagerEngine.filmRecords[base + 6] = share;
        ManagerEngine.lastReleasedRecord = record;
    }

    /** Pixels a unit walks in one tick. */
    private static final int STEP = 3;

    /**
     * Walks the player in the direction of the newest held key (nibbles 1 down, 2 right, 3 up,
     * 4 left), only where the way is clear, turning it and stepping its walk frame.
     */
    public static void processInput(int keyBuffer) {
        int[] player = ManagerEngine.playerUnit;
        // The low nibble holds the newest key, 1..4; 0 or any other value stands the player still.
        int direction = (keyBuffer & 0xF) - 1;
        if (direction < 0 || direction > 3) {
            player[8] = 0;
            return;
        }
        player[7] = direction;
        if (walk(player, direction)) {
            // The walk frame cycles 0..3, changing every 2 ticks.
            player[8] = (ManagerEngine.gameTime >> 1) % 4;
        } else {
            player[8] = 0;
        }
    }

    /** Moves a unit one step in a direction (0 down, 1 right, 2 up, 3 left) if the way is clear. */
    static boolean walk(int[] unit, int direction) {
        int x = unit[0] + (direction == 1 ? STEP : direction == 3 ? -STEP : 0);
        int y = unit[1] + (direction == 0 ? STEP : direction == 2 ? -STEP : 0);
        // The clear area is 12 by 8 pixels centred on the unit's point.
        if (!ManagerEngine.isAreaWalkable(x - 6, y - 4, x + 6, y + 4, unit)) {
            return false;
        }
        unit[0] = x;
        unit[1] = y;
        int room = roomAt(x, y);
        if (room >= 0) {
            unit[21] = room;
        }
        return true;
    }

    private static int[] roomOfTile;

    /** The room whose floor the pixel lies on (doors and walls belong to none), -1 if none. */
    static int roomAt(int x, int y) {
        int width = ManagerEngine.mapWidth;
        int height = ManagerEngine.mapHeight;
        // The table is rebuilt only when the map's tile count changes.
        if (roomOfTile == null || roomOfTile.length != width * height) {
            roomOfTile = new int[width * height];
            for (int i = 0; i < roomOfTile.length; i++) {
                roomOfTile[i] = -1;
            }
            for (int room = 0; room < ManagerEngine.roomCount; room++) {
                fill(ManagerEngine.roomRecords[room][0], ManagerEngine.roomRecords[room][1], room);
            }
        }
        // Tiles are 24 pixels square.
        int col = x / 24;
        int row = y / 24;
        if (x < 0 || y < 0 || col >= width || row >= height) {
            return -1;
        }
        return roomOfTile[row * width + col];
    }

    private static void fill(int col, int row, int room) {
        int width = ManagerEngine.mapWidth;
        if (col < 0 || row < 0 || col >= width || row >= ManagerEngine.mapHeight) {
            return;
        }
        int index = row * width + col;
        // Only tiles with a low nibble of 0 are floor. A tile already claimed stays with the room
        // that reached it first.
        if (roomOfTile[index] >= 0 || (ManagerEngine.mapData[index] & 0xf) != 0) {
            return;
        }
        roomOfTile[index] = room;
        // The recursion goes as deep as the number of floor tiles in one room.
        fill(col + 1, row, room);
        fill(col - 1, row, room);
        fill(col, row + 1, room);
        fill(col, row - 1, room);
    }

    /**
     * Counts the bought sets down a day at a time, then moves every active staff member. The cast
     * of a scene being shot (its room activated) is called to the set (state 82) and walks there,
     * busy on the set (unit[4] = 4) until it arrives (unit[4] = 5); the others live their day
     * (live). isCalledToSet warns the player who is too tired to shoot.
     */
    public static void updateWorld() {
        // A day is 300 ticks, which is 24 s at 80 ms a tick.
        if (ManagerEngine.gameTime % 300 == 0) {
            for (int genre = 0; genre < 10; genre++) {
                // The count is decremented only while above 0, so a set becomes owned exactly
                // once, on reaching 0.
                if (ManagerEngine.setDeliveryDays[genre] > 0 && --ManagerEngine.setDeliveryDays[genre] == 0) {
                    ManagerEngine.ownedSets[genre] = true;
                }
            }
        }
        int[] player = ManagerEngine.playerUnit;
        int room = shootingRoom();
        for (int i = 0; i < 25; i++) {
            int index = ManagerEngine.activeIndices[i];
            if (index < 0) {
                continue;
            }
            int[] unit = ManagerEngine.unitRecords[index];
            boolean cast = room >= 0 && inCast(unit);
            // Bit 31 of unit[15] is ignored when comparing states.
            if (cast && (unit[15] & 0x7FFFFFFF) != 82) {
                leaveSpot(unit);
                setAssigned(unit, true);
            }
            if (unit == player) {
                if (room >= 0) {
                    ManagerEngine.isCalledToSet(unit);
                }
                // The player walks by keys; it counts as arrived as soon as it is in the room.
                if (cast && unit[4] != 5 && unit[21] == room) {
                    unit[4] = 5;
                }
            } else if (unit[4] == 5) {
                unit[8] = 0;
            } else if (cast) {
                unit[4] = 4;
                // The route is found anew when there is none, or when its goal (the top byte of
                // unit[13]) is not the waypoint nearest the room's seed tile.
                if (ManagerEngine.unitRoutes[unit[12]] == 0L || unit[13] >>> 24 != nodeNear(ManagerEngine.roomRecords[room][0],
                        ManagerEngine.roomRecords[room][1])) {
                    ManagerEngine.unitRoutes[unit[12]] = ManagerEngine.findRouteToRoom(unit[0], unit[1], room, unit);
                }
                // The unit counts as arrived only when its route is done and it stands in the
                // room.
                if (!followRoute(unit) && unit[21] == room) {
                    unit[4] = 5;
                }
            } else {
                live(unit);
            }
        }
    }

    /**
     * A staff member's day: hungry (10) it walks to the food spot and eats (5); unhappy it takes
     * a break on a seat (2, sitting in phases 1..5 of unit[20]); tired it rests where it stands
     * (80, phases 0..4); with no mood left it leaves the studio through the reception (70).
     * Otherwise it wanders between random waypoints.
     */
    private static void live(int[] unit) {
        switch (unit[15] & 0x7FFFFFFF) {
            case 10:
                if (!walkToSpot(unit)) {
                    unit[15] = 5;
                }
                break;
            case 5:
                // Food rises 2 a tick, so eating from 20 to 100 takes 40 ticks.
                setFood(unit, Math.min(100, food(unit) + 2));
                if (food(unit) >= 100) {
                    rise(unit);
                }
                break;
            case 2:
                if (unit[20] == 0 && walkToSpot(unit)) {
                    break;
                }
                // The first phase starts at once and later ones every 20 ticks, so sitting through
                // phases 1..5 takes up to 100 ticks at +1 mood a tick.
                if (unit[20] == 0 || ManagerEngine.gameTime % 20 == 0) {
                    unit[20]++;
                }
                setMood(unit, Math.min(100, mood(unit) + 1));
                if (unit[20] >= 6) {
                    rise(unit);
                }
                break;
            case 80:
                if (ManagerEngine.gameTime % 10 == 0) {
                    // The rest frame advances every 10 ticks, and energy rises 1 every 4 ticks, so
                    // from 19 to 100 takes about 324 ticks.
                    unit[20] = (unit[20] + 1) % 5;
                }
                if (ManagerEngine.gameTime % 4 == 0) {
                    setEnergy(unit, Math.min(100, energy(unit) + 1));
                }
                if (energy(unit) >= 100) {
                    rise(unit);
                }
                break;
            case 70:
                // The unit leaves only when its route is done and it stands in room 0.
                if (!followRoute(unit) && unit[21] == 0) {
                    ManagerEngine.pushMessage(ManagerEngine.buildFullName(unit[9] >> 1 & 0xfff) + ": "
                            + ManagerEngine.lookupStringId(14));
                    fire(unit);
                }
                break;
            default:
                // The order of checks sets the priority: leaving, then food, mood and energy. A
                // need whose spot kind has none free falls through to the next check.
                if (mood(unit) <= 0) {
                    unit[15] = 70;
                    unit[20] = 0;
                    ManagerEngine.unitRoutes[unit[12]] = ManagerEngine.findRouteToRoom(unit[0], unit[1], 0, unit);
                } else if (food(unit) < 20 && takeSpot(unit, 4)) {
                    unit[15] = 10;
                } else if (mood(unit) < 30 && takeSpot(unit, 1)) {
                    unit[15] = 2;
                } else if (energy(unit) < 20) {
                    unit[15] = 80;
                    unit[20] = 0;
                    unit[8] = 0;
                } else if (!stepToNode(unit)) {
                    if (!ManagerEngine.updateUnitPath(unit, ManagerEngine.randomInt(20) == 0)) {
                        unit[8] = 0;
                    }
                }
                break;
        }
    }

    /** Back to work: off its spot, state 0. */
    private static void rise(int[] unit) {
        leaveSpot(unit);
        unit[15] = 0;
        unit[20] = 0;
    }

    private static int food(int[] unit) {
        // Food is bits 13..19 of unit[9], mood bits 23..29 of unit[10], energy bits 0..6 of
        // unit[11]. Each 7-bit field can hold up to 127, and callers cap values at 100.
        return unit[9] >> 13 & 0x7f;
    }

    private static void setFood(int[] unit, int value) {
        // The value is not masked, so it must stay within 0..127 or it spills into the
        // neighbouring bits.
        unit[9] = unit[9] & ~(0x7f << 13) | value << 13;
    }

    private static int mood(int[] unit) {
        return unit[10] >> 23 & 0x7f;
    }

    private static void setMood(int[] unit, int value) {
        unit[10] = unit[10] & ~(0x7f << 23) | value << 23;
    }

    private static int energy(int[] unit) {
        return unit[11] & 0x7f;
    }

    private static void setEnergy(int[] unit, int value) {
        unit[11] = unit[11] & ~0x7f | value;
    }

    /**
     * Takes a free spot of a kind from the pairing table (spotUsers holds who uses each, and
     * drawWorld draws them there) and sets off for it.
     */
    private static boolean takeSpot(int[] unit, int kind) {
        for (int i = 0; i < ManagerEngine.spotUsers.length; i++) {
            // spotTable has two ints per spot: the kind in bits 16..23 of the first, and x << 16 |
            // y in pixels in the second. A spotUsers entry of -1 marks a free spot.
            if ((ManagerEngine.spotTable[i * 2] >>> 16 & 0xff) == kind && ManagerEngine.spotUsers[i] < 0) {
                ManagerEngine.spotUsers[i] = (byte) ManagerEngine.indexOfSlot(unit);
                unit[18] = i;
                int spot = ManagerEngine.spotTable[i * 2 + 1];
                // findRoute takes the start in pixels but the goal in tiles, hence the division by
                // 24.
                ManagerEngine.unitRoutes[unit[12]] = findRoute(unit[0], unit[1], (spot >>> 16) / 24, (spot & 0xffff) / 24, unit);
                return true;
            }
        }
        return false;
    }

    private static void leaveSpot(int[] unit) {
        if (unit[18] >= 0) {
            ManagerEngine.spotUsers[unit[18]] = -1;
            unit[18] = -1;
        }
    }

    /** Walks on towards the unit's spot; false once it is there. */
    private static boolean walkToSpot(int[] unit) {
        int spot = ManagerEngine.spotTable[unit[18] * 2 + 1];
        int x = spot >>> 16;
        int y = spot & 0xffff;
        if (ManagerEngine.isNear(unit[0], unit[1], x, y, 1)) {
            unit[8] = 0;
            return false;
        }
        return followRoute(unit) || stepTo(unit, x, y);
    }

    /** Walks a route node by node; false once its last node is reached, or without one. */
    private static boolean followRoute(int[] unit) {
        if (stepToNode(unit)) {
            return true;
        }
        long route = ManagerEngine.unitRoutes[unit[12]];
        // The low byte of unit[13] is the node reached and the top byte the goal; an all-ones
        // route means its steps are used up.
        if (route != 0L && route != 0xFFFFFFFFFFFFFFFFL && (unit[13] & 0xff) != unit[13] >>> 24) {
            ManagerEngine.updateUnitPath(unit, false);
            return true;
        }
        return false;
    }

    /** The room of the scene being shot, -1 while none is. */
    private static int shootingRoom() {
        int slot = ManagerEngine.currentScene;
        if (!ManagerEngine.filmInProgress || slot < 0 || !ManagerEngine.sceneStarted[slot]) {
            return -1;
        }
        int room = ManagerEngine.sceneData[slot * 7];
        // Room 0 never counts, and a room counts only while its word 6 is 7.
        return room > 0 && ManagerEngine.roomRecords[room][6] == 7 ? room : -1;
    }

    private static boolean inCast(int[] unit) {
        for (int j = 2; j <= 5; j++) {
            if (ManagerEngine.getSlot(ManagerEngine.sceneData[ManagerEngine.currentScene * 7 + j]) == unit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks a unit on a route towards the node it heads for; false once it stands on it, or when
     * it has no route (a finished one is all ones until its last node is reached).
     */
    private static boolean stepToNode(int[] unit) {
        if (ManagerEngine.unitRoutes[unit[12]] == 0L) {
            return false;
        }
        long node = ManagerEngine.waypointTable[unit[13] & 0xff];
        // A waypoint's column is in bits 24..31 and its row in bits 16..23; the unit walks to the
        // tile centre, col * 24 + 12.
        return stepTo(unit, (int) (node >>> 24 & 0xff) * 24 + 12, (int) (node >>> 16 & 0xff) * 24 + 12);
    }

    /** One step towards a point, x first; false when already there. */
    private static boolean stepTo(int[] unit, int x, int y) {
        int dx = x - unit[0];
        int dy = y - unit[1];
        if (dx == 0 && dy == 0) {
            return false;
        }
        // Steps go along x until it matches, then along y.
        int direction = dx != 0 ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
        // The last step is shortened to land exactly: dx = 2 moves 2, not 3.
        int step = Math.min(STEP, Math.abs(dx != 0 ? dx : dy));
        unit[0] += direction == 1 ? step : direction == 3 ? -step : 0;
        unit[1] += direction == 0 ? step : direction == 2 ? -step : 0;
        unit[7] = direction;
        unit[8] = (ManagerEngine.gameTime >> 1) % 4;
        int room = roomAt(unit[0], unit[1]);
        if (room >= 0) {
            unit[21] = room;
        }
        return true;
    }

    /** The waypoint nearest to a tile. */
    private static int nodeNear(int col, int row) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < ManagerEngine.waypointCount; i++) {
            long node = ManagerEngine.waypointTable[i];
            int distance = ManagerEngine.distanceSquared(col, row, (int) (node >>> 24 & 0xff), (int) (node >>> 16 & 0xff));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * The effect units: kind 3 (spawnRandomUnit) rises and ends after its ticks; kind 4 lights
     * shine while a scene is shot in their room; kind 4 props that spawnPropEffect throws off drift by
     * (slot[7], slot[8]) for slot[9] ticks, the map's own stay.
     */
    public static void updateEffects() {
        // The first 130 unit records are scanned; unit[3] holds the kind.
        for (int i = 0; i < 130; i++) {
            int[] unit = ManagerEngine.unitRecords[i];
            if (unit[3] == 3) {
                unit[1]--;
                unit[7] = (unit[7] + 1) % 4;
                if (--unit[5] <= 0) {
                    ManagerEngine.resetSlot(unit);
                }
            } else if (unit[3] == 4 && (ManagerEngine.spriteTable[unit[11]][5] >> 4 & 1) == 1) {
                // a light of the room a scene is shot in
                int room = roomAt(unit[0], unit[1]);
                unit[5] = room >= 0 && ManagerEngine.isSceneLightOn(room, unit[11]) ? 1 : 0;
            } else if (unit[3] == 4 && unit[9] > 0) {
                unit[0] += unit[7];
                unit[1] += unit[8];
                if (--unit[9] <= 0) {
                    ManagerEngine.resetSlot(unit);
                }
            }
        }
        // Every 50 ticks, each prop standing in a room may throw off an effect.
        if (ManagerEngine.gameTime % 50 == 0) {
            for (int idx = 0; idx < ManagerEngine.spriteCount; idx++) {
                short[] prop = ManagerEngine.spriteTable[idx];
                int room = roomAt(prop[0], prop[1]);
                if (room >= 0) {
                    ManagerEngine.spawnPropEffect(room, idx);
                }
            }
        }
    }

    /**
     * The route from the waypoint nearest a pixel position to the one nearest a tile, found
     * breadth first: the number of steps in bits 58..63 and the direction of each step, two bits
     * a step from bit 0 (advanceWaypoint takes the lowest). unit[13] gets the goal in its top
     * byte and the start in its low byte. 0 when there is no way or nowhere to go.
     */
    public static long findRoute(int fromX, int fromY, int toX, int toY, int[] unit) {
        // The start is a pixel position and is turned into a tile here; the goal is already a
        // tile.
        int start = nodeNear(fromX / 24, fromY / 24);
        int goal = nodeNear(toX, toY);
        if (start < 0 || goal < 0 || start == goal) {
            return 0L;
        }
        int count = ManagerEngine.waypointCount;
        int[] previous = new int[count];
        int[] direction = new int[count];
        int[] queue = new int[count];
        for (int i = 0; i < count; i++) {
            previous[i] = -1;
        }
        previous[start] = start;
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        while (head < tail && previous[goal] < 0) {
            int node = queue[head++];
            for (int d = 0; d < 4; d++) {
                // Bytes 4..7 of a waypoint hold its four neighbours, each stored as index + 1, so
                // 0 means no link.
                int next = (int) (ManagerEngine.waypointTable[node] >>> (32 + 8 * d) & 0xff) - 1;
                if (next >= 0 && previous[next] < 0) {
                    previous[next] = node;
                    direction[next] = d;
                    queue[tail++] = next;
                }
            }
        }
        if (previous[goal] < 0) {
            return 0L;
        }
        long route = 0L;
        int steps = 0;
        // Walking back from the goal shifts earlier steps lower, so the first step ends in bits
        // 0..1. With start to A in direction 1 and A to goal in direction 2, the route is 2 << 2 |
        // 1 = 9 and there are 2 steps.
        for (int node = goal; node != start; node = previous[node]) {
            route = route << 2 | direction[node];
            steps++;
        }
        // 29 steps of 2 bits fill bits 0..57; the step count sits above them in bits 58..63.
        if (steps > 29) {
            return 0L;
        }
        // The goal must fit the top byte and the start the low byte.
        unit[13] = goal << 24 | start;
        return (long) steps << 58 | route;
    }

    /**
     * Gives a unit its look: staff take a body and a head from their gender bit (unit[9] bit 0)
     * and name code; the player keeps the ones resetAll gave it. Every unit stands still.
     */
    public static void refresh(int[] unit, boolean changed) {
        if (unit[3] != 1) {
            int gender = unit[9] & 1;
            int code = unit[9] >> 1 & 0xfff;
            // Staff bodies are 1..12 and heads 14..33. Gender 1 with code 17 gives body 1 + 6 + 5
            // = 12 and head 14 + 10 + 7 = 31.
            unit[5] = 1 + gender * 6 + code % 6;
            unit[6] = 14 + gender * 10 + code % 10;
        }
        unit[8] = 0;
    }

    /**
     * Redoes a room's walls for its state: the wall pieces around it show frame level + 1 when it
     * is built, frame 0 when not (mapData bits 11..17 hold the frame + 1).
     */
    public static void refreshRoomWalls(int room, boolean changed) {
        short[] row = ManagerEngine.roomRecords[room];
        // A built room at level 2 gets frame 3, stored as 4, so a stored 0 never stands for frame
        // 0.
        int frame = row[2] == 0 ? 0 : row[5] + 1;
        int width = ManagerEngine.mapWidth;
        for (int i = 0; i < ManagerEngine.mapData.length; i++) {
            int tile = ManagerEngine.mapData[i];
            // Only wall tiles (low nibble 1) that touch the room in any of the eight directions
            // change.
            if ((tile & 0xf) == 1 && bordersRoom(i % width, i / width, room)) {
                ManagerEngine.mapData[i] = tile & ~(0x7f << 11) | (frame + 1) << 11;
            }
        }
    }

    private static boolean bordersRoom(int col, int row, int room) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (roomAt((col + dx) * 24 + 12, (row + dy) * 24 + 12) == room) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String message;
    private static int messageTicks;
    private static int messageMode;

    /** Layer 0 is the message over the world, layer 1 its mode. */
    public static void clearLayer(int layer) {
        if (layer == 0) {
            message = null;
            messageTicks = 0;
        } else {
            messageMode = 0;
        }
    }

    /** A message over the world for a number of ticks. */
    public static void showMessage(String text, int ticks, int a, int b, int c) {
        message = text;
        messageTicks = ticks;
    }

    /** Mode 1 shows the message as a banner across the middle, 0 at the top. */
    public static void setMessageMode(int mode) {
        messageMode = mode;
    }

    /** What the world shows over the units: the message. */
    public static void drawMessage(Graphics g) {
        if (message == null || messageTicks <= 0) {
            return;
        }
        // The message's time does not run down while frozen.
        if (!ManagerEngine.frozen) {
            messageTicks--;
        }
        g.setFont(ManagerEngine.fonts[0]);
        int height = g.getFont().getHeight() * 3;
        // Mode 1 centres the box on 104, half the 208-pixel height.
        int top = messageMode == 1 ? 104 - height / 2 : 18;
        g.setClip(0, 0, 176, 208);
        g.setColor(0x002255);
        g.fillRect(8, top, 160, height);
        ManagerEngine.drawTextRect(g, message, 12, 164, top + 2, top + height, 0xFFFFFF, false, Graphics.HCENTER);
    }

    /**
     * A value 0..100 as a row of five icons of sprite 53, a quarter icon apart: frame 2 a full
     * fifth, 1 half of one, 0 none.
     */
    public static void drawStatLine(Graphics g, int x, int y, int value) {
        int width = ManagerEngine.spriteMetrics[53 * 10 + 2];
        for (int i = 0; i < 5; i++) {
            // Each icon covers 20 points of the value. A value of 55 gives frames 2, 2, 1, 0, 0.
            int part = value - i * 20;
            ManagerEngine.spriteFrames[53] = (byte) (part >= 20 ? 2 : part >= 10 ? 1 : 0);
            // Icons are spaced at the width plus a quarter of it.
            ManagerEngine.spriteX[53] = (short) (x + i * (width + width / 4) - ManagerEngine.spriteMetrics[53 * 10 + 4]);
            ManagerEngine.spriteY[53] = (short) (y - ManagerEngine.spriteMetrics[53 * 10 + 5]);
            ManagerEngine.drawSprite(g, 53, 0, 0, 1, 1);
        }
    }

    /** The ten 7-bit skill fields of a unit record, four to a word from word 22. */
    public static int getSkill(int[] unit, int genre) {
        // Genres 0..3 are in word 22, 4..7 in word 23, 8..9 in word 24. Genre 5 is word 23, bits
        // 7..13.
        return unit[22 + genre / 4] >> (genre % 4 * 7) & 0x7f;
    }

    public static void setSkill(int[] unit, int genre, int value) {
        int shift = genre % 4 * 7;
        unit[22 + genre / 4] = unit[22 + genre / 4] & ~(0x7f << shift) | (value & 0x7f) << shift;
    }

    public static void raiseSkill(int[] unit, int genre, int amount) {
        setSkill(unit, genre, Math.min(100, getSkill(unit, genre) + amount));
    }

    /** Called to the set (state 82), or back to work when the scene is done. */
    public static void setAssigned(int[] unit, boolean assigned) {
        // Setting either way clears the phase; unit[4] is reset only when the unit is released.
        unit[15] = assigned ? 82 : 0;
        unit[20] = 0;
        if (!assigned) {
            unit[4] = 0;
        }
    }
}
