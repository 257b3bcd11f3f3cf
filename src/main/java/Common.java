import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The UI text and the screen helpers that the menus, the status bar and the pages share.
 */
public class Common {
	/** The UI text: index = line of res/strings.txt. */
	public static String[] strings;
	/** Guards drawing into the screen buffer. */
	public static final Object paintLock = new Object();
	public static boolean colorDisplay;
	/** Keys are dropped while a font is made. */
	public static boolean busy;

	/**
	 * Readies the screen for a menu or a settings change: a running slideshow stops.
	 */
	public static void prepare() {
		// run turns pages only while slideNumber is above 0, so setting it to 0 stops the
		// slideshow.
		ReaderScreen.slideNumber = 0;
	}

	public static void setBusy(boolean on) {
		busy = on;
	}

	/**
	 * Draws the message in a box in the middle of the screen; '|' splits it into lines.
	 */
	public static void showMessage(String text) {
		TMyFont font = TMenu.font;
		Vector lines = new Vector();
		int start = 0;
		// Splits on every '|'. "a|b" gives "a" and "b", and a trailing '|' gives an empty last
		// line. Text with no '|' stays one line.
		for (int end; (end = text.indexOf('|', start)) >= 0; start = end + 1) {
			lines.addElement(text.substring(start, end));
		}
		lines.addElement(text.substring(start));
		int w = 0;
		for (int i = 0; i < lines.size(); i++) {
			w = Math.max(w, font.stringWidth((String) lines.elementAt(i)));
		}
		// This leaves 4 pixels of margin at each side of the widest line.
		w += 8;
		// Each line takes font.height + 1 pixels, plus 3 above and 3 below. Two lines of height 10
		// give 2 * 11 + 6 = 28.
		int h = lines.size() * (font.height + 1) + 6;
		int x = (ReaderScreen.screenWidth - w) / 2;
		int y = (ReaderScreen.screenHeight - h) / 2;
		synchronized (paintLock) {
			Graphics g = ReaderScreen.bufferGraphics;
			g.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
			g.setGrayScale(255);
			g.fillRect(x, y, w, h);
			g.setGrayScale(0);
			g.drawRect(x, y, w - 1, h - 1);
			for (int i = 0; i < lines.size(); i++) {
				font.drawString(g, x + 4, y + 3 + i * (font.height + 1), (String) lines.elementAt(i));
			}
		}
		flushScreen();
	}

	public static void flushScreen() {
		ReaderMIDlet.canvas.repaint();
	}

	public static void repaint(int x, int y, int w, int h) {
		ReaderMIDlet.canvas.repaint(x, y, w, h);
	}

	public static String onOffLabel(String label, boolean on) {
		return label + ": " + (on ? strings[9] : strings[10]);
	}

	public static String slideStyleText() {
		// slideStyle 0, 1 or 2 picks strings[85], strings[86] or strings[87].
		return strings[84] + strings[85 + ReaderScreen.slideStyle];
	}

	/** Hours and minutes, as 9:05. */
	public static String clockText() {
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.MINUTE);
		// Minutes under 10 get a leading zero, so the result is 9:05 and not 9:5. The hour is
		// never padded.
		return now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
	}

	/**
	 * Hands lightLevel to the light: levels 1 to 5 light it at 20 to 100, off darkens it.
	 */
	public static void setLightEnabled(boolean on) {
		// Level 3, for example, gives 60.
		TLightController.getInstance().setLevel(on ? ReaderScreen.lightLevel * 20 : 0);
	}

	/** The scroll bar's track: light on a light page, dark on an inverted one. */
	public static int scrollTrackGray() {
		return ReaderScreen.inverted ? 64 : 192;
	}

	/** The scroll bar's thumb, in the text's shade. */
	public static int scrollThumbGray() {
		return ReaderScreen.inverted ? 255 : 0;
	}
}
