import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a pak file: big-endian, a short entry count, then per entry a short frame count, each
 * frame's short width and short height, an int length and that many bytes of one PNG holding the
 * frames side by side, left to right.
 */
public final class PakLoader {

	private byte[] data;

	private int[] entryOffsets;


	public void open(String path, boolean countsTowardLoading) throws IOException {
		InputStream is = getClass().getResourceAsStream(path);
		if (is == null)
			throw new IOException("missing " + path);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream. Since the buffer is never empty, 0 does
			// not occur.
			while ((n = is.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			data = bytes.toByteArray();
		} finally {
			is.close();
		}

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The count is a signed short, so above 32767 it reads negative.
		entryOffsets = new int[in.readShort()];
		int offset = 2;
		for (int i = 0; i < entryOffsets.length; i++) {
			entryOffsets[i] = offset;
			int frames = in.readShort();
			in.skipBytes(frames * 4);
			int length = in.readInt();
			in.skipBytes(length);
			// An entry with 3 frames and a 1000 byte PNG takes 2 + 12 + 4 + 1000 = 1018 bytes.
			offset += 2 + frames * 4 + 4 + length;
		}

		if (countsTowardLoading)
			GameCanvas.loadProgress++;
	}


	// The stream of one entry, read by the Sprite constructor
	public DataInputStream load(int entry) {
		// The stream runs from the entry to the end of the data. Sprite reads only its own entry.
		return new DataInputStream(new ByteArrayInputStream(data, entryOffsets[entry], data.length - entryOffsets[entry]));
	}


	/**
	 * load must not be called after close, as both arrays are gone.
	 */
	public void close() {
		data = null;
		entryOffsets = null;
	}
}
