import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; holds the single instance so quit() can destroy it, and hands pause and
 * resume state to GameCanvas.
 */
public class HinterGittern extends MIDlet {

	public HinterGittern() {
	}
	
    private GameCanvas screen;
    private static HinterGittern instance = null;

    static String appVersion;

    public void startApp() {
        // The first start builds the canvas; later calls are resumes after pauseApp.
        if (instance == null) {
            instance = this;
            screen = new GameCanvas();
            appVersion = this.getAppProperty("MIDlet-Version");
            Display.getDisplay(this).setCurrent(screen);
        } else {
            if (GameCanvas.suspendState == 0) {
                return;
            }
            // Resetting gameTime to heldGameTime on resume keeps paused time from counting, and
            // clearing keyPending drops any key held across the pause.
            GameCanvas.suspendState = 1;
            GameCanvas.gameTime = GameCanvas.heldGameTime;
            GameCanvas.keyPending = false;
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        // Any positive suspendState means a pause is already recorded, so repeated pause calls
        // do nothing.
        if (GameCanvas.suspendState > 0) {
            return;
        }
        GameCanvas.suspendState = 2;
        // Remembers the sound that was playing so resume can restart it.
        GameCanvas.pausedMusic = SoundPlayer.activeSound;
        notifyPaused();
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

}
