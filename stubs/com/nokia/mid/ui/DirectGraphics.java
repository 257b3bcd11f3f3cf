/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It holds only the
 * pixel access that the reader calls; DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
	int TYPE_INT_888_RGB = 888;

	void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
