import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the reader in headless MicroEmulator, once a test JVM, and drives it by its keys.
 */
public class Phone {
	/**
	 * These are the key codes that ReaderMIDlet.canvas.keyPressed is handed here; they are
	 * negative, unlike Canvas.KEY_NUM0 to KEY_NUM9.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int FIRE = -5;
	static final int SOFT_RIGHT = -7;

	static void start() {
		// The emulator starts once per test JVM, so state left by one test carries over to the
		// next.
		if (ReaderMIDlet.canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "ReaderMIDlet" });
		}
		settle();
	}

	static void press(int keyCode) {
		ReaderMIDlet.canvas.keyPressed(keyCode);
		settle();
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** Waits until the screen has taken the key and shows a page or a menu. */
	static void settle() {
		long until = System.currentTimeMillis() + 5000;
		// Gives up silently after five seconds, so a screen that never settles shows up as a
		// failed assertion later on.
		while (System.currentTimeMillis() < until && (ReaderMIDlet.canvas == null || ReaderScreen.pendingAction != 0
				|| ReaderScreen.state == 0 || ReaderScreen.state == 2 || ReaderScreen.state == 11
				|| !ReaderScreen.pageLoader.isIdle() && ReaderScreen.state != 3)) {
			pause(20);
		}
		pause(50);
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the menu's selection down to item index and selects it. */
	static void choose(int index) {
		// The count of presses is capped at the number of items, so an index the selection never
		// reaches still ends with FIRE.
		for (int i = 0; i < TMenu.items.length && TMenu.topIndex + TMenu.selected != index; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Opens a resource as the menus do and waits for its first page. */
	static void open(String name) {
		ReaderScreen.openBook(name);
		settle();
	}

	/** The shown page's image. */
	static Image page() {
		return ReaderScreen.pageLoader.images[slot()];
	}

	static int[] pixels(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	/** The shown page's slot in the page loader. */
	static int slot() {
		return ReaderScreen.pageLoader.currentSlot;
	}

	/** How many pixels of the rows y to y + h of the image have colour rgb. */
	static int count(Image image, int y, int h, int rgb) {
		int[] pixels = new int[image.getWidth() * h];
		image.getRGB(pixels, 0, image.getWidth(), 0, y, image.getWidth(), h);
		int n = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) == rgb) {
				n++;
			}
		}
		return n;
	}
}
