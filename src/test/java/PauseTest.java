/*
 * Checks the pause menu. Opened while Escape loads, it holds the game clock while its pages are
 * open, and back resumes play without counting the pause. The test then hides the canvas and
 * pauses and restarts the MIDlet, and expects the game to return in the pause menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pauseMenuHoldsTheClockAndTheMidletPauseLandsThere() throws Exception {
        // Pause pressed while Escape loads: the clock starts at zero.
        Host.toMenu();
        Host.select(0);
        Host.press(Host.DOWN);
        // Fire is left held so that the right soft key comes during state 3, before play starts.
        Host.canvas.keyPressed(Host.FIRE);
        Host.await(() -> GameCanvas.state == 3);
        Host.canvas.keyPressed(Host.RIGHT_SOFT);
        Host.await(() -> GameCanvas.state == 9);
        Host.canvas.keyReleased(Host.RIGHT_SOFT);
        Host.darken();
        // The menu takes keys again five frames after it opens.
        Thread.sleep(300);
        assertTrue("the clock starts at zero", GameCanvas.heldGameTime < 1000);
        assertEquals(5, GameCanvas.menu.menuId);
        assertEquals("Quit", GameCanvas.menu.labels[5]);
        // The clock is read once here, and it must not move while a page of the pause menu is
        // open.
        long held = GameCanvas.gameTime;
        Host.select(0);
        assertEquals(24, GameCanvas.menu.menuId);
        Thread.sleep(1500);
        assertEquals("the clock is held", held, GameCanvas.gameTime);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(5, GameCanvas.menu.menuId);
        Host.press(Host.RIGHT_SOFT);
        assertTrue("back resumes", Host.await(() -> GameCanvas.state == 0));
        assertTrue("the pause is not counted", GameCanvas.gameTime - held < 1000);

        // The phone hides the game and pauses the MIDlet, then resumes it.
        Host.canvas.hideNotify();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Host.canvas.showNotify();
        assertTrue(Host.await(() -> GameCanvas.suspendState == 0));
        // After the resume the game is back in the pause menu, state 9 with menu 5, not in play.
        assertEquals(9, GameCanvas.state);
        assertEquals(5, GameCanvas.menu.menuId);
    }
}
