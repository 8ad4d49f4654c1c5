/*
 * Plays Escape straight to the exit, then checks the victory screen, name entry with the number
 * keys and the new high-score entry in the record store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EscapeTest {
    @Test
    public void theExitWinsAndAFastTimeEntersTheTable() throws Exception {
        Host.newGame(1);
        Host.darken();
        Host.teleport(128, 35);
        Host.walkTo(130);
        assertTrue("the wipe", Host.await(() -> GameCanvas.state == 13));
        assertTrue("victory", Host.await(() -> GameCanvas.state == 8));
        Host.press(Host.FIRE);
        assertTrue("name entry", Host.await(() -> GameCanvas.state == 10));
        // Key codes 50 and 51 are '2' and '3'.
        Host.press(50);
        Host.press(50);
        Host.press(51);
        assertEquals("Bd", new String(GameCanvas.nameEntry, 0, 2));
        // The right soft key clears the last letter and leaves an unset char in its slot. Key 4
        // then types the 'g' of "Bg".
        Host.press(Host.RIGHT_SOFT);
        assertEquals('\uFFFF', GameCanvas.nameEntry[1]);
        Host.press(52);
        Host.press(Host.LEFT_SOFT);
        assertTrue(Host.await(() -> GameCanvas.state == 7));
        assertEquals("Bg", String.valueOf(GameCanvas.playerNames[0], 0, GameCanvas.nameLengths[0]));
        assertEquals("Ace", String.valueOf(GameCanvas.playerNames[1], 0, GameCanvas.nameLengths[1]));
        // Each score entry in the store begins with a length byte followed by the letters, so byte
        // 1 of record 1 is the first letter of the top name.
        RecordStore store = RecordStore.openRecordStore("s8111", false);
        assertEquals('B', store.getRecord(1)[1]);
        store.closeRecordStore();
    }
}
