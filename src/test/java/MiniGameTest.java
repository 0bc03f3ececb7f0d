/*
 * Plays the mini game's lessons on a 240 by 260 screen. From the sixth caption the lessons run 8,
 * 1, 7, 2, 3 and 4, then the lander flies onto the green dot and the red dot for 5 and 6, and
 * nothing is stored. Before level 1 the soft key skips the lessons and stores miniIndex 1, so a
 * later new game goes straight to the fly-by.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

	// A screen height that is no multiple of 32, where a wrong start height shows.
	@BeforeClass
	public static void boot() {
		Phone.boot("target/classes/META-INF/MANIFEST.MF", 260);
		Phone.soundOff();
	}

	// The lander starts at the panel's top and takes seconds to fall to its lower quarter.
	static void assertStartsAtTheTop() {
		// The bound is 1.5 screen heights in fixed point: with height 260 it is (260 << 8) + (260
		// << 7) = 66560 + 33280 = 99840.
		assertTrue("the lander starts at the top", HighscoreScreen.posY < (GameCanvas.screenHeight << 8) + (GameCanvas.screenHeight << 7));
	}

	/**
	 * Holds the key until the given lesson begins, then lets go, so the next lesson starts with no
	 * key down.
	 */
	static void holdUntil(int key, int lesson) {
		Phone.hold(key);
		Phone.waitFor("lesson " + lesson, () -> HighscoreScreen.minigameState == lesson);
		Phone.release(key);
	}

	@Test
	public void a_fromTheMenuTheLessonsFollowEachOther() {
		Phone.choose(5);
		Phone.waitFor("the panel", () -> LanderMenu.mmState == 19 && HighscoreScreen.minigameState == 8);
		assertStartsAtTheTop();
		Phone.waitFor("the first lesson", () -> HighscoreScreen.minigameState == 1);
		holdUntil(Phone.FIRE, 7);
		holdUntil(Phone.FIRE, 2);
		holdUntil(Phone.LEFT, 3);
		holdUntil(Phone.RIGHT, 4);
		Phone.flyOnto(HighscoreScreen.greenDotPos);
		assertEquals(5, HighscoreScreen.minigameState);
		Phone.flyOnto(HighscoreScreen.redDotPos);
		assertEquals(6, HighscoreScreen.minigameState);
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);
		assertEquals("the menu's run stores nothing", 0, HighScoreStore.settings[HighScoreStore.miniIndex]);
	}

	@Test
	public void b_beforeTheFirstLevelTheSoftKeySkipsToTheFlyBy() throws Exception {
		Phone.choose(0);
		Phone.waitFor("the lessons", () -> MinigameScreen.state == 16);
		assertStartsAtTheTop();
		Phone.waitFor("the first lesson", () -> HighscoreScreen.minigameState == 1);
		Phone.press(Phone.SOFT);
		Phone.waitFor("the fly-by", () -> MinigameScreen.state == 2);
		assertEquals(1, MinigameScreen.level);
		Phone.reloadStore();
		assertEquals(1, HighScoreStore.settings[HighScoreStore.miniIndex]);

		Phone.fly();
		Phone.leaveGame();
		Phone.choose(0);
		Phone.waitFor("the level", () -> GameCanvas.canvas().layer instanceof MinigameScreen);
		Phone.waitFor("the fly-by", () -> MinigameScreen.state == 2);
		Phone.fly();
		Phone.leaveGame();
	}
}
