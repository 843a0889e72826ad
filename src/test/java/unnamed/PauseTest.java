/*
 * Checks pause and resume at the title, in a training fight and in a versus round. pauseApp and
 * destroyApp release the MIDI player, and pausing a fight opens the in-fight menu with the held
 * key cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import WelbeTec.MIDP_Main;

import org.junit.Test;

/** Job 13: pausing stops the music and resets input, in training with the in-fight menu. */
public class PauseTest extends GameTest {

    @Test
    public void pauseAndResume() throws Exception {
        MIDP_Main midlet = (MIDP_Main) GameCanvas.midlet;
        assertNotNull(BaseEngine.midiPlayer);
        midlet.pauseApp();
        assertNull(BaseEngine.midiPlayer);
        MIDP_Main.gameCanvas.showNotify();

        FightScreen fight = startMode(0);
        GameActor me = fight.fighters[0];
        MIDP_Main.gameCanvas.keyPressed(RIGHT);
        waitFor("walking", 5, () -> me.actionId == 1);
        midlet.pauseApp();
        assertEquals(21, FightScreen.subMode);
        assertEquals(0, fight.keyCode);
        // The key is released only after the pause, so standing again after resuming shows that
        // the pause itself dropped the walk input.
        MIDP_Main.gameCanvas.keyReleased(RIGHT);
        MIDP_Main.gameCanvas.showNotify();
        choose(fight.menu, 0);
        waitFor("standing", 5, () -> me.actionId == 20);

        openMenu();
        quit(fight);
        startMode(1);
        waitFor("the round's music", 5, () -> FightScreen.subMode == 2);
        assertNotNull(BaseEngine.midiPlayer);
        midlet.destroyApp(true);
        assertNull(BaseEngine.midiPlayer);
    }
}
