import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of the phone's fonts drawing 8-bit text, one byte a character, with the settings that the
 * pages were laid out with.
 */
public class TMyFont {
	/** Bytes 134 to 136 are the menus' icons: up, down and left arrow. */
	private static final String ICONS = "\u2191\u2193\u2190";

	public Font font;
	public int height;
	public int codePage;
	/** 0 when the page takes the palette's colours. */
	public int backgroundType;
	public int background = 0xFFFFFF;
	public int textColor;
	public int fontId;
	public int viewMode;
	public int fontSize;
	public boolean inverted;
	public boolean justify;

	public TMyFont(Font font) {
		this.font = font;
		height = font.getHeight();
	}

	private static char toChar(byte b) {
		// The & 0xff turns the byte -122 into 134 rather than a negative value.
		int c = b & 0xff;
		if (c >= 134 && c <= 136) {
			return ICONS.charAt(c - 134);
		}
		return (char) c;
	}

	private static byte[] toBytes(String s) {
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) s.charAt(i);
		}
		return bytes;
	}

	public int charWidth(byte b) {
		return font.charWidth(toChar(b));
	}

	public int textWidth(byte[] buf, int len) {
		int w = 0;
		for (int i = 0; i < len; i++) {
			// The width is the sum of the char widths, the same advance that drawBytes uses, so
			// measured and drawn lines agree.
			w += charWidth(buf[i]);
		}
		return w;
	}

	public int stringWidth(String s) {
		byte[] bytes = toBytes(s);
		return textWidth(bytes, bytes.length);
	}

	public void drawString(Graphics g, int x, int y, String s) {
		byte[] bytes = toBytes(s);
		drawBytes(g, x, y, bytes, 0, bytes.length, false, false);
	}

	/**
	 * Draws len bytes from off in the text colour; reversed draws them last byte first, as a line
	 * read backwards holds them. The phone's fonts draw every byte, so no fallback is needed.
	 */
	public void drawBytes(Graphics g, int x, int y, byte[] buf, int off, int len, boolean reversed, boolean fallback) {
		// Font and colour are set on every call because callers share one Graphics.
		g.setFont(font);
		g.setColor(textColor);
		for (int i = 0; i < len; i++) {
			// Reversed reads from the end: with len 3, i = 0 takes off + 2.
			char c = toChar(buf[reversed ? off + len - 1 - i : off + i]);
			g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			x += font.charWidth(c);
		}
	}

	public void drawText(Graphics g, int x, int y, byte[] buf, int off, int len, boolean reversed, boolean fallback) {
		drawBytes(g, x, y, buf, off, len, reversed, fallback);
	}
}
