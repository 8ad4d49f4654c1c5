import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does, headless in this JVM, and presses its keys. Each test
 * class runs in a JVM of its own (surefire reuseForks false), since the game keeps its state in
 * statics.
 */
class Host {
    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        String jad = Host.class.getResource("/game.jad").getPath();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "--rms", "memory", "HinterGittern"});
        long end = System.currentTimeMillis() + 10000;
        while (canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            if (MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas) {
                canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        return canvas;
    }

    /** Waits up to ten seconds for a condition the game thread brings about. */
    static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Holds a key for three frames of the game loop, then lets it go and waits one more. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(60);
    }
}
