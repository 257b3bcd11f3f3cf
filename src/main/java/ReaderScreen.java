import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The reader's screen. paint shows the screen buffer; the loop thread shows the pages that the
 * page loader lays out, runs the menus and the slideshow. All state is static, as the menus, the
 * page loader and the status bar read it.
 */
public class ReaderScreen extends Canvas implements Runnable {
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static DirectGraphics directGraphics;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean wideScreen;

	public static int scrollPos;
	public static TBookFile currentFile;
	/** Where the embedded book was left. */
	private static int bookPos;
	public static TPageLoader pageLoader;

	// The settings. barMode: 0 no status bar, 1 at the top, 2 at the bottom.
	public static int barMode = 1;
	public static boolean scrollBarVisible;
	/** A 1-pixel border at the top. */
	public static boolean topBorder;
	public static int lineGap = 1;
	/** One line end reads as a space. */
	public static boolean joinLines = true;
	/** Doubled spaces are skipped. */
	public static boolean skipDoubleSpaces = true;
	/** A word hyphenated across a line end is joined. */
	public static boolean joinHyphenated = true;
	/** Words may be hyphenated after the letters of strings[98]. */
	public static boolean hyphenate = true;
	public static boolean inverted;
	/** A 1-pixel border at the left. */
	public static boolean leftBorder;
	/** A sentence a line. */
	public static boolean sentencePerLine;
	public static boolean justify = true;
	/** Palette indexes of the text, the background and first line band, and the second band. */
	public static int textColor = 0;
	public static int backgroundColor = 15;
	public static int bandColor = 15;
	/** Palette index of the status bar. */
	public static int barColor = 7;
	public static int fontId = 5;
	public static int fontSize;
	public static int viewMode;
	/** The light's level, 1 to 5, or 0 off. */
	public static int lightLevel;
	/** The running slideshow, 1 to 3, or 0. */
	public static int slideNumber;
	/** The slideshows' delays per line, in ms. */
	public static int[] slideDelays = { 200, 400, 800 };
	public static long slideDeadline;
	/** 0 turns pages with a countdown, 1 moves the text a line at a time, 2 turns pages. */
	public static int slideStyle;
	public static boolean fallbackUsed;

	// The state: 1 reading, 2 a page being laid out, 3 a menu, 11 back to reading, 18 and 20 a
	// message held until delayUntil. pendingAction: 1 up, 2 down, 3 and 5 select, 4 back.
	public static int state;
	public static int subState;
	public static int pendingAction;
	public static long delayUntil;
	public static TEvent eventSignal = new TEvent();
	public static boolean settingsChanged;
	public static boolean openFailed;
	/** Lines of the next page moved onto the screen by a slideshow of style 1. */
	private static int movedLines;

	private static final String STORE = "bookmarks";

	public ReaderScreen() {
		// Full-screen mode is set before getWidth and getHeight, so the sizes and the buffer cover
		// the whole screen.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		wideScreen = screenWidth > 128;
		bufferImage = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = bufferImage.getGraphics();
		directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
		// This must come before start, which makes the page font from the fontId and fontSize read
		// here.
		loadBookmarks();
		TMenu.font = new TMyFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The label boxes stand right of the menu's panel, as wide as their longer label.
		TMenu.rightMargin = Math.max(TMenu.font.stringWidth(Common.strings[7]), TMenu.font.stringWidth(Common.strings[8])) + 8;
		TMenu.width = screenWidth - TMenu.rightMargin - 6;
		// The rows run from under the title down to the upper label box.
		TMenu.visibleRows = (screenHeight - 23 - 3 * TMenu.font.height) / (TMenu.font.height + 1);
		TStatusBar.height = TMenu.font.height + 2;
	}

	/**
	 * Makes the page font and the loop thread, and opens the embedded book.
	 */
	public void start() {
		pageLoader = new TPageLoader(screenWidth, screenHeight);
		pageLoader.setFont(TFontManager.loadFont(TFontManager.indexOf(fontId), fontSize, viewMode));
		// loadFont leaves busy set, and keys are dropped until it is cleared here.
		Common.setBusy(false);
		Common.setLightEnabled(lightLevel > 0);
		// The loop starts before openBook, which only sets state 11 and signals; the loop then
		// lays out the first page.
		new Thread(this).start();
		openBook("resource2:res/book");
	}

