/*
 * Boots with properties that give a More-Games link for English and a default one, so the main
 * menu gets "More games" at index 6, before Exit. Answering No to its question, menu 18, goes back
 * to the menu. After the language is switched, Yes ends the MIDlet and the phone reports the
 * default URL.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

// The headless phone shows the URL of a platformRequest as a message, from a thread of its own.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

	/**
	 * The listener writes here on the emulator's thread while the test thread reads it; Vector's
	 * methods are synchronized.
	 */
	static Vector<String> messages = new Vector<String>();

	@BeforeClass
	public static void boot() {
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		Phone.boot("src/test/resources/moregames.jad", 320);
	}

	@Test
	public void a_theLanguagesLinkAddsMoreGamesBeforeExit() {
		assertEquals(8, LanderMenu.menu.length);
		assertEquals("More games", LanderMenu.menu[6]);
		assertEquals("Exit", LanderMenu.menu[7]);
		Phone.choose(6);
		Phone.waitForMenu(18);
		assertEquals("http://localhost/english", JupiterLander.getMoreGamesUrl);
		Phone.answer(0);
		Phone.waitForMenu(0);
		assertTrue(JupiterLander.gameRunning);
	}

	@Test
	public void b_otherLanguagesGetTheDefaultAndYesHandsItToThePhone() {
		Phone.choose(2);
		Phone.waitForMenu(1);
		Phone.answer(3);
		Phone.waitForMenu(16);
		Phone.answer(1);
		Phone.waitForMenu(1);
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);
		assertEquals(8, LanderMenu.menu.length);
		Phone.choose(6);
		Phone.waitForMenu(18);
		Phone.answer(1);
		Phone.waitFor("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof JupiterLander));
		Phone.waitFor("the default URL", () -> messages.toString().endsWith(": http://localhost/default]"));
	}
}
