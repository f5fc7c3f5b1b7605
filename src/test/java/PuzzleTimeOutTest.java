/*
 * Solves nothing: opens the second puzzle, winds its clock to one second before the limit, and
 * checks the failure leaves the unlock byte alone. Both retries, from the result screen's prompt
 * and from the pause menu, must bring back the same puzzle with the sweep running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A puzzle whose time runs out fails and unlocks nothing; the result screen and the pause menu retry it. */
public class PuzzleTimeOutTest {
	@Test
	public void runningOutOfTimeFailsAndEitherRetryPlaysThePuzzleAgain() {
		Phone.toMainMenu();
		// A value of 1 opens the list's second row without solving the first puzzle.
		PuzzleTest.setByte(136, 1);
		PuzzleTest.startPuzzle(1);
		// The puzzle's table entry serves as its limit in seconds, so startTime moves back until
		// only 1000 ms remain.
		TimeAttackTest.leaveOnClock(1000, ((byte[]) Phone.get("puzzleTable"))[1]);
		Phone.frames(3);
		assertEquals("not yet out of time", 4, Phone.screen());
		Phone.waitScreen(9, 40);
		assertFalse("failed", (Boolean) Phone.get("succeeded"));
		assertEquals("nothing unlocked", 1, Phone.readByte(136));
		// askingRetry turns true only some frames after the result screen appears, so polling
		// waits for it.
		for (int i = 0; !(Boolean) Phone.get("askingRetry"); i++) {
			assertTrue("the retry prompt", i < 200);
			Phone.frames(1);
		}
		Phone.press(Phone.FIRE); // retry
		Phone.waitScreen(4, 200);
		assertEquals("the same puzzle", 1, Phone.getInt("modeOption"));
		assertTrue("the clock starts again", ((Long) Phone.get("playTime")).longValue() < 5000);
		assertTrue("the sweep runs", (Boolean) Phone.get("sweepRunning"));

		Phone.press(Phone.SOFT_LEFT); // pause
		Phone.waitScreen(5, 20);
		Phone.frames(10);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // retry
		Phone.frames(10);
		Phone.press(Phone.FIRE); // yes
		Phone.waitScreen(4, 200);
		assertEquals("the same puzzle", 1, Phone.getInt("modeOption"));
		assertEquals("on the first stage row", 0, Phone.getInt("currentStage"));
		assertTrue("the sweep runs", (Boolean) Phone.get("sweepRunning"));
	}
}
