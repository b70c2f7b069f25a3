/*
 * Loads game resources by a packed id: the high 16 bits pick a pak file and the low 16 bits pick
 * an entry, with pak 0 meaning a standalone numbered .res file. Only one pak is cached at a time,
 * and switching paks reads every entry of the new one into memory. Name lookups hash the name and
 * search only the pak that is currently open.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class PakArchive {
	private static DataInputStream reader;
	private static int[] entryIds;

	private static byte[][] entries;
	private static int currentPak = -1;

	/**
	 * For example, id 0x00030005 reads entry 5 of 3.pak, and id 5 reads 5.res with its first four
	 * bytes skipped. Any failure yields null.
	 */
	public static byte[] getEntry(int id) {
		if (id == -1) {
			return null;
		}
		GameCanvas2.updateLoading();
		int entryIndex = id & 65535;
		int pakIndex = id >> 16 & 65535;
		byte[] bytes = null;
		try {
			if (pakIndex == 0) {
				return readResourceBytes(new StringBuffer(String.valueOf(entryIndex)).append(".res").toString(), true);
			}
			if (currentPak != pakIndex) {
				openPak(pakIndex);
			}
			return entries[entryIndex];
		} catch (Exception e) {
			return bytes;
		}
	}

	public static byte[] loadByName(String name) {
		int index;
		// This only finds names in whichever pak is already open; otherwise findIndex gives -1,
		// which getEntry turns into null.
		if ((index = findIndex(name.hashCode())) != -1) {
			byte[] bytes;
			return bytes = getEntry(index);
		}
		return null;
	}

	public static InputStream openResource(String name) {
		try {
			GameCanvas2.updateLoading();
			// The first four bytes of a plain resource are skipped, as readResourceBytes does with
			// skipHeader. If the resource is missing, the code falls back to the pak lookup by
			// name.
			InputStream resourceAsStream;
			(resourceAsStream = ((Object) GameCanvas2.midlet).getClass()
					.getResourceAsStream(new StringBuffer("/").append(name).toString())).skip(4L);
			return resourceAsStream;
		} catch (Exception e) {
			try {
				return new ByteArrayInputStream(loadByName(name));
			} catch (Exception ex) {
				Exception rethrow = ex;
				throw ex;
			}
		}
	}

	public static int findIndex(int id) {
		if (currentPak == -1) {
			return -1;
		}
		for (int i = 0; i < entryIds.length; i++) {
			if (entryIds[i] == id) {
				return currentPak << 16 | i;
			}
		}
		return -1;
	}

	public static byte[] readFile(String name) {
		return readResourceBytes(name, false);
	}

	private static byte[] readResourceBytes(String name, boolean skipHeader) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			InputStream resourceAsStream = ((Object) GameCanvas2.midlet).getClass()
					.getResourceAsStream(new StringBuffer("/").append(name).toString());
			if (skipHeader) {
				resourceAsStream.skip(4L);
			}
			int read;
			while ((read = resourceAsStream.read()) != -1) {
				stream.write(read);
			}
			resourceAsStream.close();
			return stream.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static void openPak(int pakId) {
		if (currentPak != -1) {
			currentPak = -1;
			entryIds = null;
			entries = null;
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
			} catch (Exception e) {
			}
		}
		currentPak = pakId;
		reader = new DataInputStream(
				((Object) GameCanvas2.midlet).getClass().getResourceAsStream("/" + pakId + ".pak"));
		try {
			short count;
			// Header layout: a short count, then for each entry an int id, an int offset and an
			// int length. The entry bytes are then read back to back in table order.
			int[] offsets = new int[count = reader.readShort()];
			int[] lengths = new int[count];
			entryIds = new int[count];
			for (int i = 0; i < count; i++) {
				entryIds[i] = reader.readInt();
				offsets[i] = reader.readInt();
				lengths[i] = reader.readInt();
			}
			entries = new byte[count][];
			for (int i = 0; i < count; i++) {
				entries[i] = new byte[lengths[i]];
				reader.readFully(entries[i]);
			}
			reader.close();
		} catch (Exception e) {
		}
	}
}
