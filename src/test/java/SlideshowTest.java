/*
 * Checks the status bar's position text, colour and placement, and slideshows started and stopped
 * by number keys. Each test first resets slideNumber to 0 so that no slideshow carries over from
 * an earlier test, then opens res/book. Tests that change ReaderScreen's static settings restore
 * them in finally blocks, because the emulator and these fields persist from test to test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SlideshowTest {
	@Before
	public void readTheBook() {
		Phone.start();
		ReaderScreen.slideNumber = 0;
		Phone.open("resource:res/book");
	}

	@Test
	public void statusBarShowsThePositionInItsColourAtTheTopOrTheBottom() {
		Phone.press(Phone.DOWN, 2);
		// For example, scrollPos 300 and size 1000 give 1 + 300 / 128 = 3 and 1 + 1000 / 128 = 8,
		// so "3/8".
		String position = (1 + ReaderScreen.scrollPos / 128) + "/" + (1 + ReaderScreen.currentFile.size / 128);
		assertBarShows(position, 0);
		ReaderScreen.barMode = 2;
		try {
			ReaderScreen.pageLoader.setFont(null);
			Phone.open("resource:res/book");
			// In bar mode 2 the bar is expected at the bottom of the screen, showing page 1 of the
			// reopened book.
			assertBarShows("1/" + (1 + ReaderScreen.currentFile.size / 128), ReaderScreen.screenHeight - TStatusBar.height);
		} finally {
			ReaderScreen.barMode = 1;
			ReaderScreen.pageLoader.setFont(null);
		}
	}

	@Test
	public void aSlideshowTurnsThePagesByItselfUntilStopped() {
		// A short delay for the first slideshow so that NUM1 turns a page well within the three
		// seconds the loop waits.
		ReaderScreen.slideDelays[0] = 10;
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(1, ReaderScreen.slideNumber);
		long until = System.currentTimeMillis() + 3000;
		while (ReaderScreen.scrollPos == 0 && System.currentTimeMillis() < until) {
			Phone.pause(20);
		}
		assertTrue(ReaderScreen.scrollPos > 0);
		Phone.press(Canvas.KEY_NUM0);
		assertEquals(0, ReaderScreen.slideNumber);
		int stopped = ReaderScreen.scrollPos;
		// No page turn may happen during this pause once NUM0 has stopped the show.
		Phone.pause(500);
		assertEquals(stopped, ReaderScreen.scrollPos);
		// Opening a menu stops it as well.
		Phone.press(Canvas.KEY_NUM1);
		Phone.press(Phone.FIRE);
		assertEquals(0, ReaderScreen.slideNumber);
	}

	@Test
	public void styleOneMovesTheTextUpOneLine() {
		ReaderScreen.slideStyle = 1;
		ReaderScreen.slideDelays[1] = 400;
		try {
			int lineHeight = ReaderScreen.pageLoader.font.height + ReaderScreen.lineGap;
			int top = TStatusBar.height + 1;
			int textHeight = TPageLoader.linesPerScreen * lineHeight;
			// The rows from the second text line down, which a one-line move must bring to the top
			// of the text area.
			int[] before = rows(top + lineHeight, textHeight - lineHeight);
			Phone.press(Canvas.KEY_NUM2);
			int[] moved = rows(top, textHeight - lineHeight);
			long until = System.currentTimeMillis() + 3000;
			// Waits, for up to three seconds, until the top rows differ from how they looked
			// straight after the key press.
			while (java.util.Arrays.equals(moved, rows(top, textHeight - lineHeight)) && System.currentTimeMillis() < until) {
				Phone.pause(10);
			}
			Phone.pause(50);
			assertArrayEquals(before, rows(top, textHeight - lineHeight));
			// The move shifts the lines without turning the page, so scrollPos stays 0.
			assertEquals(0, ReaderScreen.scrollPos);
		} finally {
			// Stops the slideshow so that later tests start without one.
			ReaderScreen.slideNumber = 0;
			ReaderScreen.slideStyle = 0;
		}
	}

	private static int[] rows(int y, int h) {
		int[] pixels = new int[ReaderScreen.screenWidth * h];
		ReaderScreen.bufferImage.getRGB(pixels, 0, ReaderScreen.screenWidth, 0, y, ReaderScreen.screenWidth, h);
		return pixels;
	}

	/** The bar at y holds the text's black pixels where the font draws them, on its colour. */
	private static void assertBarShows(String text, int y) {
		// One column wider than the text, because the reference draws it at x = 1.
		int w = TMenu.font.stringWidth(text) + 1;
		Image expected = Image.createImage(w, TStatusBar.height);
		TMenu.font.drawString(expected.getGraphics(), 1, 1, text);
		int[] want = new int[w * TStatusBar.height];
		expected.getRGB(want, 0, w, 0, 0, w, TStatusBar.height);
		int[] got = new int[w * TStatusBar.height];
		ReaderScreen.bufferImage.getRGB(got, 0, w, 0, y, w, TStatusBar.height);
		for (int i = 0; i < want.length; i++) {
			// Only black against non-black is compared, since the bar's colour differs from the
			// reference image's background.
			assertEquals("pixel " + i, (want[i] & 0xFFFFFF) == 0, (got[i] & 0xFFFFFF) == 0);
		}
		int[] bar = new int[1];
		// Samples the middle of the bar's bottom row, where the bar colour is expected.
		ReaderScreen.bufferImage.getRGB(bar, 0, 1, ReaderScreen.screenWidth / 2, y + TStatusBar.height - 1, 1, 1);
		assertEquals(hxshared.palette[ReaderScreen.barColor], bar[0] & 0xFFFFFF);
	}
}
