/*
 * The left soft key on the title ends the game thread. The test then waits until MicroEmulator no
 * longer reports the game's MIDlet as current.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

    @Test
    public void exitOnTheTitleDestroysTheMidlet() {
        startOnTitle();
        press(SOFT_LEFT);
        waitFor("the game loop to end", () -> !MainCanvas.thread.isAlive());
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != MainCanvas.midlet);
        assertNotSame(MainCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
