import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The reader MIDlet: loads the UI text and shows the ReaderScreen with the embedded book.
 */
public class ReaderMIDlet extends MIDlet {
	public static ReaderScreen canvas;
	public static TCPMan tcpMan;
	private static ReaderMIDlet midlet;

	protected void startApp() {
		// startApp comes again after a pause: the screen is already there.
		if (midlet == this) {
			return;
		}
		midlet = this;
		tcpMan = new TCPMan();
		// The strings must be read before the ReaderScreen is made, because its constructor
		// measures strings[7] and strings[8].
		Common.strings = readLines("resource:res/strings.txt");
		Display display = Display.getDisplay(this);
		// This is read before the screen exists; flushArea checks it whenever the status bar is
		// coloured.
		Common.colorDisplay = display.isColor();
		canvas = new ReaderScreen();
		display.setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Leaves the program: the page loader stops, the settings and the position are saved.
	 */
	public static void exit() {
		ReaderScreen.pageLoader.stop();
		// saveBookmarks notes scrollPos as the book's position only while the embedded book is
		// open.
		ReaderScreen.saveBookmarks();
		midlet.notifyDestroyed();
	}

	/**
	 * The lines of an 8-bit text resource, one byte a character.
	 */
	private static String[] readLines(String name) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		byte[] b = new byte[1];
		try {
			TBookFile file = new TBookFile(name);
			while (file.readForward(b, 0)) {
				if (b[0] == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (b[0] != '\r') {
					// The & 0xff keeps bytes 128 to 255 as chars 128 to 255 rather than negative
					// values. Dropping '\r' makes CRLF and LF files read alike.
					line.append((char) (b[0] & 0xff));
				}
			}
		} catch (java.io.IOException e) {
			// A failed read keeps the lines read so far.
			e.printStackTrace();
		}
		// A last line without '\n' is kept. A file that ends in '\n' gives an empty final entry.
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
