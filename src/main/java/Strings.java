import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of one language, read from a UTF-8 file with a key=value a line; a \n in a value
 * stands for a line break.
 */
public final class Strings {

	private static Hashtable texts = new Hashtable();


	public static void load(String languageId) {
		Hashtable loaded = new Hashtable();
		try {
			InputStream is = Strings.class.getResourceAsStream("/lang_" + languageId + ".txt");
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String text = line.toString();
					int equals = text.indexOf('=');
					// A line with no '=' or with an empty key is skipped. The key is trimmed but
					// the value is not, and the value may be empty.
					if (equals > 0)
						loaded.put(text.substring(0, equals).trim(), lineBreaks(text.substring(equals + 1)));
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The table is swapped only here, so readers never see it half filled. After a failure it
		// holds whatever was read before the failure.
		texts = loaded;
	}


	public static String get(String key) {
		String text = (String) texts.get(key);
		// A missing key shows as the key itself.
		return text != null ? text : key;
	}


	private static String lineBreaks(String text) {
		int at;
		// This matches the two characters backslash and n.
		while ((at = text.indexOf("\\n")) >= 0)
			text = text.substring(0, at) + "\n" + text.substring(at + 2);
		return text;
	}
}
