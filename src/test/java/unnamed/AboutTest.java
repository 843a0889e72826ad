/*
 * Opens the about screen from the main menu twice. The first visit turns sound off and leaves with
 * BACK, which changes save byte 62 but writes no record. The second turns sound on and leaves with
 * FIRE, after which record 1 holds 15 ints, the last of them 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the about screen flips the sound flag; back saves the options, fire saves all. */
public class AboutTest extends GameTest {

    @Test
    public void backSavesOptionsFireSavesAll() throws Exception {
        press(FIRE);
        waitForScreen(1);
        choose(mainMenu(), 6);
        waitForScreen(13);
        press(UP);
        assertFalse(GameCanvas.soundEnabled);
        press(BACK);
        waitForScreen(1);
        assertEquals("sound off", 2, BaseEngine.readBits(62, 1));
        assertEquals(0, SaveStore.size("DemoSMS"));

        choose(mainMenu(), 6);
        waitForScreen(13);
        press(DOWN);
        assertTrue(GameCanvas.soundEnabled);
        press(FIRE);
        waitForScreen(1);
        assertEquals("options not saved", 2, BaseEngine.readBits(62, 1));
        assertEquals(1, SaveStore.read("DemoSMS", 15, 1)[14]);
    }
}
