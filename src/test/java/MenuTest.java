/*
 * Drives the reader through its menus with simulated key presses and checks the static state of
 * ReaderScreen, TMenu and the page loader after each step. Each test starts from the embedded book
 * just opened. State 3 means a menu is shown, 1 means reading, and 18 or 20 means a message is
 * being held. Font and colour settings are checked on the page loader's font and on the shown page
 * only after going back to reading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	// Items of the main menu and the settings menu.
	private static final int READ = 0, SETTINGS = 1, HELP = 2, BACK_TO_READING = 3;
	private static final int FONT = 0, OPTIONS = 1, SLIDESHOW = 2, LIGHT = 3;

	@Before
	public void readTheBook() {
		Phone.start();
		Phone.open("resource2:res/book");
	}

	@Test
	public void mainMenuOpensHelpAndTheBookAndGoesBackToTheSamePlace() {
		// One page down first, so the saved position is past 0 and a return to the start would
		// show.
		Phone.press(Phone.DOWN);
		int bookPos = ReaderScreen.scrollPos;
		Phone.press(Phone.FIRE);
		assertEquals(3, ReaderScreen.state);
		Phone.choose(BACK_TO_READING);
		assertEquals(1, ReaderScreen.state);
		assertEquals(bookPos, ReaderScreen.scrollPos);

		Phone.press(Phone.FIRE);
		Phone.choose(HELP);
		assertEquals("resource:res/rmhelp.txt", ReaderScreen.currentFile.name);
		// Help opens at 0 but the book comes back at bookPos, because openBook restores bookPos
		// only for names starting with resource2:.
		assertEquals(0, ReaderScreen.scrollPos);
		Phone.press(Phone.DOWN);
		assertTrue(ReaderScreen.scrollPos > 0);

		Phone.press(Phone.FIRE);
		Phone.choose(READ);
		assertEquals("resource2:res/book", ReaderScreen.currentFile.name);
		assertEquals(bookPos, ReaderScreen.scrollPos);
		// The back key goes back to reading too.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, ReaderScreen.state);
		assertEquals(bookPos, ReaderScreen.scrollPos);
	}

	@Test
	public void settingsMenuCyclesTheLightThroughItsLevels() {
		openSettings();
		Phone.choose(LIGHT);
		assertEquals(1, ReaderScreen.lightLevel);
		// Level 1 reaches the light as 1 * 20 = 20 through setLightEnabled.
		assertEquals(20, DeviceControl.lightLevel);
		assertEquals(Common.strings[16] + "1", TMenu.items[LIGHT]);
		// From level 1, five more presses end at 0, the off label.
		Phone.press(Phone.FIRE, 5);
		assertEquals(0, ReaderScreen.lightLevel);
		assertEquals(0, DeviceControl.lightLevel);
		assertEquals(Common.strings[16] + Common.strings[89], TMenu.items[LIGHT]);
	}

	@Test
	public void fontMenuChangesFontSizeAndJustificationOfTheNextPage() {
		TMyFont before = ReaderScreen.pageLoader.font;
		openSettings();
		Phone.choose(FONT);
		Phone.choose(0);
		assertEquals(1, ReaderScreen.fontSize);
		Phone.choose(1);
		assertFalse(ReaderScreen.justify);
		// Mono has id 8 at index 3 of TFontManager.ids, so this chooses row 3 + 3 = 6.
		Phone.choose(3 + TFontManager.indexOf(8));
		assertEquals(8, ReaderScreen.fontId);
		assertEquals(2, ReaderScreen.subState);
		backToReading();
		TMyFont font = ReaderScreen.pageLoader.font;
		// The old font object stays in place until reading resumes.
		assertNotSame(before, font);
		assertEquals(8, font.fontId);
		assertEquals(1, font.fontSize);
		assertFalse(font.justify);
		// Size 1 makes loadFont ask for SIZE_LARGE instead of SIZE_MEDIUM, so the line height
		// grows.
		assertTrue(font.height > before.height);
	}

	@Test
	public void optionsMenuInvertsTheColoursOfTheNextPage() {
		openSettings();
		Phone.choose(OPTIONS);
		Phone.choose(4);
		assertTrue(ReaderScreen.inverted);
		Phone.choose(1);
		assertEquals(2, ReaderScreen.barMode);
		backToReading();
		int text = hxshared.palette[ReaderScreen.textColor];
		// loadFont swaps the colours when inverted, so the background is the palette colour of
		// textColor.
		assertEquals(text, ReaderScreen.pageLoader.font.background);
		// The page's background, under its last line, takes the text colour.
		int[] corner = new int[1];
		// With barMode 2 the bar sits at the bottom, so the pixel read is just above it at the
		// right edge.
		Phone.page().getRGB(corner, 0, 1, ReaderScreen.screenWidth - 1, ReaderScreen.screenHeight - TStatusBar.height - 2, 1, 1);
		assertEquals(text, corner[0] & 0xFFFFFF);
	}

	@Test
	public void slideshowMenuStepsTheDelaysAndTheStyle() {
		openSettings();
		Phone.choose(SLIDESHOW);
		// Starting at 1900, one press steps the delay to 2000 and the next wraps it to 100.
		ReaderScreen.slideDelays[0] = 1900;
		Phone.press(Phone.FIRE);
		assertEquals(2000, ReaderScreen.slideDelays[0]);
		Phone.press(Phone.FIRE);
		assertEquals(100, ReaderScreen.slideDelays[0]);
		assertEquals(Common.strings[80] + 1 + Common.strings[81] + 100, TMenu.items[0]);
		Phone.choose(3);
		assertEquals(1, ReaderScreen.slideStyle);
		Phone.press(Phone.FIRE, 2);
		assertEquals(0, ReaderScreen.slideStyle);
		assertEquals(Common.slideStyleText(), TMenu.items[3]);
	}

	@Test
	public void upAndDownWrapAndPageThroughALongList() {
		int rows = TMenu.visibleRows;
		// Three visible rows for five main-menu items force scrolling: UP from row 0 wraps to item
		// 4, with topIndex 2.
		TMenu.visibleRows = 3;
		try {
			Phone.press(Phone.FIRE);
			Phone.press(Phone.UP);
			assertEquals(4, TMenu.topIndex + TMenu.selected);
			assertEquals(2, TMenu.topIndex);
			Phone.press(Phone.DOWN);
			assertEquals(0, TMenu.topIndex + TMenu.selected);
			Phone.press(Phone.DOWN, 3);
			assertEquals(3, TMenu.topIndex + TMenu.selected);
			assertEquals(2, TMenu.topIndex);
			Phone.press(Phone.UP, 2);
			assertEquals(1, TMenu.topIndex + TMenu.selected);
			assertEquals(0, TMenu.topIndex);
		} finally {
			TMenu.visibleRows = rows;
		}
	}

	@Test
	public void refusalsShowTheirMessageThenTheOptionsMenuAtTheSameRow() {
		openSettings();
		Phone.choose(OPTIONS);
		int font = TFontManager.indexOf(ReaderScreen.fontId);
		TFontManager.invertible[font] = false;
		try {
			assertRefused(4, 18);
		} finally {
			TFontManager.invertible[font] = true;
		}
		int fontId = ReaderScreen.fontId;
		// An id that TFontManager.indexOf does not find.
		ReaderScreen.fontId = 1;
		try {
			assertRefused(5, 20);
		} finally {
			ReaderScreen.fontId = fontId;
		}
		ReaderScreen.inverted = true;
		int band = ReaderScreen.bandColor;
		try {
			assertRefused(7, 20);
			// A refused item leaves its setting unchanged.
			assertEquals(band, ReaderScreen.bandColor);
		} finally {
			ReaderScreen.inverted = false;
		}
	}

	private static void assertRefused(int item, int state) {
		Phone.choose(item);
		assertEquals(state, ReaderScreen.state);
		// The message is held until delayUntil, so the test polls for up to 4 s for the menu's
		// state 3.
		long until = System.currentTimeMillis() + 4000;
		while (ReaderScreen.state != 3 && System.currentTimeMillis() < until) {
			Phone.pause(50);
		}
		assertEquals(6, ReaderScreen.subState);
		// The options menu comes back with the refused row still selected.
		assertEquals(item, TMenu.topIndex + TMenu.selected);
	}

	private static void openSettings() {
		Phone.press(Phone.FIRE);
		Phone.choose(SETTINGS);
	}

	/** Back from a sub-menu of the settings to the main menu, and from it to reading. */
	private static void backToReading() {
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, ReaderScreen.state);
	}
}
