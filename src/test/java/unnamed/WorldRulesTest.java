/*
 * Checks where units may walk, the camera queue, painting at the map's corners, and loading a
 * truncated saved game, all in one new game started before all tests. Positions are pixels, and
 * the centre helper turns a tile index into the pixel at its middle so the tests can name tiles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under play: where units may walk, the camera queue, a broken saved game. */
public class WorldRulesTest {
    /**
     * Pixels per tile side, used by the tests' own arithmetic.
     */
    private static final int TILE = 24;

    @BeforeClass
    public static void play() {
        Host.newGame();
    }

    private static int centre(int tile) {
        // For example, tile 7 gives 7 * 24 + 12 = 180.
        return tile * TILE + TILE / 2;
    }

    @Test
    public void wallsAndTheDoorsOfUnbuiltRoomsBlockTheWay() {
        int[] unit = ManagerEngine.playerUnit;
        // Tile (0, 5) is a wall, and x = -1 lies off the map. Both are refused.
        assertFalse("a wall", ManagerEngine.isTileWalkable(centre(0), centre(5), unit));
        assertFalse("off the map", ManagerEngine.isTileWalkable(-1, centre(5), unit));
        assertTrue("the hall", ManagerEngine.isTileWalkable(centre(3), centre(5), unit));
        // room 2 lies below the hall; its door is at tile (7, 7)
        ManagerEngine.roomRecords[2][2] = 0;
        assertFalse("closed while room 2 is not built", ManagerEngine.isTileWalkable(centre(7), centre(7), unit));
        // The area from (7, 6) to (7, 8) passes through the door tile, so it follows the door's
        // state.
        assertFalse(ManagerEngine.isAreaWalkable(centre(7), centre(6), centre(7), centre(8), unit));
        ManagerEngine.roomRecords[2][2] = 1;
        assertTrue(ManagerEngine.isTileWalkable(centre(7), centre(7), unit));
        assertTrue(ManagerEngine.isAreaWalkable(centre(7), centre(6), centre(7), centre(8), unit));
        // both L-shaped paths must be clear: around a wall corner one of them is not
        assertFalse(ManagerEngine.isAreaWalkable(centre(4), centre(6), centre(7), centre(8), unit));
        // from the hall into the open door: the wall tile (6, 7) at the bend blocks it
        assertFalse(ManagerEngine.isAreaWalkable(centre(6), centre(6), centre(7), centre(7), unit));
    }

    @Test
    public void theCameraRunsItsQueueThenFollowsThePlayer() {
        int[] player = ManagerEngine.playerUnit;
        // Empties the queue so that only the two steps below run.
        ManagerEngine.cameraQueueLength = 0;
        ManagerEngine.cameraQueueIndex = 0;
        // Step kind 1 aims at pixel (408, 48). Step kind 0 follows the player's slot index.
        ManagerEngine.queueCameraStep(1, 17 * TILE, 2 * TILE, 0);
        ManagerEngine.queueCameraStep(0, ManagerEngine.indexOfSlot(player), 0, 0);
        ManagerEngine.startCameraQueue();
        assertEquals(2, ManagerEngine.cameraMode);
        int steps = 0;
        int lastX = 0;
        int lastY = 0;
        // Capped at 500 steps. The position before the mode change is kept and must lie within 8
        // pixels of the target.
        while (ManagerEngine.cameraMode == 2 && steps++ < 500) {
            lastX = ManagerEngine.focusX;
            lastY = ManagerEngine.focusY;
            ManagerEngine.stepCamera();
        }
        boolean reached = Math.abs(lastX - 17 * TILE) <= 8 && Math.abs(lastY - 2 * TILE) <= 8;
        assertTrue("the camera reached the room", reached);
        assertEquals("then the queue's second step: follow the player", 1, ManagerEngine.cameraMode);
        // In follow mode, one step puts the focus exactly on the player's field 0 and field 1.
        ManagerEngine.stepCamera();
        assertEquals(player[0], ManagerEngine.focusX);
        assertEquals(player[1], ManagerEngine.focusY);
    }

    @Test
    public void theWorldPaintsWithTheCameraAtEachCorner() {
        ManagerEngine.openScreen(12, 201, 1, false);
        int right = ManagerEngine.mapWidth * TILE - 1;
        int bottom = ManagerEngine.mapHeight * TILE - 1;
        // A two-int array serves as a unit whose fields 0 and 1 are the corner's pixels. The test
        // passes if painting at all four corners throws nothing.
        for (int[] corner : new int[][] {{0, 0}, {right, 0}, {0, bottom}, {right, bottom}}) {
            ManagerEngine.followUnit(corner);
            Host.paint();
        }
        // Restores following the player for the other tests.
        ManagerEngine.followUnit(ManagerEngine.playerUnit);
    }

    @Test
    public void aShortSavedGameReportsItsFailure() {
        ManagerEngine.saveGame();
        byte[] saved = ManagerEngine.readRecord(2);
        // Half the saved bytes are written back to record 2 before loading. The load then shows
        // sub 202, frame 3, with label 513 holding the text of label 133.
        byte[] cut = new byte[saved.length / 2];
        System.arraycopy(saved, 0, cut, 0, cut.length);
        ManagerEngine.saveRecordStore(cut, 2);
        ManagerEngine.loadGame();
        assertEquals(202, ManagerEngine.subScreen);
        assertEquals(3, ManagerEngine.frameId);
        assertEquals(ManagerEngine.lookupStringId(133), ManagerEngine.lookupStringId(513));
    }
}
