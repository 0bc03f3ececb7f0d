/*
 * Plays one game from start to finish in name order, and each test goes on from the state the last
 * one left. It covers the starting values and the fly-by, gravity and the thrusters, and the zoom
 * change near the ground. It then covers an x2 landing with its bonus and saved progress, crashes
 * with and without vibration, and the pause menu's key combinations and exit. Calls to vibrate are
 * counted by the proxy device set up in boot.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
		// This has to follow boot, because it wraps the device that boot set up.
		Phone.countVibrations();
	}

	@Test
	public void a_newGameFliesOverThePadsThenFlies() {
		Phone.startGame();
		assertEquals(1, MinigameScreen.level);
		assertEquals(0, HighscoreScreen.score);
		assertEquals(32000, HighscoreScreen.fuel);
		Phone.waitFor("the fly-by", () -> MinigameScreen.state == 2);
		Phone.waitFor("the last pad", () -> MinigameScreen.routeStep == 4);
		Phone.waitFor("flight", () -> MinigameScreen.state == 4);
		assertEquals(LevelLoader.startX, HighscoreScreen.posX);

		// velocityY grows as the lander falls. A larger value after 8 frames shows gravity at
		// work, and a smaller one after thrusting shows the engine lifting.
		int speed = HighscoreScreen.velocityY;
		Phone.frames(8);
		assertTrue("gravity pulls", HighscoreScreen.velocityY > speed);
		Phone.hold(Phone.FIRE);
		Phone.hold(Phone.LEFT);
		Phone.frames(10);
		assertTrue("the engine lifts", HighscoreScreen.velocityY < speed);
		assertTrue("the left thruster pushes right", HighscoreScreen.velocityX > 0);
		assertTrue("fuel burns", HighscoreScreen.fuel < 32000);
		Phone.release(Phone.LEFT);
		Phone.hold(Phone.RIGHT);
		Phone.frames(10);
		Phone.release(Phone.RIGHT);
		Phone.release(Phone.FIRE);
		assertTrue("the right thruster pushes left", HighscoreScreen.velocityX <= 0);
		assertEquals(1, MinigameScreen.zoom);
		// Holds the descent near 300 only until the zoom reaches 2, stopping before touchdown so
		// that the next test makes the landing.
		Phone.descend(300, () -> MinigameScreen.zoom == 2);
		assertEquals(2, MinigameScreen.zoom);
	}

	@Test
	public void b_landingAddsTheBonusAndGoesOn() {
		Phone.descend(300);
		assertEquals(7, MinigameScreen.state);
		int fuel = HighscoreScreen.fuel;
		Phone.waitFor("the tally's end", () -> HighscoreScreen.savedSpeed == 750);
		// This landing scores multiplier 2. After fire, both the level and the score are saved in
		// the store's settings.
		assertEquals(2, HighscoreScreen.multiplier);
		assertTrue(HighscoreScreen.score > 0);
		assertTrue(HighscoreScreen.fuel > fuel);
		Phone.press(Phone.FIRE);
		Phone.waitFor("level 2", () -> MinigameScreen.level == 2 && MinigameScreen.state == 2);
		assertEquals(1, HighscoreScreen.landingsX2);
		assertEquals(2, HighScoreStore.settings[HighScoreStore.levelIndex]);
		assertEquals(HighscoreScreen.score, HighScoreStore.settings[HighScoreStore.scoreIndex]);
	}

	@Test
	public void c_crashExplodesVibratesAndRetries() {
		Phone.fly();
		Phone.waitFor("the crash", () -> MinigameScreen.state == 6);
		assertEquals("no vibration while it is off", 0, Phone.vibrations);
		Phone.waitFor("the explosion", () -> HighscoreScreen.animDone);
		assertTrue(HighscoreScreen.exploding);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the retry", () -> MinigameScreen.state == 4);
		assertEquals(2, MinigameScreen.level);
		// The retry restarts the same level near the start height, within 2000 fixed-point units,
		// which is about 7.8 pixels since positions are pixels << 8.
		assertEquals(LevelLoader.startY, HighscoreScreen.posY, 2000);

		JupiterLander.vibraEnabled = true;
		Phone.waitFor("the crash", () -> MinigameScreen.state == 6);
		assertEquals(1, Phone.vibrations);
		JupiterLander.vibraEnabled = false;
		Phone.waitFor("the explosion", () -> HighscoreScreen.animDone);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void d_pauseMenuExitsToTheMainMenu() {
		Phone.waitFor("flight", () -> MinigameScreen.state == 4);
		Phone.press(Phone.SOFT);
		assertEquals(11, MinigameScreen.state);
		// In the pause menu, holding 9 with # for one frame sets the C64 flag in memory, and
		// holding 7 with * moves on to level 3.
		Phone.hold(Phone.NUM9);
		Phone.hold(Phone.POUND);
		Phone.frames(1);
		Phone.release(Phone.NUM9);
		Phone.release(Phone.POUND);
		assertEquals("C64 unlocked in memory", 1, HighScoreStore.settings[HighScoreStore.c64Index]);
		Phone.hold(Phone.NUM7);
		Phone.hold(Phone.STAR);
		Phone.waitFor("the next level", () -> MinigameScreen.level == 3);
		Phone.release(Phone.NUM7);
		Phone.release(Phone.STAR);

		Phone.fly();
		Phone.leaveGame();
	}
}
