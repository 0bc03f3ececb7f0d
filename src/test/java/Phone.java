import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Boots the real MIDlet in MicroEmulator's headless host inside the test JVM and drives it through
 * GameCanvas's key handlers.
 */
final class Phone {

	/**
	 * -6 is one of the two codes keyBit reads as a soft key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

	/**
	 * MIDP's key codes for these keys are their character codes.
	 */
	static final int NUM7 = '7', NUM9 = '9', STAR = '*', POUND = '#';

	static void boot() {
		boot("target/classes/META-INF/MANIFEST.MF", 320);
	}

	// The properties file plays the JAD's part: the app properties the MIDlet reads.
	static void boot(String properties, int height) {
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "" + height, "--propertiesjad", properties, "JupiterLander" });
		try {
			// A repaint listener is reached through a private field. It counts painted frames.
			Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
			context.setAccessible(true);
			((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent().addDisplayRepaintListener(image -> framesPainted++);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		waitFor("the menu loop", () -> JupiterLander.gameRunning && GameCanvas.canvas().layer != null);
		// The first music request may make the JDK's synthesizer build its soundbank first.
		waitFor("the first frames", () -> framesPainted > 2, 120000);
		waitForMenu(0);
	}

	// The loop paints once a frame, after the frame's update.
	static volatile int framesPainted = 0;

	// Waits until the frame that runs now, if any, has ended, and then the given number of whole
	// frames more.
	static void frames(int count) {
		// The +1 leaves out a frame that is already running. With 10 painted and a count of 1,
		// this waits for 12.
		int end = framesPainted + count + 1;
		waitFor(count + " frames", () -> framesPainted >= end);
	}

	static int vibrations = 0;

	// The emulated phone does not vibrate; this counts the calls it gets.
	static void countVibrations() {
		Device device = DeviceFactory.getDevice();
		// Every call goes on to the real device. vibrate calls are counted first.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] { Device.class }, (proxy, method, args) -> {
			if (method.getName().equals("vibrate"))
				vibrations++;
			return method.invoke(device, args);
		}));
	}

	// Holds the key for one whole frame, which reads the press.
	static void press(int key) {
		hold(key);
		// The key stays held through a whole frame, so its held bit is seen as well as the press.
		frames(1);
		release(key);
	}

	static void hold(int key) {
		GameCanvas.canvas().keyPressed(key);
	}

	static void release(int key) {
		GameCanvas.canvas().keyReleased(key);
	}

	// Waits until the menu has settled on the given state.
	static void waitForMenu(int state) {
		waitFor("menu state " + state, () -> LanderMenu.mmState == state && LanderMenu.pageSt == 0 && GameCanvas.canvas().layer instanceof LanderMenu);
	}

	// From the main menu: moves to the caption and chooses it.
	static void choose(int item) {
		for (int i = 0; LanderMenu.menuItem != item; i++) {
			// Ten presses without reaching the caption fail the test rather than loop for ever.
			assertTrue("caption " + item + " not reached", i < 10);
			press(RIGHT);
		}
		press(FIRE);
	}

	// Moves a dialog's cursor to the row and chooses it, once its panel is laid out.
	static void answer(int row) {
		// -50000 marks a panel that is not laid out yet.
		waitFor("the panel", () -> LanderMenu.pageFlip[5] != -50000);
		for (int i = 0; LanderMenu.cursor != row; i++) {
			assertTrue("row " + row + " not reached", i < 10);
			press(LanderMenu.cursor < row ? DOWN : UP);
		}
		press(FIRE);
	}

	static void waitFor(String what, Callable<Boolean> condition) {
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, Callable<Boolean> condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				sleep(20);
			}
		} catch (AssertionError e) {
			// A timeout passes through unwrapped. Other failures in the condition become
			// AssertionErrors.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static boolean call(Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// As after a restart: the store forgets what it holds in memory and reads the record store again.
	static void reloadStore() throws Exception {
		// The store's private cache of records is emptied, so init reads the record store.
		for (String name : new String[] { "recordKeys", "recordData" }) {
			Field field = HighScoreStore.class.getDeclaredField(name);
			field.setAccessible(true);
			((Vector) field.get(null)).removeAllElements();
		}
		for (int i = 0; i < HighScoreStore.settings.length; i++)
			HighScoreStore.settings[i] = 0;
		HighScoreStore.init();
	}

	// Sound off, and the title music that the menu may just have started stopped.
	static void soundOff() {
		JupiterLander.soundsEnabled = false;
		// frames(0) waits for the running frame to end, so title music started in that frame is
		// stopped too.
		frames(0);
		MusicManager.stop();
	}

	// From the main menu into level 1, with the mini game already seen and sound off.
	static void startGame() {
		soundOff();
		HighScoreStore.settings[HighScoreStore.miniIndex] = 1;
		// The value is saved as well as set.
		HighScoreStore.save(false);
		choose(0);
		waitFor("the level", () -> GameCanvas.canvas().layer instanceof MinigameScreen);
	}

	// Waits for flight, pressing fire to skip the fly-by.
	static void fly() {
		waitFor("the fly-by", () -> MinigameScreen.state == 2);
		press(FIRE);
		waitFor("flight", () -> MinigameScreen.state == 4);
	}

	// Holds the descent near the given speed with the main engine until the lander touches down.
	static void descend(int speed) {
		descend(speed, () -> false);
	}

	static void descend(int speed, Callable<Boolean> until) {
		// This polls every 10 ms, without following frames, until the lander leaves flight (state
		// 4).
		while (MinigameScreen.state == 4 && !call(until)) {
			if (HighscoreScreen.velocityY > speed)
				hold(FIRE);
			else
				release(FIRE);
			sleep(10);
		}
		release(FIRE);
	}

	// Through the pause menu's Exit back to the main menu.
	static void leaveGame() {
		waitFor("flight", () -> MinigameScreen.state == 4);
		press(SOFT);
		waitForPanel("pauseHalfHeight");
		// Two rows down is Exit. The wait above keeps the cursor from being moved back to the
		// first row.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("the exit question", () -> MinigameScreen.state == 15);
		waitForPanel("confirmHalfHeight");
		// Row 1 of the exit question confirms.
		press(DOWN);
		press(FIRE);
		waitForMenu(0);
	}

	// Waits until the pause menu's panel, or the exit question's, is open: while it opens, each
	// frame puts the cursor back on the first row.
	static void waitForPanel(String fullHeight) {
		waitFor("the open panel", () -> {
			Field height = MinigameScreen.class.getDeclaredField("menuHalfHeight"), full = MinigameScreen.class.getDeclaredField(fullHeight);
			height.setAccessible(true);
			full.setAccessible(true);
			return height.getInt(null) >= full.getInt(null);
		});
	}

	// Steers towards the target's x at most maxVx across with the side thrusters, and holds its
	// falling speed with the main engine, until the condition holds.
	static void steer(Callable<int[]> target, int maxVx, Callable<Boolean> until) {
		long end = System.currentTimeMillis() + 60000;
		while (!call(until)) {
			assertTrue("steering timed out", System.currentTimeMillis() < end);
			int[] t;
			try {
				t = target.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			int vx = HighscoreScreen.velocityX, vy = HighscoreScreen.velocityY;
			// The wanted speed is a twentieth of the distance, within maxVx. 4000 away gives 200.
			// A band of 40 either side uses neither thruster.
			int wantVx = Math.max(-maxVx, Math.min(maxVx, (t[0] - HighscoreScreen.posX) / 20));
			setKey(LEFT, vx < wantVx - 40);
			setKey(RIGHT, vx > wantVx + 40);
			// The main engine fires while the lander falls faster than the wanted speed.
			setKey(FIRE, vy > t[1]);
			sleep(5);
		}
		setKey(LEFT, false);
		setKey(RIGHT, false);
		setKey(FIRE, false);
	}

	static void setKey(int key, boolean down) {
		if (down)
			hold(key);
		else
			release(key);
	}

	// In the mini game: flies the small lander's middle onto the dot.
	static void flyOnto(int[] dot) {
		int state = HighscoreScreen.minigameState;
		steer(() -> {
			int x = dot[0] - (HighscoreScreen.landerSmall.frameWidth(1) << 8), dy = dot[1] - (HighscoreScreen.landerSmall.frameHeight(1) << 8) - HighscoreScreen.posY;
			// The fall speed is a fortieth of the height left, within 300 either way.
			return new int[] { x, Math.max(-300, Math.min(300, dy / 40)) };
		}, 300, () -> HighscoreScreen.minigameState != state);
	}

	// In flight: flies over the pad whose sign has the id (63 x2, 64 x5, 65 x10) and lands on it.
	static void landOn(int id) {
		int sign = 0;
		for (int i = 0; i < LevelLoader.obstacles.length; i++)
			if (LevelLoader.obstacles[i][0] == id)
				sign = i;
		// The sign stands right of the pad's three cells; the legs are 41 px apart, 20 at half scale.
		int padX = LevelLoader.obstacles[sign][1] - (48 << 8), padY = LevelLoader.obstacles[sign][2];
		steer(() -> {
			// The lander's half width is 21 px, or 10 px at half scale (resolutionMode 2).
			int half = HighscoreScreen.resolutionMode == 2 ? 10 << 8 : 21 << 8, dx = padX - half - HighscoreScreen.posX, dy = padY - HighscoreScreen.posY;
			// Away from the pad, the lander stays 120 px above it. Over the pad and with little
			// drift, it may fall at 0.4 * sqrt(152 * height) but never below 250. With 10000 more
			// than 120 px above, that gives 0.4 * sqrt(1520000), about 493.
			int fall = Math.abs(dx) > 6 << 8 ? (dy > 120 << 8 ? Math.max(150, (int) (0.4 * Math.sqrt(152.0 * (dy - (120 << 8))))) : 0)
					: Math.abs(HighscoreScreen.velocityX) < 60 ? Math.max(250, (int) (0.4 * Math.sqrt(152.0 * Math.max(0, dy)))) : 0;
			return new int[] { padX - half, fall };
		}, 600, () -> MinigameScreen.state != 4);
	}
}
