/*
 * Takes the fighter purchase down three paths in one run. BACK from the offer returns to the grid.
 * FIRE without pay fails the send and keeps the fighter locked. FIRE after pay unlocks only the
 * second fighter, records the message, adds one record to the sms store and sets the first saved
 * int.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: buying a locked fighter by SMS; unpaid nothing opens, paid it opens and is kept. */
public class BuyFighterTest extends GameTest {

    @Test
    public void unpaidThenPaid() throws Exception {
        press(FIRE);
        waitForScreen(1);
        choose(mainMenu(), 1);
        offerFighter();
        press(BACK);
        waitForScreen(20);

        offerFighter();
        press(FIRE);
        // Screen 600 with waitCounter above 0 is the failure notice shown before the grid returns.
        waitFor("the failure", 10, () -> screen() == 600 && GameCanvas.waitCounter > 0);
        assertTrue(GameCanvas.smsFailed);
        waitForScreen(20);
        assertFalse(GameCanvas.player2Unlocked);

        pay();
        offerFighter();
        press(FIRE);
        waitForScreen(20);
        assertTrue(GameCanvas.player2Unlocked);
        assertFalse(GameCanvas.player3Unlocked);
        assertEquals("sms://33000015 YXBY15 03E000000 IF9", sent.elementAt(0));
        RecordStore store = RecordStore.openRecordStore("sms", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(1, SaveStore.read("DemoSMS", 15, 1)[0]);

        // The bought fighter in cell 2 now starts a fight as left character 1.
        press(RIGHT);
        assertEquals(2, ((GameScreen) GameCanvas.currentScreen).selectedIndex);
        press(FIRE);
        waitForFight();
        assertEquals(1, fight().leftChar);
    }
}
