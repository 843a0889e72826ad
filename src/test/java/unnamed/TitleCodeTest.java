/*
 * Types key sequences on the title screen. A wrong one clears the buffer, and the right one sets
 * saved byte 280 and starts new music. Fighter selection then opens on cell 0, which gives fighter
 * 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 2: the title code opens the hidden fighter in cell 0 of the selection grid. */
public class TitleCodeTest extends GameTest {

    @Test
    public void codeOpensHiddenFighter() throws Exception {
        // A wrong sequence ending in 42 empties the input buffer and leaves byte 280 at 0.
        press(UP, LEFT, 42);
        assertEquals(0, ((GameScreen) GameCanvas.currentScreen).inputBuffer);
        assertEquals(0, BaseEngine.readBits(280, 1));

        press(UP, LEFT, DOWN, 56, 52);
        // After these five keys, the buffer reads 6004 and nothing is unlocked until 42 is
        // pressed.
        assertEquals(6004, ((GameScreen) GameCanvas.currentScreen).inputBuffer);
        Player intro = BaseEngine.midiPlayer;
        press(42);
        assertEquals(1, BaseEngine.readBits(280, 1));
        assertNotSame("the code's music", intro, BaseEngine.midiPlayer);

        press(FIRE);
        waitForScreen(1);
        choose(mainMenu(), 1);
        waitForScreen(20);
        GameScreen selection = (GameScreen) GameCanvas.currentScreen;
        // Selection opens on cell 0, and fire there starts a fight as fighter 3.
        assertEquals(0, selection.selectedIndex);
        press(FIRE);
        waitForFight();
        assertEquals(3, fight().leftChar);
    }
}
