/*
 * Walks every main-menu entry in one run. Each mode stores its number in save byte 2 and the menu
 * reopens on its entry. The three record screens 2 to 4 come from sub-list 1, and the settings
 * sub-list 2 steps save bytes 60 to 62. The about screen is 13, and entry 7 asks before ending the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: the main menu, its sub-lists, the settings and the exit. */
public class MainMenuTest extends GameTest {

    @Test
    public void everyEntryLeadsWhereItSays() throws Exception {
        press(FIRE);
        waitForScreen(1);
        for (int mode = 0; mode < 4; mode++) {
            choose(mainMenu(), mode);
            waitForScreen(20);
            assertEquals(mode, BaseEngine.readBits(2, 1));
            press(BACK);
            waitForScreen(1);
            assertEquals("reopens on the entry chosen", mode, mainMenu().selected);
        }

        choose(mainMenu(), 4);
        assertEquals(1, mainMenu().list);
        for (int records = 0; records < 3; records++) {
            choose(mainMenu(), records);
            waitForScreen(2 + records);
            press(BACK);
            waitForScreen(1);
            assertEquals(4, mainMenu().selected);
            assertEquals(4, BaseEngine.readBits(299, 1));
            // FIRE on entry 4 reopens sub-list 1 for the next record entry.
            press(FIRE);
        }
        press(BACK);
        assertEquals(0, mainMenu().list);

        choose(mainMenu(), 5);
        Menu menu = mainMenu();
        assertEquals(2, menu.list);
        press(RIGHT);
        assertEquals(3, BaseEngine.readBits(60, 1));
        // Difficulty has four values: RIGHT took it from 2 to 3, and two FIREs step it to 4 and
        // then to (3+4+1)%4+1 = 1.
        press(FIRE, FIRE);
        assertEquals("difficulty wraps to 1", 1, BaseEngine.readBits(60, 1));
        press(LEFT);
        assertEquals("and back to 4", 4, BaseEngine.readBits(60, 1));
        choose(menu, 1);
        assertEquals(2, BaseEngine.readBits(61, 1));
        choose(menu, 2);
        assertEquals("sound off", 2, BaseEngine.readBits(62, 1));
        press(FIRE);
        assertEquals("sound on", 1, BaseEngine.readBits(62, 1));
        press(BACK);
        assertEquals(0, menu.list);
        assertEquals(5, menu.selected);

        choose(menu, 6);
        waitForScreen(13);
        press(BACK);
        waitForScreen(1);

        choose(mainMenu(), 7);
        choose(mainMenu(), 1);
        // Entry 1 of the question leaves list 0 showing and cursor at -1; entry 0 sets cursor to
        // 99 and the MIDlet ends.
        assertEquals("否 stays", 0, mainMenu().list);
        assertEquals(-1, BaseEngine.cursor);
        choose(mainMenu(), 7);
        choose(mainMenu(), 0);
        waitFor("the end", 5, () -> MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet);
        assertEquals(99, BaseEngine.cursor);
    }
}
