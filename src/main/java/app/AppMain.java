/*
 * Brings the game up once: it fills the shared fonts, lets the engine load its data, makes the
 * Canvas current, opens state 1 and then starts the loop thread.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import unnamed.GameRenderer;
import unnamed.ManagerEngine;

/**
 * Starts the MIDlet: fonts, the game's data, the Canvas shown with its loop, and state 1.
 */
public class AppMain {
    public static AppMain instance = new AppMain();
    /**
     * This must be set before launch, which calls it and shows the Canvas on its Display.
     */
    public static ManagerEngine midlet;

    public void launch() {
        // A renderer that is already set means launch has run before, so a repeat call does
        // nothing.
        if (ManagerEngine.renderer != null) {
            return;
        }
        ManagerEngine.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ManagerEngine.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        ManagerEngine.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        midlet.onInit();
        midlet.initGame();
        GameRenderer renderer = new GameRenderer();
        ManagerEngine.renderer = renderer;
        Display.getDisplay(midlet).setCurrent(renderer);
        ManagerEngine.openScreen(1, 200, 0, true);
        renderer.start();
    }
}
