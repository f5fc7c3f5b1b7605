import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Puzzle 5's pattern: columns 0 and 2 of a 3x2 in one colour (A), none of it in the middle column (B). */
public class PuzzlePatternTest {
	@Test
	public void thePatternNeedsOneColourAndNoneOfItInTheExclusionCells() {
		Phone.toMainMenu();
		// Byte 136 counts the open puzzles; 4 opens row 4, puzzle 5.
		PuzzleTest.setByte(136, 4);
		PuzzleTest.startPuzzle(4);
		// Rows 8 and 9 are the lowest two of the ten board rows.
		PuzzleTest.lay(0, 8, "010", "101"); // A is not one colour
		assertFalse("no match", PuzzleTest.marked(0, 8));
		PuzzleTest.lay(0, 8, "000", "010"); // a cell of B has A's colour
		assertFalse("excluded", PuzzleTest.marked(0, 8) || PuzzleTest.marked(0, 9));
		PuzzleTest.lay(0, 8, "0.0", "010"); // B holds another colour or nothing
		assertTrue("matched", PuzzleTest.marked(0, 8) && PuzzleTest.marked(2, 8) && PuzzleTest.marked(0, 9) && PuzzleTest.marked(2, 9));
		// The middle column is only a condition of the pattern, so its cells are not marked.
		assertFalse("B is not part of the match", PuzzleTest.marked(1, 9));
		Phone.waitScreen(9, 200); // the sweep takes the pattern
		assertTrue("solved", (Boolean) Phone.get("succeeded"));
		assertEquals("the next puzzle is unlocked", 5, Phone.readByte(136));
	}
}
