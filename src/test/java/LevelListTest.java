/*
 * Uses LevelList without the emulator. getText gives back the key itself before any load and for
 * unknown keys, and nameAt returns null past the last language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LevelListTest {

    @Test
    public void listsTheLanguagesLoadsOneAndFallsBackToTheKey() {
        new LevelList("t");
        assertEquals(2, LevelList.count());
        assertEquals("ESPAÑOL", LevelList.nameAt(1));
        assertNull(LevelList.nameAt(2));
        assertEquals("before any language, the key itself", "exit", LevelList.getText("exit"));
        LevelList.load("ESPAÑOL");
        assertEquals("ESPAÑOL", LevelList.current());
        assertEquals("TÍTULO", LevelList.getText("title"));
        assertEquals("a missing key", "nokey", LevelList.getText("nokey"));
        LevelList.load("ENGLISH");
        assertEquals("TITLE", LevelList.getText("title"));
    }
}
