/*
 * Goes from the title menu into options, the info list and the language list and back each time,
 * then returns to the title with the menu cursor reset to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends GameHarness {

    @Test
    public void theMenuLeadsToOptionsStuffLanguagesAndTitle() {
        startOnTitle();
        press(SOFT_RIGHT);
        assertState(12);
        press(FIRE);
        assertState(10);
        press(SOFT_RIGHT);
        assertState(12);
        press(DOWN);
        press(FIRE);
        assertState(13);
        press(SOFT_RIGHT);
        assertState(12);
        press(DOWN);
        press(FIRE);
        assertState(2);
        press(FIRE);
        assertState(12);
        press(DOWN);
        press(FIRE);
        assertState(3);
        assertEquals(0, InvaderGame.menuCursor);
    }
}
