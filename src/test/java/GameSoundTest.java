/*
 * Checks which MidiPlayer track starts at each moment of a game with sound on: 7 for get ready, 6
 * for the main booster, 5 for a side booster, 8 for the landing and 4 for the explosion. The
 * second test goes on from the first one's crash. It checks that with sound off no track starts,
 * so currentTrack stays -1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// With no audio device a started player stays started, so the tracks' moments are read off the player.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSoundTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	/**
	 * C64Test uses this as well; it polls for at most 20 seconds through Phone.waitFor.
	 */
	static void waitForTrack(String what, int track) {
		Phone.waitFor(what, () -> MidiPlayer.currentTrack == track && MusicManager.isPlaying());
	}

	@Test
	public void a_tracksStartAtTheirMoments() {
		// Marking the lessons as seen lets the first caption go to the level without the mini
		// game.
		HighScoreStore.settings[HighScoreStore.miniIndex] = 1;
		Phone.choose(0);
		waitForTrack("get ready", 7);
		assertEquals("waits for the track", 3, MinigameScreen.state);
		Phone.press(Phone.FIRE);
		Phone.waitFor("flight", () -> MinigameScreen.state == 4);
		Phone.hold(Phone.FIRE);
		waitForTrack("the main booster", 6);
		Phone.release(Phone.FIRE);
		Phone.hold(Phone.LEFT);
		waitForTrack("the side booster", 5);
		Phone.release(Phone.LEFT);
		// The right thruster is held until the drift from the left one has stopped, so the descent
		// that follows goes straight down.
		Phone.hold(Phone.RIGHT);
		Phone.waitFor("no drift", () -> HighscoreScreen.velocityX <= 0);
		Phone.release(Phone.RIGHT);
		Phone.descend(300);
		assertEquals(7, MinigameScreen.state);
		waitForTrack("the landing", 8);
		Phone.waitFor("the tally's end", () -> HighscoreScreen.savedSpeed == 750);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the next level", () -> MinigameScreen.level == 2);
		waitForTrack("get ready", 7);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the crash", () -> MinigameScreen.state == 6);
		waitForTrack("the explosion", 4);
	}

	@Test
	public void b_noTrackStartsWhileSoundIsOff() {
		JupiterLander.soundsEnabled = false;
		Phone.waitFor("the explosion", () -> HighscoreScreen.animDone);
		// The first test's explosion track is stopped here, so the final checks see only what
		// starts while sound is off.
		MusicManager.stop();
		Phone.press(Phone.FIRE);
		Phone.waitFor("flight", () -> MinigameScreen.state == 4);
		Phone.hold(Phone.FIRE);
		Phone.hold(Phone.LEFT);
		Phone.frames(12);
		Phone.release(Phone.LEFT);
		Phone.release(Phone.FIRE);
		Phone.waitFor("the crash", () -> MinigameScreen.state == 6 || MinigameScreen.state == 5);
		Phone.waitFor("the explosion", () -> HighscoreScreen.animDone);
		assertEquals(-1, MidiPlayer.currentTrack);
		assertFalse(MusicManager.isPlaying());
	}
}
