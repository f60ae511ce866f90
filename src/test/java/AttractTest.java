/*
 * Leaves the title idle and checks it moves on by itself through the score table and a demo round
 * to insert coin, while the canvas stays in state 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AttractTest extends GameHarness {

    @Test
    public void titleScoreTableDemoAndInsertCoinFollowEachOther() {
        startOnTitle();
        assertEquals(1, InvaderGame.screen);
        waitFor("the score table", () -> InvaderGame.screen == 2);
        waitFor("the demo", () -> InvaderGame.screen == 3);
        waitFor("the demo's invaders", () -> game("demoMode") == 1 && game("roundStarted") == 1);
        waitFor("insert coin", () -> InvaderGame.screen == 4);
        assertEquals(3, MainCanvas.state);
    }
}
