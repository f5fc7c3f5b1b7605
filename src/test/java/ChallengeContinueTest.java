import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's first row continues the saved theme and level of the challenge. */
public class ChallengeContinueTest {
	@Test
	public void continuingALevelWithEveryStageGradedGoesOnAtTheNextLevel() {
		Phone.toMainMenu();
		// Grade bytes start at 19, one per stage in order: 19 and 20 for level 0, 21 for level 1.
		PuzzleTest.setByte(19, 1); // both stages of level 0 graded
		PuzzleTest.setByte(20, 1);
		PuzzleTest.setByte(21, 1); // and the first stage of level 1
		Phone.press(Phone.FIRE); // continue theme 0, level 0
		Phone.waitScreen(24, 60);
		Phone.press(Phone.FIRE);
		PuzzleTest.playUntilShown();
		// Stage 2 is level 1's first stage, though byte 21 already holds its grade.
		assertEquals("the first stage after level 0", 2, Phone.getInt("currentStage"));
	}
}
