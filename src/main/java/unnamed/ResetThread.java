package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The reset of command 18, shown with the busy screen: the saved game (store 2) and the high
 * scores are deleted, then the main menu comes back.
 */
public class ResetThread extends Thread {
    public void run() {
        ManagerEngine.busyScreenStage = 2;
        try {
            // Deleting a store that does not exist throws, and with no saved game there is nothing
            // to remove, so the exception is ignored.
            RecordStore.deleteRecordStore("ByteStorage2");
        } catch (Exception noSavedGame) {
        }
        ManagerEngine.initHighScores();
        for (int i = 0; i < 3; i++) {
            ManagerEngine.highScores[i] = 0;
        }
        ManagerEngine.saveStats();
        ManagerEngine.isBusy = false;
        ManagerEngine.openScreen(5, 200, 0, true);
    }
}
