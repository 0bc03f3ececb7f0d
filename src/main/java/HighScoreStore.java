/*
 * Keeps ten high-score entries and a row of integer settings in memory, and persists them in one
 * RecordStore as alternating key and data records. Every value passes through a key/byte-array
 * cache (recordKeys/recordData). init loads the store into the cache, or writes defaults and saves
 * when no store can be read, then copies cached values into names, scores and settings. Writes go
 * the other way: from the arrays into the cache through putInt/putString, after which saveRecords
 * pushes the whole cache to the store. Integers are stored as four big-endian bytes plus a check
 * byte, and a missing or failing integer reads back as 0.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 *  Persisted high scores and game settings
 */
public final class HighScoreStore {

	private static String storeName = "juland";

	/**
	 * Lowercased keys, parallel by index to recordData; their order matches the record pairs in
	 * the store, which saveRecords relies on when it overwrites pairs by position.
	 */
	private static Vector recordKeys = new Vector();

	private static Vector recordData = new Vector();

	public static int highScoreCount = 10;

	/**
	 * Highest first; writeDefaults pairs each entry with the defaultNames entry at the same index.
	 */
	private static final int[] defaultScores = new int[] { 100000, 90000, 80000, 70000, 60000, 50000, 30000, 20000, 10000, 5000 };

	private static final String[] defaultNames = new String[] { "Ace", "Blip", "Comet", "Dusty", "Echo", "Flux", "Gizmo", "Hopper", "Ion", "Jet" };

	public static String[] namesBuffer = new String[defaultNames.length];

	public static int[] scoreBuffer = new int[defaultNames.length];

	/**
	 * These start as the same arrays as the buffers, so writing names or scores writes the buffers
	 * too; commitBuffers points them back at the buffers.
	 */
	public static String[] names = namesBuffer;

	public static int[] scores = scoreBuffer;

	/**
	 * Set by rankOf to the 1-based place of the last score that qualified.
	 */
	public static int lastRank;
	public static int languageIndex = 0;
	public static String[] languageNames = new String[5];
	public static String[] languageIds = new String[5];


	public static String vibraKey = "Vib";

	public static String soundKey = "Sou";

	public static String c64Key = "C64";

	public static String levelKey = "LVL";

	public static String fuelKey = "FUEL";

	public static String scoreKey = "SCORE";

	public static String gfxKey = "GFX";

	public static String x2Key = "X2";

	public static String x5Key = "X5";

	public static String x10Key = "X10";

	public static String miniKey = "MINI";


	public static int vibraIndex = 0;

	public static int soundIndex = 1;

	public static int c64Index = 2;

	public static int levelIndex = 3;

	public static int fuelIndex = 4;

	public static int scoreIndex = 5;

	public static int gfxIndex = 6;

	public static int x2Index = 7;

	public static int x5Index = 8;

	public static int x10Index = 9;

	public static int miniIndex = 10;

	/**
	 * Order must match the index fields above, because settings[i] is stored under settingKeys[i];
	 * for example, settings[levelIndex] is stored under "LVL".
	 */
	private static final String[] settingKeys = new String[] { vibraKey, soundKey, c64Key, levelKey, fuelKey, scoreKey, gfxKey, x2Key, x5Key, x10Key, miniKey };

	private static final int[] settingDefaults = new int[] { 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, 0 };

	public static int[] settings = new int[] { 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, 0 };


	public static void init() {
		// A false return covers both a missing store and a failed read; in either case the cache
		// is refilled with defaults and written out before any value is read from it.
		if (!loadRecords()) {
			writeDefaults();
			saveRecords();
		}
		loadSettings();
	}


	private static void writeDefaults() {
		for (int i = 0; i < defaultNames.length; i++) {
			for (int j = 0; j < highScoreCount; j++) {
				// Names go under "high" plus the rank and scores under "highi" plus the rank, so
				// "high0" and "highi0" hold the top entry.
				putString(("high" + j), defaultNames[j]);
				putInt(("highi" + j), defaultScores[j]);
			}
		}
		for (int i = 0; i < settingKeys.length; i++) {
			putInt(settingKeys[i], settingDefaults[i]);
		}
	}


	// Reads in settings from storage and assigns them
	private static void loadSettings() {

		// A missing name comes back as null and a missing or corrupt score as 0.
		for (int i = 0; i < highScoreCount; i++) {
			names[i] = readName(("high" + i));
			scores[i] = readSetting(("highi" + i));
		}
		// Miscellaneous settings
		for (int i = 0; i < settings.length; i++) {
			settings[i] = readSetting(settingKeys[i]);
		}
		// Only vibration and level are handed to the game here; the other slots stay only in the
		// settings array.
		if (settings[vibraIndex] == 0) {
			JupiterLander.vibraEnabled = false;
		} else {
			JupiterLander.vibraEnabled = true;
		}
		JupiterLander.gameLevel = settings[levelIndex];
	}


