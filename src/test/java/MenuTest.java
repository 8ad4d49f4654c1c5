/*
 * Visits each page of the main menu: high scores, help, about, the options (where the sound flag
 * is written to the record store and read back), the level choice and exit, which destroys the
 * MIDlet. Each page is closed with the right soft key, so the next select starts from menu 0.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void mainMenuPagesOptionsAndExit() throws Exception {
        Host.toMenu();
        Menu menu = GameCanvas.menu;
        // No saved game: Continue is dropped and six entries stay.
        assertEquals(6, menu.itemCount);
        // Text 0 lists seven entries after its title. With Continue dropped, the rest move up,
        // which puts High scores at label 2.
        assertEquals("High scores", menu.labels[2]);

        Host.select(1);
        assertEquals(24, menu.menuId);
        // The score page lists the six default names from the store, with Ace first at 300
        // seconds.
        assertEquals("Ace", menu.labels[1]);
        assertEquals("Fingers", menu.labels[6]);
        assertEquals(300, GameCanvas.scoreTimes[0]);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, menu.menuId);

        Host.select(3);
        assertEquals(2, menu.menuId);
        assertTrue("help is wrapped into lines", menu.itemCount > 3);
        Host.press(Host.RIGHT_SOFT);

        Host.select(4);
        assertEquals(3, menu.menuId);
        assertTrue(menu.labels[menu.itemCount].endsWith("1.0.0"));
        Host.press(Host.RIGHT_SOFT);

        // Options: sound off, and back stores it in the record store.
        Host.select(2);
        assertEquals(1, menu.menuId);
        assertTrue(GameCanvas.sfxEnabled[0]);
        Host.press(Host.FIRE);
        assertFalse(GameCanvas.sfxEnabled[0]);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, menu.menuId);
        RecordStore store = RecordStore.openRecordStore("s8111", false);
        // Byte 66 is the sound flag. Before it come six score entries of 11 bytes each (a length
        // byte, eight letters and two time bytes), and 6 × 11 = 66.
        assertEquals(0, store.getRecord(1)[66]);
        store.closeRecordStore();
        GameCanvas.sfxEnabled[0] = true;
        // Setting the flag by hand first shows that loadStore really reads the stored value.
        GameCanvas.loadStore(true);
        assertFalse("a restart reads the option back", GameCanvas.sfxEnabled[0]);

        Host.select(0);
        assertEquals(4, menu.menuId);
        assertEquals("Training", menu.labels[1]);
        Host.press(Host.RIGHT_SOFT);

        Host.select(5);
        // Exit leads to state 14, after which the MIDlet is gone from the bridge.
        assertTrue(Host.await(() -> GameCanvas.state == 14));
        assertTrue("the MIDlet is destroyed", Host.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof HinterGittern)));
    }
}
