/*
 * Starts training and drives the player's fighter with held keys, checking its action id after
 * each. Then, three times, it picks a CPU order from the in-fight menu and waits for the CPU's
 * action to match. Last, it runs the demos and the moves list, each returning to the menu sub-mode
 * 21 before the fight is quit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: training against a CPU told what to do, with the in-fight menu and its demos. */
public class TrainingTest extends GameTest {

    @Test
    public void trainAgainstTheCpu() throws Exception {
        FightScreen fight = startMode(0);
        assertEquals(0, fight.mode);
        GameActor me = fight.fighters[0];
        GameActor cpu = fight.fighters[1];

        int x = me.worldX;
        // hold keeps the key down until the condition holds.
        hold(RIGHT, () -> me.worldX > x);
        hold(DOWN, () -> me.actionId == 23);
        waitFor("standing", 5, () -> me.actionId == 20);
        // A jump lowers worldY below bottomY, and action 20 returns on landing.
        hold(UP, () -> me.worldY < me.bottomY);
        waitFor("landing", 5, () -> me.actionId == 20);
        hold(53, () -> me.actionId == 14);
        // The history passes if the current slot is filled or the head has moved on.
        assertTrue("the input history shows", GameActor.inputHistory[GameActor.historyHead] != 0
                || GameActor.historyHead > 0);

        // The pairs are menu entry and expected CPU action: entry 1 gives 23, entry 2 gives 26,
        // and entry 0 gives 20.
        int[] told = {1, 23, 2, 26, 0, 20};
        for (int i = 0; i < told.length; i += 2) {
            openMenu();
            // Entry 3 opens the CPU orders, BACK leaves them, and entry 0 returns to the fight.
            choose(fight.menu, 3);
            choose(fight.menu, told[i]);
            press(BACK);
            choose(fight.menu, 0);
            int action = told[i + 1];
            waitFor("the CPU doing " + action, 5, () -> cpu.actionId == action);
        }

        openMenu();
        choose(fight.menu, 1);
        waitFor("the demos", 5, () -> FightScreen.subMode == 24);
        // The demos move from scene 0 to scene 1 on their own, and fire returns to the menu.
        waitFor("the second demo", 10, () -> fight.sceneIndex == 1);
        press(FIRE);
        waitFor("the menu", 5, () -> FightScreen.subMode == 21);

        choose(fight.menu, 2);
        waitFor("the moves list", 5, () -> FightScreen.subMode == 23);
        // Each move takes three slots, so 15 entries mean 5 moves.
        assertEquals(5, fight.menu.entries[0].length / 3);
        choose(fight.menu, 2);
        // Entry 2 plays its demo as sub-mode 25 with scene 2, in which the player's fighter shows
        // action 24.
        waitFor("the move's demo", 5, () -> FightScreen.subMode == 25 && fight.sceneIndex == 2);
        waitFor("the special move", 10, () -> me.actionId == 24);
        press(FIRE);
        waitFor("the moves list", 5, () -> FightScreen.subMode == 23);
        press(BACK);
        waitFor("the menu", 5, () -> FightScreen.subMode == 21);

        quit(fight);
    }
}
