import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Puzzles (game mode 6) from the modes menu: build the pattern before the time runs out. */
public class PuzzleTest {
	@Test
	public void solvesTheFirstPuzzleAndUnlocksTheSecond() {
		Phone.toMainMenu();
		startPuzzle(0);
		buildOneColourSquare(); // the first puzzle's pattern is any one-colour 2x2
		Phone.waitScreen(9, 200);
		assertTrue("solved", (Boolean) Phone.get("succeeded"));
		// Byte 136 goes from 0 to 1.
		assertEquals("the next puzzle is unlocked and stored", 1, Phone.readByte(136));
		backToThePuzzleList();
		Phone.press(Phone.DOWN);
		// cursorPositions[5] is the cursor of menu 5, the puzzle list; DOWN moves it only onto an
		// existing row.
		assertEquals("the puzzle list has a second row", 1, cursorRow());
	}

	/** Leaves the result screen for the puzzle list. */
	static void backToThePuzzleList() {
		Phone.frames(25); // the result screen takes keys after a second
		Phone.press(Phone.FIRE);
		Phone.waitScreen(2, 100);
		Phone.frames(10);
		assertEquals("back in the puzzle list", 5, Phone.getInt("currentMenu"));
	}

	/** From the main menu: modes, puzzles, the given row; waits for play. */
	static void startPuzzle(int row) {
		MenuTest.choose(1); // game modes
		MenuTest.choose(5); // puzzles
		MenuTest.choose(row);
		playUntilShown();
	}

	/** Waits for play, reading the first puzzle's tutorial page through. */
	static void playUntilShown() {
		// At most 100 checks, five frames apart.
		for (int i = 0; Phone.screen() != 4; i++) {
			assertTrue("play not reached; on screen " + Phone.screen(), i < 100);
			// Only the tutorial page (screen 21) is pressed through; other screens are waited out.
			if (Phone.screen() == 21) {
				Phone.press(Phone.FIRE);
			}
			Phone.frames(5);
		}
	}

	static void setByte(int index, int value) {
		((byte[]) Phone.get("saveData"))[index] = (byte) value;
	}

	static int cursorRow() {
		return ((int[]) Phone.get("cursorPositions"))[5];
	}

