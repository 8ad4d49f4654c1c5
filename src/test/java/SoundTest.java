import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.junit.Test;

public class SoundTest {
    @Test
    public void eventsPlayTheirSoundOnlyWhenSoundIsOn() throws Exception {
        Host.newGame(1);
        Host.darken();
        SoundPlayer sound = GameCanvas.sound;
        // A silent sound may end before a poll sees it run; the clip's START events count each
        // play.
        int[] starts = new int[sound.players.length];
        for (int i = 0; i < starts.length; i++) {
            int n = i;
            // Every player needs a clip, or its START events could not be counted.
            Clip clip = clip(sound.players[i]);
            assertNotNull("every sound has its player and line", clip);
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.START) {
                    starts[n]++;
                }
            });
        }
        // With sound off, taking an item records sound 5 but nothing plays.
        GameCanvas.sfxEnabled[0] = false;
        Host.walkTo(8);
        // At column 8, 0 takes the hammer.
        Host.press(48);
        assertTrue(Host.await(() -> GameCanvas.barCount == 1));
        assertEquals(5, SoundPlayer.activeSound);
        // Nothing else is in reach, so 0 drops the selected item.
        Host.press(48);
        assertTrue("dropped", Host.await(() -> GameCanvas.barCount == 0));
        assertEquals(0, starts[5]);

        // With sound on, taking it again plays sound 5.
        GameCanvas.sfxEnabled[0] = true;
        Host.press(48);
        assertTrue("taken again", Host.await(() -> GameCanvas.barCount == 1));
        // START arrives on the sound line's own thread, hence the wait.
        assertTrue(Host.await(() -> starts[5] == 1));

        // A lower priority sound does not cut the caught sound.
        sound.playSound(4);
        sound.playSound(5);
        assertEquals(4, SoundPlayer.activeSound);
        sound.stopSound();
        assertFalse(clip(sound.players[4]).isRunning());
    }

    /** The host's player keeps its Java Sound clip private and reports no state of its own. */
    static Clip clip(Player p) {
        try {
            // The field name must match the host's player class; a rename there fails every test
            // here with an AssertionError.
            Field f = p.getClass().getDeclaredField("clip");
            f.setAccessible(true);
            return (Clip) f.get(p);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
