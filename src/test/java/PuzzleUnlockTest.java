import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Solving a puzzle unlocks the one after it, never more than the nine there are, and never less. */
public class PuzzleUnlockTest {
	@Test
	public void solvingUnlocksOnlyPastTheSolvedPuzzleUpToTheNinth() {
		Phone.toMainMenu();
		// Byte 136 at 8 opens all nine rows, 0 to 8.
		PuzzleTest.setByte(136, 8);
		PuzzleTest.startPuzzle(8);
		PuzzleTest.lay(0, 6, "0000", "0110", "0110", "0000"); // puzzle 9: a one-colour ring round another colour
		Phone.waitScreen(9, 200);
		// The count stays at 9 after the last puzzle; it never reaches 10.
		assertEquals("the last puzzle unlocks nothing past itself", 9, Phone.readByte(136));
		PuzzleTest.backToThePuzzleList();
		Phone.press(Phone.DOWN);
		// DOWN from row 8 goes back to row 0, as there is no tenth row.
		assertEquals("the list stops at nine rows", 0, PuzzleTest.cursorRow());
		Phone.press(Phone.FIRE); // puzzle 1 again, past its tutorial
		PuzzleTest.playUntilShown();
		// The first puzzle takes any one-colour 2x2.
		PuzzleTest.lay(0, 8, "00", "00");
		Phone.waitScreen(9, 200);
		assertTrue("solved", (Boolean) Phone.get("succeeded"));
		assertEquals("an earlier puzzle leaves the count", 9, Phone.readByte(136));
	}
}