	protected void paint(Graphics g) {
		g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		// Keys pressed while busy are lost, not queued.
		if (Common.busy) {
			return;
		}
		// Keys 0 to 3 pick a slideshow, and 0 stops it. They count only while reading or while a
		// page is laid out.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM3) {
			if (state == 1 || state == 2) {
				slideNumber = keyCode - KEY_NUM0;
				// The countdown starts from the key press.
				slideDeadline = System.currentTimeMillis() + slideInterval();
				TStatusBar.nextRedrawTime = 0;
			}
		} else if (keyCode == -6) {
			pendingAction = 5;
		} else if (keyCode == -7) {
			pendingAction = 4;
		} else {
			switch (getGameAction(keyCode)) {
			case UP:
			case LEFT:
				pendingAction = 1;
				break;
			case DOWN:
			case RIGHT:
				pendingAction = 2;
				break;
			case FIRE:
				pendingAction = 3;
			}
		}
		// The signal wakes the loop at once rather than at its next 100 ms time-out.
		eventSignal.signal();
	}

	/**
	 * Called by the page loader's worker when it waits for work: a page may be ready.
	 */
	public void sync() {
		eventSignal.signal();
	}

	public void run() {
		// A MIDlet started again in the same VM brings a new screen, whose loop takes over.
		while (ReaderMIDlet.canvas == this) {
			// The wait is at most 100 ms, so slideshow deadlines and the clock are checked even
			// when no key comes.
			eventSignal.waitFor(100);
			switch (state) {
			case 1:
				// Only one action is held. A second key before this pass replaces the first.
				int action = pendingAction;
				if (action == 1) {
					loadPage(false, scrollPos);
				} else if (action == 2) {
					// Mid-way through moving the next page in, the next page is shown whole.
					if (movedLines > 0) {
						pageReady();
					} else {
						loadPage(true, pageLoader.endPositions[pageLoader.currentSlot]);
					}
				} else if (action == 3 || action == 5) {
					TMenu.showMainMenu(0);
				} else if (slideNumber > 0 && System.currentTimeMillis() >= slideDeadline) {
					if (slideStyle == 1) {
						moveLine();
					} else {
						loadPage(true, pageLoader.endPositions[pageLoader.currentSlot]);
					}
				} else {
					TStatusBar.refresh();
				}
				// Cleared only here: a key pressed during layout (state 2) stays pending and acts
				// once the page is shown.
				pendingAction = 0;
				break;
			case 2:
				if (pageLoader.isIdle()) {
					pageReady();
				}
				break;
			case 3:
				TMenu.handleKey();
				break;
			case 11:
				// Pages laid out with the old settings are dropped with the old loader. The font,
				// possibly new from the menus, is carried over.
				pageLoader.stop();
				TMyFont font = pageLoader.font;
				pageLoader = new TPageLoader(screenWidth, screenHeight);
				pageLoader.setFont(font);
				settingsChanged = false;
				loadPage(true, scrollPos);
				break;
			case 18:
			case 20:
				// The message stays until delayUntil, then the options menu comes back at the row
				// that was chosen.
				if (System.currentTimeMillis() > delayUntil) {
					TMenu.showOptionsMenu(TMenu.topIndex + TMenu.selected);
				}
			}
		}
	}

	private static int slideInterval() {
		// No slideshow gives a delay of 0.
		int delay = slideNumber > 0 ? slideDelays[slideNumber - 1] : 0;
		// Style 1 waits the delay for each line; the others wait it for each line of a page.
		// Slideshow 2 (400 ms) with 10 lines gives 4000 ms.
		return slideStyle == 1 ? delay : delay * TPageLoader.linesPerScreen;
	}

	/**
	 * Lays out the page starting (forward) or ending (backward) at pos, or shows it at once when
	 * the page loader holds it already.
	 */
	private static void loadPage(boolean forward, int pos) {
		// startForward and startBackward return false when the loader already holds the page.
		if (forward ? pageLoader.startForward(pos) : pageLoader.startBackward(pos)) {
			state = 2;
		} else {
			pageReady();
		}
	}

	/**
	 * Shows the page in the loader's current slot with the status bar.
	 */
	private static void pageReady() {
		int slot = pageLoader.currentSlot;
		// scrollPos becomes the start of the shown page, also after moving backward.
		scrollPos = pageLoader.startPositions[slot];
		// Reset here so the next "down" lays out a fresh page rather than showing a half-moved
		// one.
		movedLines = 0;
		synchronized (Common.paintLock) {
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			hxshared.drawImage(pageLoader.images[slot], bufferGraphics, 0);
			TStatusBar.drawBar(bufferGraphics, directGraphics);
		}
		Common.flushScreen();
		slideDeadline = System.currentTimeMillis() + slideInterval();
		state = 1;
	}

	/**
	 * Moves the text up one line and brings in the next line of the next page, which is laid out
	 * first; once the whole next page is in, it is the shown page.
	 */
	private static void moveLine() {
		int slot = pageLoader.currentSlot;
		// The next page is laid out only before the first line moves. This thread polls every 20
		// ms until layout is done, so the screen does not change meanwhile.
		if (movedLines == 0 && pageLoader.startForward(pageLoader.endPositions[slot])) {
			while (!pageLoader.isIdle()) {
				eventSignal.waitFor(20);
			}
		}
		int lineHeight = pageLoader.font.height + lineGap;
		// The text starts below a 1-pixel top border and, with the bar at the top, below the bar
		// and its 1-pixel line.
		int top = topBorder ? 1 : 0;
		if (barMode == 1) {
			top += TStatusBar.height + 1;
		}
		int textHeight = TPageLoader.linesPerScreen * lineHeight;
		movedLines++;
		synchronized (Common.paintLock) {
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			// Moves every line but the first up by one line height.
			bufferGraphics.copyArea(0, top + lineHeight, screenWidth, textHeight - lineHeight, 0, top, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawRegion(pageLoader.images[pageLoader.currentSlot], 0, top + (movedLines - 1) * lineHeight, screenWidth, lineHeight,
					0, 0, top + textHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		Common.flushScreen();
		// Once every line is in, pageReady makes the next page current and redraws the status bar.
		if (movedLines == TPageLoader.linesPerScreen) {
			pageReady();
		} else {
			slideDeadline = System.currentTimeMillis() + slideInterval();
		}
	}

	/**
	 * Opens "resource:res/NAME", or the embedded book "resource2:res/NAME" where it was left, and
	 * goes back to reading. A file that is not there shows the main menu with its message.
	 */
	public static void openBook(String name) {
		// Saving first records the embedded book's position while it is still currentFile.
		saveBookmarks();
		try {
			currentFile = new TBookFile(name);
		} catch (IOException e) {
			openFailed = true;
			TMenu.showMainMenu(0);
			return;
		}
		// Only the embedded book goes back to where it was left; every other file opens at 0.
		scrollPos = name.startsWith("resource2:") ? bookPos : 0;
		state = 11;
		subState = 0;
		eventSignal.signal();
	}

	/**
	 * Writes the settings and the book's position to the record store.
	 */
	public static void saveBookmarks() {
		// bookPos changes only while the embedded book is open, so reading the help leaves it
		// alone.
		if (currentFile != null && currentFile.name.startsWith("resource2:")) {
			bookPos = scrollPos;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The order of writes must match the order of reads in loadBookmarks, field for field.
			out.writeInt(fontId);
			out.writeInt(fontSize);
			out.writeBoolean(justify);
			out.writeBoolean(leftBorder);
			out.writeBoolean(topBorder);
			out.writeBoolean(scrollBarVisible);
			out.writeInt(barMode);
			out.writeBoolean(inverted);
			out.writeInt(textColor);
			out.writeInt(backgroundColor);
			out.writeInt(bandColor);
			out.writeInt(barColor);
			for (int i = 0; i < 3; i++) {
				out.writeInt(slideDelays[i]);
			}
			out.writeInt(slideStyle);
			out.writeInt(lightLevel);
			out.writeInt(bookPos);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// There is a single record, id 1: the first save adds it, and later saves overwrite
			// it.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads back what saveBookmarks wrote; an empty store or none leaves the defaults.
	 */
	private static void loadBookmarks() {
		try {
			// Without creating, a missing store throws and all defaults stay. A short record
			// leaves the fields read before its end set and the rest at their defaults.
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			fontId = in.readInt();
			fontSize = in.readInt();
			justify = in.readBoolean();
			leftBorder = in.readBoolean();
			topBorder = in.readBoolean();
			scrollBarVisible = in.readBoolean();
			barMode = in.readInt();
			inverted = in.readBoolean();
			textColor = in.readInt();
			backgroundColor = in.readInt();
			bandColor = in.readInt();
			barColor = in.readInt();
			for (int i = 0; i < 3; i++) {
				slideDelays[i] = in.readInt();
			}
			slideStyle = in.readInt();
			lightLevel = in.readInt();
			bookPos = in.readInt();
		} catch (Exception e) {
			// no bookmarks yet
		}
	}
}
