import javax.microedition.lcdui.Font;

/**
 * The page fonts: the phone's own fonts, ids 5 to 8.
 */
public class TFontManager {
	public static int[] ids = { 5, 6, 7, 8 };
	public static int count = ids.length;
	public static String[] fileNames = { "Plain", "Bold", "Italic", "Mono" };
	public static boolean[] invertible = { true, true, true, true };
	private static final int[] faces = { Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL, Font.FACE_MONOSPACE };
	private static final int[] styles = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_PLAIN };

	public static int indexOf(int id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		// loadFont with this -1 would throw ArrayIndexOutOfBoundsException.
		return -1;
	}

	/**
	 * Makes the font at index in the size (0 medium, 1 large) and the colours that the settings
	 * give; keys wait while it is made.
	 */
	public static TMyFont loadFont(int index, int fontSize, int viewMode) {
		// busy stays set after return; the caller must clear it, as start does.
		Common.setBusy(true);
		// Any fontSize other than 0 gives the large size.
		TMyFont f = new TMyFont(Font.getFont(faces[index], styles[index], fontSize != 0 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM));
		f.fontId = ids[index];
		f.fontSize = fontSize;
		f.viewMode = viewMode;
		f.inverted = ReaderScreen.inverted;
		f.justify = ReaderScreen.justify;
		// Inverted colours swap the text and the background.
		int text = hxshared.palette[ReaderScreen.textColor];
		int back = hxshared.palette[ReaderScreen.backgroundColor];
		// textColor 0 and backgroundColor 15, inverted, give white text on black.
		f.textColor = f.inverted ? back : text;
		f.background = f.inverted ? text : back;
		return f;
	}
}
