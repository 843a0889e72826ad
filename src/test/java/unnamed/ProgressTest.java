/*
 * Raises difficulty, turns sound off and buys the second fighter, then restarts the MIDlet in the
 * same JVM and checks that all three come back from the save store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: settings, purchases and the saved flags come back at the next start. */
public class ProgressTest extends GameTest {

    @Test
    public void keptAcrossStarts() throws Exception {
        press(FIRE);
        waitForScreen(1);
        choose(mainMenu(), 5);
        press(RIGHT, BACK);
        assertEquals(3, BaseEngine.readBits(60, 1));
        choose(mainMenu(), 6);
        waitForScreen(13);
        press(UP, FIRE);
        waitForScreen(1);

        pay();
        choose(mainMenu(), 1);
        offerFighter();
        press(FIRE);
        waitForScreen(20);
        assertTrue(GameCanvas.player2Unlocked);

        stop();
        // A new start begins with the class defaults.
        GameCanvas.player2Unlocked = false;
        GameCanvas.soundEnabled = true;
        // start keeps the record stores that startFresh deleted, so only saved data can restore
        // these values after the defaults were set above.
        start();
        assertEquals(3, BaseEngine.readBits(60, 1));
        assertTrue(GameCanvas.player2Unlocked);
        assertFalse(GameCanvas.soundEnabled);
    }
}
