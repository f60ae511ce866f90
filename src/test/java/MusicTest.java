/*
 * Changes the music option, checks that every sound player is released, then starts a game and
 * checks the chosen track is loaded and made current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameHarness {

    /**
     * Reads MainCanvas.sound's private players array, where a null slot is an unloaded track.
     */
    private static Player[] players() {
        return (Player[]) get(MainCanvas.sound, "players");
    }

    @Test
    public void theChosenMusicIsLoadedAndPlayedAndAChangeReleasesThePlayers() {
        startOnTitle();
        assertEquals("the march's six players", 6, Arrays.stream(players()).filter(Objects::nonNull).count());
        press(SOFT_RIGHT);
        press(FIRE);
        assertState(10);
        // Two DOWNs reach the music row, and two RIGHTs move the choice on by two.
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        press(SOFT_RIGHT);
        assertState(12);
        assertTrue("a change of music releases every player", Arrays.stream(players()).allMatch(Objects::isNull));

        press(UP);
        press(FIRE);
        assertState(3);
        press(FIRE);
        assertState(5);
        // The player must sit at slot musicId, and currentIndex must point to the same slot.
        waitFor("the music", () -> InvaderGame.musicStarted == 1);
        assertEquals("BUBBLE BOBBLE", InvaderGame.musicNames[InvaderGame.musicChoice]);
        assertNotNull(players()[InvaderGame.musicId]);
        assertEquals(InvaderGame.musicId, get(MainCanvas.sound, "currentIndex"));
    }
}
