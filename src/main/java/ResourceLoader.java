/*
 * Turns classpath resources into bytes or images, recolours images from a palette, counts numbered
 * images, and reads or writes one record per RecordStore. Most failures come back as null or are
 * dropped, so callers must check results rather than catch exceptions.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {

	public static InputStream openStream(String name) {
		return ResourceLoader.class.getResourceAsStream(name);
	}

	/**
	 * Copies the stream in 1024-byte chunks until read gives 0 or -1. Returns null for a missing
	 * resource or any read error.
	 */
	public static byte[] loadResource(String name) {
		InputStream in = openStream(name);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			in.close();
		} catch (Exception ex) {
			return null;
		}
		return out.toByteArray();
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception ex) {
			return null;
		}
	}

	// palette: groups of six, the red, green and blue of a colour, then those of its replacement
	public static Image loadImage(String name, short[] palette) {
		Image image = loadImage(name);
		if (image == null)
			return null;
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; ++i) {
			int rgb = pixels[i] & 0xFFFFFF;
			for (int p = 0; p + 5 < palette.length; p += 6) {
				if (rgb == (palette[p] << 16 | palette[p + 1] << 8 | palette[p + 2])) {
					// The old alpha byte is kept, so transparent pixels stay transparent after a
					// swap.
					pixels[i] = pixels[i] & 0xFF000000 | palette[p + 3] << 16
							| palette[p + 4] << 8 | palette[p + 5];
					break;
				}
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	public static int countImages(String prefix) {
		int count = 0;
		InputStream in;
		// Probes /prefix1.png, /prefix2.png and so on, stopping at the first missing one. With
		// files 1, 2 and 4, it returns 2.
		while ((in = openStream("/" + prefix + (count + 1) + ".png")) != null) {
			try {
				in.close();
			} catch (Exception ex) {
				;
			}
			++count;
		}
		return count;
	}

	public static Font createFont(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}

	public static void setFont(Graphics g, Font font) {
		g.setFont(font);
	}

	public static Font getFont(Graphics g) {
		return g.getFont();
	}

	public static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor) {
		// An anchor of 0 is drawn as TOP|LEFT.
		g.drawString(text, x, y, (anchor == 0) ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// HCENTER and VCENTER centre the image on the screen, whatever x and y say
	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		// Centres against MainCanvas's screen size, not against g's target. The image is then
		// always drawn TOP|LEFT at the computed spot. On a 240-wide screen, a 40-wide image lands
		// at x = 100.
		if ((anchor & Graphics.HCENTER) != 0)
			x = (MainCanvas.screenWidth - image.getWidth()) / 2;
		if ((anchor & Graphics.VCENTER) != 0)
			y = (MainCanvas.screenHeight - image.getHeight()) / 2;
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// one record to a store; null when nothing is stored
	public static byte[] readRecord(String name) {
		RecordStore store = null;
		try {
			// Opens without creating, so a store that was never written throws here and gives
			// null. The finally block closes the store on every path.
			store = RecordStore.openRecordStore(name, false);
			return (store.getNumRecords() == 0) ? null : store.getRecord(1);
		} catch (Exception ex) {
			return null;
		} finally {
			close(store);
		}
	}

	public static void writeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			// A fresh store's first addRecord gets id 1. Later writes overwrite id 1, so the store
			// keeps only the last data. Errors are silently ignored.
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} catch (Exception ex) {
			;
		} finally {
			close(store);
		}
	}

	/**
	 * The store is null when opening failed.
	 */
	private static void close(RecordStore store) {
		if (store == null)
			return;
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			;
		}
	}
}
