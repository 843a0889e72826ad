/*
 * Buys the locked move from the in-fight menu of a versus fight, first without pay and then with
 * it. The unlock is checked through the routing table, the menu text, the save store, and finally
 * the move played by key input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: buying the locked special move in a fight; paid, it works at once and is kept. */
public class BuyMovesTest extends GameTest {

    /**
     * Skips every fourth slot (indices 0, 4, 8, ...) and reports whether the action appears in any
     * other slot.
     */
    static boolean routed(int action) {
        for (int i = 0; i < GameActor.routeTable.length; i++) {
            if ((i & 3) != 0 && GameActor.routeTable[i] == action) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for the fight to run so the menu key opens the menu, then fires the buy entry at index
     * 2 and accepts the offer shown in subMode 120.
     */
    static void buy(FightScreen fight) throws Exception {
        waitFor("the fight", 10, () -> FightScreen.subMode == 0);
        openMenu();
        assertEquals("增加绝招", BaseEngine.menuItems[2]);
        choose(fight.menu, 2);
        waitFor("the offer", 5, () -> FightScreen.subMode == 120);
        press(FIRE);
    }

    @Test
    public void unpaidThenPaid() throws Exception {
        FightScreen fight = startMode(1);
        GameActor me = fight.fighters[0];
        assertFalse("the fifth special move is locked", routed(27));
        assertTrue(routed(25));

        buy(fight);
        waitFor("the failure", 10, () -> FightScreen.subMode == 121 && GameCanvas.waitCounter > 0);
        waitFor("the menu again", 10, () -> FightScreen.subMode == 21);
        assertFalse(GameCanvas.action1Unlocked);
        choose(fight.menu, 0);

        pay();
        buy(fight);
        waitFor("the menu again", 10, () -> FightScreen.subMode == 21);
        assertTrue(GameCanvas.action1Unlocked);
        assertEquals("绝招", BaseEngine.menuItems[2]);
        assertTrue(routed(27));
        assertEquals(1, SaveStore.read("DemoSMS", 15, 1)[6]);
        choose(fight.menu, 0);
        waitFor("the fight", 5, () -> FightScreen.subMode == 0);
        waitFor("standing", 10, () -> me.actionId == 20);
        // Key codes 55, 57 and 53 are digits 7, 9 and 5. The first is held until the newest input
        // history entry reads 6, so the keys are entered in order, and 5 is held until action 27
        // starts.
        hold(55, () -> GameActor.inputHistory[GameActor.historyHead] == 6);
        press(57);
        hold(53, () -> me.actionId == 27);
    }
}
