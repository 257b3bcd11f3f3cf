import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheFirstPageOfTheBook() {
		Phone.start();
		assertEquals(1, ReaderScreen.state);
		assertEquals(0, ReaderScreen.pageLoader.startPositions[Phone.slot()]);
		int end = ReaderScreen.pageLoader.endPositions[Phone.slot()];
		assertTrue("page ends inside the book: " + end, end > 0 && end < ReaderScreen.currentFile.size);
		// Black text on the white page, and the page is on the screen under the status bar.
		assertTrue(Phone.count(ReaderScreen.pageLoader.images[Phone.slot()], 0, ReaderScreen.screenHeight, 0x000000) > 500);
		int top = TStatusBar.height + 1;
		assertTrue(Phone.count(ReaderScreen.bufferImage, top, ReaderScreen.screenHeight - top, 0x000000) > 500);
	}
}
