/*
 * Wins all three time-trial fights, then checks that the recorded time equals the fight clock in
 * seconds and becomes mode 3's best row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: time trial, the clock counts up and all won records the time, fastest first. */
public class TimeTrialTest extends GameTest {

    @Test
    public void allWonRecordsTheTime() throws Exception {
        fastest();
        startMode(3);
        for (int i = 0; i < 3; i++) {
            playFight(true);
        }
        waitForScreen(52);
        int time = BaseEngine.readBits(14, 4);
        assertTrue(time > 0 && time == FightScreen.minutes * 60 + FightScreen.seconds);
        press(FIRE);
        waitForScreen(0);
        assertEquals(time, BaseEngine.readBits(136, 4));
        // The second row, at 136 + 6, keeps the empty value 3600.
        assertEquals(3600, BaseEngine.readBits(142, 4));
    }
}
