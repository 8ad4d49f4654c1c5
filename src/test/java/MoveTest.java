/*
 * Moves the player around Escape and checks each kind of move: walking and scrolling, ducking with
 * #, crouching and crawling, the ladder between G and U, falling off an edge, hanging on the rope
 * and the pit. The assertions tell these apart by frame: 1 standing, 5 crouched, 8 or 9 on the
 * ladder, 11 falling, 13 ducking and 21 hanging.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest {
    @Test
    public void walkCrouchDuckClimbFallHangAndScroll() throws Exception {
        Host.newGame(1);
        Host.darken();
        // The level's west wall fills columns 0 and 1.
        Host.hold(Host.LEFT, 1000);
        assertEquals("the west wall stops him", 1, GameCanvas.charCol);

        Host.walkTo(14);
        assertEquals(33, GameCanvas.charRow);
        assertTrue("the view scrolls after him", Host.await(() -> TileMap.scrollOffsetX > 24));

        // Key code 35 is '#'. Ducking lasts only while the key is held.
        Host.canvas.keyPressed(35);
        assertTrue("# ducks", Host.await(() -> GameCanvas.charFrame == 13));
        Host.canvas.keyReleased(35);
        assertTrue(Host.await(() -> GameCanvas.charFrame == 1));

        Host.press(Host.DOWN);
        assertTrue(Host.await(() -> GameCanvas.charFrame == 5));
        Host.walkTo(16);
        assertEquals("crawled and still crouched", 5, GameCanvas.charFrame);
        Host.press(Host.UP);
        assertTrue(Host.await(() -> GameCanvas.charFrame == 1));

        // The ladder between G and U fills columns 70 and 71.
        Host.teleport(69, 33);
        Host.hold(Host.UP, 200);
        assertTrue("on the ladder", Host.await(() -> GameCanvas.charFrame == 9 || GameCanvas.charFrame == 8));
        Host.canvas.keyPressed(Host.UP);
        assertTrue("climbs up to U", Host.await(() -> GameCanvas.charRow == 17 && GameCanvas.charFrame < 8));
        Host.canvas.keyReleased(Host.UP);
        Host.canvas.keyPressed(Host.DOWN);
        assertTrue("and down again", Host.await(() -> GameCanvas.charRow == 33 && GameCanvas.charFrame < 2));
        Host.canvas.keyReleased(Host.DOWN);

        Host.teleport(12, 17);
        // The U floor starts at column 12, so walking west from 12 to 10 leaves it, and he drops
        // onto G.
        Host.walkTo(10);
        assertTrue("walking off the edge he falls", Host.await(() -> GameCanvas.charFrame == 11));
        assertTrue("and lands on G", Host.await(() -> GameCanvas.charRow == 33 && GameCanvas.charFrame < 2));

        GameCanvas.hideBgTiles(true);
        Host.teleport(66, 2);
        Host.walkTo(67);
        assertTrue("hangs on the rope", Host.await(() -> GameCanvas.charFrame == 21));
        Host.walkTo(75);
        assertEquals(2, GameCanvas.charRow);
        assertEquals(21, GameCanvas.charFrame);

        // The pit lies at columns 74 and 75, just east of G's last column, 73.
        Host.teleport(70, 33);
        Host.walkTo(72);
        assertTrue("the pit loses", Host.await(() -> GameCanvas.state == 12));
    }
}
