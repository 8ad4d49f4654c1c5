/*
 * Loads one WAV player for each resource "/0" to "/5" at construction and tracks which one is
 * playing. playSound() stops the current player when the new sound's priority is at least as high,
 * then restarts the new one from the beginning. stopSound() sets the priority back to -1 so that
 * any sound may play next. activeSound records the last accepted request even when sound is off.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the game's WAV sounds; a sound whose priority is lower than that of the
// sound currently playing is ignored.
public class SoundPlayer {

    /**
     * -1 means nothing is playing; the constructor starts it at 0 after loading.
     */
    private volatile int currentPriority = -1;
    Player[] players;
    int currentSound;
    byte[] priorities;
    static int soundCount = 6;
    static int activeSound = -1;

    public void stopSound() {
        activeSound = -1;
        if (currentPriority != -1) {
            try {
                players[currentSound].stop();
            } catch (Exception it) {}
        }
        currentPriority = -1;
    }

    public void playSound(int num) {
        if (priorities[num] < currentPriority) {
            return;
        }
        activeSound = num;
        if (!GameCanvas.sfxEnabled[0]) {
            return;
        }
        try {
            if (priorities[num] >= currentPriority && currentPriority != -1) {
                players[currentSound].stop();
            }
            players[num].setMediaTime(0L);
            players[num].start();
            currentSound = num;
            currentPriority = priorities[num];
        } catch (Exception it) {}
    }

    public void loadSounds() {
        for (int i = 0; i < soundCount; i++) {
            try {
                InputStream is = getClass().getResourceAsStream("/" + i);
                players[i] = Manager.createPlayer(is, "audio/x-wav");
                int loopCount = 1;
                // Sounds with a priority above 0 (indices 3 and 4) loop 255 times; the rest play
                // once.
                if (priorities[i] > 0) {
                    loopCount = 255;
                }
                players[i].setLoopCount(loopCount);
                players[i].prefetch();
                players[i].realize();
                is.close();
            } catch (Exception it) {}
        }
    }

    public SoundPlayer() {
        players = new Player[soundCount];
        currentSound = 0;
        priorities = new byte[]{0, 0, 0, 1, 2, 0};
        loadSounds();
        currentPriority = 0;
    }
}
