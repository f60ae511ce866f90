/*
 * Reads a UTF-8 resource of "[name]" headers and key=text lines and keeps everything in static
 * state. The constructor picks the resource and collects the section names. load(name) rereads the
 * same resource and swaps in that section's pairs, which getText then looks up, so the constructor
 * must run first.
 */
import java.util.Hashtable;
import java.util.Vector;

// The languages: "/<name>.txt" holds a "[LANGUAGE]" line for each, followed by its "key=text" lines.
public final class LevelList {

	private static String resource;

	private static final Vector names = new Vector();

	private static Hashtable texts = new Hashtable();

	private static String current;

	public LevelList(String name) {
		resource = "/" + name + ".txt";
		names.removeAllElements();
		Vector lines = readLines();
		for (int i = 0; i < lines.size(); ++i) {
			String line = (String) lines.elementAt(i);
			if (line.startsWith("["))
				names.addElement(line.substring(1, line.length() - 1));
		}
	}

	/**
	 * Splits on '\n' and trims, so "\r\n" endings and blank lines vanish; a missing or undecodable
	 * resource yields an empty list.
	 */
	private static Vector readLines() {
		Vector lines = new Vector();
		byte[] data = ResourceLoader.loadResource(resource);
		if (data == null)
			return lines;
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (Exception ex) {
			return lines;
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			if (line.length() > 0)
				lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}

	public static int count() {
		return names.size();
	}

	public static Vector names() {
		return names;
	}

	public static String nameAt(int index) {
		return (index >= 0 && index < names.size()) ? (String) names.elementAt(index) : null;
	}

	public static String current() {
		return current;
	}

	public static void load(String name) {
		Hashtable loaded = new Hashtable();
		Vector lines = readLines();
		boolean inSection = false;
		for (int i = 0; i < lines.size(); ++i) {
			String line = (String) lines.elementAt(i);
			int equals = line.indexOf('=');
			if (line.startsWith("["))
				inSection = line.equals("[" + name + "]");
			else if (inSection && equals > 0)
				loaded.put(line.substring(0, equals), line.substring(equals + 1));
		}
		// Replaced wholesale: old keys never linger, and an unknown name leaves texts empty.
		texts = loaded;
		current = name;
	}

	// the key itself when the current language has no text for it
	public static String getText(String key) {
		String text = (String) texts.get(key);
		return (text == null) ? key : text;
	}
}
