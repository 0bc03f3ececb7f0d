/*
 * Goes through the options menu, menu 1, which boot opens once, in name order. The first row
 * switches sound off and on, and the title music, track 3, stops and starts with it. The second
 * row turns vibration on, vibrates once and is saved. The fourth row opens the language list, menu
 * 16, and the choice made there reloads every text.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
		Phone.countVibrations();
		Phone.choose(2);
		Phone.waitForMenu(1);
	}

	@Test
	public void a_soundsStopAndStartTheTitleMusic() {
		Phone.waitFor("the title music", () -> MusicManager.isPlaying() && MidiPlayer.currentTrack == 3);
		Phone.press(Phone.FIRE);
		assertFalse(JupiterLander.soundsEnabled);
		assertFalse(MusicManager.isPlaying());
		Phone.frames(12);
		assertFalse("stays off", MusicManager.isPlaying());
		Phone.press(Phone.FIRE);
		assertTrue(JupiterLander.soundsEnabled);
		Phone.waitFor("the title music again", () -> MusicManager.isPlaying() && MidiPlayer.currentTrack == 3);
	}

	@Test
	public void b_vibrationsVibrateOnceAndAreStored() throws Exception {
		Phone.press(Phone.DOWN);
		assertEquals(1, LanderMenu.cursor);
		Phone.press(Phone.FIRE);
		assertTrue(JupiterLander.vibraEnabled);
		assertEquals(1, Phone.vibrations);
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);
		// Clearing the flag in memory before reloadStore shows that the true value comes back from
		// the record store.
		JupiterLander.vibraEnabled = false;
		Phone.reloadStore();
		assertTrue("stored with the settings", JupiterLander.vibraEnabled);
		Phone.choose(2);
		Phone.waitForMenu(1);
	}

	@Test
	public void c_languageReloadsEveryText() {
		// These presses reach row 3, the language entry, which answer(3) chooses directly further
		// down.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(16);
		assertArrayEquals(new String[] { "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol" }, LanderMenu.lines);
		Phone.answer(1);
		Phone.waitForMenu(1);
		assertEquals(1, HighScoreStore.languageIndex);
		assertEquals("Optionen", LanderMenu.menu[0]);
		assertEquals("T\u00f6ne", Strings.get("Sounds"));
		assertEquals("Treibst.".toUpperCase(), Strings.get("Lander_FUEL"));

		// The language in use again only returns to the options.
		Phone.answer(3);
		Phone.waitForMenu(16);
		Phone.answer(1);
		Phone.waitForMenu(1);
		assertEquals("T\u00f6ne", Strings.get("Sounds"));
		// Leaving the options shows the main menu's captions in the chosen language.
		Phone.press(Phone.SOFT);
		Phone.waitForMenu(0);
		assertEquals("Neues Spiel", LanderMenu.menu[0]);
	}
}
