package unnamed;

/**
 * The loading that states 1 to 2 wait for (command 25), shown with the busy screen; it ends on
 * the sound question.
 */
public class StartupThread extends Thread {
    public void run() {
        ManagerEngine.busyScreenStage = 2;
        ManagerEngine.loadSpriteImages(54, 63);
        ManagerEngine.initHighScores();
        ManagerEngine.isBusy = false;
        // The busy flag is cleared before state 2, the sound question, opens.
        ManagerEngine.openScreen(2, 200, 0, true);
    }
}
