/*
 * Checks the code lock. The three code notes give the digits, and firing at the lock opens code
 * entry. The right code opens the door, and three wrong codes end the game. Between the two parts
 * the game is quit and started again, so the second part begins from a fresh level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LockTest {
    /**
     * Takes the three code notes, then fires at the lock at column 57. State 2 is code entry.
     */
    static void takeDigits() throws InterruptedException {
        Host.take(50, 33);
        Host.take(52, 33);
        Host.take(54, 33);
        Host.teleport(57, 33);
        Host.press(Host.FIRE);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void theRightCodeOpensTheDoorAndThreeWrongOnesEndTheGame() throws Exception {
        Host.newGame(1);
        Host.darken();
        takeDigits();
        char[] code = GameCanvas.codeDigits.clone();
        for (char c : code) {
            assertTrue(c >= '0' && c <= '9');
            // Each digit char is pressed as its own key code, since the keys '0' to '9' report
            // their chars.
            Host.press(c);
        }
        assertTrue(Host.await(() -> GameCanvas.state == 0));
        assertEquals(-1, GameLevel.vals[GameCanvas.openedCell]);
        assertEquals(9, GameLevel.tMap[GameCanvas.openedCell]);
        assertEquals("the digits are used up", 0, GameCanvas.barCount);
        assertEquals('\uFFFF', GameCanvas.codeDigits[0]);
        Host.walkTo(63);

        Host.quitToMenu();
        Host.startLevel(1);
        Host.darken();
        takeDigits();
        // Adding one makes the first digit wrong, and 9 wraps to 0.
        char wrong = GameCanvas.codeDigits[0] == '9' ? '0' : (char) (GameCanvas.codeDigits[0] + 1);
        for (int i = 0; i < 3; i++) {
            // Each new try waits until the code timer that a wrong code starts has run out.
            Host.await(() -> Host.canvas.codeTimer == 0);
            Host.press(wrong);
            Host.press(GameCanvas.codeDigits[1]);
            Host.press(GameCanvas.codeDigits[2]);
        }
        assertTrue("three wrong codes end the game", Host.await(() -> GameCanvas.state == 5));
    }
}
