/*
 * Starts the MIDlet and follows state 6, the splash and the title, while its timer counts down.
 * Fire then opens the main menu, behind which the prisoner walks and the spotlight sweeps.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleThenFireOpensTheMainMenu() throws Exception {
        assertNotNull("GameCanvas is the current displayable", Host.start());
        assertEquals(6, GameCanvas.state);
        int first = GameCanvas.timer;
        // The timer has to fall at least four steps, showing that the splash is running, before
        // fire is tried.
        assertTrue(Host.await(() -> GameCanvas.timer < first - 3));
        // Fire is ignored while the splash counts down.
        Host.press(Host.FIRE);
        assertEquals(6, GameCanvas.state);
        // The timer keeps falling below zero, but the title stays up until fire is pressed.
        assertTrue("the title waits for fire", Host.await(() -> GameCanvas.timer < -10));
        assertEquals(6, GameCanvas.state);
        Host.press(Host.FIRE);
        assertTrue(Host.await(() -> GameCanvas.state == 7));
        assertEquals(0, GameCanvas.menu.menuId);
        assertEquals("New game", GameCanvas.menu.labels[1]);
        // The prisoner walks behind the menu and the spotlight sweeps.
        int x = GameCanvas.charX, spot = GameCanvas.spotX;
        Thread.sleep(200);
        assertNotEquals(x, GameCanvas.charX);
        assertNotEquals(spot, GameCanvas.spotX);
    }
}
