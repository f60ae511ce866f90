/*
 * Keeps the Display passed to its constructor in a final field.
 */
import javax.microedition.lcdui.Display;

public final class Notifier {

	private final Display display;

	public Notifier(Display display) {
		this.display = display;
	}
}
