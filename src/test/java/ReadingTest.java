/*
 * Drives the reader through Phone and checks page turning, hyphen joining, justification, image
 * placement and failed opens against the rendered page images and the loader's byte positions.
 * Before each test the book res/book is opened at its first page. ReaderScreen's fields are static
 * and the emulator is started only once, so state persists from test to test; tests that switch a
 * flag off put it back in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ReadingTest {
	/** The lamp's yellow in res/lamp.png. */
	private static final int LAMP = 0xFFC800;

	@Before
	public void openTheBook() {
		Phone.start();
		Phone.open("resource:res/book");
	}

	@Test
	public void nextAndPreviousPageByKey() {
		// The end position of the first page's slot is the byte offset where that page stops, and
		// DOWN must start the next page exactly there.
		int firstEnd = ReaderScreen.pageLoader.endPositions[Phone.slot()];
		Phone.press(Phone.DOWN);
		assertEquals(firstEnd, ReaderScreen.scrollPos);
		// The backward page from the second page reaches byte 0 and is laid out forwards again.
		Phone.press(Phone.UP);
		assertEquals(0, ReaderScreen.scrollPos);
		// Laid out forwards again from 0, the first page ends at the same offset as before.
		assertEquals(firstEnd, ReaderScreen.pageLoader.endPositions[Phone.slot()]);
		Phone.press(Phone.DOWN, 3);
		int shown = ReaderScreen.scrollPos;
		Phone.press(Phone.UP);
		// Going back lays out a page that ends exactly where the shown page started and starts
		// strictly between 0 and there.
		assertEquals(shown, ReaderScreen.pageLoader.endPositions[Phone.slot()]);
		assertTrue(ReaderScreen.scrollPos > 0 && ReaderScreen.scrollPos < shown);
		// Past the last page comes the EOF page, which the next key keeps.
		Phone.press(Phone.DOWN, 20);
		assertEquals(ReaderScreen.currentFile.size, ReaderScreen.scrollPos);
	}

	@Test
	public void aWordHyphenatedAcrossALineEndIsJoinedOnlyWhenAsked() {
		// With joining on, the file with a hyphenated line end must render pixel for pixel like
		// the file with the whole word.
		Phone.open("resource:res/whole.txt");
		int[] whole = Phone.pixels(Phone.page());
		Phone.open("resource:res/joined.txt");
		assertArrayEquals(whole, Phone.pixels(Phone.page()));
		ReaderScreen.joinHyphenated = false;
		try {
			Phone.open("resource:res/joined.txt");
			assertFalse(Arrays.equals(whole, Phone.pixels(Phone.page())));
		} finally {
			// Restored here so that a failed assertion cannot leave joining off for later tests.
			ReaderScreen.joinHyphenated = true;
		}
	}

	@Test
	public void justificationWidensALine() {
		Phone.open("resource:res/words.txt");
		int justified = rightmostTextOfFirstLine();
		ReaderScreen.justify = false;
		try {
			Phone.open("resource:res/words.txt");
			int ragged = rightmostTextOfFirstLine();
			assertTrue(justified + " > " + ragged, justified > ragged);
			// The justified line must reach within one space width plus two pixels of the screen's
			// right edge.
			assertTrue(justified >= ReaderScreen.screenWidth - ReaderScreen.pageLoader.font.charWidth((byte) ' ') - 2);
		} finally {
			ReaderScreen.justify = true;
		}
	}

	@Test
	public void anImageIsShownBothWaysAndMovesToTheNextPageWhenItDoesNotFit() {
		Phone.open("resource:res/image.txt");
		assertEquals(0, Phone.count(Phone.page(), 0, ReaderScreen.screenHeight, LAMP));
		// The image does not fit on the first page, so that page ends at the marker byte and the
		// image comes on the next page.
		assertEquals(indexOfMarker("image.txt"), ReaderScreen.pageLoader.endPositions[Phone.slot()]);
		Phone.press(Phone.DOWN);
		assertTrue(Phone.count(Phone.page(), 0, ReaderScreen.screenHeight, LAMP) > 0);

		// In the book, the page after the image's page, read backwards, holds the image again.
		Phone.open("resource:res/book");
		// Steps forwards until a page shows lamp pixels.
		while (Phone.count(Phone.page(), 0, ReaderScreen.screenHeight, LAMP) == 0) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		assertTrue(Phone.count(Phone.page(), 0, ReaderScreen.screenHeight, LAMP) > 0);
	}

	@Test
	public void anImageNameEndsAtTheEndOfTheFileAndAMissingImageFailsOnlyItsPage() {
		Phone.open("resource:res/unclosed.txt");
		assertTrue(Phone.count(Phone.page(), 0, ReaderScreen.screenHeight, LAMP) > 0);
		Phone.open("resource:res/noimage.txt");
		assertTrue(ReaderScreen.pageLoader.isIdle());
		// A missing image leaves the loader idle, with -1 as the end position of the failed page's
		// slot.
		assertEquals(-1, ReaderScreen.pageLoader.endPositions[Phone.slot()]);
		Phone.open("resource:res/image.txt");
		// A later good file opens normally after the failed one.
		assertEquals(indexOfMarker("image.txt"), ReaderScreen.pageLoader.endPositions[Phone.slot()]);
	}

	@Test
	public void aMissingResourceShowsTheMainMenuWithItsMessageOnce() {
		TBookFile book = ReaderScreen.currentFile;
		Phone.open("resource:res/missing");
		// The test expects state 3 with subState 0, openFailed cleared and the book that was open
		// before still current.
		assertEquals(3, ReaderScreen.state);
		assertEquals(0, ReaderScreen.subState);
		assertFalse(ReaderScreen.openFailed);
		assertEquals(book, ReaderScreen.currentFile);
	}

	private static int indexOfMarker(String name) {
		byte[] b = new byte[1];
		try {
			TBookFile file = new TBookFile("resource:res/" + name);
			// Reads a byte at a time until it reads a byte of value 1; by then the position is one
			// past that byte, hence the -1.
			while (file.readForward(b, 0) && b[0] != 1) {
			}
			return file.position() - 1;
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static int rightmostTextOfFirstLine() {
		int top = TStatusBar.height + 1;
		int width = ReaderScreen.screenWidth;
		int[] pixels = new int[width * ReaderScreen.pageLoader.font.height];
		Phone.page().getRGB(pixels, 0, width, 0, top, width, ReaderScreen.pageLoader.font.height);
		int right = -1;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
				// i % width is the pixel's column, so right ends as the largest column of any
				// non-white pixel, or -1 if the band is all white.
				right = Math.max(right, i % width);
			}
		}
		return right;
	}
}
