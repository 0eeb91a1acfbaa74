/*
 * Tests staff behaviour in one new game started before all tests. It covers hiring a candidate and
 * then firing them, a refused hire, route finding and waypoint stepping, the bit-packed skill and
 * stat fields of a unit record, and the rules that send staff to eat, to leave or to the set.
 * Units are int arrays held in ManagerEngine's tables, and the tests decode the packed fields
 * themselves. Tests that run the world advance gameTime and call GameRenderer.updateWorld with a
 * tick cap, so a stuck unit fails an assertion instead of hanging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Staff: hiring from the candidates, firing, walking a route, and the unit record's fields. */
public class StaffTest {
    @BeforeClass
    public static void play() {
        Host.newGame();
    }

    /** Opens the hire page with candidates (a studio with a film behind it gets some). */
    private static int[] candidate() {
        // Both fields are set before the hire page (sub 310) opens. Under these settings the test
        // expects at least two candidates.
        ManagerEngine.bestScore = 50;
        ManagerEngine.nextCandidateRefresh = -1;
        ManagerEngine.openScreen(13, 310, 1, false);
        assertTrue(ManagerEngine.candidateCount >= 2);
        // Command 102 with 0 opens the first candidate, shown as frame 2.
        ManagerEngine.queueCommand(102, 0, 0, 0);
        assertEquals(2, ManagerEngine.frameId);
        return ManagerEngine.candidateRows[0];
    }

    private static int fee(int[] row) {
        // Bits 7 to 22 of field 10. For example, 3000 << 7 | 5 gives 3000.
        return row[10] >> 7 & 0xffff;
    }

    @Test
    public void hireThenFire() {
        int[] row = candidate();
        int fee = fee(row);
        // Only bits 1 to 12 of this code are compared later, against the hired record's field 9.
        int code = row[9];
        // Ten more than the fee, so exactly 10 must be left after hiring.
        ManagerEngine.cash = fee + 10;
        ManagerEngine.queueCommand(103, 0, 0, 0);
        assertEquals(10, ManagerEngine.cash);
        assertEquals(2, ManagerEngine.staffCount);
        int[] hired = null;
        // Slot 0 is skipped. If several slots are active, the last one found is kept.
        for (int i = 1; i < 25; i++) {
            if (ManagerEngine.activeIndices[i] >= 0) {
                hired = ManagerEngine.unitRecords[ManagerEngine.activeIndices[i]];
            }
        }
        assertNotNull(hired);
        assertEquals(code >> 1 & 0xfff, hired[9] >> 1 & 0xfff);

        // firing from the unit page: the confirmation, then yes
        ManagerEngine.pageUnit = hired;
        ManagerEngine.openScreen(12, 306, 101, false);
        ManagerEngine.queueCommand(20, 514, 104, 0);
        ManagerEngine.queueCommand(19, 0, 0, 0);
        assertEquals(1, ManagerEngine.staffCount);
        assertEquals(0, hired[3]);
        // After the firing, every slot from 1 to 24 must be empty again.
        for (int i = 1; i < 25; i++) {
            assertEquals(-1, ManagerEngine.activeIndices[i]);
        }
    }

    @Test
    public void hireWithoutCashIsRefused() {
        int[] row = candidate();
        int count = ManagerEngine.staffCount;
        // One below the fee: cash and the staff count stay unchanged.
        ManagerEngine.cash = fee(row) - 1;
        ManagerEngine.queueCommand(103, 0, 0, 0);
        assertEquals(fee(row) - 1, ManagerEngine.cash);
        assertEquals(count, ManagerEngine.staffCount);
        // The refusal puts the text of label 481 into label 513.
        assertEquals("the refusal is said", ManagerEngine.lookupStringId(481), ManagerEngine.lookupStringId(513));
    }

