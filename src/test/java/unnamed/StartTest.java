package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start as a user sees it: splash, loading, the sound question, the main menu. */
public class StartTest {
    @Test
    public void startReachesTheMainMenu() {
        Host.startToMainMenu();
        assertEquals(5, ManagerEngine.gameState);
        assertTrue(ManagerEngine.ready);
        // The byte holds the state plus one, so the main menu's state 5 is stored as 6.
        assertEquals("the main menu script", 5 + 1, ManagerEngine.commandBuffer[0] >> 7 & 0xff);
        assertEquals("Enable sound? yes keeps the effects on", 1, ManagerEngine.settings[3]);
    }
}
