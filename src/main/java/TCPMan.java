/**
 * Code pages of the 8-bit text. The phone's fonts draw the text's bytes as Latin-1 directly, so
 * no font names a code page and no table is loaded.
 */
public class TCPMan {
	/** Per code page, the byte that each of the bytes 128 to 255 stands for. */
	public static byte[][] mapTables = new byte[0][];

	/**
	 * The text of len bytes at off as a String, one byte a character. A name read backwards
	 * arrives reversed and is turned round. The code page, fallback and marker that other fonts
	 * would need are not used by the phone's fonts.
	 */
	public String decodeText(int codePage, boolean fallback, byte marker, byte[] buf, int off, int len, boolean reversed) {
		// Each byte becomes the char of the same value, 0 to 255, whatever codePage says.
		String text = hxshared.decode(buf, off, len);
		// Reversed text such as "cba" comes back as "abc".
		return reversed ? new StringBuffer(text).reverse().toString() : text;
	}
}
