/*
 * Checks how results are ranked into the three best of each mode by writing a mode, a result and a
 * fighter straight into saved bits and jumping to a record screen. It then reads each mode's three
 * stored rows back and finally opens every mode's table from the records menu. Each record call
 * must end on screen 0 before the next one, because every call overwrites the same saved fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: the records screens, and how a result is ranked into the three best. */
public class RecordsTest extends GameTest {

    /**
     * Mode goes to byte 2, the four-wide result to byte 14 and the fighter to byte 3. Then the
     * cursor is moved to the screen that stores them.
     */
    static void record(int mode, int result, int fighter, int screen) throws Exception {
        BaseEngine.writeBits(2, 1, mode);
        BaseEngine.writeBits(14, 4, result);
        BaseEngine.writeBits(3, 1, fighter);
        BaseEngine.cursor = screen;
        waitForScreen(screen);
        // Screen 52 waits for fire before it returns to screen 0, while screen 51 returns by
        // itself.
        if (screen == 52) {
            press(FIRE);
        }
        waitForScreen(0);
    }

    static String table(int mode) {
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            // Modes are 18 apart and rows are 6 apart, with the fighter stored four past the
            // result; for example, mode 3's third row is 100 + 36 + 12 = 148.
            int row = 100 + (mode - 1) * 18 + i * 6;
            rows.append(BaseEngine.readBits(row, 4)).append('/').append(BaseEngine.readBits(row + 4, 1)).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void bestThreeOfEachMode() throws Exception {
        record(1, 200, 1, 51);
        record(1, 300, 2, 51);
        record(1, 200, 3, 51);
        assertEquals("higher first, a tie above", "300/2 200/3 200/1", table(1));
        record(1, 100, 0, 51);
        assertEquals("a lower one falls off", "300/2 200/3 200/1", table(1));
        record(2, 5, 1, 51);
        assertEquals("5/1 0/0 0/0", table(2));
        record(3, 90, 1, 51);
        // Screen 51 stores nothing for mode 3, so its empty rows keep 3600.
        assertEquals("a time is only kept when all are won", "3600/0 3600/0 3600/0", table(3));
        record(3, 90, 1, 52);
        record(3, 120, 2, 52);
        assertEquals("fastest first", "90/1 120/2 3600/0", table(3));

        press(FIRE);
        waitForScreen(1);
        choose(mainMenu(), 4);
        // Each table is screen 1 + mode, so screens 2, 3 and 4; BACK leads to screen 1.
        for (int mode = 1; mode <= 3; mode++) {
            choose(mainMenu(), mode - 1);
            waitForScreen(1 + mode);
            press(BACK);
            waitForScreen(1);
            press(FIRE);
        }
    }
}
