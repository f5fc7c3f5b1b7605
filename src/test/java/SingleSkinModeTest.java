import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Single-skin mode (game mode 3): a reached skin picked on screen 25, played to game over. */
public class SingleSkinModeTest {
	@Test
	public void aGameOnTheSecondSkinStoresThatSkinsBestScore() {
		Phone.toMainMenu();
		((byte[]) Phone.get("saveData"))[135] = 2; // two skins reached
		MenuTest.choose(1); // modes
		MenuTest.choose(3); // single skin
		Phone.waitScreen(25, 60);
		Phone.press(Phone.UP); // the next skin
		Phone.frames(10);
		Phone.press(Phone.FIRE); // skin 1
		Phone.waitScreen(4, 200);
		assertEquals(3, Phone.getInt("gameMode"));
		assertEquals(1, Phone.getInt("currentSkin"));
		Phone.dropToGameOver();
		int score = Phone.getInt("gameScore");
		assertTrue("points for the drops", score > 0);
		// Each skin's best score takes four bytes from index 83, so skin 1's starts at 87.
		assertEquals("skin 1's best score", score, Phone.readInt(83 + 4));
		assertEquals("skin 0's is untouched", 0, Phone.readInt(83));
		Phone.fireThrough(9, 30);
		// After a single-skin game, the result screen leads back to the skin picker (screen 25).
		Phone.waitScreen(25, 100);
	}
}
