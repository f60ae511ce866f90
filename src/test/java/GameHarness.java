import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

/** Runs the MIDlet Init on MicroEmulator headless, in this JVM, and drives it through its canvas. */
abstract class GameHarness {

    /**
     * These are the key codes the tests send; -6 and -7 are KeyInput's soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Static, so shared by every test in this JVM; each launch replaces it.
     */
    static MainCanvas canvas;

    /** Starts the game and waits for the language list of a first start. */
    static void start() {
        launch();
        waitFor("the language list", () -> MainCanvas.state == 2);
    }

    static void launch() {
        // --usesystemclassloader loads the game with this JVM's class loader, so the tests read
        // the same statics the game runs on.
        Headless.main(new String[] {"--usesystemclassloader", "Init"});
        // Until the MIDlet sets its MainCanvas, getCurrent may be null or another Displayable.
        waitFor("the game's canvas", () -> MainCanvas.midlet != null
                && Display.getDisplay(MainCanvas.midlet).getCurrent() instanceof MainCanvas);
        canvas = (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
    }

    /** Starts the game, chooses English and waits for the title screen. */
    static void startOnTitle() {
        start();
        // FIRE takes the highlighted first language, English.
        press(FIRE);
        waitFor("the title screen", () -> MainCanvas.state == 3);
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // The waits let the game loop, on its own thread, see both the press and the release.
        pause(120);
        canvas.keyReleased(keyCode);
        pause(120);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 60 s, then fails naming what it waited for.
        long deadline = System.currentTimeMillis() + 60000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A field of the game's, whatever its access: a static one when owner is a class. */
    static Object get(Object owner, String name) {
        boolean isStatic = owner instanceof Class;
        try {
            // getDeclaredField finds only fields declared on that exact class, not inherited ones.
            return field(isStatic ? (Class<?>) owner : owner.getClass(), name).get(isStatic ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int game(String name) {
        // Reads byte, short and int fields alike through Number.
        return ((Number) get(InvaderGame.class, name)).intValue();
    }

    /**
     * Static fields only. The value must be the field's exact boxed type, such as (byte) 1 for a
     * byte field, because Field.set does not narrow.
     */
    static void set(Class<?> type, String name, Object value) {
        try {
            field(type, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static methods of InvaderGame only, and the types must match the declared parameters
     * exactly.
     */
    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = InvaderGame.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pixel at x, y of the canvas's off-screen buffer, which the game draws its frames into. */
    static int screenPixel(int x, int y) {
        try {
            int[] rgb = new int[1];
            ((Image) field(GameCanvas.class, "offscreenBuffer").get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void assertState(int state) {
        // Waits rather than asserting at once, because states change on the game thread.
        waitFor("state " + state, () -> MainCanvas.state == state);
    }
}
