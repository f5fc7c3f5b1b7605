/*
 * Opens the high-score screen from the main menu's sixth row and checks that right steps through
 * three tables in a cycle, left steps back, and the right soft key returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The high-score screen (12) from the main menu: three tables switched with left/right. */
public class HighScoresTest {
	@Test
	public void switchesBetweenTheThreeTablesAndGoesBack() {
		Phone.toMainMenu();
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE); // high scores
		Phone.waitScreen(12, 60);
		int table = Phone.getInt("recordsPage");
		Phone.press(Phone.RIGHT);
		// Checked modulo 3 from whatever page the screen opened on, so the starting page does not
		// matter.
		assertEquals((table + 1) % 3, Phone.getInt("recordsPage"));
		Phone.press(Phone.RIGHT);
		assertEquals((table + 2) % 3, Phone.getInt("recordsPage"));
		Phone.press(Phone.RIGHT);
		assertEquals("three tables", table, Phone.getInt("recordsPage"));
		Phone.press(Phone.LEFT);
		assertEquals((table + 2) % 3, Phone.getInt("recordsPage"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(2, 20);
	}
}
