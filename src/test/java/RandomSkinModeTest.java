import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Random-skin mode (game mode 2), shown once four skins are reached, to game over. */
public class RandomSkinModeTest {
	@Test
	public void aGameEndsAndItsBestScoreIsStored() {
		Phone.toMainMenu();
		((byte[]) Phone.get("saveData"))[135] = 4; // four skins reached
		MenuTest.choose(1); // modes
		MenuTest.choose(6); // random skin, the last row
		Phone.waitScreen(4, 200);
		assertEquals(2, Phone.getInt("gameMode"));
		Phone.dropToGameOver();
		int score = Phone.getInt("gameScore");
		assertTrue("points for the drops", score > 0);
		// Mode 2's best score is the four bytes from index 79, low byte first.
		assertEquals("the best score is stored", score, Phone.readInt(79));
		Phone.fireThrough(9, 30);
		Phone.waitScreen(2, 100);
	}
}
