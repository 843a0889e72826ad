/*
 * Checks the start-up run already seen on entry (screens 64, 65, then 0, the logo and the intro
 * music), then checks that fire opens the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: splash 64, splash 65, the title with its music, fire opens the main menu. */
public class StartTest extends GameTest {

    @Test
    public void splashesThenTitleThenMenu() throws Exception {
        assertEquals("[64, 65, 0]", screensSeen.toString());
        assertNotNull("the logo", BaseEngine.images[2]);
        assertNotNull("the intro music", BaseEngine.midiPlayer);
        // Sound starts at setting 1.
        assertEquals(1, BaseEngine.readBits(62, 1));
        press(FIRE);
        waitForScreen(1);
        assertNotNull(mainMenu());
    }
}
