/*
 * Walks the Training level and checks that each training point and hint opens its help page only
 * once. The page helper waits for state 11, checks the menu, closes it with the right soft key and
 * waits for play to resume.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrainingTest {
    static void page(int menu) throws Exception {
        assertTrue("page " + menu, Host.await(() -> GameCanvas.state == 11));
        assertEquals(menu, GameCanvas.menu.menuId);
        Host.press(Host.RIGHT_SOFT);
        assertTrue(Host.await(() -> GameCanvas.state == 0));
    }

    @Test
    public void trainingPointsAndHintsOpenTheirPagesOnce() throws Exception {
        Host.newGame(0);
        Host.darken();
        Host.walkTo(6);
        // Training point 0 sits at column 6 and opens page 9 + 0.
        page(9);
        Host.walkTo(8);
        page(8);            // the item hint, at the first item in reach
        Host.walkTo(10);
        // Point 1 at column 10 opens page 10.
        page(10);
        Host.walkTo(8);
        Thread.sleep(300);
        assertEquals("the item hint shows once", 0, GameCanvas.state);
        assertEquals(2, GameCanvas.tutorialIndex);

        Host.take(8, 33);
        ItemsTest.copAt(20);
        Host.teleport(33, 17);
        page(6);            // the light hint
        Host.selectItem(18);
        Host.press(Host.FIRE);
        page(7);            // the hammer hint
        assertTrue(Host.await(() -> GameLevel.vals[GameLevel.startIndex + 1] == -1));
        // Stepping off the light and back onto it shows that its hint does not open a second time.
        Host.teleport(32, 17);
        Host.teleport(33, 17);
        Thread.sleep(300);
        assertEquals(0, GameCanvas.state);
    }
}
