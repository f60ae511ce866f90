/*
 * Picks the second language from the first-start list. The texts and soft-key labels must switch
 * to Spanish, and the choice must be saved.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class LanguageTest extends GameHarness {

    @Test
    public void choosingTheSecondLanguageChangesTheTextsAndSavesIt() throws IOException {
        start();
        press(RIGHT);
        press(FIRE);
        assertState(3);
        assertEquals("ESPAÑOL", LevelList.current());
        assertEquals("SALIR", MainCanvas.exitLabel);
        assertEquals("MENÚ", MainCanvas.menuLabel);
        // Cfg starts with a byte 1, then the language index as an int, here 1.
        DataInputStream cfg = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readRecord("Cfg")));
        assertEquals(1, cfg.readByte());
        assertEquals(1, cfg.readInt());
    }
}
