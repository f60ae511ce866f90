import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Changes each option once and leaves the options screen, which saves them. It then reads the Cfg
 * record back and checks that turning colour off greys the title image.
 */
public class OptionsTest extends GameHarness {

    @Test
    public void eachOptionChangesAndIsSavedAndColorOffGreysTheImages() throws IOException {
        startOnTitle();
        press(SOFT_RIGHT);
        press(FIRE);
        assertState(10);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(LEFT);
        press(DOWN);
        press(RIGHT);
        press(SOFT_RIGHT);
        assertState(12);

        // Cfg fields in order: byte 1, language int 0, colour-off byte, a byte 0, extend int,
        // music byte, stock byte.
        DataInputStream cfg = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readRecord("Cfg")));
        assertEquals(1, cfg.readByte());
        assertEquals(0, cfg.readInt());
        assertEquals("colour off", 1, cfg.readByte());
        assertEquals(0, cfg.readByte());
        assertEquals("extend", 3000, cfg.readInt());
        assertEquals("music", 4, cfg.readByte());
        assertEquals("stock", 4, cfg.readByte());

        // With colour off, the title image's top-left pixel reads as grey 0x949494.
        int[] rgb = new int[1];
        ((Image) get(InvaderGame.class, "titleImage")).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x949494, rgb[0] & 0xFFFFFF);
    }
}