    @Test
    public void aUnitWalksItsRouteToTheWaypoint() {
        int[] unit = ManagerEngine.spawnUnit(0);
        // The waypoint packs its tile x in bits 24 to 31 and its tile y in bits 16 to 23.
        long target = ManagerEngine.waypointTable[0];
        int x = (int) (target >>> 24 & 0xff);
        int y = (int) (target >>> 16 & 0xff);
        // Room 5 is marked built before the route is found.
        ManagerEngine.roomRecords[5][2] = 1;
        // The route is stored at the unit's index in field 12.
        ManagerEngine.unitRoutes[unit[12]] = GameRenderer.findRoute(unit[0], unit[1], x, y, unit);
        // Stops once the unit stands at the target tile's centre, for example x tile 2 gives 2 *
        // 24 + 12 = 60. Otherwise it stops after 400 ticks.
        for (int tick = 0; tick < 400 && !(unit[0] == x * 24 + 12 && unit[1] == y * 24 + 12); tick++) {
            ManagerEngine.gameTime++;
            GameRenderer.updateWorld();
        }
        assertEquals(x * 24 + 12, unit[0]);
        assertEquals(y * 24 + 12, unit[1]);
        // Fired afterwards so that it does not stay in the shared state.
        GameRenderer.fire(unit);
    }

    @Test
    public void routesStepThroughTheWaypointNeighbours() {
        int[] unit = new int[30];
        // from room 1's tile (2, 9) to room 5's (2, 2): up the door column, three nodes
        long route = GameRenderer.findRoute(2 * 24 + 12, 9 * 24 + 12, 2, 2, unit);
        // The top six bits hold the node count, 3 here.
        assertEquals(3, route >>> 58);
        unit[12] = 24;
        ManagerEngine.unitRoutes[24] = route;
        int[] visited = new int[3];
        // For each node, advanceWaypoint must succeed. followPath then moves on, and the low byte
        // of field 13 indexes the waypoint table, whose y byte is recorded.
        for (int i = 0; i < 3; i++) {
            assertTrue(ManagerEngine.advanceWaypoint(unit));
            ManagerEngine.followPath(unit);
            long node = ManagerEngine.waypointTable[unit[13] & 0xff];
            visited[i] = (int) (node >>> 16 & 0xff);
        }
        assertEquals(6, visited[0]);
        assertEquals(5, visited[1]);
        assertEquals(2, visited[2]);
        // After the last node, the top byte of field 13 equals its low byte.
        assertEquals(unit[13] >>> 24, unit[13] & 0xff);
        // A start already on the target tile gives the empty route 0.
        assertEquals(0L, GameRenderer.findRoute(2 * 24 + 12, 2 * 24 + 12, 2, 2, unit));
    }

    @Test
    public void skillFieldsKeepToTheirOwnBits() {
        int[] unit = new int[30];
        // Every bit of fields 9, 10, 11 and 21 is set, so any skill write that spilled into them
        // would show. Genre 3 starts at 97, and raising it by 50 stops at 100.
        unit[9] = unit[10] = unit[11] = unit[21] = -1;
        for (int genre = 0; genre < 10; genre++) {
            GameRenderer.setSkill(unit, genre, 100 - genre);
        }
        GameRenderer.raiseSkill(unit, 3, 50);
        for (int genre = 0; genre < 10; genre++) {
            assertEquals(genre == 3 ? 100 : 100 - genre, GameRenderer.getSkill(unit, genre));
        }
        assertEquals(-1, unit[9]);
        assertEquals(-1, unit[10]);
        assertEquals(-1, unit[11]);
        assertEquals(-1, unit[21]);
    }

    @Test
    public void statsDriftWithTime() {
        int[] unit = new int[30];
        // 2000 is a multiple of 50, so the mood step applies on this call.
        ManagerEngine.gameTime = 40 * 50;
        // The test reads food in bits 13 to 19 of field 9, energy in bits 0 to 6 of field 11, and
        // mood in bits 23 to 29 of field 10. Food goes from 50 to 49, energy from 60 to 61 and
        // mood from 40 to 39.
        ManagerEngine.driftUnitStats(unit, 50, 60, 40);
        // food falls, energy rises while the mood holds, the mood falls every 50 ticks
        assertEquals(49, unit[9] >> 13 & 0x7f);
        assertEquals(61, unit[11] & 0x7f);
        assertEquals(39, unit[10] >> 23 & 0x7f);
        // With food at 5, mood drops from 20 to 19 and energy stays at 60.
        ManagerEngine.driftUnitStats(unit, 5, 60, 20);
        assertEquals("a starving unit's mood falls", 19, unit[10] >> 23 & 0x7f);
        assertEquals("and it no longer rests", 60, unit[11] & 0x7f);
        assertFalse(ManagerEngine.isCalledToSet(unit));
    }

