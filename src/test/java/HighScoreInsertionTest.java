import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The endless table's insertion rules: games of endless mode end on a prepared full
 * board with a prepared score, and the game stores them in a prepared table of 100, 90 ... 10.
 */
public class HighScoreInsertionTest {
	@Test
	public void tiesStayBelowTheLowestDropsOutAndRanksCountFromTheTop() {
		Phone.toMainMenu();
		for (int rank = 1; rank <= 10; rank++) {
			// Scores sit every 4 bytes down from 173 and names every 6 down from 231. Rank 1 gets
			// 100 and rank 10 gets 10, at byte 137 with its name at 177.
			writeInt(173 - 4 * (rank - 1), 110 - 10 * rank);
			writeName(231 - 6 * (rank - 1), "N" + rank);
		}
		String player = (String) Phone.get("playerName");
		// DOWN and FIRE open the modes menu; the last DOWN puts the cursor on the endless row.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // modes
		Phone.frames(20);
		Phone.press(Phone.DOWN);

		endRunWithScore(50); // ties rank 6
		Phone.waitScreen(12, 100);
		// A tie goes below the equal score: 50 ties rank 6, so it enters as rank 7.
		assertEquals("below the equal score", 7, Phone.getInt("newScoreRow"));
		assertEquals(50, Phone.readInt(173 - 4 * 5));
		assertEquals("the equal score keeps its rank", "N6", Phone.readName(231 - 6 * 5));
		assertEquals(50, Phone.readInt(173 - 4 * 6));
		assertEquals(player, Phone.readName(231 - 6 * 6));
		assertEquals("the rows below move down", "N7", Phone.readName(231 - 6 * 7));
		// Old rank 9's 20 is now rank 10, and the old 10 is gone.
		assertEquals("the lowest drops out", 20, Phone.readInt(137));
		assertEquals("N9", Phone.readName(177));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(2, 20);

		endRunWithScore(20); // ties the lowest
		// A tie with the lowest is not entered, so the game returns to screen 2 without showing
		// the table.
		Phone.waitScreen(2, 100);
		assertEquals("not entered", -1, Phone.getInt("newScoreRow"));
		assertEquals(20, Phone.readInt(137));
		assertEquals("N9", Phone.readName(177));

		endRunWithScore(101);
		Phone.waitScreen(12, 100);
		assertEquals(1, Phone.getInt("newScoreRow"));
		assertEquals(101, Phone.readInt(173));
		assertEquals(player, Phone.readName(231));
		assertEquals("the old first is second", "N1", Phone.readName(231 - 6));
		// The table is 100, 90 … 50, 50, 40, 30, 20 before this run; 101 enters on top and pushes
		// 20 out, leaving 30 last.
		assertEquals(30, Phone.readInt(137));
	}

	/** From the modes menu on the endless row: a run whose board fills at once, ended with the score. */
	private static void endRunWithScore(int score) {
		Phone.fireThrough(2, 10);
		Phone.waitScreen(4, 200);
		Block[] board = (Block[]) Phone.get("board");
		for (int i = 0; i < 160; i++) { // a checkerboard of two colours: no square to clear
			board[i].type = (i % 16 + i / 16) % 2;
			board[i].flags = 0;
			board[i].pixelX = i % 16 * 20;
			board[i].pixelY = i / 16 * 20;
		}
		// Set on the filled board just before game over, so this becomes the run's final score.
		Phone.set("gameScore", score);
		Phone.waitScreen(9, 100);
		Phone.fireThrough(9, 30);
	}

	private static void writeInt(int index, int value) {
		byte[] data = (byte[]) Phone.get("saveData");
		for (int i = 0; i < 4; i++) {
			// Little-endian: the low byte is stored first.
			data[index + i] = (byte) (value >> 8 * i);
		}
	}


	private static void writeName(int index, String name) {
		byte[] data = (byte[]) Phone.get("saveData");
		for (int i = 0; i < 6; i++) {
			// Each character is stored minus 0x20, and names shorter than 6 are padded with 0.
			data[index + i] = (byte) (i < name.length() ? name.charAt(i) - 0x20 : 0);
		}
	}
}
