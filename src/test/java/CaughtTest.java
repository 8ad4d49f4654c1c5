import static org.junit.Assert.*;

import org.junit.Test;

public class CaughtTest {
    /** Stands at (col, row) and waits for the hazard there to end the round. */
    static void caughtAt(int col, int row) throws Exception {
        Host.teleport(col, row);
        assertTrue("caught at " + col + "," + row, Host.await(() -> GameCanvas.state == 5));
        // Sound 4 is the caught sound.
        assertEquals(4, SoundPlayer.activeSound);
        // Column 4 is checkpoint 0, the start.
        assertTrue("play resumes", Host.await(() -> GameCanvas.state == 0 && GameCanvas.charCol == 4));
    }

    @Test
    public void gameOverWipeAndTheLastCheckpoint() throws Exception {
        Host.newGame(1);
        Host.darken();
        // Walking upright through the trap's beam.
        Host.teleport(18, 33);
        // The trap beam fills columns 22 and 23 at standing height.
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
        // Spotlight 5 circles round x 872, y 270 over the yard; darken() moved it away, so its y
        // is put back.
        GameCanvas.spotlightY[5] = 270;
        caughtAt(108, 35);  // spotlight
        // Crawling under the trap is safe.
        Host.teleport(19, 33);
        // Crouched, he passes under the beam.
        Host.press(Host.DOWN);
        Host.walkTo(25);
        assertEquals(0, GameCanvas.state);

        // Every save writes the big light lit, so the checkpoint after it lies west of it.
        Host.teleport(64, 33);                  // the fuse box puts the big light out
        Host.press(Host.FIRE);
        Host.teleport(50, 17);
        Host.walkTo(44);
        // Checkpoint 3 lies at column 44 on U.
        assertTrue("checkpoint 3", Host.await(() -> GameCanvas.lastCell == 3));
        Host.teleport(61, 17);                  // the camera
        assertTrue(Host.await(() -> GameCanvas.state == 5));
        assertTrue(Host.await(() -> GameCanvas.state == 0 && GameCanvas.charCol == 44));
        assertEquals("the big light is on again", 0, GameLevel.vals[GameLevel.endIndex]);
        Host.walkTo(43);
        Thread.sleep(3000);
        assertEquals("out of the lights' and the guards' sight", 0, GameCanvas.state);
    }
}
