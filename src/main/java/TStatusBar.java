/*
 * Draws a one-row status strip at the top of the screen (barMode 1) or the bottom (barMode 2), and
 * nothing when barMode is 0. refresh redraws it into the shared screen buffer under
 * Common.paintLock once nextRedrawTime has passed and then flushes the screen, while drawBar draws
 * it at once into the graphics it is given. Each draw pushes nextRedrawTime 950 ms ahead.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class TStatusBar {
	public static int height;
	public static long nextRedrawTime = System.currentTimeMillis();

	private static final void drawBarAt(Graphics g, DirectGraphics dg, int y) {
		// w is the character step used to place items (5 on wide screens, 4 otherwise), and bh is
		// the countdown line's offset from the top of the bar.
		int w = 5;
		int bh = 4;
		g.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
		g.setGrayScale(255);
		g.fillRect(0, y, ReaderScreen.screenWidth, height);
		g.setGrayScale(0);
		if (!ReaderScreen.wideScreen) {
			w--;
			bh--;
		}

		if (ReaderScreen.slideNumber > 0) {
			int baseX = 2 + 10 * w;
			int interval = TPageLoader.linesPerScreen * ReaderScreen.slideDelays[ReaderScreen.slideNumber - 1];
			long remain = ReaderScreen.slideDeadline - System.currentTimeMillis();
			// The countdown line shrinks as the deadline nears and is capped at 29 pixels: 3000 ms
			// left of a 6000 ms interval gives 14.
			int progressW = (int) (29 * remain / interval);
			if (progressW > 29) {
				progressW = 29;
			}
			if (ReaderScreen.slideStyle == 0) {
				g.drawLine(baseX + progressW, y + bh, baseX, y + bh);
			}
			TMenu.font.drawString(g, 2 + 9 * w, y + 1, Integer.toString(ReaderScreen.slideNumber));
		}

		// Position and total are shown in 128-byte units counted from 1, so a 1000-byte file shows
		// a total of 8.
		TMenu.font.drawString(g, 1, y + 1, "" + (1 + ReaderScreen.scrollPos / 128) + "/" + (1 + ReaderScreen.currentFile.size / 128));

		TMenu.font.drawString(g, ReaderScreen.screenWidth - 6 * w - 4, y + 1,
				Common.clockText());
		nextRedrawTime = System.currentTimeMillis() + 950;
		if (!ReaderScreen.inverted) {
            hxshared.flushArea(0, y, ReaderScreen.screenWidth, height, g, dg);
		}
	}

	public static final void refresh() {
		if (nextRedrawTime < System.currentTimeMillis() && ReaderScreen.barMode != 0) {
			if (ReaderScreen.barMode == 1) {
				synchronized (Common.paintLock) {
                    drawBarAt(ReaderScreen.bufferGraphics, ReaderScreen.directGraphics, 0);
				}
			} else {
				synchronized (Common.paintLock) {
                    drawBarAt(ReaderScreen.bufferGraphics, ReaderScreen.directGraphics, ReaderScreen.screenHeight - height);
				}
			}
			Common.flushScreen();
		}
	}

	public static final void drawBar(Graphics g, DirectGraphics dg) {
		if (ReaderScreen.barMode == 0) {
			return;
		}
		g.setClip(0, 0, ReaderScreen.screenWidth, ReaderScreen.screenHeight);
		if (ReaderScreen.barMode == 1) {
			drawBarAt(g, dg, 0);
		} else {
			drawBarAt(g, dg, ReaderScreen.screenHeight - height);
		}
	}

	public static final String getLabel() {
		if (ReaderScreen.barMode == 1) {
			return Common.strings[45] + Common.strings[92];
		} else if (ReaderScreen.barMode == 2) {
			return Common.strings[45] + Common.strings[93];
		} else {
			return Common.strings[45] + Common.strings[10];
		}
	}
}
