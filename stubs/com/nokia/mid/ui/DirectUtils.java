/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics reads
 * pixels from the image behind a Graphics (MicroEmulator's image Graphics returns it from a public
 * getImage()) and writes them back through Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width,
					int height, int format) {
				try {
					// Looked up by reflection on every call; a Graphics with no public getImage()
					// ends in IllegalStateException.
					Image image = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
					image.getRGB(pixels, offset, scanlength, x, y, width, height);
				} catch (Exception e) {
					throw new IllegalStateException("no image behind this Graphics: " + e);
				}
			}

			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				// manipulation and format are ignored here; the Nokia API flips or rotates by
				// manipulation, but this stub draws the pixels as given.
				g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
			}
		};
	}
}
