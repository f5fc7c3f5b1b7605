import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The duel against the CPU (game mode 5) and the challenge's mission slots; in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest {
	@BeforeClass
	public static void menu() {
		Phone.toMainMenu();
	}

	@Test
	public void a_aDuelFromTheMenuIsPlayedToItsEnd() {
		MenuTest.choose(1); // modes
		MenuTest.choose(2); // duel
		Phone.waitScreen(21, 100); // its rules page
		Phone.fireThrough(21, 10);
		Phone.waitScreen(4, 100);
		assertEquals(5, Phone.getInt("gameMode"));
		// 16 columns, so column 8 splits the board into equal halves.
		assertEquals("the divider starts in the middle", 8, Phone.getInt("dividerColumn"));
		assertEquals("the player's piece enters on the left", 3, ((Piece) Phone.get("playerPiece")).column);
		assertEquals("the CPU's on the right", 11, ((Piece) Phone.get("cpuPiece")).column);
		Phone.frames(10);
		// After 10 frames the piece has moved less than two rows from its entry row.
		assertTrue("it falls at the first stage's pace", ((Piece) Phone.get("playerPiece")).row < 2);
		// Every drop piles onto the player's half, and 40 drops is the limit for filling it.
		for (int i = 0; Phone.screen() == 4; i++) {
			assertTrue("the player's pile reaches the top", i < 40);
			Phone.dropPiece();
		}
		assertEquals(9, Phone.screen());
		assertFalse("the player's piece could not enter: the CPU wins", (Boolean) Phone.get("succeeded"));
		retryPrompt();
		Phone.press(Phone.SOFT_RIGHT); // no retry
		Phone.waitScreen(2, 30);
		assertEquals("back on the modes menu", 2, Phone.getInt("currentMenu"));
		// cursorPositions is indexed by menu, so entry 2 is the modes menu's cursor.
		assertEquals("on the duel", 2, ((int[]) Phone.get("cursorPositions"))[2]);
	}

	@Test
	public void b_theCpuTakesTheBestPlaceOnAPreparedBoard() {
		toDuel();
		// The CPU's half: three rows of alternating colours, with a pit two columns wide at the
		// right edge; its piece is a square of one colour.
		for (int col = 8; col < 14; col++) {
			for (int row = 7; row < 10; row++) {
				// (col + row) % 2 alternates the colours, so no square of one colour forms.
				put(col, row, (col + row) % 2);
			}
		}
		Piece cpu = (Piece) Phone.get("cpuPiece");
		// Cell offsets (0,0), (20,0), (20,20), (0,20): a 2 by 2 square in the piece's clockwise
		// cell order.
		for (int k = 0; k < 4; k++) {
			cpu.blocks[k].type = 1;
			cpu.blocks[k].flags = 0;
			cpu.blocks[k].pixelX = (k == 1 || k == 2) ? 20 : 0;
			cpu.blocks[k].pixelY = k >= 2 ? 20 : 0;
		}
		cpu.lastBlockEmpty = false;
		Phone.waitScreen(4, 100);
		int column = cpu.column;
		long frame = LuminesCanvas.elapsedTime;
		for (int i = 0;; i++) {
			assertTrue("the CPU's piece lands", i < 200);
			Phone.frames(1);
			// The piece has landed once the pit's bottom-left cell is no longer empty.
			if (cell(14, 9).type != 10) {
				break;
			}
			// The game steps the piece while painting, before the frame count goes up, so a column
			// read here may be one frame ahead of the count.
			int step = Math.abs(cpu.column - column);
			assertTrue("one step a frame", step <= LuminesCanvas.elapsedTime - frame + 1);
			column = cpu.column;
			frame = LuminesCanvas.elapsedTime;
		}
		assertEquals("the planned column", 14, Phone.getInt("aiTargetColumn"));
		assertEquals("in the pit", 1, cell(14, 9).type);
		assertEquals(1, cell(14, 8).type);
		assertEquals(1, cell(15, 8).type);
		assertEquals(1, cell(15, 9).type);
	}

	@Test
	public void c_theDividerMovesTowardTheSideThatClearedFewerBetween4And12() {
		// The pieces hold still and the CPU rests, so only the prepared squares are swept.
		Phone.set("pieceActive", false);
		Phone.set("aiEnabled", false);
		// 4 columns by 2 rows against 2 by 2 gives 8 cells to 4, so the divider moves one column
		// toward the CPU: 8 to 9.
		assertEquals("the player cleared more", 9, sweep(8, 4, 2));
		// The player clears 4 cells and the CPU clears 8, so the divider moves from 5 to 4.
		assertEquals("the CPU cleared more", 4, sweep(5, 2, 4));
		assertEquals("not below 4", 4, sweep(4, 0, 2));
		assertEquals("not above 12", 12, sweep(12, 2, 0));
	}

	@Test
	public void d_aSideWhosePieceCannotEnterLoses() {
		// Into the pause before the board is filled, so no frame runs on a half-filled board.
		Phone.frames(1);
		Phone.sleep(20);
		// Fills the CPU's half, from the divider to the right edge.
		fill(Phone.getInt("dividerColumn"), 16);
		((Piece) Phone.get("cpuPiece")).row = -2;
		Phone.set("aiEnabled", true);
		Phone.set("pieceActive", true);
		Phone.waitScreen(9, 100);
		assertTrue("the CPU's piece could not enter: the player wins", (Boolean) Phone.get("succeeded"));
		assertEquals("a fifth avatar", 5, Phone.getInt("unlockedAvatars"));
		// Byte 10 holds the count of unlocked avatars.
		assertEquals(5, Phone.readByte(10));
		Phone.frames(60);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(11, 100);
		assertEquals("the next opponent", 1, Phone.getInt("currentLevel"));
		// Now the player's half, columns 0 to 7, is full.
		fill(0, 8);
		Phone.waitScreen(9, 100);
		assertFalse("the player's piece could not enter: the CPU wins", (Boolean) Phone.get("succeeded"));
		retryPrompt();
		Phone.press(Phone.FIRE); // retry
		Phone.waitScreen(4, 100);
		// The sweep position read here must have grown 20 frames later.
		int pos = Phone.getInt("sweepPos");
		Phone.frames(20);
		assertTrue("the sweep runs again", Phone.getInt("sweepPos") > pos);
		Phone.frames(1);
		Phone.sleep(20);
		Phone.set("currentLevel", 4); // the last opponent
		fill(8, 16);
		((Piece) Phone.get("cpuPiece")).row = -2;
		Phone.waitScreen(9, 100);
		// Beating opponent 4 unlocks all 9 avatars.
		assertEquals("every avatar", 9, Phone.getInt("unlockedAvatars"));
		Phone.frames(60);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(28, 10); // all opponents beaten
		Phone.frames(30);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(2, 30);
		assertEquals("the modes menu", 2, Phone.getInt("currentMenu"));
		assertEquals("on the duel", 2, ((int[]) Phone.get("cursorPositions"))[2]);
	}

	@Test
	public void e_aMissionSlotIsADuelThatCountsTowardItsTheme() {
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(20);
		Phone.press(Phone.UP); // the challenge
		((byte[]) Phone.get("saveData"))[16] = 2; // theme 0 up to slot 2, its first mission
		Phone.press(Phone.FIRE);
		Phone.waitScreen(24, 60);
		Phone.fireThrough(24, 10);
		Phone.waitScreen(21, 200);
		assertEquals(5, Phone.getInt("gameMode"));
		assertEquals("the mission slot", 2, Phone.getInt("currentSlot"));
		assertEquals("its opponent", 0, Phone.getInt("currentLevel"));
		Phone.fireThrough(21, 10);
		Phone.waitScreen(11, 100);
		fill(8, 16);
		Phone.waitScreen(9, 100);
		assertTrue("won", (Boolean) Phone.get("succeeded"));
		Phone.frames(60);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(20, 30);
		assertEquals("back to the challenge", 0, Phone.getInt("gameMode"));
		// Winning the slot moves the theme's progress from slot 2 to 3.
		assertEquals("the theme's progress", 3, Phone.readByte(16));
		Phone.frames(40);
		assertEquals("the picker moves on to the next slot", 3, Phone.getInt("currentSlot"));
	}

	/** From the modes menu, on the duel: its rules page, then the intro before play. */
	private static void toDuel() {
		Phone.press(Phone.FIRE);
		Phone.waitScreen(21, 100);
		Phone.fireThrough(21, 10);
		Phone.waitScreen(11, 100);
	}

	/** Waits on the result screen until it asks whether to play again. */
	private static void retryPrompt() {
		for (int i = 0; !(Boolean) Phone.get("askingRetry"); i++) {
			assertTrue("the retry prompt", i < 200);
			Phone.frames(1);
		}
	}

	private static Block cell(int col, int row) {
		return ((Block[]) Phone.get("board"))[row * 16 + col];
	}

	private static void put(int col, int row, int type) {
		Block b = cell(col, row);
		b.type = type;
		b.flags = type == 10 ? 1 : 0;
		b.pixelX = col * 20;
		b.pixelY = row * 20;
		// Cleared here because frozen cells count as falling.
		b.frozen = false;
	}

	/** Fills the columns with alternating colours, top to bottom. */
	private static void fill(int from, int to) {
		for (int col = from; col < to; col++) {
			for (int row = 0; row < 10; row++) {
				put(col, row, (col + row) % 2);
			}
		}
	}

	/**
	 * At the start of a sweep: an empty board with the divider at the given column, a block of one
	 * colour two rows high and `left` columns wide from column 1, and one `right` columns wide up to
	 * column 15. Returns the divider after that sweep.
	 */
	private static int sweep(int divider, int left, int right) {
		// Starts the edits at the beginning of a pass, so the next wrap covers one whole sweep of
		// them.
		wrap();
		for (int i = 0; i < 160; i++) {
			put(i % 16, i / 16, 10);
		}
		for (int row = 8; row < 10; row++) {
			for (int col = 1; col <= left; col++) {
				put(col, row, 0);
			}
			for (int col = 16 - right; col < 16; col++) {
				put(col, row, 0);
			}
		}
		Phone.set("dividerColumn", divider);
		// The board must be looked at again for the prepared cells to settle and be marked.
		Phone.set("boardChanged", true); // they settle and are marked
		wrap();
		return Phone.getInt("dividerColumn");
	}

	/** Waits until the sweep starts again from the left, and into that frame's pause. */
	private static void wrap() {
		int pos = Phone.getInt("sweepPos");
		for (int i = 0;; i++) {
			assertTrue("the sweep starts again; screen " + Phone.screen() + ", running " + Phone.get("sweepRunning"), i < 200);
			Phone.frames(1);
			// A drop in sweepPos means the sweep has started again from the left.
			if (Phone.getInt("sweepPos") < pos) {
				break;
			}
			pos = Phone.getInt("sweepPos");
		}
		// Into that frame's pause, so the caller can read and set fields.
		Phone.sleep(20);
	}
}
