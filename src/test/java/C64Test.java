/*
 * Runs in name order on one booted phone, and each test starts where the last one stopped. An x10
 * landing sets the C64 flag, and reloadStore shows the flag was written to the record store, not
 * only set in memory. A new game then asks for the look. Choosing the C64 look plays with set 2,
 * with its tracks and no sky, and stores 2 as the look. Choosing the other row loads set 1 and the
 * sky again.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class C64Test {

	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	// From the resume question through New game and Yes to the graphics choice.
	static void newGameToTheChoice() {
		Phone.choose(0);
		Phone.waitForMenu(12);
		Phone.answer(1);
		Phone.waitForMenu(13);
		Phone.answer(1);
		Phone.waitForMenu(7);
	}

	@Test
	public void a_firstX10LandingUnlocksTheLook() throws Exception {
		Phone.startGame();
		Phone.fly();
		Phone.landOn(65);
		assertEquals(7, MinigameScreen.state);
		Phone.waitFor("the tally's end", () -> HighscoreScreen.savedSpeed == 750);
		assertEquals(10, HighscoreScreen.multiplier);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the unlock notice", () -> MinigameScreen.state == 13);
		Phone.reloadStore();
		assertEquals(1, HighScoreStore.settings[HighScoreStore.c64Index]);
		Phone.press(Phone.FIRE);
		Phone.fly();
		Phone.leaveGame();
	}

	@Test
	public void b_newGameAsksForTheLookAndTheSoftKeyGoesBack() {
		int fuel = HighScoreStore.settings[HighScoreStore.fuelIndex];
		// With the fuel slot at -1, the first caption leads straight to the graphics choice, menu
		// 7, and the soft key there goes back to the main menu. The saved value is put back before
		// the next step.
		HighScoreStore.settings[HighScoreStore.fuelIndex] = -1;
		Phone.choose(0);
		Phone.waitForMenu(7);
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);
		HighScoreStore.settings[HighScoreStore.fuelIndex] = fuel;

		newGameToTheChoice();
		// From the graphics choice the soft key goes back one step, to menu 13, not to the main
		// menu.
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(13);
		Phone.answer(1);
		Phone.waitForMenu(7);
	}

	@Test
	public void c_c64PlayUsesItsSetTracksAndPads() {
		// This picks up at menu 7, where the last test stopped; row 1 is the C64 look. Sound is
		// turned on so that tracks 0 and 1 can be seen starting.
		JupiterLander.soundsEnabled = true;
		Phone.answer(1);
		Phone.waitFor("the fly-by", () -> MinigameScreen.state == 2);
		assertEquals(2, JupiterLander.GAME_GFX);
		assertEquals(2, MinigameScreen.graphicsSet);
		assertNull("no sky", MinigameScreen.backgroundLarge[0]);
		assertNotNull(HighscoreScreen.landerC64Large);
		GameSoundTest.waitForTrack("the C64 get ready", 0);
		Phone.landOn(63);
		assertEquals(7, MinigameScreen.state);
		GameSoundTest.waitForTrack("the C64 landing", 1);
		Phone.waitFor("the tally's end", () -> HighscoreScreen.savedSpeed == 750);
		Phone.press(Phone.FIRE);
		Phone.fly();
		Phone.leaveGame();
		// Leaving the game has stored the look that was played.
		assertEquals(2, HighScoreStore.settings[HighScoreStore.gfxIndex]);
	}

	@Test
	public void d_aGameInTheOtherLookLoadsTheOtherSet() {
		Phone.soundOff();
		newGameToTheChoice();
		Phone.answer(0);
		Phone.waitFor("the fly-by", () -> MinigameScreen.state == 2);
		assertEquals(1, MinigameScreen.graphicsSet);
		assertNotNull("the sky", MinigameScreen.backgroundLarge[0]);
		Phone.fly();
		Phone.leaveGame();
	}
}
