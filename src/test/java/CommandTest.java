/*
 * Steers the game with its soft-key Commands instead of keys: menu, back, pause, return, title and
 * exit. Each one is checked by the canvas state it reaches.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class CommandTest extends GameHarness {

    /**
     * Reads a private Command field, checks its label, and sends it to the canvas's commandAction.
     * It then waits 200 ms for the game loop to react.
     */
    private static void command(String name, String label) {
        Command command = (Command) get(MainCanvas.class, name);
        assertEquals(label, command.getLabel());
        canvas.commandAction(command, canvas);
        pause(200);
    }

    @Test
    public void softKeyCommandsDoWhatTheKeysDo() {
        startOnTitle();
        command("titleCommand", "MENU");
        assertState(12);
        press(FIRE);
        assertState(10);
        command("backCommand", "BACK");
        assertState(12);
        press(UP);
        press(FIRE);
        assertState(3);
        press(FIRE);
        assertState(5);
        command("pauseCommand", "PAUSE");
        assertState(11);
        command("returnCommand", "RETURN");
        assertState(5);
        command("pauseCommand", "PAUSE");
        assertState(11);
        command("menuCommand", "TITLE");
        assertState(3);
        assertEquals(1, InvaderGame.screen);
        command("exitCommand", "EXIT");
        assertState(8);
    }
}
