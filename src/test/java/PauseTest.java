/*
 * Pauses and resumes with the right soft key, pauses through hideNotify, and quits from the pause
 * screen to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends GameHarness {

    @Test
    public void pauseResumeHideAndQuitToTitle() {
        startOnTitle();
        press(FIRE);
        assertState(5);
        press(SOFT_RIGHT);
        assertState(11);
        press(SOFT_RIGHT);
        assertState(5);
        canvas.hideNotify();
        assertEquals(1, MainCanvas.pausedFlag);
        canvas.showNotify();
        assertState(11);
        // A high score set without saving must be replaced by bestScore on quitting.
        InvaderGame.highScore = 990;
        press(SOFT_LEFT);
        assertState(3);
        assertEquals("an unsaved high score is dropped", InvaderGame.bestScore, InvaderGame.highScore);
    }
}
