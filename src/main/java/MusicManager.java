/*
 * Static front end over one shared MidiPlayer that holds nine MIDI files. Constructing an instance
 * loads all of them and marks the class initialized. Play requests preload a track and start it
 * once or with a loop count of 255, and the boost checks compare currentTrack with indexes 5 and 6
 * of trackFiles.
 */
import javax.microedition.media.Player;

public final class MusicManager {

	private final static String[] trackFiles = { "02_Org_GetReady.mid", "03_Org_GoodLanding.mid", "01_Org_BadLanding.mid", "04_Title.mid", "05_Explosion.mid", "06_Boost_side.mid",
			"07_Boost_Large.mid", "08_new_GetReady.mid", "09_new_GoodLanding.mid" };

	/**
	 * Passed as the byte size of each file's buffer, in the same order as trackFiles.
	 */
	private final static int[] trackDurations = { 251, 215, 242, 4741, 217, 2644, 2643, 952, 309 };


	private static boolean initialized = false;

	public static MidiPlayer player = null;


	public static void ensureInitialized() throws Exception {
		if (initialized)
			return;

		throw new Exception("KAudio not initialized");
	}


	public static void playTrack(int trackIndex, boolean loop) {
		startTrack(trackIndex, loop);
	}


	private static void startTrack(int trackIndex, boolean loop) {
		tryStart(trackIndex, loop);
	}


	/**
	 * Any exception, such as one from a player that was never built, is caught and reported as
	 * false, and the public callers discard that result.
	 */
	private static boolean tryStart(int trackIndex, boolean loop) {
		
		try {
			player.preload(trackIndex);			
			
			if (loop)
				player.play(trackIndex, 255);
			else
				player.play(trackIndex, 1);
			return true;
		} catch (Exception e) {
		}
		return false;
	}


	public static boolean stop() {
		
		player.stop();		

		return true;
	}


	public static boolean isMuted() {

		return false;
	}


	public static boolean isPlaying() {

		if (player != null && player.player != null && player.player.getState() == Player.STARTED)
			return true;

		return false;
	}


	public static boolean isPaused() {
		return false;
	}


	public MusicManager() throws Exception {

		player = new MidiPlayer(trackFiles, trackDurations);

		initialized = true;
	}
	
	
	public static boolean isBoostLargePlaying() {

		if (player.player != null && MidiPlayer.currentTrack == 6 && player.player.getState() == Player.STARTED)
			return true;

		return false;
	}


	public static boolean isBoostSidePlaying() {

		if (player.player != null && MidiPlayer.currentTrack == 5 && player.player.getState() == Player.STARTED)
			return true;

		return false;
	}

}
