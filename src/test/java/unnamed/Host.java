package unnamed;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator without a window, as the host starts it, and drives it. */
final class Host {
    private Host() {
    }

    /** The MIDlet started; returns once it shows the sound question after loading. */
    static void start() {
        // The system class loader puts the MIDlet on the test class path, so tests read and set
        // the same ManagerEngine statics; memory keeps record stores out of files.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "unnamed.ManagerEngine"});
        await(() -> ManagerEngine.gameState == 2 && ManagerEngine.commandBuffer != null);
    }

    /** Started, the sound question answered (fire: yes), on the main menu. */
    static void startToMainMenu() {
        start();
        // -5 is the fire key.
        press(-5);
        await(() -> ManagerEngine.gameState == 5 && ManagerEngine.commandBuffer != null);
    }

    /**
     * From the main menu into a new game, the welcome message read, with the loop stopped: the
     * test ticks the game itself.
     */
    static void newGame() {
        startToMainMenu();
        press(-5);
        // Waits until state 12 has settled before the loop is stopped.
        await(() -> ManagerEngine.gameState == 12 && !ManagerEngine.stateChanged);
        // Stopped before the key, so the welcome message goes on ticks the test controls.
        stopLoop();
        key(-5);
    }

    static void stopLoop() {
        ManagerEngine.renderer.stop();
        // Gives the loop thread time to finish its current tick.
        sleep(300);
    }

    /** Game ticks as the loop runs them, a frame painted after each. */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ManagerEngine.renderer.tick();
            paint();
        }
    }

    /** A key pressed for one tick and released, with the loop stopped. */
    static void key(int keyCode) {
        // Painted first: pages are laid out by drawing, and the key acts on that layout.
        paint();
        ManagerEngine.instance.keyPressed(keyCode);
        tick(1);
        ManagerEngine.instance.keyReleased(keyCode);
        tick(1);
    }

    /** Paints one frame into an image, as the screen would: pages are laid out by drawing. */
    static Image paint() {
        // 176 by 208, the screen the pages are laid out for.
        Image screen = Image.createImage(176, 208);
        ManagerEngine.instance.paint(screen.getGraphics());
        return screen;
    }

    /** A key pressed and released on the painted page. */
    static void press(int keyCode) {
        paint();
        ManagerEngine.instance.keyPressed(keyCode);
        // With the loop running, the key is held 250 ms so a tick sees it down.
        sleep(250);
        ManagerEngine.instance.keyReleased(keyCode);
        sleep(100);
    }

    static void await(BooleanSupplier condition) {
        // Fails after 30 seconds, naming the state reached.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + ManagerEngine.gameState + "/" + ManagerEngine.subScreen);
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
