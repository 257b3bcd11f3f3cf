import java.io.InputStream;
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
		Common.strings = readLines("/res/strings.txt");
		Display display = Display.getDisplay(this);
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
	public static void postToDisplay() {
		ReaderScreen.pageLoader.stop();
		ReaderScreen.saveBookmarks();
		midlet.notifyDestroyed();
	}

	/**
	 * The lines of an 8-bit text resource, one byte a character.
	 */
	private static String[] readLines(String name) {
		Vector lines = new Vector();
		try {
			InputStream in = ReaderMIDlet.class.getResourceAsStream(name);
			StringBuffer line = new StringBuffer();
			for (int b; (b = in.read()) >= 0;) {
				if (b == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (b != '\r') {
					line.append((char) b);
				}
			}
			lines.addElement(line.toString());
			in.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
