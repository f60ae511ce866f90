/*
 * MIDlet entry point; startApp builds MainCanvas with its Display only while MainCanvas.midlet is
 * null.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Init extends MIDlet {

	protected void startApp() {
		if (MainCanvas.midlet == null)
			new MainCanvas(this, Display.getDisplay(this));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}
}
