/*
 * Launches without choosing a language. It checks the white loading screen in state 0, then the
 * language list in state 2 with no current language and the raw "exit" label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void loadingScreenThenLanguageListOnFirstStart() {
        launch();
        // screenPixel reads the off-screen buffer, so this also sees frames that never reach a
        // window.
        waitFor("the white loading screen", () -> MainCanvas.state == 0 && screenPixel(0, 0) == 0xFFFFFF);
        waitFor("the language list", () -> MainCanvas.state == 2);
        assertEquals(Arrays.asList("ENGLISH", "ESPAÑOL"), LevelList.names());
        assertNull(LevelList.current());
        assertEquals("exit", MainCanvas.exitLabel);
        // The two names are expected in green at rows 100 and 116, centre column.
        waitFor("both names drawn in green", () -> screenPixel(MainCanvas.screenWidth / 2, 100) == 0x00FF00
                && screenPixel(MainCanvas.screenWidth / 2, 116) == 0x00FF00);
    }
}
