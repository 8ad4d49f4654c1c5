/*
 * Checks the mobile phone. A wrong number gives nothing, but the number of the phone on the cop's
 * beat makes it ring. The cop walks over and answers, and a firecracker at his feet while he
 * answers sets off the alarm. The dial helper picks the mobile, expects state 1 (number entry) and
 * types each digit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PhoneTest {
    static void dial(char[] number) throws InterruptedException {
        ItemsTest.use(23);
        assertEquals(1, GameCanvas.state);
        for (char c : number) {
            Host.press(c);
        }
    }

    @Test
    public void theRightNumberRingsAndTheCopAnswers() throws Exception {
        Host.newGame(1);
        Host.darken();
        Host.take(44, 17);
        ItemsTest.copAt(20);
        // The mobile is taken at column 38. Standing at 29 then puts the phone in reach, so
        // feedPos names its cell.
        Host.take(38, 17);
        Host.teleport(29, 17);
        int phone = GameCanvas.feedPos;
        assertEquals(12, GameLevel.tMap[phone]);
        // The phone's number is the label that its phase points to.
        char[] number = GameLevel.labels[GameLevel.phase[phone]];

        Host.teleport(44, 17);
        ItemsTest.use(23);
        assertEquals(1, GameCanvas.state);
        Host.press(Host.RIGHT_SOFT);
        assertEquals("cancelled", 0, GameCanvas.state);

        char[] wrong = number.clone();
        // One wrong first digit is enough to miss, with 9 wrapping to 0.
        wrong[0] = wrong[0] == '9' ? '0' : (char) (wrong[0] + 1);
        dial(wrong);
        assertTrue(Host.await(() -> GameCanvas.state == 0));
        assertEquals(-1, GameLevel.activeIndex);

        dial(number);
        assertTrue(Host.await(() -> GameLevel.activeIndex == phone));
        assertEquals(3, SoundPlayer.activeSound);
        int cop = GameLevel.monsterStart;
        assertTrue("the cop heads for it", Host.await(() -> GameLevel.vals[cop] == 24 || GameLevel.vals[cop] == 25));
        assertTrue("and answers it", Host.await(() -> GameLevel.vals[cop] == 26));
        // He answers standing at column 30, the phone's column in the level.
        assertEquals(30, GameLevel.tileX[cop]);
        assertEquals(-1, GameLevel.vals[phone]);
        // A firecracker at his feet while he answers sets off the alarm.
        Host.teleport(29, 17);
        ItemsTest.use(30);
        assertTrue(Host.await(() -> SoundPlayer.activeSound == 2));
        assertEquals(-1, GameLevel.activeIndex);
    }
}
