/*
 * Calls InvaderGame's option, scoring, text-wrapping and sprite code directly on a started game,
 * reaching private members through reflection.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class InvaderGameRulesTest extends GameHarness {

    /**
     * Starts once for the whole class, so the tests share the game's static state.
     */
    @BeforeClass
    public static void startGame() {
        start();
    }

    /**
     * Stock wraps 5 ↔ 3, extend wraps 3000 ↔ 1500 and music wraps 6 ↔ 0. DOWN moves to the next
     * option row.
     */
    @Test
    public void optionsWrapAroundAtBothEnds() {
        InvaderGame.stockSetting = 5;
        InvaderGame.handleOptionKey(RIGHT);
        assertEquals(3, InvaderGame.stockSetting);
        InvaderGame.handleOptionKey(LEFT);
        assertEquals(5, InvaderGame.stockSetting);
        InvaderGame.handleOptionKey(DOWN);
        InvaderGame.extendScore = 3000;
        InvaderGame.handleOptionKey(RIGHT);
        assertEquals(1500, InvaderGame.extendScore);
        InvaderGame.handleOptionKey(LEFT);
        assertEquals(3000, InvaderGame.extendScore);
        InvaderGame.handleOptionKey(DOWN);
        InvaderGame.musicChoice = 6;
        InvaderGame.handleOptionKey(RIGHT);
        assertEquals(0, InvaderGame.musicChoice);
        InvaderGame.handleOptionKey(LEFT);
        assertEquals(6, InvaderGame.musicChoice);
        InvaderGame.handleOptionKey(DOWN);
        InvaderGame.handleOptionKey(DOWN);
        InvaderGame.handleOptionKey(UP);
        InvaderGame.handleOptionKey(RIGHT);
        assertEquals("back on the colour option, after wrapping both ways", 1, InvaderGame.colorOption);
    }

    /**
     * 1450 + 100 = 1550 passes extendAt 1500, giving a 4th life and moving extendAt to 3000. 1650
     * earns nothing. 5950 + 100 passes 6000, which is four times 1500, yet gives no life. demoMode
     * is set to 0 so these points count as play.
     */
    @Test
    public void anExtraLifeAtEachExtendScoreUpToFourTimesIt() {
        Graphics g = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics();
        Class<?>[] types = {int.class, Graphics.class};
        set(InvaderGame.class, "demoMode", (byte) 0);
        InvaderGame.extendScore = 1500;
        set(InvaderGame.class, "extendAt", 1500);
        set(InvaderGame.class, "livesLeft", (byte) 3);
        set(InvaderGame.class, "score", 1450);
        call("addScore", types, 100, g);
        assertEquals(4, game("livesLeft"));
        assertEquals(3000, game("extendAt"));
        call("addScore", types, 100, g);
        assertEquals(4, game("livesLeft"));
        set(InvaderGame.class, "score", 5950);
        set(InvaderGame.class, "extendAt", 6000);
        call("addScore", types, 100, g);
        assertEquals("none at four times the extend score", 4, game("livesLeft"));
    }

    /**
     * drawWrapped takes text, colour and start y, and returns 25: 17 plus two rows of 4. The
     * timeout fails the test if wrapping never ends on the long word.
     */
    @Test(timeout = 20000)
    public void aWordLongerThanARowAfterASpaceEndsTheWrappedText() {
        Graphics g = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics();
        Class<?>[] types = {Graphics.class, String.class, int.class, int.class};
        String text = "A BCDEFGHIJKLMNOPQRSTUVWXYZBCDEFGHIJKLMNOPQRSTUVWXYZ";
        assertEquals("two rows of four", 17 + 2 * 4, call("drawWrapped", types, g, text, 0xFF00, 17));
    }

    /**
     * An 8×12 image cut into 8×8 frames has one full row. The 4-pixel remainder adds no frame, and
     * stepping then painting must not throw.
     */
    @Test
    public void aPartialRowOfTheImageHoldsNoFrames() {
        TiledSprite sprite = new TiledSprite(Image.createImage(8, 12), 8, 8);
        sprite.nextFrame();
        sprite.paint(Image.createImage(16, 16).getGraphics());
    }
}