    /** A staff member straight from the candidates. */
    private static int[] newStaff() {
        ManagerEngine.bestScore = 50;
        ManagerEngine.nextCandidateRefresh = -1;
        ManagerEngine.openScreen(13, 310, 1, false);
        return ManagerEngine.spawnUnit(0);
    }

    private static void live(int ticks, java.util.function.BooleanSupplier until) {
        // The condition is checked before each tick, so a condition that already holds runs no
        // tick.
        for (int tick = 0; tick < ticks && !until.getAsBoolean(); tick++) {
            ManagerEngine.gameTime++;
            GameRenderer.updateWorld();
        }
    }

    @Test
    public void staffEatWhenHungryAndLeaveWhenUnhappy() {
        int[] unit = newStaff();
        int index = ManagerEngine.indexOfSlot(unit);
        ManagerEngine.gameTime = 1;
        // Replaces only the food bits with 10 and keeps the rest of field 9.
        unit[9] = unit[9] & ~(0x7f << 13) | 10 << 13;
        live(1, () -> false);
        assertEquals("hungry", 10, unit[15]);
        // spotUsers at the index in field 18 now holds this unit's index.
        assertEquals("the food spot is taken", index, ManagerEngine.spotUsers[unit[18]]);
        live(600, () -> unit[15] == 5);
        assertEquals("eating at the spot", 5, unit[15]);
        // Within 2 of the point (300, 132).
        assertTrue(ManagerEngine.isNear(unit[0], unit[1], 300, 132, 2));
        live(100, () -> unit[15] == 0);
        // Food is refilled to 100 and spot 0 is freed.
        assertEquals(100, unit[9] >> 13 & 0x7f);
        assertEquals(-1, ManagerEngine.spotUsers[0]);

        int count = ManagerEngine.staffCount;
        // Clearing the mood bits makes the unit leave. Field 3 becomes 0 and the staff count drops
        // by one.
        unit[10] &= ~(0x7f << 23);
        live(600, () -> unit[3] == 0);
        assertEquals("gone through the reception", 0, unit[3]);
        assertEquals(count - 1, ManagerEngine.staffCount);
    }

    @Test
    public void theCastIsCalledToTheSet() {
        int[] unit = newStaff();
        GameRenderer.setSkill(unit, 0, 30);
        ManagerEngine.roomRecords[2][2] = 1;
        ManagerEngine.roomRecords[2][5] = 1;
        // Scene fields 0, 6 and 2 are filled after newFilm, with field 2 holding this unit's
        // index, before scene 0 is shot.
        GameRenderer.newFilm();
        ManagerEngine.sceneData[0] = 2;
        ManagerEngine.sceneData[6] = 0;
        ManagerEngine.sceneData[2] = ManagerEngine.indexOfSlot(unit);
        GameRenderer.shoot(0);
        live(1, () -> false);
        // After one tick, field 15 is 82 and field 4 is 4. Then, within 600 ticks, field 4 reaches
        // 5 with field 21 at 2.
        assertEquals(82, unit[15]);
        assertEquals("busy on the set", 4, unit[4]);
        live(600, () -> unit[4] == 5);
        assertEquals(5, unit[4]);
        assertEquals(2, unit[21]);
        assertTrue(ManagerEngine.isCastInRoom());
        // The production is reset and the unit fired, so the shared state is cleared for other
        // tests.
        ManagerEngine.resetProduction();
        GameRenderer.fire(unit);
    }
}
