/*
 * Stand-in beside the host, not part of the game: a launcher for MicroEmulator's window.
 *
 * On a phone, GameCanvas.flushGraphics() copies the canvas's off-screen buffer to the screen.
 * MicroEmulator's flushGraphics() only repaints through paint(Graphics), which MainCanvas
 * overrides to draw its frame into that buffer, so no frame would reach the window. This
 * launcher starts org.microemu.app.Main with its own arguments, then, after each repaint, draws
 * the current GameCanvas's off-screen buffer onto the display image, as flushGraphics does on a
 * phone. Run it from source: java -cp target/microemulator.jar:target/invaders.jar stubs/ScreenAdapter.java Init
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;
import org.microemu.device.impl.DeviceImpl;

public class ScreenAdapter {

    public static void main(String[] args) throws Exception {
        Main.main(args);
        EmulatorContext context;
        while ((context = DeviceImpl.getEmulatorContext()) == null || context.getDisplayComponent() == null)
            Thread.sleep(50);
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        context.getDisplayComponent().addDisplayRepaintListener(image -> {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            Displayable current = (access == null || access.getDisplayAccess() == null)
                    ? null : access.getDisplayAccess().getCurrent();
            if (current instanceof GameCanvas) {
                try {
                    image.getGraphics().drawImage((Image) buffer.get(current), 0, 0, 0);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
