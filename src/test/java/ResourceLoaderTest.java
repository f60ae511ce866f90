/*
 * Checks palette recolouring, centring anchors, single-record storage and image counting on a
 * started emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest extends GameHarness {

    @BeforeClass
    public static void startGame() {
        start();
    }

    private static int argb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void paletteSwapsTheListedColoursAndKeepsTransparency() {
        // The pixel at 5,5 of title.png is expected to match the second group and become opaque
        // 0x010203. No pixel is expected to match 9,9,9.
        short[] palette = {9, 9, 9, 1, 1, 1, 148, 138, 20, 1, 2, 3, 0, 0, 0, 7, 7, 7};
        assertEquals(0xFF010203, argb(ResourceLoader.loadImage("/title.png", palette), 5, 5));
        assertEquals("a transparent pixel stays transparent", 0, argb(ResourceLoader.loadImage("/font.png", palette), 5, 5) >>> 24);
        assertNull(ResourceLoader.loadImage("/none.png", palette));
    }

    @Test
    public void centringAnchorsCentreOnTheScreenWhateverXAndYSay() {
        Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        Graphics g = screen.getGraphics();
        Image bar = ResourceLoader.loadImage("/de2.png");
        int left = (MainCanvas.screenWidth - bar.getWidth()) / 2;
        int top = (MainCanvas.screenHeight - bar.getHeight()) / 2;
        // A new mutable image starts white, so the white pixel just left of or above the drawn
        // image proves where its edge landed.
        ResourceLoader.drawImage(g, bar, 0, 10, Graphics.HCENTER);
        assertEquals(argb(bar, 0, 0), argb(screen, left, 10));
        assertEquals(0xFFFFFFFF, argb(screen, left - 1, 10));
        ResourceLoader.drawImage(g, bar, 3, 0, Graphics.VCENTER);
        assertEquals(argb(bar, 0, 0), argb(screen, 3, top));
        assertEquals(0xFFFFFFFF, argb(screen, 3, top - 1));
        // An anchor of 0 draws TOP|LEFT at the given 1,200.
        ResourceLoader.drawImage(g, bar, 1, 200, 0);
        assertEquals(argb(bar, 0, 0), argb(screen, 1, 200));
        assertEquals(0xFFFFFFFF, argb(screen, 0, 200));
    }

    @Test
    public void recordsHoldTheLastWriteAndCountImagesStopsAtAGap() {
        // "never" was never written, so opening without creating fails and gives null.
        assertNull(ResourceLoader.readRecord("never"));
        ResourceLoader.writeRecord("rec", new byte[] {1, 2});
        ResourceLoader.writeRecord("rec", new byte[] {3});
        assertArrayEquals(new byte[] {3}, ResourceLoader.readRecord("rec"));
        assertEquals(12, ResourceLoader.countImages("draw"));
        assertEquals(0, ResourceLoader.countImages("none"));
    }
}
