/*
 * Drives the game through the Phone helper to check the high-score table, saved progress and the
 * reset option, reading the game's static fields to confirm each result. The tests share one
 * booted midlet and its store, so they run in name order: c relies on the default table that a
 * showed, and d expects c's new entry to be gone after the reset. Phone.reloadStore shows that
 * values come back from storage after the test has overwritten the in-memory copies.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {

	// A screen short enough that the ten rows of the table are taller, whatever the fonts.
	@BeforeClass
	public static void boot() {
		Phone.boot("target/classes/META-INF/MANIFEST.MF", 260);
	}

	@Test
	public void a_tableShowsTheDefaultsAndScrolls() {
		// Menu item 1, High scores, opens the table as menu state 6.
		Phone.choose(1);
		Phone.waitForMenu(6);
		assertEquals("Ace", HighScoreStore.names[0]);
		assertEquals(100000, HighScoreStore.scores[0]);
		assertEquals("Jet", HighScoreStore.names[9]);
		assertEquals(5000, HighScoreStore.scores[9]);
		// Scrolling down makes textScroll smaller, so the value before holding DOWN is the
		// reference.
		int top = LanderMenu.textScroll;
		Phone.hold(Phone.DOWN);
		Phone.waitFor("scrolled", () -> LanderMenu.textScroll < top);
		Phone.release(Phone.DOWN);
		// SOFT leaves the table for the main menu, state 0.
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);
	}

	@Test
	public void b_progressIsSavedAndResumedAfterARestart() throws Exception {
		Phone.startGame();
		Phone.fly();
		Phone.descend(300);
		// The test treats savedSpeed reaching 750 after the descent as the end of the landing
		// tally; FIRE then moves on to level 2.
		Phone.waitFor("the tally's end", () -> HighscoreScreen.savedSpeed == 750);
		Phone.press(Phone.FIRE);
		Phone.waitFor("level 2", () -> MinigameScreen.level == 2);
		// These are the values at the start of level 2 that the resumed game must bring back.
		int fuel = HighscoreScreen.fuel, score = HighscoreScreen.score;
		Phone.fly();
		// Fuel is changed before leaving, so if leaving saved the live fuel, the resumed fuel
		// would be 100 and the check below would fail.
		HighscoreScreen.fuel = 100;
		Phone.leaveGame();

		// Clearing the live fields makes sure the values asserted after resuming come from the
		// reloaded store.
		MinigameScreen.level = 0;
		HighscoreScreen.score = 0;
		HighscoreScreen.landingsX2 = 0;
		Phone.reloadStore();
		assertEquals(2, JupiterLander.gameLevel);
		Phone.choose(0);
		// With saved progress, New game asks first (state 12); answer 0 resumes.
		Phone.waitForMenu(12);
		Phone.answer(0);
		Phone.waitFor("the resumed level", () -> MinigameScreen.state == 2);
		assertEquals(2, MinigameScreen.level);
		assertEquals(fuel, HighscoreScreen.fuel);
		assertEquals(score, HighscoreScreen.score);
		// One landing was made on level 1.
		assertEquals(1, HighscoreScreen.landingsX2);
		assertEquals(1, JupiterLander.GAME_GFX);
		Phone.fly();
		Phone.leaveGame();

		// New game asks again; No goes back to the resume question, Yes starts afresh.
		Phone.choose(0);
		Phone.waitForMenu(12);
		Phone.answer(1);
		// State 13 is a second question; answering 0 there returns to the resume question.
		Phone.waitForMenu(13);
		Phone.answer(0);
		Phone.waitForMenu(12);
		Phone.answer(1);
		Phone.waitForMenu(13);
		Phone.answer(1);
		Phone.waitFor("the new game", () -> MinigameScreen.state == 2);
		assertEquals(1, MinigameScreen.level);
		assertEquals(0, HighscoreScreen.score);
		assertEquals(32000, HighscoreScreen.fuel);
		assertEquals(0, HighscoreScreen.landingsX2);
		Phone.fly();
		Phone.leaveGame();
	}

	@Test
	public void c_nameEntryStoresTheScoreAtItsRank() throws Exception {
		HighScoreStore.settings[HighScoreStore.fuelIndex] = -1;
		Phone.startGame();
		Phone.fly();
		// 95000 ranks second, between the defaults 100000 and 90000, and zero fuel makes the
		// lander crash, leading through game over to name entry (state 5).
		HighscoreScreen.score = 95000;
		HighscoreScreen.fuel = 0;
		Phone.waitFor("the crash", () -> MinigameScreen.state == 6);
		Phone.waitFor("the explosion", () -> HighscoreScreen.animDone);
		Phone.press(Phone.FIRE);
		Phone.waitFor("game over", () -> MinigameScreen.state == 10);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(5);

		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals("END with no name does nothing", 5, LanderMenu.mmState);
		// END, then two RIGHTs, reaches B; ten FIREs still give eight letters, so input stops at
		// eight.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		for (int i = 0; i < 10; i++)
			Phone.press(Phone.FIRE);
		assertEquals("BBBBBBBB", LanderMenu.enteredName);
		// SOFT drops the last B, LEFT moves from B to A, and FIRE appends it.
		Phone.press(Phone.SOFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals("BBBBBBBA", LanderMenu.enteredName);
		// LEFT from A returns to END, which now stores the name.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(6);
		assertEquals("BBBBBBBA", HighScoreStore.names[1]);
		assertEquals(95000, HighScoreStore.scores[1]);
		assertEquals("Blip", HighScoreStore.names[2]);
		assertEquals("the lowest drops out", 10000, HighScoreStore.scores[9]);

		Phone.reloadStore();
		assertEquals("BBBBBBBA", HighScoreStore.names[1]);
		assertEquals(95000, HighScoreStore.scores[1]);
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);
	}

	@Test
	public void d_resetRestoresTheDefaults() throws Exception {
		// Non-default level and C64 settings give the reset something visible to clear.
		HighScoreStore.settings[HighScoreStore.levelIndex] = 4;
		HighScoreStore.settings[HighScoreStore.c64Index] = 1;
		Phone.choose(2);
		Phone.waitForMenu(1);
		Phone.answer(2);
		// Options item 2 asks for confirmation (state 17); answer 1 confirms and returns to the
		// options menu.
		Phone.waitForMenu(17);
		Phone.answer(1);
		Phone.waitForMenu(1);
		Phone.reloadStore();
		assertEquals("Blip", HighScoreStore.names[1]);
		assertEquals(90000, HighScoreStore.scores[1]);
		assertEquals(-1, HighScoreStore.settings[HighScoreStore.levelIndex]);
		assertEquals(0, HighScoreStore.settings[HighScoreStore.c64Index]);
	}
}
