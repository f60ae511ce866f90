import javax.microedition.lcdui.Canvas;

/**
 * Soft and digit keys are matched by raw key code; arrow and fire keys also match through the
 * device's game actions.
 */
public final class KeyInput {

	private static final int LEFT_SOFT = -6;

	private static final int RIGHT_SOFT = -7;

	// soft-key Commands sent as keys: RETURN resumes on isCancel, TITLE leaves on isSelect
	public static final int selectKey = RIGHT_SOFT;

	public static final int cancelKey = LEFT_SOFT;

	public static final int startKey = Canvas.KEY_NUM5;

	// bit 8 while left is held, bit 0x10 while right is held
	public static int keys;

	// game keys held down now
	public static int heldCount;

	private static int lastGameKey;

	private static byte softKeysSeen;

	private static Canvas canvas;

	public KeyInput(MainCanvas canvas) {
		KeyInput.canvas = canvas;
	}

	/**
	 * getGameAction throws on a key code the device does not know. 0 matches none of the game
	 * actions, so such a key counts only by its digit.
	 */
	private static int gameAction(int keyCode) {
		try {
			return canvas.getGameAction(keyCode);
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * The digit matches even where the device maps it to no game action.
	 */
	public static boolean isLeft(int keyCode) {
		return keyCode == Canvas.KEY_NUM4 || gameAction(keyCode) == Canvas.LEFT;
	}

	public static boolean isRight(int keyCode) {
		return keyCode == Canvas.KEY_NUM6 || gameAction(keyCode) == Canvas.RIGHT;
	}

	public static boolean isUp(int keyCode) {
		return keyCode == Canvas.KEY_NUM2 || gameAction(keyCode) == Canvas.UP;
	}

	public static boolean isDown(int keyCode) {
		return keyCode == Canvas.KEY_NUM8 || gameAction(keyCode) == Canvas.DOWN;
	}

	public static boolean isFire(int keyCode) {
		return keyCode == Canvas.KEY_NUM5 || gameAction(keyCode) == Canvas.FIRE;
	}

	public static boolean isAction(int keyCode) {
		return isFire(keyCode);
	}

	public static boolean isSelect(int keyCode) {
		return keyCode == LEFT_SOFT;
	}

	public static boolean isCancel(int keyCode) {
		return keyCode == RIGHT_SOFT;
	}

	// true once a soft key has arrived as a key code, pressed and released: the Commands are
	// not needed. A Command sends its key as a press alone.
	public static boolean isActive() {
		// Nothing resets the flag, so once set it holds for the rest of the run.
		return softKeysSeen == 1;
	}

	public static boolean hasHeldKey() {
		return heldCount > 0;
	}

	/**
	 * This is the last game key pressed, and it is kept after its release, so read it together
	 * with hasHeldKey.
	 */
	public static int heldKey() {
		return lastGameKey;
	}

	private static boolean isGameKey(int keyCode) {
		return isLeft(keyCode) || isRight(keyCode) || isUp(keyCode)
				|| isDown(keyCode) || isFire(keyCode);
	}

	/**
	 * Each press counts once, so a key pressed twice without a release needs two releases.
	 */
	public static void onPress(int keyCode) {
		if (!isGameKey(keyCode))
			return;
		lastGameKey = keyCode;
		++heldCount;
		if (isLeft(keyCode))
			keys |= 8;
		else if (isRight(keyCode))
			keys |= 0x10;
	}

	public static void onRelease(int keyCode) {
		// This check comes before the game-key test below, because soft keys are not game keys and
		// would return early.
		if (isSelect(keyCode) || isCancel(keyCode))
			softKeysSeen = 1;
		if (!isGameKey(keyCode))
			return;
		// A release with no counted press leaves the count at 0 rather than below it.
		if (heldCount > 0)
			--heldCount;
		if (isLeft(keyCode))
			keys &= ~8;
		else if (isRight(keyCode))
			keys &= ~0x10;
	}
}
