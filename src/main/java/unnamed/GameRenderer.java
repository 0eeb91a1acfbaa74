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
    }

    /** Walks the player in the direction of the newest held key. */
    public static void processInput(int keyBuffer) {
    }

    /** Moves every active unit. */
    public static void updateWorld() {
    }

    /** Lives, moves and ends the effect units. */
    public static void updateEffects() {
    }

    /** The route mask from a pixel position to a tile. */
    public static long routeCost(int fromX, int fromY, int toX, int toY, int[] unit) {
        return 0L;
    }

    /** Gives a unit its look. */
    public static void refresh(int[] unit, boolean changed) {
    }

    /** Redoes a room's tiles for its state. */
    public static void initSlot(int room, boolean changed) {
    }

    public static void clearLayer(int layer) {
    }

    public static void showMessage(String text, int ticks, int a, int b, int c) {
    }

    public static void setMessageMode(int mode) {
    }

    public static void drawScene(Graphics g) {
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