	// Reads respective values from runtime and stores them
	public static void save(boolean bHigh) {
		// true writes just the score table and false just the settings, but both then flush the
		// whole cache, so any earlier unsaved puts are written as well.
		if (bHigh) {
			for (int i = 0; i < highScoreCount; i++) {
				putString(("high" + i), names[i]);
				putInt(("highi" + i), scores[i]);
			}
		} else {
			// Sound and vibration settings
			if (JupiterLander.vibraEnabled) {
				settings[vibraIndex] = 1;
			} else {
				settings[vibraIndex] = 0;
			}
			if (JupiterLander.soundsEnabled) {
				settings[soundIndex] = 1;
			} else {
				settings[soundIndex] = 0;
			}

			for (int i = 0; i < settings.length; i++) {
				putInt(settingKeys[i], settings[i]);
			}
		}
		saveRecords();
	}


	// Introspect on the current set of high scores
	public static boolean isHighScore(int score) {
		// True when the score strictly beats any entry; a tie with the lowest score does not
		// qualify.
		for (int i = 0; i < highScoreCount; i++) {
			if (score > scores[i]) {
				return true;
			}
		}
		return false;
	}


	// Returns the place the new highscore will be
	private static int rankOf(int score) {
		// Scores are kept in descending order, so the first entry beaten gives the place. With the
		// default table, 55000 first beats 50000 at index 5 and ranks 6; a score that beats
		// nothing returns 0.
		for (int i = 0; i < scores.length; i++) {
			if (score > scores[i]) {
				lastRank = i + 1;
				return lastRank;
			}
		}
		return 0;
	}


	public static void commitBuffers() {
		names = namesBuffer;
		scores = scoreBuffer;
	}


	// Inserts a new highscore
	public static boolean addScore(String name, int score) {
		int place;
		if ((place = rankOf(score)) > 0) {
			// The lowest entry is overwritten and an insertion sort restores descending order. For
			// example, 55000 replaces 5000 at index 9, then moves up past 10000, 20000, 30000 and
			// 50000 to land at index 5, which pushes 50000 down to index 6.
			int lowestIdx = 0;
			// Starts above the table's values so the scan finds the smallest entry; on ties the
			// earliest index is kept.
			int lowestScore = 999999999;
			// Find the lowest score
			for (int i = 0; i < scores.length; i++) {
				if (lowestScore > scores[i]) {
					lowestScore = scores[i];
					lowestIdx = i;
				}
			}
			// Replace it at the bottom
			scores[lowestIdx] = score;
			names[lowestIdx] = name;
			// Sort the scores
			for (int i = 1; i < scores.length; i++) {
				int temps = scores[i];
				String tempn = names[i];
				int j = i;
				// The strict comparison keeps equal scores in their existing order.
				while ((j > 0) && (temps > scores[j - 1])) {
					scores[j] = scores[j - 1];
					names[j] = names[j - 1];
					j--;
				}
				scores[j] = temps;
				names[j] = tempn;
			}
			save(true);
			return true;
		}
		return false;
	}


	private static boolean hasStore() {
		String[] stores;
		// listRecordStores returns null when the MIDlet owns no stores.
		if ((stores = RecordStore.listRecordStores()) == null) {
			return false;
		}
		for (int i = 0; i < stores.length; i++) {
			if (storeName.equals(stores[i])) {
				return true;
			}
		}
		return false;
	}


