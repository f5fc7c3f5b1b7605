/*
 * Starts an endless game from the modes menu and drops pieces until it ends, then checks that its
 * score and the player's name fill rank 1 of the endless table in the save data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Endless mode (game mode 1) from the modes menu to game over and the high-score table. */
public class EndlessModeTest {
	@Test
	public void aGameEndsAndItsScoreEntersTheTable() {
		Phone.toMainMenu();
		MenuTest.choose(1); // modes
		MenuTest.choose(1); // endless
		Phone.waitScreen(4, 200);
		assertEquals("the first stage of the run", 0, Phone.getInt("currentStage"));
		Phone.dropToGameOver();
		int score = Phone.getInt("gameScore");
		assertTrue("points for the drops", score > 0);
		Phone.fireThrough(9, 30);
		Phone.waitScreen(12, 100);
		assertEquals("the new row blinks", 1, Phone.getInt("newScoreRow"));
		// Rank 1's score is the int at save offset 173 and its name at 231; lower ranks sit 4 and
		// 6 bytes further back.
		assertEquals("rank 1 holds the score", score, Phone.readInt(173));
		assertEquals("and the player's name", Phone.get("playerName"), Phone.readName(231));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(2, 20);
	}
}
