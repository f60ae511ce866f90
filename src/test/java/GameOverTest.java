/*
 * Plays until a score is made, then fakes the loss of the last life. It checks that the high score
 * is saved, that the right soft key starts a new game and that the left soft key returns to state
 * 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class GameOverTest extends GameHarness {

    /** The cannon is hit with its last life gone. */
    private static void loseLastLife() {
        set(InvaderGame.class, "livesLeft", (byte) 1);
        // Setting livesLeft to 1 and then dying to 1 acts as a hit on the final life. Game over
        // must both end and be shown.
        InvaderGame.dying = 1;
        waitFor("game over", () -> InvaderGame.gameEnded == 1 && game("gameOverShown") == 1);
    }

    @Test
    public void gameOverSavesTheHighScoreThenRetriesOrLeaves() throws IOException {
        startOnTitle();
        press(FIRE);
        assertState(5);
        waitFor("an invader shot down", () -> {
            press(FIRE);
            return game("score") > 0;
        });
        loseLastLife();
        // The highscore record is read as a byte 1 followed by the score as an int. That score
        // must equal bestScore.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readRecord("highscore")));
        assertEquals(1, record.readByte());
        int score = record.readInt();
        assertTrue(score > 0);
        assertEquals(score, InvaderGame.bestScore);

        press(SOFT_RIGHT);
        waitFor("a new game", () -> InvaderGame.gameEnded == 0 && game("score") == 0);
        assertEquals(5, MainCanvas.state);
        loseLastLife();
        press(SOFT_LEFT);
        assertState(3);
    }
}
