/*
 * Opens the info screen and pages through its three help sections, of 8, 14 and 6 pages. Leaving
 * goes back to menu state 12 with subScreen reset to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameHarness {

    /**
     * Page 1 → RIGHT → 2 → LEFT → 1 → LEFT wraps to the last page. The right soft key then returns
     * to the section list, state 13.
     */
    private static void openSection(int section, int pages) {
        waitFor("section " + section, () -> InvaderGame.subScreen == section);
        press(FIRE);
        assertState(4);
        waitFor("the first page", () -> game("pageCount") == pages && game("pageIndex") == 1);
        press(RIGHT);
        assertEquals(2, game("pageIndex"));
        press(LEFT);
        press(LEFT);
        assertEquals("paging back from the first page wraps", pages, game("pageIndex"));
        press(SOFT_RIGHT);
        assertState(13);
    }

    @Test
    public void theInfoScreenOpensEachHelpSectionAndGoesBack() {
        startOnTitle();
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertState(13);
        openSection(0, 8);
        press(DOWN);
        openSection(1, 14);
        press(DOWN);
        openSection(2, 6);
        press(SOFT_RIGHT);
        assertState(12);
        assertEquals(0, InvaderGame.subScreen);
    }
}