	private static boolean loadRecords() {
		// Checked first because openRecordStore with create=true would otherwise make an empty
		// store and report success with nothing loaded.
		if (!hasStore()) {
			// No store -- return false so default values get written
			return false;
		}
		try {
			RecordStore store;
			int records;
			store = RecordStore.openRecordStore(storeName, true);
			records = store.getNumRecords();
			// Records come in key/data pairs starting at record ID 1: pair i keeps its key at 2i+1
			// and its data at 2i+2, so pair 2 uses IDs 5 and 6. An odd trailing record is ignored.
			for (int i = 0; i < (records >> 1); i++) {
				byte[] k, d;
				k = store.getRecord((i << 1) + 0 + 1);
				d = store.getRecord((i << 1) + 1 + 1);
				// putBytes lowercases each key and appends it, so the cache fills in store order.
				putBytes(new String(k), d);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		return false;
	}


	public static void saveRecords() {
		RecordStore store = null;
		try {
			int records;
			store = RecordStore.openRecordStore(storeName, true);
			records = store.getNumRecords();
			// Existing pairs are overwritten in cache order, then any cache entries beyond them
			// are appended. For example, with 10 records (5 pairs) and 22 cached keys, 5 pairs are
			// rewritten and 17 are added. Any error is swallowed, so a failed save leaves no
			// trace.
			for (int i = 0; i < (records / 2); i++) {
				byte[] k, d;
				k = ((String) recordKeys.elementAt(i)).getBytes();
				d = (byte[]) recordData.elementAt(i);
				store.setRecord((i * 2) + 0 + 1, k, 0, k.length);
				store.setRecord((i * 2) + 1 + 1, d, 0, d.length);
			}
			for (int i = 0; i < recordKeys.size() - (records / 2); i++) {
				byte[] k, d;
				k = ((String) recordKeys.elementAt(i + (records / 2))).getBytes();
				d = (byte[]) recordData.elementAt(i + (records / 2));
				store.addRecord(k, 0, k.length);
				store.addRecord(d, 0, d.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}


	private static byte[] findRecord(String key) {
		// Lookups ignore case because every stored key is lowercased; "Vib" finds the "vib" entry.
		key = key.toLowerCase();
		for (int i = 0; i < recordKeys.size(); i++) {
			String s;
			s = (String) recordKeys.elementAt(i);
			if (s.equals(key)) {
				return (byte[]) recordData.elementAt(i);
			}
		}
		return null;
	}


	private static String readName(String key) {
		byte[] b;
		if ((b = findRecord(key)) != null) {
			return new String(b);
		}
		return null;
	}


	/**
	 *  Parses the stored setting for integrity and returns it
	 */
	private static int readSetting(String key) {
		byte[] b;
		int read[] = { 0, 0, 0, 0, 0 };
		// Each byte is widened to 0..255, then the fifth byte must equal (15 - low nibble of byte
		// 0) + (64 - low nibble of byte 1) + (32 - low nibble of byte 2) + (15 - low nibble of
		// byte 3). A missing key or a mismatch falls through to 0.
		if ((b = findRecord(key)) != null) {
			read[0] = b[0] < 0 ? b[0] + 256 : b[0];
			read[1] = b[1] < 0 ? b[1] + 256 : b[1];
			read[2] = b[2] < 0 ? b[2] + 256 : b[2];
			read[3] = b[3] < 0 ? b[3] + 256 : b[3];
			read[4] = b[4] < 0 ? b[4] + 256 : b[4];
			if (((15 - (read[0] & 0x0F)) + (64 - (read[1] & 0x0F)) + (32 - (read[2] & 0x0F)) + (15 - (read[3] & 0x0F))) == read[4]) {
				// Reassembled big-endian, so bytes FF FF FF FF with check 66 read back as -1.
				return (read[0] << 24) + (read[1] << 16) + (read[2] << 8) + (read[3] << 0);
			}
		}
		return 0;
	}


	private static void putString(String key, String text) {
		putBytes(key, text.getBytes());
	}


	public static void putInt(String key, int value) {
		int b3 = (value >> 24) & 0xFF;
		int b2 = (value >> 16) & 0xFF;
		int b1 = (value >> 8) & 0xFF;
		int b0 = (value >> 0) & 0xFF;
		// The sum always lies between 66 and 126, so it fits in one byte. For example, 5000
		// (0x00001388) gives 15 + 64 + 29 + 7 = 115.
		int check = ((15 - (b3 & 0x0F)) + (64 - (b2 & 0x0F)) + (32 - (b1 & 0x0F)) + (15 - (b0 & 0x0F)));
		byte[] bytes = new byte[] { (byte) b3, (byte) b2, (byte) b1, (byte) b0, (byte) (check & 0xFF) };
		putBytes(key, bytes);
	}


	private static void putBytes(String key, byte[] data) {
		// An existing key gets its data replaced in place, so its slot, and with it its record
		// pair, keeps its position; new keys go to the end.
		key = key.toLowerCase();
		for (int i = 0; i < recordKeys.size(); i++) {
			String s;
			s = (String) recordKeys.elementAt(i);
			if (s.equals(key)) {
				recordData.setElementAt(data, i);
				return;
			}
		}
		recordKeys.addElement(key);
		recordData.addElement(data);
	}


	public static final void resetDefaults() {
		// Scores get reset unconditionally
		for (int i = 0; i < defaultScores.length; i++) {
			names[i] = defaultNames[i];
			scores[i] = defaultScores[i];
		}
		save(true);
		// Starting at soundIndex leaves slot 0 (vibration) untouched while slots 1 and up return
		// to defaults.
		for (int i = soundIndex; i < settings.length; i++) {
			settings[i] = settingDefaults[i];
		}
		save(false);
	}
}
