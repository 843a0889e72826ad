/*
 * Plays survival with one round per fight, counts wins at byte 19 after each one, then loses and
 * checks that three wins reach mode 2's first record row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: survival, one round a fight, the fights won are the score, a loss ends it on 51. */
public class SurvivalTest extends GameTest {

    @Test
    public void fightsWonAreTheScore() throws Exception {
        fastest();
        FightScreen fight = startMode(2);
        assertEquals(1, fight.roundsToWin);
        for (int won = 1; won <= 3; won++) {
            playFight(true);
            // Screen 30 follows each win.
            waitForScreen(30);
            assertEquals(won, BaseEngine.readBits(19, 1));
        }
        waitForFight();
        assertTrue("after the third, a new opponent list", fight().rightChar != fight().leftChar);
        playFight(false);
        waitForScreen(51);
        waitForScreen(0);
        // Mode 2's first row starts at 118, and its fighter is stored at 122.
        assertEquals(3, BaseEngine.readBits(118, 4));
        assertEquals(0, BaseEngine.readBits(122, 1));
    }
}
