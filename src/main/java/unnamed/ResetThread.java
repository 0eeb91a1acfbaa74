package unnamed;

/**
 * The reset of command 18, shown with the busy screen: the saved game and the high scores are
 * deleted, then the main menu comes back.
 */
public class ResetThread extends Thread {
    public void run() {
        ManagerEngine.introStage = 2;
        ManagerEngine.saveRecordStore(new byte[1], 2);
        ManagerEngine.highScores = null;
        ManagerEngine.initCache();
        ManagerEngine.saveStats();
        ManagerEngine.isBusy = false;
        ManagerEngine.openScreen(5, 200, 0, true);
    }
}
