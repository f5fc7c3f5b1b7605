import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Time attack (game mode 4) from the modes menu to its end and its record. */
public class TimeAttackTest {
	@Test
	public void playsOneMinuteToItsEndAndStoresTheLines() {
		Phone.toMainMenu();
		startTimeAttack(0);
		// Builds a square, then the loop waits for the sweep to count it as lines.
		PuzzleTest.buildOneColourSquare();
		for (int i = 0; Phone.getInt("totalLines") == 0; i++) {
			assertTrue("the sweep counts the square", i < 400 && Phone.screen() == 4);
			// Keeps sending new pieces to the lowest columns so play does not end while waiting.
			PuzzleTest.steerToLowestColumns();
			Phone.frames(1);
		}
		leaveOnClock(3000, 60); // as if the player had played on to the last seconds
		Phone.frames(3);
		assertEquals("three seconds left", 4, Phone.screen());
		Phone.waitScreen(9, 100);
		assertTrue("time is up", (Boolean) Phone.get("succeeded"));
		int lines = Phone.getInt("totalLines");
		assertTrue("lines cleared", lines > 0);
		// The 1-minute table's lines are the four bytes from index 119, and its name the six from
		// 317.
		assertEquals("the lines are the record of the 1-minute table", lines, Phone.readInt(119));
		assertEquals("with the player's name", Phone.get("playerName"), Phone.readName(317));
		Phone.frames(25); // the result screen takes keys after a second
		Phone.press(Phone.FIRE);
		Phone.waitScreen(2, 100);
		Phone.frames(10);
		Phone.press(Phone.SOFT_RIGHT); // back to the modes menu
		Phone.frames(10);
		Phone.press(Phone.SOFT_RIGHT); // back to the main menu
		Phone.frames(10);
		for (int i = 0; i < 4; i++) {
			// Four DOWN presses move from row 1 to row 5.
			Phone.press(Phone.DOWN); // row 5: high scores
		}
		Phone.press(Phone.FIRE);
		Phone.waitScreen(12, 60);
		assertEquals("the high scores open on the time attack table", 2, Phone.getInt("recordsPage"));
	}

	/** From the main menu: modes, time attack, the given duration; waits for play. */
	static void startTimeAttack(int duration) {
		MenuTest.choose(1); // game modes
		MenuTest.choose(4); // time attack
		MenuTest.choose(duration);
		Phone.waitScreen(4, 300);
	}

	/** Sets the play clock so that the given milliseconds of a limit of that many seconds are left. */
	static void leaveOnClock(long ms, int seconds) {
		// The limit is 60 s with 3000 ms left, so startTime becomes now minus 57000.
		long now = ((Long) Phone.get("accumulatedTime")).longValue();
		Phone.set("startTime", Long.valueOf(now - (seconds * 1000L - ms)));
	}

	static void writeRecord(int duration, int lines, String name) {
		byte[] d = (byte[]) Phone.get("saveData");
		for (int i = 0; i < 4; i++) {
			// Low byte first, as readInt reads it.
			d[119 + duration * 4 + i] = (byte) (lines >> 8 * i);
		}
		for (int i = 0; i < 6; i++) {
			// Stores each character minus 0x20, as readName expects; unused places are 0 and names
			// past six characters are cut.
			d[317 + duration * 6 + i] = (byte) (i < name.length() ? name.charAt(i) - 0x20 : 0);
		}
	}
}
