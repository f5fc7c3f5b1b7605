/*
 * Plays challenge mode from the main menu until the stage-clear screen appears, then checks the
 * cleared-block target, the time grade and that the grade was written to save byte 19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge mode (game mode 0) from the main menu to a stage clear. */
public class ChallengeTest {
	@Test
	public void playsTheFirstStageOfTheFirstThemeToItsClear() {
		Phone.toMainMenu();
		Phone.toPlay();
		assertEquals("the first stage of the run", 0, Phone.getInt("currentStage"));
		Phone.dropPiece();
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.dropPiece();
		Phone.waitScreen(19, 600);
		assertTrue("the stage's target of cleared blocks", Phone.getInt("clearedBlocks") >= 8);
		int grade = Phone.getInt("stageGrade");
		// Any grade from 1 to 4 is accepted, since this test does not set the play clock.
		assertTrue("time grade " + grade, grade >= 1 && grade <= 4);
		assertEquals("the grade is stored", grade, Phone.readByte(19));
	}
}
