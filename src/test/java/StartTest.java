import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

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
		Phone.press(Phone.LEFT);
		assertEquals(6, LanderMenu.menuItem);
		Phone.press(Phone.RIGHT);
		assertEquals(0, LanderMenu.menuItem);
		Phone.press(Phone.RIGHT);
		assertEquals(1, LanderMenu.menuItem);
	}
}
