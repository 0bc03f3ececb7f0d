/*
 * Traces both ways a game ends, up to the menu. A crash with no fuel left leads to state 10 and
 * then the high-score list, menu 6. A landing on level 10 leads to name entry, menu 5. Both clear
 * the saved level to -1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Test
	public void a_crashWithNoFuelLeftIsGameOver() {
		Phone.startGame();
		Phone.fly();
		HighscoreScreen.fuel = 0;
		Phone.waitFor("the crash", () -> MinigameScreen.state == 6);
		Phone.waitFor("the explosion", () -> HighscoreScreen.animDone);
		Phone.press(Phone.FIRE);
		Phone.waitFor("game over", () -> MinigameScreen.state == 10);
		// State 10 shows its message from its own first frame.
		Phone.frames(1);
		assertEquals("GAME OVER", MinigameScreen.message);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(6);
		assertEquals(-1, HighScoreStore.settings[HighScoreStore.levelIndex]);
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);
	}

	@Test
	public void b_landingOnTheLastLevelEndsTheGameWithNameEntry() {
		Phone.startGame();
		Phone.fly();
		// Level and score are set just before the descent, so this landing counts as the last
		// level and the score is enough for the name entry that follows.
		MinigameScreen.level = 10;
		HighscoreScreen.score = 95000;
		Phone.descend(300);
		Phone.waitFor("the tally's end", () -> HighscoreScreen.savedSpeed == 750);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(5);
		assertEquals(6, LanderMenu.from);
		assertEquals("progress cleared", -1, HighScoreStore.settings[HighScoreStore.levelIndex]);
	}
}
