package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play: a new game, walking, save and continue, pause, messages, the camera, loading. */
public class PlayTest {
    private static int[] player() {
        return ManagerEngine.playerUnit;
    }

    @Test
    public void newGameSaveQuitAndContinue() {
        Host.newGame();
        assertEquals(12, ManagerEngine.gameState);
        assertNull("the welcome message was read", ManagerEngine.commandBuffer);
        assertEquals("the player starts in room 1", 1, player()[21]);
        assertEquals(1000, ManagerEngine.cash);

        // a walk down into the room's bottom wall stops in front of it
        ManagerEngine.instance.keyPressed(-2);
        Host.tick(60);
        ManagerEngine.instance.keyReleased(-2);
        int y = player()[1];
        // The wall row 11 starts at pixel 264 and row 9 at 216, so the unit stopped in row 9 or
        // 10.
        assertTrue("stopped above the wall row", y + 4 < 11 * 24 && y > 9 * 24);
        Host.tick(5);
        // Five more ticks with the key up leave y as it was.
        assertEquals(y, player()[1]);

        // right held, then left: releasing right walks on to the left
        ManagerEngine.instance.keyPressed(-4);
        ManagerEngine.instance.keyPressed(-3);
        // Right is released while left is still held.
        ManagerEngine.instance.keyReleased(-4);
        int x = player()[0];
        Host.tick(3);
        ManagerEngine.instance.keyReleased(-3);
        assertTrue("walked left", player()[0] < x);

        // pause stops time
        Host.key('0');
        assertTrue(ManagerEngine.frozen);
        int time = ManagerEngine.gameTime;
        Host.tick(10);
        assertEquals(time, ManagerEngine.gameTime);
        Host.key('0');
        assertFalse(ManagerEngine.frozen);

        // the left soft key reads the oldest message
        ManagerEngine.resetMessages();
        ManagerEngine.pushMessage("first");
        ManagerEngine.pushMessage("second");
        Host.key(-6);
        assertEquals(301, ManagerEngine.subScreen);
        assertEquals(108, ManagerEngine.frameId);
        assertEquals("first", ManagerEngine.lookupStringId(512));
        Host.key(-5);
        assertNull(ManagerEngine.commandBuffer);

        // save and quit through the game menu, then continue
        ManagerEngine.cash = 4321;
        x = player()[0];
        y = player()[1];
        int day = ManagerEngine.gameTime;
        Host.key(-7);
        assertEquals(13, ManagerEngine.gameState);
        ManagerEngine.queueCommand(7, 0, 0, 0);
        assertEquals(5, ManagerEngine.gameState);
        // Cash is zeroed so the 4321 seen after continue can only come from the save.
        ManagerEngine.cash = 0;
        ManagerEngine.queueCommand(22, 0, 0, 0);
        Host.tick(1);
        assertEquals(4321, ManagerEngine.cash);
        assertEquals(day, ManagerEngine.gameTime);
        assertEquals(x, player()[0]);
        assertEquals(y, player()[1]);
    }
}
