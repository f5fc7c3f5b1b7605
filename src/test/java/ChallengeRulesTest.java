import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of the challenge on prepared boards of theme 0's first stage; in order on
 * one game. The player's piece is held (pieceActive false) from the second test to the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeRulesTest {
	@BeforeClass
	public static void play() {
		Phone.toMainMenu();
		Phone.toPlay();
	}

	@Test
	public void a_theStagesScriptedPiecesComeFirstThenRandomOnes() {
		Piece piece = (Piece) Phone.get("playerPiece");
		Block[] queue = (Block[]) Phone.get("pieceQueue");
		assertEquals("the script's first piece falls", "0 0 0 0 square", piece(piece.blocks, 0));
		assertEquals("then its second", "1 1 1 1 square", piece(queue, 0));
		assertEquals("and its third", "0 1 1 0 skewed", piece(queue, 4));
		pause();
		// Set during the pause so the next random piece comes from a known seed.
		Phone.set("randomSeed", 22);
		// A drop moves the queue on one piece, four cells: the queue's first piece becomes the
		// player's and the third moves to offset 4.
		Phone.dropPiece();
		assertEquals("1 1 1 1 square", piece(piece.blocks, 0));
		assertEquals("0 1 1 0 skewed", piece(queue, 0));
		// Seed 22 rolls 71 for the shape (70 to 89 is the stage's row of three) and 47 for the
		// colours (30 to 59: one cell of the other colour, here cell 0).
		assertEquals("then random ones, by the stage's chances", "1 0 0 10 row", piece(queue, 8));
	}

	@Test
	public void b_sameColourSquaresAreMarkedMixedOnesAndFallingOnesAreNot() {
		// Holds the player's piece so it cannot land on the prepared cells; it stays held until
		// test e sets it back.
		Phone.set("pieceActive", false);
		// Waits for a new pass first so the edits below are not half swept.
		wrap();
		wipe();
		square(10, 8, 1, 1, 1, 1);
		square(13, 8, 0, 0, 1, 0); // the bottom-right differs
		square(6, 8, 4, 0, 0, 0); // a line cell takes the square's colour
		square(2, 3, 0, 0, 0, 0); // in the air: it falls first
		// After direct edits the game must look at the board again to settle and mark the cells.
		Phone.set("boardChanged", true);
		pause();
		pause();
		// 0x200 marks a cell of a square. The top-left corner adds 0x800 (0xa00) and the top-right
		// adds 0x400 (0x600).
		assertEquals("the top-left corner", 0xa00, cell(10, 8).flags & 0xe00);
		assertEquals("the top-right", 0x600, cell(11, 8).flags & 0xe00);
		assertEquals(0x200, cell(10, 9).flags & 0xe00);
		assertEquals(0x200, cell(11, 9).flags & 0xe00);
		for (int i = 0; i < 4; i++) {
			assertEquals("mixed colours", 0, cell(13 + i % 2, 8 + i / 2).flags & 0x200);
		}
		assertEquals("with a special cell", 0xa00, cell(6, 8).flags & 0xe00);
		assertEquals(0x200, cell(7, 9).flags & 0x200);
		int falling = 0;
		// Rows 2 to 7 of the 16-wide board hold only the square placed in the air at row 3 and
		// whatever it has fallen to.
		for (int i = 2 * 16; i < 8 * 16; i++) {
			Block b = ((Block[]) Phone.get("board"))[i];
			if (b.type == 0) {
				assertTrue("in the air", b.frozen);
				assertEquals("a falling square is not marked", 0, b.flags & 0x200);
				falling++;
			}
		}
		assertEquals(4, falling);
		// Ten frames let the falling square land on rows 8 and 9 before its marks are checked.
		Phone.frames(10);
		pause();
		assertEquals("landed, it is", 0xa00, cell(2, 8).flags & 0xe00);
		assertEquals(0x200, cell(3, 9).flags & 0x200);
	}

	@Test
	public void c_theSweepClearsMarkedCellsColumnByColumnAndScoresThem() {
		wrap();
		wipe();
		// Columns 2 to 4 make two squares; a chain cell (style 12: colour 0, flag 0x40) in them
		// takes the cells of that colour joined to them, 5 and 6, along.
		square(2, 8, 0, 0, 0, 0);
		put(4, 8, 0);
		put(4, 9, 12);
		put(5, 9, 0);
		put(6, 9, 0);
		put(9, 9, 1);
		Phone.set("boardChanged", true);
		// blockPoints is the unit every expected score below is counted in.
		int points = Phone.getInt("gameScore"), cleared = Phone.getInt("clearedBlocks"), unit = Phone.getInt("blockPoints");
		at(2);
		// 0x1000 is set on a cell once the sweep has passed over it.
		assertEquals("column 2 is swept", 0x1000, cell(2, 8).flags & 0x1000);
		assertEquals(0x1000, cell(2, 9).flags & 0x1000);
		assertEquals("column 3 not yet", 0, cell(3, 8).flags & 0x1000);
		assertEquals("a square's combo and a chained cell", 2 * unit, Phone.getInt("gameScore") - points);
		assertEquals("two cells", 2, Phone.getInt("clearedBlocks") - cleared);
		at(3);
		assertEquals("the second square's combo is twice the first", 2 * unit + 3 * unit, Phone.getInt("gameScore") - points);
		at(6);
		// Running totals in units: 2 after column 2, 5 after column 3, 9 after column 6.
		assertEquals("squares 1 and 2, six chained cells", 3 * unit + 6 * unit, Phone.getInt("gameScore") - points);
		assertEquals("eight cells", 8, Phone.getInt("clearedBlocks") - cleared);
		assertEquals("still on the board", 0, cell(6, 9).type);
		// Column 7 is empty, and meeting it removes every swept cell at once.
		at(7);
		pause();
		for (int col = 2; col <= 6; col++) {
			assertEquals("removed once the sweep meets an empty column", 10, cell(col, 9).type);
		}
		assertEquals("unmarked cells stay", 1, cell(9, 9).type);
		// Only cell (9,9), of colour 1, is left, so the single-colour bonus is paid on top of the
		// 9 units.
		assertEquals("one colour left: its bonus", 9 * unit + Phone.getInt("singleColorBonus"),
				Phone.getInt("gameScore") - points);
	}

	@Test
	public void d_specialCellsClearTheirNeighboursRowsAndColumnsGemsMakeTheClearingBlock() {
		wrap();
		wipe();
		Phone.set("currentStage", 8); // a stage with gems and a gauge
		square(1, 8, 3, 0, 0, 0); // a bomb
		put(0, 9, 1);
		put(3, 9, 1);
		Phone.set("boardChanged", true);
		int points = Phone.getInt("gameScore"), unit = Phone.getInt("blockPoints");
		// The bomb at (1,8) reaches (0,9) but not (3,9), two columns away.
		at(1);
		assertEquals("the bomb clears its neighbours", 10, cell(0, 9).type);
		assertEquals(10, cell(2, 9).type);
		assertEquals("not further", 1, cell(3, 9).type);
		assertEquals("each pays", 5 * unit, Phone.getInt("gameScore") - points);
		// Its bottom-left cell is the line cell, so row 9 clears, including (3,9) left by the
		// bomb.
		square(5, 8, 0, 0, 0, 4); // a line cell on row 9
		put(12, 9, 1);
		Phone.set("boardChanged", true);
		at(5);
		assertEquals("the line clears its row", 10, cell(3, 9).type);
		assertEquals(10, cell(12, 9).type);
		assertEquals("not the row above", 0, cell(5, 8).type);
		square(9, 8, 5, 0, 0, 0); // a column cell
		put(9, 7, 1);
		put(9, 6, 1);
		put(11, 9, 1);
		Phone.set("boardChanged", true);
		at(9);
		assertEquals("the column cell clears its column", 10, cell(9, 6).type);
		assertEquals(10, cell(9, 7).type);
		assertEquals("not the next", 1, cell(11, 9).type);
		square(13, 8, 6, 0, 0, 0); // a cross
		put(13, 7, 1);
		put(15, 8, 1);
		put(15, 9, 1);
		Phone.set("boardChanged", true);
		at(13);
		assertEquals("the cross clears its column", 10, cell(13, 7).type);
		assertEquals("and its row", 10, cell(15, 8).type);
		assertEquals("not the next row", 1, cell(15, 9).type);
		// On the next pass: a bonus cell in a square, and a square of four gems.
		square(1, 8, 8, 0, 0, 0);
		square(4, 8, 7, 7, 7, 7);
		Phone.set("boardChanged", true);
		// Starting a new pass here means the score read below covers column 1 alone.
		at(0);
		points = Phone.getInt("gameScore");
		at(1);
		assertEquals("a bonus cell pays ten units more than its square", 10 * Phone.getInt("baseUnit") + unit,
				Phone.getInt("gameScore") - points);
		Block[] queue = (Block[]) Phone.get("pieceQueue");
		// Type 9 at the head of the queue is the clearing block. The gems get 150 frames to reach
		// the gauge.
		for (int i = 0; queue[0].type != 9; i++) {
			assertTrue("four gems fly to the gauge and make the clearing block", i < 150);
			Phone.frames(1);
		}
		assertEquals("drawn as one block", 0x8000, queue[0].flags & 0x8000);
		assertEquals("the gauge is empty again", 0, Phone.getInt("gemCount"));
		pause();
		// Back to stage 0 so test e grades against the first stage's times.
		Phone.set("currentStage", 0);
	}

	@Test
	public void e_theClearsTimeGradeAndBonusFollowTheStagesGradeTimes() {
		assertTrue("the stage's target is reached", (Boolean) Phone.get("targetReached"));
		pause();
		// The clock stops at the target: 90 s since the stage began, the second grade time.
		Phone.set("checkpointTime", (Long) Phone.get("playTime") - 90000L);
		int points = Phone.getInt("gameScore");
		((Piece) Phone.get("playerPiece")).row = 7; // one row above the floor
		Phone.set("pieceActive", true);
		// Landing the piece from row 7 lets the reached target end the stage on screen 19.
		Phone.waitScreen(19, 100);
		assertEquals("grade 3: within 90 s", 3, Phone.getInt("stageGrade"));
		assertEquals("its bonus", 50 * Phone.getInt("baseUnit"), Phone.getInt("roundBonus"));
		assertEquals("paid with the chain bonus", Phone.getInt("roundBonus")
				+ Phone.getInt("bestSweep") * Phone.getInt("blockPoints"), Phone.getInt("gameScore") - points);
		assertEquals("stored", 3, Phone.readByte(19));
	}

	/** The types of a piece's four cells and its shape, from the cells' places. */
	private static String piece(Block[] cells, int offset) {
		String s = "";
		for (int k = 0; k < 4; k++) {
			s += cells[offset + k].type + " ";
		}
		// Cell 3's offset from the piece in pixels (20 per cell) tells the shape: (0,20) square,
		// (40,0) skewed, (20,20) row. Any other offset is printed as x,y.
		int x = cells[offset + 3].pixelX, y = cells[offset + 3].pixelY;
		return s + (x == 0 && y == 20 ? "square" : x == 40 && y == 0 ? "skewed" : x == 20 && y == 20 ? "row" : x + "," + y);
	}

	/** Into the pause after a frame, where the test may set fields. */
	private static void pause() {
		Phone.frames(1);
		// The sleep gives the loop time to finish the frame before the caller changes fields.
		Phone.sleep(20);
	}

	private static Block cell(int col, int row) {
		// The board is 16 cells wide and 10 rows high, stored row by row.
		return ((Block[]) Phone.get("board"))[row * 16 + col];
	}

	/** A cell of the given style: 0..2 colours, 3..8 special cells, 10 empty, 12.. chain cells. */
	private static void put(int col, int row, int style) {
		Block b = cell(col, row);
		b.setType(style);
		// Pixel places are 20 per cell, matching the board index.
		b.setPosition(col * 20, row * 20);
	}

	/** Four cells from the top-left, clockwise from it as a piece's are: top-left, top-right, bottom-right, bottom-left. */
	private static void square(int col, int row, int tl, int tr, int br, int bl) {
		put(col, row, tl);
		put(col + 1, row, tr);
		put(col + 1, row + 1, br);
		put(col, row + 1, bl);
	}

	private static void wipe() {
		// 160 cells, the whole 16 by 10 board, set to type 10 (empty).
		for (int i = 0; i < 160; i++) {
			put(i % 16, i / 16, 10);
		}
	}

	/** Waits until the sweep has swept the given column, and into that frame's pause. */
	private static void at(int col) {
		// The i == 0 term makes at least one frame pass, even if the sweep already shows that
		// column.
		for (int i = 0; i == 0 || Phone.getInt("sweepColumn") != col; i++) {
			assertTrue("the sweep reaches column " + col, i < 200);
			pause();
		}
	}

	/** Waits until the sweep starts again from the left, and into that frame's pause. */
	private static void wrap() {
		// Passing column 15 first makes the wait for column 0 land on the next pass, not the
		// current one.
		at(15);
		at(0);
	}
}
