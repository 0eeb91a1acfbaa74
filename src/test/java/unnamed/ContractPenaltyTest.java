package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A contract accepted, its budget paid, then failed with its penalty when the film misses it. */
public class ContractPenaltyTest {
    @Test
    public void acceptedContractIsPaidThenFailedWithItsPenalty() {
        Host.newGame();
        ManagerEngine.offerFirstContract();
        int budget = ManagerEngine.slotData[1];
        int penalty = ManagerEngine.slotData[0];

        assertTrue(ManagerEngine.beginSlot(0));
        // Accepting pays the contract's budget on top of the 1000 a new game starts with.
        assertEquals(1000 + budget, ManagerEngine.cash);
        assertEquals(0, ManagerEngine.acceptedContract);
        assertFalse("one contract at a time", ManagerEngine.beginSlot(0));

        // a film with one scene of 100% for a contract of two scenes misses it
        ManagerEngine.sceneData[6] = ManagerEngine.slotData[3];
        ManagerEngine.ratingSum = 100;
        ManagerEngine.maxRatingSum = 100;
        ManagerEngine.finishSlot();
        // The penalty is taken, the budget already paid is kept, and no contract is held any more.
        assertEquals(1000 + budget - penalty, ManagerEngine.cash);
        assertEquals(-1, ManagerEngine.acceptedContract);
    }
}
