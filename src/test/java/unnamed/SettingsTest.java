/*
 * Sets difficulty, speed and sound in the options menu, then starts a story fight and checks where
 * each value lands. Difficulty sets the score shift and the CPU's tables, speed sets the frame
 * delay, and sound decides whether the title's music player is replaced. The same flow runs twice
 * with opposite values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 9: difficulty, speed and sound take effect in a fight. */
public class SettingsTest extends GameTest {

    /**
     * RIGHT is pressed until the saved byte reads the wanted value, so this never ends if the
     * option never takes that value.
     */
    static void set(int saveByte, int value) throws Exception {
        while (BaseEngine.readBits(saveByte, 1) != value) {
            press(RIGHT);
        }
    }

    /**
     * Options entries 0, 1 and 2 write saved bytes 60, 61 and 62, and BACK leaves the options menu
     * before the fight starts.
     */
    static FightScreen fightWith(int difficulty, int speed, int sound) throws Exception {
        choose(mainMenu(), 5);
        choose(mainMenu(), 0);
        set(60, difficulty);
        choose(mainMenu(), 1);
        set(61, speed);
        choose(mainMenu(), 2);
        set(62, sound);
        press(BACK);
        FightScreen fight = startMode(1);
        waitFor("the round", 5, () -> FightScreen.subMode == 2);
        return fight;
    }

    @Test
    public void settingsReachTheFight() throws Exception {
        press(FIRE);
        waitForScreen(1);
        // The title's player is kept so that the fight's music can be told apart from it.
        Player title = BaseEngine.midiPlayer;
        FightScreen fight = fightWith(4, 4, 2);
        assertEquals(4, fight.scoreShift);
        assertEquals("calm choices", 16, fight.fighters[1].phaseTable[1]);
        // Index 4 * 4 + 1 is 17 in the CPU fighter's phase table.
        assertEquals("attacks", 32, fight.fighters[1].phaseTable[4 * 4 + 1]);
        assertEquals(6, fight.fighters[1].deltaTable[2]);
        // Speed 4 gives a 100 frame delay, while speed 1 gives 142.
        assertEquals(100, GameCanvas.frameDelay);
        assertSame("no music", title, BaseEngine.midiPlayer);
        // The menu is opened only once sub-mode 0 is reached, after the round's opening.
        waitFor("the fight", 5, () -> FightScreen.subMode == 0);
        openMenu();
        quit(fight);

        fight = fightWith(1, 1, 1);
        assertEquals(1, fight.scoreShift);
        assertEquals(24, fight.fighters[1].phaseTable[1]);
        assertEquals(16, fight.fighters[1].phaseTable[4 * 4 + 1]);
        assertEquals(142, GameCanvas.frameDelay);
        assertNotSame("music", title, BaseEngine.midiPlayer);
    }
}
