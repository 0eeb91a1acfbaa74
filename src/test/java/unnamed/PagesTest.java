/*
 * Checks the menu layer's rules through ManagerEngine's static state: language strings and labels,
 * which saved page a state, sub and frame triple matches, the back command walking earlier pages,
 * and the volume slider's range and how it is kept. One class-level setup reaches the main menu,
 * and every test then calls the engine directly and reads commandBuffer, subScreen and settings.
 * The tests share that state, so each one opens the screens it needs before acting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus: strings, finding a page, the page ring, the slider, settings. */
public class PagesTest {
    /**
     * Runs once before all tests. The host loop is stopped after the start, so the tests drive the
     * engine only by their own calls.
     */
    @BeforeClass
    public static void menu() {
        Host.startToMainMenu();
        Host.stopLoop();
    }

    /**
     * Bits 7 to 14 of the first command word, minus one. For example, the word 6 << 7 | 5 = 773
     * gives (773 >> 7 & 0xff) - 1 = 5, the main menu's state. A field of 0 gives -1.
     */
    private static int scriptState() {
        return (ManagerEngine.commandBuffer[0] >> 7 & 0xff) - 1;
    }

    /**
     * The low seven bits plus 200. The word 773 gives 5 + 200 = 205, and a field of 2 gives 202.
     */
    private static int scriptSub() {
        return (ManagerEngine.commandBuffer[0] & 0x7f) + 200;
    }

    @Test
    public void languageStrings() {
        assertEquals("Day", ManagerEngine.readLangString(119));
        // An id past the table yields the empty string, not an exception.
        assertEquals("past the table", "", ManagerEngine.readLangString(5000));
        // The mode is restored in finally so that a failing assert does not leave mode 0 behind
        // for the other tests.
        byte mode = ManagerEngine.languageMode;
        ManagerEngine.languageMode = 0;
        try {
            assertEquals("no language", "BAADFOOD", ManagerEngine.readLangString(119));
        } finally {
            ManagerEngine.languageMode = mode;
        }
        ManagerEngine.setLabel(530, "label");
        assertEquals("label", ManagerEngine.lookupStringId(530));
    }

    @Test
    public void pagesMatchWithWildcards() {
        ManagerEngine.openScreen(5, 203, 0, false);
        // State 5 matches whatever sub and frame are passed here, and the main menu script is laid
        // out.
        assertTrue(ManagerEngine.dispatchToSaved(5, 250, 7));
        assertEquals("the main menu takes any sub and frame", 5, scriptState());
        assertFalse("the page already shown is not laid out again", ManagerEngine.dispatchToSaved(5, 251, 0));
        ManagerEngine.setLabel(512, "Sure?");
        // Label 512 is given text before the confirmation page is laid out.
        assertTrue(ManagerEngine.dispatchToSaved(12, 202, 2));
        assertEquals("the confirmation takes any state", -1, scriptState());
        assertEquals(202, scriptSub());
        // Sub 201 in state 12 matches but leaves no command buffer. A second identical dispatch
        // then returns false.
        assertTrue("play has no page", ManagerEngine.dispatchToSaved(12, 201, 1));
        assertNull(ManagerEngine.commandBuffer);
        assertFalse(ManagerEngine.dispatchToSaved(12, 201, 1));
    }

    @Test
    public void backWalksThePageRing() {
        ManagerEngine.openScreen(5, 200, 0, true);
        ManagerEngine.openScreen(5, 203, 0, false);
        // Command 20 with 457 and 6 moves on to sub 202. Command 501 then goes back one page for
        // argument 0, or two pages for argument 1.
        ManagerEngine.queueCommand(20, 457, 6, 0);
        assertEquals(202, ManagerEngine.subScreen);
        ManagerEngine.queueCommand(501, 0, 0, 0);
        assertEquals(203, ManagerEngine.subScreen);
        ManagerEngine.queueCommand(20, 457, 6, 0);
        ManagerEngine.queueCommand(501, 1, 0, 0);
        assertEquals("two pages back", 200, ManagerEngine.subScreen);
        assertEquals(5, scriptState());
    }

    @Test
    public void theVolumeSliderClampsAndIsKept() {
        ManagerEngine.openScreen(5, 200, 0, true);
        ManagerEngine.openScreen(5, 204, 0, false);
        int slider = 2;
        // Walks the even slots from 2 until an entry's low four bits are 13. A page without such
        // an entry ends in an ArrayIndexOutOfBoundsException.
        while ((ManagerEngine.commandBuffer[slider] & 0xf) != 13) {
            slider += 2;
        }
        ManagerEngine.highlightPos = slider;
        // Fifteen presses are more than the 0 to 10 range, so the value stops at 10. The fifteen
        // presses of 504 that follow stop it at 0.
        for (int i = 0; i < 15; i++) {
            ManagerEngine.queueCommand(505, 0, 0, 0);
        }
        assertEquals("at most 10", 10, ManagerEngine.settings[4]);
        for (int i = 0; i < 15; i++) {
            ManagerEngine.queueCommand(504, 0, 0, 0);
        }
        assertEquals("at least 0", 0, ManagerEngine.settings[4]);
        // One step up gives 1 before command 16 runs, so the reload at the end can be told apart
        // from both limits.
        ManagerEngine.queueCommand(505, 0, 0, 0);
        ManagerEngine.queueCommand(16, 0, 0, 0);
        // as after a restart: the settings come back from record store BS1
        ManagerEngine.settings = null;
        assertEquals(0, ManagerEngine.instance.loadBackup());
        assertEquals(1, ManagerEngine.settings[4]);
        assertEquals(0, ManagerEngine.settings[3]);
    }
}
