/*
 * Checks the main menu captions and wrapping, the instructions and about screens, and the exit
 * question on one booted midlet, in name order because c ends the midlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Test
	public void a_mainMenuShowsCaptionsAndWraps() {
		assertArrayEquals(new String[] { "New game", "High scores", "Options", "Instructions", "About", "Mini game", "Exit" }, LanderMenu.menu);
		assertEquals(0, LanderMenu.menuItem);
		// LEFT from the first item wraps to the last, and RIGHT wraps back.
		Phone.press(Phone.LEFT);
		assertEquals(6, LanderMenu.menuItem);
		Phone.press(Phone.RIGHT);
		assertEquals(0, LanderMenu.menuItem);
		Phone.press(Phone.RIGHT);
		assertEquals(1, LanderMenu.menuItem);
	}

	@Test
	public void b_instructionsScrollAndAboutShowsTheVersion() {
		Phone.choose(3);
		Phone.waitForMenu(3);
		// Even less 50 pixels the text is taller than the screen, so there is room to scroll.
		assertTrue("longer than the screen", LanderMenu.lines.length * LanderMenu.smallFont.getHeight() - 50 > GameCanvas.screenHeight);
		Phone.hold(Phone.DOWN);
		// 20 shifted left by 8 is 5120, so this waits until textScroll is below -5120.
		Phone.waitFor("scrolled down", () -> LanderMenu.textScroll < -(20 << 8));
		Phone.release(Phone.DOWN);
		Phone.hold(Phone.UP);
		// Holding UP stops at -1, the top position.
		Phone.waitFor("the top", () -> LanderMenu.textScroll == -1);
		Phone.release(Phone.UP);
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);

		Phone.choose(4);
		Phone.waitForMenu(4);
		assertEquals("Version 1.0.0", LanderMenu.lines[0]);
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);
	}

	@Test
	public void c_exitAsksThenEndsTheMidlet() {
		Phone.choose(6);
		Phone.waitForMenu(14);
		Phone.answer(0);
		Phone.waitForMenu(0);
		// SOFT on the main menu also opens the exit question.
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(14);
		Phone.answer(1);
		// Answer 1 ends the midlet, so the bridge no longer reports a JupiterLander.
		Phone.waitFor("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof JupiterLander));
		assertFalse(JupiterLander.gameRunning);
	}
}
