/*
 * Plays story mode at the fastest speed. It loses once to pass through the continue screen, then
 * wins three fights and checks the opponents, the rising score, the status bar's colour and the
 * saved record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: story mode, three opponents of two won rounds each, the continue screen and the record. */
public class StoryTest extends GameTest {

    @Test
    public void continueThenWinAll() throws Exception {
        fastest();
        FightScreen fight = startMode(1);
        assertEquals(2, fight.roundsToWin);
        int first = fight.rightChar;
        // The loss leads to screen 50, where fire goes to fighter selection on screen 20 and fire
        // picks again.
        playFight(false);
        waitForScreen(50);
        press(FIRE);
        waitForScreen(20);
        press(FIRE);

        int[] opponents = new int[3];
        for (int i = 0; i < 3; i++) {
            // Between fights, fight() can be null, and game state 2 marks a fight under way.
            waitFor("fight " + i, 20, () -> fight() != null && GameCanvas.gameState == 2);
            opponents[i] = fight().rightChar;
            // The running score at byte 6 must rise after every win.
            int before = BaseEngine.readBits(6, 4);
            playFight(true);
            assertTrue("the score grows", BaseEngine.readBits(6, 4) > before);
        }
        int[] pixel = new int[1];
        // Reads one pixel at (75, 19) of image 6.
        BaseEngine.images[6].getRGB(pixel, 0, 1, 75, 19, 1, 1);
        assertEquals("the score's digits in the status bar", 0xff14c8dc, pixel[0]);
        assertEquals("the first opponent again", first, opponents[0]);
        assertTrue(opponents[0] != opponents[1] && opponents[0] != 0 && opponents[1] != 0);
        assertEquals("the hidden fighter last", 3, opponents[2]);

        waitForScreen(52);
        // The score shown on screen 52 is stored in mode 1's first row at 100, with fighter 0 at
        // 104.
        int score = BaseEngine.readBits(14, 4);
        press(FIRE);
        waitForScreen(0);
        assertEquals(score, BaseEngine.readBits(100, 4));
        assertEquals(0, BaseEngine.readBits(104, 1));
    }
}
