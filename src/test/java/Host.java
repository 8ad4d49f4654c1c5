import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does, headless in this JVM, and presses its keys. Each test
 * class runs in a JVM of its own (surefire reuseForks false), since the game keeps its state in
 * statics.
 */
class Host {
    /**
     * Arrows, fire and soft keys are negative codes; digits, * and # go in as their character
     * codes, such as 48 for 0.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        String jad = Host.class.getResource("/game.jad").getPath();
        // Record stores live in memory, so each forked JVM starts from the default store with no
        // saved game.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "--rms", "memory", "HinterGittern"});
        await(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return canvas;
    }

    /** Starts the game and lets the splash run out, then fires into the main menu. */
    static void toMenu() throws Exception {
        start();
        // With timer at 1 the splash ends at once; once the timer is negative the title takes
        // fire.
        GameCanvas.timer = 1;
        await(() -> GameCanvas.timer < 0);
        press(FIRE);
        await(() -> GameCanvas.state == 7);
    }

    /** Starts the MIDlet and a new game of the level, Training (0) or Escape (1). */
    static void newGame(int level) throws Exception {
        toMenu();
        startLevel(level);
    }

    /** From play: the pause menu's Quit, back to the main menu. */
    static void quitToMenu() throws InterruptedException {
        press(RIGHT_SOFT);
        select(4);
        await(() -> GameCanvas.state == 7);
    }

    /** From the main menu: New game, then Training (0) or Escape (1); waits for play. */
    static void startLevel(int level) throws InterruptedException {
        select(0);
        if (level > 0) {
            press(DOWN);
        }
        press(FIRE);
        await(() -> GameCanvas.state == 0 && GameCanvas.showHeader);
    }

    /** Moves the menu cursor to entry i and fires. */
    static void select(int i) throws InterruptedException {
        // i must be a selectable entry, or this loop never ends.
        while (GameCanvas.menu.selected != i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits up to ten seconds for a condition the game thread brings about. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Holds a key for three frames of the game loop, then lets it go for five. */
    static void press(int key) throws InterruptedException {
        hold(key, 150);
        Thread.sleep(250);
    }

    static void hold(int key, long millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
    }

    /** Walks (or crawls, or moves along a rope) to column col and stops there. */
    static void walkTo(int col) throws InterruptedException {
        int key = col * 8 > GameCanvas.charX ? RIGHT : LEFT;
        // Columns are 8 px wide. The key is let go two pixels short (x 110 for column 14, walking
        // east), and the step under way ends on x 112.
        int last = col * 8 + (key == RIGHT ? -2 : 2);
        canvas.keyPressed(key);
        // Being caught or a page opening ends either wait early.
        await(() -> GameCanvas.charX == last || GameCanvas.state != 0);
        canvas.keyReleased(key);
        await(() -> GameCanvas.charX == col * 8 || GameCanvas.state != 0);
        Thread.sleep(120);
    }

    /** Puts the player standing at (col, row), as a respawn does, for the next aligned step. */
    static void teleport(int col, int row) throws InterruptedException {
        GameCanvas.charFrame = 1;
        GameCanvas.charState = 0;
        GameCanvas.charX = col * 8;
        GameCanvas.charY = row * 8;
        canvas.inMoveState = false;
        Thread.sleep(200);
    }

    /** Takes the item lying at the feet of a player standing at (col, row). */
    static void take(int col, int row) throws InterruptedException {
        teleport(col, row);
        int count = GameCanvas.barCount;
        press(48);
        // The wait also ends once he stands again (frame below 2), so a take that changes nothing
        // does not run the full ten seconds.
        await(() -> GameCanvas.barCount != count || GameCanvas.charFrame < 2);
        Thread.sleep(100);
    }

    /** Cycles the bag with * until an item of the type is selected. */
    static void selectItem(int type) throws InterruptedException {
        for (int i = 0; i < 5 && GameLevel.tMap[GameCanvas.itemSlots[canvas.barPos]] != type; i++) {
            press(42);
        }
    }

    /** Moves the spotlights out of the level, for tests of other things. */
    static void darken() {
        for (int n = 0; n < 12; n++) {
            // All twelve spotlights go to y -2000; a test that wants one puts its y back.
            GameCanvas.spotlightY[n] = -2000;
        }
    }
}
