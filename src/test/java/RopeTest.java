/*
 * Checks item pairs and a use made while hanging. Rope with hook builds the rope bridge at hotspot
 * 2, and wire with pliers open the jammed door at hotspot 5. The rope ladder, used while hanging
 * at hotspot 3, lets the player climb down into the yard.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RopeTest {
    @Test
    public void pairsMakeTheBridgeOpenTheJammedDoorAndTheRopeLadderDrops() throws Exception {
        Host.newGame(1);
        Host.darken();
        Host.take(8, 33);
        Host.take(34, 2);
        Host.teleport(66, 2);                   // hotspot 2
        // The hammer has no use at the bridge, and the rope alone is refused until the hook joins
        // it.
        ItemsTest.use(18);
        assertEquals("No use here", Host.canvas.msg);
        ItemsTest.use(19);
        assertEquals("the rope alone is not ready", "Not ready yet", Host.canvas.msg);
        Host.take(38, 2);
        Host.teleport(66, 2);
        ItemsTest.use(19);
        assertTrue(Host.await(() -> GameLevel.bgTilesHidden));
        // Tile type 7 in row 3 at both column 68 and column 105 shows that the bridge spans the
        // whole gap.
        assertEquals(7, TileMap.getTileType(68, 3));
        assertEquals(7, TileMap.getTileType(105, 3));

        Host.take(54, 17);                      // wire, then pliers: the pair for hotspot 5
        Host.take(30, 2);
        Host.teleport(43, 2);
        int door = GameCanvas.blockingCell;
        assertEquals(9, GameLevel.tMap[door]);
        ItemsTest.use(28);
        assertTrue(Host.await(() -> GameLevel.vals[door] == -1));
        assertEquals(-1, GameCanvas.hotspotX[5]);
        Host.walkTo(48);

        Host.take(58, 2);                       // the rope ladder, used hanging at hotspot 3
        Host.teleport(103, 2);
        // Frame 21 is the hanging pose, which the rope ladder's use depends on.
        GameCanvas.charFrame = 21;
        ItemsTest.use(21);
        assertTrue(GameLevel.levelTilesHidden);
        // Once the level tiles are hidden, row 20 at column 104 reads tile type 2, which lets him
        // climb down to the yard.
        assertEquals(2, TileMap.getTileType(104, 20));
        Host.canvas.keyPressed(Host.DOWN);
        assertTrue(Host.await(() -> GameCanvas.charRow == 35 && GameCanvas.charFrame < 2));
        Host.canvas.keyReleased(Host.DOWN);
    }
}