	/** Lays rows of cells ('0', '1' colours, '.' empty) from the given cell and lets the board settle. */
	static void lay(int col, int row, String... rows) {
		Block[] board = (Block[]) Phone.get("board");
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length(); c++) {
				// The board is kept row by row, 16 cells wide; column 2 of row 8 is index 130.
				Block b = board[(row + r) * 16 + col + c];
				b.reset();
				if (rows[r].charAt(c) != '.') {
					// '0' and '1' become types 0 and 1; the flags are cleared so no earlier mark
					// stays on the cell.
					b.type = rows[r].charAt(c) - '0';
					b.flags = 0;
				}
				// Cells are 20 pixels apart, so column 2 of row 8 sits at (40, 160).
				b.setPosition((col + c) * 20, (row + r) * 20);
			}
		}
		// Marks the board as changed so the next frames scan the laid cells.
		Phone.set("boardChanged", Boolean.TRUE);
		Phone.frames(3);
	}

	/** Whether the pattern scan marked the cell. */
	static boolean marked(int col, int row) {
		return (LuminesCanvas.getTile(col, row).flags & 2) != 0;
	}

	/**
	 * Plays as a player who watches the falling piece: stacks pieces two columns wide, each turned so
	 * that its lower row completes a one-colour 2x2 with the stack's top row when it can, or else so
	 * that its top row is one colour. Returns when a one-colour 2x2 lies on the board or play ends.
	 */
	static void buildOneColourSquare() {
		// Three pieces go to each column pair (n / 3), so 15 pieces use all five entries.
		int[] columns = {7, 3, 11, 1, 13};
		for (int n = 0; n < 15 && Phone.screen() == 4 && !squareOnBoard(); n++) {
			int col = columns[n / 3];
			int anchor = rowColour(col, topRow(col));
			Piece piece = (Piece) Phone.get("playerPiece");
			moveTo(piece, col);
			// First turns the piece until its lower row fits the stack's top row or its own top
			// row.
			for (int t = 0; t < 4 && !completesSquare(piece, anchor); t++) {
				Phone.press(Phone.FIRE); // turn
			}
			// Failing that, turns on until at least its top row is one colour; at most four turns
			// each.
			for (int t = 0; t < 4 && !completesSquare(piece, anchor) && pieceColour(piece, 0) < 0; t++) {
				Phone.press(Phone.FIRE);
			}
			Phone.dropPiece();
			Phone.frames(3);
		}
		assertTrue("a one-colour 2x2 was built", squareOnBoard() || Phone.screen() != 4);
	}

	/** Steers a piece that has just come in over the lowest two columns, as a player keeping the board open. */
	static void steerToLowestColumns() {
		Piece piece = (Piece) Phone.get("playerPiece");
		if (piece.row < 0) {
			int best = 0;
			for (int col = 2; col < 16; col += 2) {
				// A larger top row means a lower stack; on a tie the leftmost pair is kept.
				if (topRow(col) > topRow(best)) {
					best = col;
				}
			}
			moveTo(piece, best);
		}
	}

	private static void moveTo(Piece piece, int col) {
		// At most eight presses each way, and none once the piece has entered the board (row 0 or
		// more).
		for (int i = 0; i < 8 && piece.column > col && piece.row < 0; i++) {
			Phone.press(Phone.LEFT);
		}
		for (int i = 0; i < 8 && piece.column < col && piece.row < 0; i++) {
			Phone.press(Phone.RIGHT);
		}
	}

	private static boolean completesSquare(Piece piece, int anchor) {
		int bottom = pieceColour(piece, 1);
		// A lower row matching the anchor closes a square with the stack; matching the piece's top
		// row makes the piece one itself.
		return bottom >= 0 && (bottom == anchor || bottom == pieceColour(piece, 0));
	}

	/** The colour of the piece's row (0 top, 1 bottom) when both its cells share it, else -1. */
	private static int pieceColour(Piece piece, int row) {
		int colour = -1;
		for (int i = 0; i < 4; i++) {
			Block b = piece.blocks[i];
			if (b.getRow() == row) {
				// Gives -1 as soon as the two cells of the row differ.
				if (colour >= 0 && colour != b.type) {
					return -1;
				}
				colour = b.type;
			}
		}
		return colour;
	}

	/** The top filled row of the two columns from col, or 10 when both are empty. */
	private static int topRow(int col) {
		for (int row = 0; row < 10; row++) {
			// Type 10 is an empty cell.
			if (LuminesCanvas.getTile(col, row).type != 10 || LuminesCanvas.getTile(col + 1, row).type != 10) {
				return row;
			}
		}
		return 10;
	}

	private static int rowColour(int col, int row) {
		if (row > 9) {
			return -1;
		}
		int a = LuminesCanvas.getTile(col, row).type;
		// Only types below 3 count as colours, and both cells must share it.
		return a < 3 && a == LuminesCanvas.getTile(col + 1, row).type ? a : -1;
	}

	private static boolean squareOnBoard() {
		// Stops at column 14 and row 8, so col + 1 and row + 1 stay on the 16 by 10 board.
		for (int col = 0; col < 15; col++) {
			for (int row = 0; row < 9; row++) {
				int t = LuminesCanvas.getTile(col, row).type;
				if (t < 3 && LuminesCanvas.getTile(col + 1, row).type == t && LuminesCanvas.getTile(col, row + 1).type == t
						&& LuminesCanvas.getTile(col + 1, row + 1).type == t) {
					return true;
				}
			}
		}
		return false;
	}
}
