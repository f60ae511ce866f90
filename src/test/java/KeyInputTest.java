/*
 * Checks how KeyInput maps keys to directions, fire, select and cancel. It also checks the
 * held-key count, the left and right bits, and when soft keys mark Commands as unneeded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyInputTest extends GameHarness {

    @Test
    public void keysMapToTheirJobsTrackHeldKeysAndSoftKeysTurnOffCommands() {
        start();
        // In MIDP, KEY_NUM4 is the char code of '4', so digit chars stand for number keys.
        assertTrue(KeyInput.isLeft(LEFT) && KeyInput.isLeft('4') && !KeyInput.isLeft(RIGHT));
        assertTrue(KeyInput.isRight(RIGHT) && KeyInput.isRight('6') && !KeyInput.isRight('4'));
        assertTrue(KeyInput.isUp(UP) && KeyInput.isUp('2') && KeyInput.isDown(DOWN) && KeyInput.isDown('8'));
        assertTrue(KeyInput.isFire(FIRE) && KeyInput.isFire('5') && KeyInput.isAction('5') && !KeyInput.isFire('1'));
        assertTrue(KeyInput.isSelect(SOFT_LEFT) && !KeyInput.isSelect(SOFT_RIGHT));
        assertTrue(KeyInput.isCancel(SOFT_RIGHT) && !KeyInput.isCancel(SOFT_LEFT));
        // selectKey holds RIGHT_SOFT and cancelKey holds LEFT_SOFT, so isCancel and isSelect
        // accept them crosswise.
        assertTrue(KeyInput.isCancel(KeyInput.selectKey) && KeyInput.isSelect(KeyInput.cancelKey)
                && KeyInput.isAction(KeyInput.startKey));

        assertFalse(KeyInput.isActive());
        KeyInput.onPress('4');
        assertEquals(8, KeyInput.keys);
        KeyInput.onPress(FIRE);
        assertEquals(FIRE, KeyInput.heldKey());
        KeyInput.onRelease(FIRE);
        // '1' is not a game key, so it is ignored. The count stays at 1 from the left key, which
        // is released next.
        KeyInput.onPress('1');
        assertTrue("left is still held", KeyInput.hasHeldKey());
        KeyInput.onRelease('4');
        assertEquals(0, KeyInput.keys);
        assertFalse(KeyInput.hasHeldKey());
        assertFalse("a digit is no soft key", KeyInput.isActive());
        // A press alone, as a Command sends it, does not set isActive. A soft key's release does.
        KeyInput.onPress(KeyInput.selectKey);
        assertFalse("a Command's key alone", KeyInput.isActive());
        KeyInput.onRelease(SOFT_RIGHT);
        assertTrue(KeyInput.isActive());
    }
}
