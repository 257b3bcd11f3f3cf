import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/** The record store is kept in files under a home of its own, so that a second start finds it. */
public class BookmarksTest {
	private static final File HOME = new File("target/rms-home");

	@Before
	public void emptyTheStore() {
		// The file record store lives under user.home, and deleting HOME before each test gives an
		// empty store.
		System.setProperty("user.home", HOME.getAbsolutePath());
		delete(HOME);
	}

	@Test
	public void anEmptyStoreGivesTheDefaults() {
		startAnew();
		assertEquals(0, ReaderScreen.scrollPos);
		assertEquals(5, ReaderScreen.pageLoader.font.fontId);
		assertEquals(1, ReaderScreen.barMode);
		assertEquals(200, ReaderScreen.slideDelays[0]);
	}

	@Test
	public void settingsAndPositionComeBackAtTheNextStart() {
		startAnew();
		Phone.press(Phone.DOWN, 2);
		int pos = ReaderScreen.scrollPos;
		// Two pages down leaves position 0, so a restored 0 cannot pass for the saved value.
		assertTrue(pos > 0);
		// The font Mono, then out through the main menu's last item.
		Phone.press(Phone.FIRE);
		Phone.choose(1);
		Phone.choose(0);
		// The font items start at 3, in the order of TFontManager.ids.
		Phone.choose(3 + TFontManager.indexOf(8));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose(4);

		// What a new VM would hold, then a new start.
		ReaderScreen.fontId = 5;
		ReaderScreen.scrollPos = 0;
		ReaderScreen.currentFile = null;
		startAnew();
		assertEquals(pos, ReaderScreen.scrollPos);
		assertEquals(8, ReaderScreen.fontId);
		assertEquals(8, ReaderScreen.pageLoader.font.fontId);
	}

	private static void startAnew() {
		// State 0 matches no case in run, so the loop idles until openBook sets 11.
		ReaderScreen.state = 0;
		Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "ReaderMIDlet" });
		Phone.settle();
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
}
