import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the screens.
 */
public class hxshared {
	/** The 16 colours that the options menu cycles through. */
	public static final int[] palette = {
		0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0xC0C0C0,
		0x808080, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF
	};

	public static void freeMemory() {
		// This only asks the VM to collect garbage.
		System.gc();
	}

	/**
	 * The width of an image that shows a line as wide as width: pages are as wide as the screen.
	 */
	public static int imageWidth(int width) {
		return width;
	}

	public static void drawImage(Image image, Graphics g, int y) {
		g.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void fillBackground(Image image, Graphics g, int color) {
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * Inverts the colours of the area.
	 */
	public static void invert(int x, int y, int w, int h, Graphics g, DirectGraphics dg) {
		int[] pixels = getPixels(x, y, w, h, dg);
		for (int i = 0; i < pixels.length; i++) {
			// XOR with 0xFFFFFF flips red, green and blue and leaves the top byte. 0x000000 and
			// 0xFFFFFF swap, and 0x808080 becomes 0x7F7F7F.
			pixels[i] ^= 0xFFFFFF;
		}
		putPixels(pixels, x, y, w, h, g, dg);
	}

	/**
	 * Gives the white of the area, the status bar, the colour that barColor picks on a colour
	 * display.
	 */
	public static void flushArea(int x, int y, int w, int h, Graphics g, DirectGraphics dg) {
		// On a grey-scale display the bar keeps its white.
		if (!Common.colorDisplay) {
			return;
		}
		int[] pixels = getPixels(x, y, w, h, dg);
		for (int i = 0; i < pixels.length; i++) {
			// The top byte is masked off, so only pure white is replaced and the bar's text keeps
			// its colour.
			if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF) {
				pixels[i] = palette[ReaderScreen.barColor];
			}
		}
		putPixels(pixels, x, y, w, h, g, dg);
	}

	private static int[] getPixels(int x, int y, int w, int h, DirectGraphics dg) {
		// One int per pixel: a 128 by 12 area needs 1536.
		int[] pixels = new int[w * h];
		dg.getPixels(pixels, 0, w, x, y, w, h, DirectGraphics.TYPE_INT_888_RGB);
		return pixels;
	}

	private static void putPixels(int[] pixels, int x, int y, int w, int h, Graphics g, DirectGraphics dg) {
		// The clip stays set to this area, so later drawing must set its own clip, as pageReady
		// and showMessage do.
		g.setClip(x, y, w, h);
		dg.drawPixels(pixels, false, 0, w, x, y, w, h, 0, DirectGraphics.TYPE_INT_888_RGB);
	}

	/**
	 * The 8-bit text of len bytes at off as a String, one byte a character.
	 */
	public static String decode(byte[] bytes, int off, int len) {
		StringBuffer text = new StringBuffer(len);
		// off + len must not pass the end of bytes.
		for (int i = off; i < off + len; i++) {
			text.append((char) (bytes[i] & 0xff));
		}
		return text.toString();
	}

	/**
	 * Loads "resource:res/NAME" from the jar.
	 */
	public static Image loadImage(String url) {
		// "resource:res/x.png" becomes "/res/x.png".
		String path = "/" + url.substring(url.indexOf(':') + 1);
		try {
			return Image.createImage(path);
		} catch (java.io.IOException e) {
			// A missing image becomes an unchecked exception, so callers need no throws clause.
			throw new IllegalArgumentException("no image " + path);
		}
	}
}
