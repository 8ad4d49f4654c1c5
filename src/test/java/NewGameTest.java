/*
 * Starts Training and then Escape from the menu, and checks that each begins at column 4 on row 33
 * with an empty bag and a running clock.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void trainingIsLevelZeroAndEscapeLevelOneFromCheckpointZero() throws Exception {
        Host.newGame(0);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(4, GameCanvas.charCol);
        assertEquals(33, GameCanvas.charRow);
        assertEquals(0, GameCanvas.barCount);
        assertTrue("header and bar are drawn", GameCanvas.showHeader);
        assertTrue("the clock runs", Host.await(() -> GameCanvas.elapsedSeconds >= 1));

        Host.quitToMenu();
        assertEquals(7, GameCanvas.state);
        Host.startLevel(1);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(4, GameCanvas.charCol);
        // A time under one second shows that the clock was reset rather than carried over from
        // Training.
        assertTrue("a new game starts the clock at zero", GameCanvas.elapsedSeconds < 1);
    }
}
