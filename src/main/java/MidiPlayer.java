/*
 * Holds several MIDI files fully in memory and plays them through one MMAPI Player at a time. The
 * constructor reads each resource into a byte array of a given size. preload replaces the current
 * player with a prefetched one for the requested track, and play starts it, or builds and starts a
 * player when none exists. currentTrack is shared by every instance and changes only in play and
 * stop, so preload skips its work only for the track last started.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

	public final String[] trackNames;

	public final byte[][] trackData;

	public ByteArrayInputStream stream = null;

	public Player player = null;

	public static int currentTrack = -1;


	public MidiPlayer() {
		trackNames = null;
		trackData = null;
	}


	public MidiPlayer(String[] trackNames, int[] trackLengths) throws Exception {

		this.trackNames = trackNames;
		
		trackData = new byte[this.trackNames.length][];

		for (byte i = 0; i < trackData.length; i++)
			trackData[i] = readResource(this.trackNames[i], trackLengths[i]);

	}


	public final void preload(int track) {
		// Asking for the last started track keeps the existing player; any other track closes that
		// player before building a new one.
		if (currentTrack != track) {
			try {
								
				if (player != null) {
					player.close();
					player = null;
				}			
			
				stream = new ByteArrayInputStream(trackData[track]);			
			
				player = Manager.createPlayer(stream, "audio/midi");
			
				player.realize();
			
				player.prefetch();
				
				stream = null;
			} catch (Exception e) {
				return;
			}			
		}
	}	
		

	public final void play(int track, int loops) {
		try {		
			if (null != player) {
				// A player that is already started is left running, even when a different track
				// was asked for.
				if (player.getState() == Player.STARTED)
					return;
				player.setLoopCount(loops);							
				player.start();
				currentTrack = track;
			} else {
				try {
					stream = new ByteArrayInputStream(trackData[track]);
					
					player = Manager.createPlayer(stream, "audio/midi");
					player.realize();
					player.getControl("VolumeControl");

					player.prefetch();
					player.setLoopCount(loops);
					player.start();
					currentTrack = track;
					
					stream = null;
				} catch (Exception e) {
					return;
				}
			}
		} catch (Exception e) {
		}
	}


	public final void stop() {
		try {
			// Only a started player is stopped and released; a prefetched but unstarted player
			// stays open and currentTrack stays unchanged.
			if (null != player && Player.STARTED == player.getState()) {
				currentTrack = -1;
				player.stop();		
				player.close();
				player = null;		
			}
		} catch (Exception e) {
		}
	}


	private byte[] readResource(String resourceName, int size) throws Exception {
	
		// size is the full byte length to read.
		byte[] resourceBytes = new byte[size];
		
		InputStream is = getClass().getResourceAsStream(resourceName);
	
		try {
			
			// Reads until the buffer is full or the resource ends; a shorter resource leaves a zero tail.
			int read = 0, n;
			while (read < size && (n = is.read(resourceBytes, read, size - read)) > 0)
				read += n;
		} finally {
			is.close();
			
		}		
		return resourceBytes;
	}
}
