/*
 * Drives one Escape game through the bag: taking an item, searching with 0, dropping the selected
 * item when nothing is in reach, cycling with *, the five-slot limit and a rope and hook that
 * share a slot. Each step builds on the bag the step before left, so the order of the steps
 * matters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BagTest {
    @Test
    public void takeSearchDropCycleFullAndCombine() throws Exception {
        Host.newGame(1);
        Host.darken();
        Host.take(8, 33);
        assertEquals(1, GameCanvas.barCount);
        assertEquals(18, GameLevel.tMap[GameCanvas.itemSlots[0]]);

        Host.teleport(11, 33);                  // the cupboard hides the spoon
        // Key code 48 is '0'. Next to the cupboard it searches instead of taking, and what it
        // finds goes straight into the bag.
        Host.press(48);
        assertTrue(Host.await(() -> GameCanvas.barCount == 2));
        assertEquals("Spoon", Host.canvas.msg);
        assertEquals(-1, GameLevel.vals[GameCanvas.feedPos]);
        Host.teleport(17, 33);                  // the locker hides nothing
        Host.press(48);
        assertEquals("Nothing found", Host.canvas.msg);

        Host.teleport(13, 33);                  // nothing in reach: drop the selected item
        int spoon = GameCanvas.itemSlots[Host.canvas.barPos];
        Host.press(48);
        assertTrue(Host.await(() -> GameCanvas.barCount == 1));
        // The dropped item lies two columns east of where he stands, 13 + 2 = 15, the same offset
        // the level file uses for items at a player's feet.
        assertEquals(15, GameLevel.tileX[spoon]);
        assertEquals(0, GameLevel.vals[spoon]);
        Host.take(13, 33);
        assertEquals("taken again", 2, GameCanvas.barCount);

        Host.take(15, 33);
        Host.take(28, 33);
        Host.take(50, 33);
        assertEquals(5, GameCanvas.barCount);
        int pos = Host.canvas.barPos;
        // Key code 42 is '*'. With five filled slots the choice wraps, so from slot 4 it goes back
        // to 0.
        Host.press(42);
        assertEquals("* selects the next slot", (pos + 1) % 5, Host.canvas.barPos);
        Host.take(52, 33);
        assertEquals(5, GameCanvas.barCount);
        assertEquals("Bag full", Host.canvas.msg);

        Host.teleport(13, 33);
        // Dropping one item here frees the fifth slot for the rope.
        Host.press(48);
        Host.take(34, 2);                       // rope, then its hook: one slot
        int rope = GameCanvas.itemSlots[4];
        Host.take(38, 2);
        // The hook joins the rope in its slot, so the count stays at five and the rope's own cell
        // is marked -1.
        assertEquals(5, GameCanvas.barCount);
        assertEquals(-1, GameLevel.vals[rope]);
        assertEquals(4, Host.canvas.barPos);
    }
}
