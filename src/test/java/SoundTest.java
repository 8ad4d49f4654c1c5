import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.Test;

public class SoundTest {
    @Test
    public void eventsPlayTheirSoundOnlyWhenSoundIsOn() throws Exception {
        Host.newGame(1);
        Host.darken();
        SoundPlayer sound = GameCanvas.sound;
        for (Player p : sound.players) {
            assertNotNull("every sound has its player and line", clip(p));
        }
        // Taking an item plays sound 5.
        Host.walkTo(8);
        Host.press(48);
        assertTrue(Host.await(() -> GameCanvas.barCount == 1));
        assertEquals(5, SoundPlayer.activeSound);
        assertTrue(Host.await(() -> clip(sound.players[5]).isRunning()));

        // A lower priority sound does not cut the caught sound.
        sound.playSound(4);
        sound.playSound(5);
        assertEquals(4, SoundPlayer.activeSound);
        sound.stopSound();
        assertFalse(clip(sound.players[4]).isRunning());

        // With sound off the event is recorded but nothing plays.
        Thread.sleep(1100);
        GameCanvas.sfxEnabled[0] = false;
        Host.press(48);
        assertTrue("dropped", Host.await(() -> GameCanvas.barCount == 0));
        Host.press(48);
        assertTrue("taken again", Host.await(() -> GameCanvas.barCount == 1));
        assertEquals(5, SoundPlayer.activeSound);
        assertFalse(clip(sound.players[5]).isRunning());
    }

    /** The host's player keeps its Java Sound clip private and reports no state of its own. */
    static Clip clip(Player p) {
        try {
            Field f = p.getClass().getDeclaredField("clip");
            f.setAccessible(true);
            return (Clip) f.get(p);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
