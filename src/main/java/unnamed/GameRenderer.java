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
            long left = TICK - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One step of the game: the scheduled event when due, the frame update and the steps. */
    public void tick() {
        ManagerEngine engine = ManagerEngine.instance;
        if (scheduledEvent != 0 && System.currentTimeMillis() >= scheduledAt && !ManagerEngine.isBusy) {
            int event = scheduledEvent;
            scheduledEvent = 0;
            dispatch(event);
        }
        engine.updateFrame();
        ManagerEngine.runMainStep();
        ManagerEngine.runEventStep();
        ManagerEngine.runScriptStep();
        ManagerEngine.runTimerStep();
        ManagerEngine.updateSelection();
    }

    /**
     * After delayMs, dispatches event as a key's event is: bit 0x400 opens a screen, anything else
     * goes to queueCommand. A request for the event already waiting does not restart its delay.
     */
    public void scheduleCommand(int delayMs, int event, boolean once) {
        if (once && scheduledEvent == event) {
            return;
        }
        scheduledEvent = event;
        scheduledAt = System.currentTimeMillis() + delayMs;
    }

    private static void dispatch(int event) {
        if ((event & 0x400) > 0) {
            ManagerEngine.openScreen(event & 0x3FF, (event >> 12) & 0x3FF, (event >> 22) & 0x3FF, (event & 0x800) > 0);
        } else {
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

    /** Every game command of the pages that queueCommand does not handle itself. */
    public static void handleCommand(int menu, int controlId, int action, int param) {
        switch (menu & 0x3FF) {
            case 106:
                // the unit page of primaryRow (the player, or the staff member found by fire)
                ManagerEngine.openScreen(12, 306, 101, false);
                break;
            default:
                break;
        }
    }

    /** Pixels a unit walks in one tick. */
    private static final int STEP = 3;

    /**
     * Walks the player in the direction of the newest held key (nibbles 1 down, 2 right, 3 up,
     * 4 left), only where the way is clear, turning it and stepping its walk frame.
     */
    public static void processInput(int keyBuffer) {
        int[] player = ManagerEngine.defaultRows;
        int direction = (keyBuffer & 0xF) - 1;
        if (direction < 0 || direction > 3) {
            player[8] = 0;
            return;
        }
        player[7] = direction;
        if (walk(player, direction)) {
            player[8] = (ManagerEngine.gameTime >> 1) % 4;
        } else {
            player[8] = 0;
        }
    }

    /** Moves a unit one step in a direction (0 down, 1 right, 2 up, 3 left) if the way is clear. */
    static boolean walk(int[] unit, int direction) {
        int x = unit[0] + (direction == 1 ? STEP : direction == 3 ? -STEP : 0);
        int y = unit[1] + (direction == 0 ? STEP : direction == 2 ? -STEP : 0);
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
        if (roomOfTile == null || roomOfTile.length != width * height) {
            roomOfTile = new int[width * height];
            for (int i = 0; i < roomOfTile.length; i++) {
                roomOfTile[i] = -1;
            }
            for (int room = 0; room < ManagerEngine.shopCount; room++) {
                fill(ManagerEngine.buildingGrid[room][0], ManagerEngine.buildingGrid[room][1], room);
            }
        }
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
        if (roomOfTile[index] >= 0 || (ManagerEngine.mapData[index] & 0xf) != 0) {
            return;
        }
        roomOfTile[index] = room;
        fill(col + 1, row, room);
        fill(col - 1, row, room);
        fill(col, row + 1, room);
        fill(col, row - 1, room);
    }

    /** Moves every active unit. */
    public static void updateWorld() {
    }

    /**
     * The effect units: kind 3 (spawnRandomUnit) rises and ends after its ticks; kind 4 props
     * that fireTower throws off drift by (slot[7], slot[8]) for slot[9] ticks, the map's own stay.
     */
    public static void updateEffects() {
        for (int i = 0; i < 130; i++) {
            int[] unit = ManagerEngine.genreData[i];
            if (unit[3] == 3) {
                unit[1]--;
                unit[7] = (unit[7] + 1) % 4;
                if (--unit[5] <= 0) {
                    ManagerEngine.resetSlot(unit);
                }
            } else if (unit[3] == 4 && unit[9] > 0) {
                unit[0] += unit[7];
                unit[1] += unit[8];
                if (--unit[9] <= 0) {
                    ManagerEngine.resetSlot(unit);
                }
            }
        }
        if (ManagerEngine.gameTime % 50 == 0) {
            for (int idx = 0; idx < ManagerEngine.spriteCount; idx++) {
                short[] prop = ManagerEngine.spriteTable[idx];
                int room = roomAt(prop[0], prop[1]);
                if (room >= 0) {
                    ManagerEngine.fireTower(room, idx);
                }
            }
        }
    }

    /** The route mask from a pixel position to a tile. */
    public static long routeCost(int fromX, int fromY, int toX, int toY, int[] unit) {
        return 0L;
    }

    /**
     * Gives a unit its look: staff take a body and a head from their gender bit (unit[9] bit 0)
     * and name code; the player keeps the ones resetAll gave it. Every unit stands still.
     */
    public static void refresh(int[] unit, boolean changed) {
        if (unit[3] != 1) {
            int gender = unit[9] & 1;
            int code = unit[9] >> 1 & 0xfff;
            unit[5] = 1 + gender * 6 + code % 6;
            unit[6] = 14 + gender * 10 + code % 10;
        }
        unit[8] = 0;
    }

    /**
     * Redoes a room's walls for its state: the wall pieces around it show frame level + 1 when it
     * is built, frame 0 when not (mapData bits 11..17 hold the frame + 1).
     */
    public static void initSlot(int room, boolean changed) {
        short[] row = ManagerEngine.buildingGrid[room];
        int frame = row[2] == 0 ? 0 : row[5] + 1;
        int width = ManagerEngine.mapWidth;
        for (int i = 0; i < ManagerEngine.mapData.length; i++) {
            int tile = ManagerEngine.mapData[i];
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
    public static void drawScene(Graphics g) {
        if (message == null || messageTicks <= 0) {
            return;
        }
        if (!ManagerEngine.frozen) {
            messageTicks--;
        }
        g.setFont(ManagerEngine.fonts[0]);
        int height = g.getFont().getHeight() * 3;
        int top = messageMode == 1 ? 104 - height / 2 : 18;
        g.setClip(0, 0, 176, 208);
        g.setColor(0x002255);
        g.fillRect(8, top, 160, height);
        ManagerEngine.drawTextRect(g, message, 12, 164, top + 2, top + height, 0xFFFFFF, false, Graphics.HCENTER);
    }

    public static void drawStatLine(Graphics g, int x, int y, int value) {
    }

    /** The ten 7-bit skill fields of a unit record, four to a word from word 22. */
    public static int getField(int[] unit, int genre) {
        return unit[22 + genre / 4] >> (genre % 4 * 7) & 0x7f;
    }

    public static void setField(int[] unit, int genre, int value) {
        int shift = genre % 4 * 7;
        unit[22 + genre / 4] = unit[22 + genre / 4] & ~(0x7f << shift) | (value & 0x7f) << shift;
    }

    public static void raiseSkill(int[] unit, int genre, int amount) {
        setField(unit, genre, Math.min(100, getField(unit, genre) + amount));
    }

    public static void setAssigned(int[] unit, boolean assigned) {
    }
}
