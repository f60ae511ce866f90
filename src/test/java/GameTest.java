/*
 * Starts a round and checks the cannon moves right, that firing scores and that bombs wear a
 * shield. A bomb forced onto the cannon must cost one life without ending the game, and a typed
 * digit code must turn on invincibility.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GameTest extends GameHarness {

    @Test
    public void cannonMovesAndShootsInvadersBombsWearShieldsAndCostLives() {
        startOnTitle();
        press(FIRE);
        assertState(5);
        waitFor("the round to start", () -> game("gameActive") == 1);
        assertEquals(3, game("livesLeft"));
        byte[] shields = ((byte[]) get(InvaderGame.class, "shieldMask")).clone();
        int x = game("cannonX");
        canvas.keyPressed(RIGHT);
        pause(400);
        canvas.keyReleased(RIGHT);
        assertTrue("the cannon moved right", game("cannonX") > x);
        waitFor("an invader shot down", () -> {
            press(FIRE);
            return game("score") > 0;
        });
        canvas.keyPressed(LEFT);
        pause(1000);
        canvas.keyReleased(LEFT);
        waitFor("a shield worn away", () -> !Arrays.equals(shields, (byte[]) get(InvaderGame.class, "shieldMask")));
        // Each poll moves every shot slot in use to cannonX + 3. Slots are six ints wide, and a
        // first int of -1 means the slot is free. This keeps a falling bomb over the cannon until
        // livesLeft drops from 3 to 2.
        waitFor("a bomb steered onto the cannon costing a life", () -> {
            int[] shots = (int[]) get(InvaderGame.class, "shots");
            for (int slot = 0; slot < shots.length; slot += 6)
                if (shots[slot] != -1)
                    shots[slot + 1] = game("cannonX") + 3;
            return game("livesLeft") == 2;
        });
        assertFalse(InvaderGame.gameEnded == 1);
        // Each char is sent as its own key code, so '0' is Canvas.KEY_NUM0.
        for (char digit : "02304945380".toCharArray())
            press(digit);
        assertEquals("the code that makes bombs miss the cannon", 1, game("invincible"));
    }
}
