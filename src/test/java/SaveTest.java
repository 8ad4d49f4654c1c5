/*
 * Reaches checkpoint 1 and checks that the store's save flag is set. It then quits and continues,
 * and expects the player back at column 26 with the hammer in the bag and the clock going on from
 * the saved time.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    @Test
    public void aCheckpointSavesAndContinueRestoresIt() throws Exception {
        Host.newGame(1);
        Host.darken();
        Host.take(8, 33);
        Host.teleport(25, 33);
        Thread.sleep(1200);
        Host.walkTo(26);
        assertTrue(Host.await(() -> GameCanvas.lastCell == 1));
        RecordStore store = RecordStore.openRecordStore("s8111", false);
        // Byte 67 comes after the 66 score bytes and the sound flag, and a value of 1 marks a
        // saved game.
        assertEquals("a game is saved", 1, store.getRecord(1)[67]);
        store.closeRecordStore();
        int seconds = GameCanvas.elapsedSeconds;

        Host.quitToMenu();
        assertEquals(7, GameCanvas.state);
        assertEquals("Continue", GameCanvas.menu.labels[2]);
        assertEquals(7, GameCanvas.menu.itemCount);
        // The labels run one ahead of the entries, so entry 1 is Continue at label 2.
        Host.select(1);
        assertTrue(Host.await(() -> GameCanvas.state == 0));
        assertEquals(26, GameCanvas.charCol);
        assertEquals(1, GameCanvas.barCount);
        assertEquals(18, GameLevel.tMap[GameCanvas.itemSlots[0]]);
        assertTrue("the clock goes on from the save", GameCanvas.elapsedSeconds >= seconds);
        assertTrue(GameCanvas.elapsedSeconds <= seconds + 1);
    }
}
