import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** First run, from the splash screen to the main menu. */
public class StartupTest {
	/** Splash, loading and the sound prompt, then the title, up to name entry. */
	static void toNameEntry() {
		Phone.start();
		Phone.waitScreen(8, 300);
		Phone.press(Phone.SOFT_LEFT);
		// Checked straight after the press, before the screen changes.
		assertEquals("the left soft key turns sound on", 2, Phone.getInt("musicVolume"));
		Phone.waitScreen(1, 10);
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		// Screen 13 is name entry.
		Phone.waitScreen(13, 50);
	}

	@Test
	public void firstRunEntersANameAndAnAvatar() {
		toNameEntry();
		Phone.press(Phone.FIRE); // 'A'
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE); // 'B'
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(14, 10);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(2, 10);
		// One RIGHT moves from avatar 0 to avatar 1.
		assertEquals("AB", Phone.get("playerName"));
		assertEquals(1, Phone.getInt("avatar"));
	}
}
