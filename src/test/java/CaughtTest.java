import static org.junit.Assert.*;

import org.junit.Test;

public class CaughtTest {
    /** Stands at (col, row) and waits for the hazard there to end the round. */
    static void caughtAt(int col, int row) throws Exception {
        Host.teleport(col, row);
        assertTrue("caught at " + col + "," + row, Host.await(() -> GameCanvas.state == 5));
        assertEquals(4, SoundPlayer.activeSound);
        assertTrue("play resumes", Host.await(() -> GameCanvas.state == 0 && GameCanvas.charCol == 4));
    }

    @Test
    public void gameOverWipeAndTheLastCheckpoint() throws Exception {
        Host.newGame(1);
        Host.darken();
        // Walking upright through the trap's beam.
        Host.teleport(18, 33);
        Host.walkTo(22);
        assertTrue(Host.await(() -> GameCanvas.state == 5));
        assertEquals("GAME OVER", GameCanvas.texts[45]);
        assertTrue("the wipe", Host.await(() -> GameCanvas.state == 12));
        assertTrue("back at checkpoint 0", Host.await(() -> GameCanvas.state == 0 && GameCanvas.charCol == 4));
        assertEquals(33, GameCanvas.charRow);

        caughtAt(38, 33);   // laser
        caughtAt(43, 33);   // laser from the floor
        caughtAt(61, 17);   // camera
        caughtAt(46, 17);   // big light
        caughtAt(28, 17);   // the cop
        caughtAt(88, 17);   // the dog
        GameCanvas.starY[5] = 270;
        caughtAt(108, 35);  // spotlight
        // Crawling under the trap is safe.
        Host.teleport(19, 33);
        Host.press(Host.DOWN);
        Host.walkTo(25);
        assertEquals(0, GameCanvas.state);
    }
}
