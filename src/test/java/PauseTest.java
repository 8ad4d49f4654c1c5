import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pauseMenuHoldsTheClockAndTheMidletPauseLandsThere() throws Exception {
        Host.newGame(1);
        Host.darken();
        Thread.sleep(1100);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(9, GameCanvas.state);
        assertEquals(5, GameCanvas.menu.menuId);
        assertEquals("Quit", GameCanvas.menu.labels[5]);
        long held = GameCanvas.keytime;
        Host.select(0);
        assertEquals(24, GameCanvas.menu.menuId);
        Thread.sleep(1500);
        assertEquals("the clock is held", held, GameCanvas.keytime);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(5, GameCanvas.menu.menuId);
        Host.press(Host.RIGHT_SOFT);
        assertTrue("back resumes", Host.await(() -> GameCanvas.state == 0));
        assertTrue("the pause is not counted", GameCanvas.keytime - held < 1000);

        // The phone hides the game and pauses the MIDlet, then resumes it.
        Host.canvas.hideNotify();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Host.canvas.showNotify();
        assertTrue(Host.await(() -> GameCanvas.suspendState == 0));
        assertEquals(9, GameCanvas.state);
        assertEquals(5, GameCanvas.menu.menuId);
    }
}
