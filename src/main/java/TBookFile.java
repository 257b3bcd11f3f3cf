import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A book or text file from the jar, read one byte at a time in either direction.
 * "resource:res/NAME" names a resource; "resource2:res/NAME" names the embedded book.
 */
public class TBookFile {
	public String name;
	public int size;
	private byte[] data;
	private int pos;

	public TBookFile(String name) throws IOException {
		this.name = name;
		// The part after the first ':' names the jar path, so "resource2:res/book" loads
		// "/res/book".
		InputStream in = TBookFile.class.getResourceAsStream("/" + name.substring(name.indexOf(':') + 1));
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		// The whole resource is held in memory, and reading stops at the first read that gives no
		// bytes.
		while ((n = in.read(chunk)) > 0) {
			out.write(chunk, 0, n);
		}
		in.close();
		data = out.toByteArray();
		size = data.length;
	}

	public int position() {
		return pos;
	}

	public void seek(int newPos) {
		pos = newPos;
	}

	/**
	 * Reads the byte at the position into buf[index] and moves on. False at the end of the file.
	 */
	public boolean readForward(byte[] buf, int index) {
		// This also stops at a position moved past the end by seek.
		if (pos >= size) {
			return false;
		}
		buf[index] = data[pos++];
		return true;
	}

	/**
	 * Reads the byte before the position into buf[index] and moves back. False at the start.
	 */
	public boolean readBackward(byte[] buf, int index) {
		if (pos <= 0) {
			return false;
		}
		buf[index] = data[--pos];
		return true;
	}

	/**
	 * The file is read from memory, so no read blocks and there is nothing to abort.
	 */
	public void abort() {
	}
}
