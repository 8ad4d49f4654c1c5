/*
 * Uses items from the bag on the Escape level: the hammer on a light, night vision in and out of
 * the dark corridor, the fuse box, the crowbar on a door and the uniform against the cop. The
 * helpers choose an item by its type and fire it, or wait for the cop to reach a column, so that a
 * step can happen while he is out of sight.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest {
    /**
     * Other tests call this too. It picks the first item of the given type with *, fires it, and
     * then allows 400 ms for the game loop to act on it.
     */
    static void use(int type) throws InterruptedException {
        Host.selectItem(type);
        Host.press(Host.FIRE);
        Thread.sleep(400);
    }

    /** Waits for the cop to turn at one end of his beat (20..36), out of sight of the other. */
    static void copAt(int x) throws InterruptedException {
        // The first guard cell is the cop. The wait polls his tile column and stops after ten
        // seconds without failing the test.
        int cop = GameLevel.monsterStart;
        Host.await(() -> GameLevel.tileX[cop] == x);
    }

    @Test
    public void hammerNightVisionFuseBoxCrowbarAndUniform() throws Exception {
        Host.newGame(1);
        Host.darken();
        Host.take(8, 33);
        Host.take(28, 33);
        Host.take(52, 17);

        copAt(20);
        Host.teleport(33, 17);                  // the light over the cop's beat
        int light = GameLevel.grabIndex;
        assertEquals(15, GameLevel.tMap[light]);
        // Type 18 is the hammer. Breaking the light marks its cell -1 and records sound 0.
        use(18);
        assertEquals(-1, GameLevel.vals[light]);
        assertEquals(0, SoundPlayer.activeSound);

        Host.teleport(36, 33);                  // night vision inside the dark corridor
        use(24);
        assertTrue(GameCanvas.altTiles);
        assertSame(TileMap.greenTilesImage, TileMap.tileImages[0][0]);
        Host.teleport(47, 33);
        // Column 48 is the corridor's east end, and crossing it turns night vision off again.
        Host.walkTo(48);
        assertTrue(Host.await(() -> !GameCanvas.altTiles));
        Host.teleport(50, 33);
        use(24);
        assertFalse("no night vision outside the corridor", GameCanvas.altTiles);

        Host.teleport(64, 33);                  // the fuse box
        Host.press(Host.FIRE);
        assertEquals("Done", Host.canvas.msg);
        assertEquals(-1, GameLevel.vals[GameLevel.endIndex]);
        assertEquals(-1, GameCanvas.hotspotX[4]);

        Host.teleport(43, 17);                  // the crowbar pushes the door open
        // Walking west from 43, the door stops him, and the blocking cell then names that door.
        Host.walkTo(42);
        assertTrue(GameCanvas.blockingCell >= 0);
        int door = GameCanvas.blockingCell;
        use(20);
        assertTrue(Host.await(() -> GameLevel.vals[door] == -1));
        assertEquals(1, SoundPlayer.activeSound);
        Host.walkTo(40);
        assertEquals(2, GameCanvas.barCount);

        copAt(36);
        // Taken while the cop is at the far end of his beat, the uniform switches both the sprite
        // and the animation set.
        Host.take(19, 17);                      // the uniform
        assertTrue(GameCanvas.inVehicle);
        assertSame(GameLevel.charSprites[0], GameCanvas.actualSprite);
        assertSame(GameCanvas.animSets[1], GameCanvas.anims);
        Host.teleport(28, 17);
        // Seven seconds on his beat give the cop time to come by and see the player.
        Thread.sleep(7000);
        assertEquals("the cop takes him for one of them", 0, GameCanvas.state);
    }
}
