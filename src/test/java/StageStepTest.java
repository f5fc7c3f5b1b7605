import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Modes 1 and 2: a run starts on stage 0 with its target and speed, and each reached
 * target steps to the next stage, its target and speed, and (random-skin mode) another skin.
 */
public class StageStepTest {
	@Test
	public void eachReachedTargetStepsToTheNextStageAndAnotherSkin() {
		Phone.toMainMenu();
		((byte[]) Phone.get("saveData"))[135] = 4; // four skins reached
		MenuTest.choose(1); // modes
		MenuTest.choose(6); // random skin
		Phone.waitScreen(4, 200);
		for (int stage = 0; stage < 3; stage++) {
			if (stage > 0) {
				int skin = Phone.getInt("currentSkin");
				// Meeting the target ends the stage without playing it out.
				Phone.set("clearedBlocks", Phone.getInt("clearTarget")); // the stage's target of cleared blocks
				Phone.waitScreen(7, 400); // at the end of the sweep's pass
				Phone.waitScreen(4, 200);
				assertNotEquals("never the same skin twice in a row", skin, Phone.getInt("currentSkin"));
			}
			assertEquals(stage, Phone.getInt("currentStage"));
			// For example, stage 2 has a target of 30 blocks and a drop interval of 600 ms.
			assertEquals("the stage's target", 20 + 5 * stage, Phone.getInt("clearTarget"));
			assertEquals("the stage's drop interval", (8 - stage) * 100, dropInterval());
		}
	}

	private static int dropInterval() {
		try {
			Field f = Piece.class.getDeclaredField("dropIntervalMs");
			f.setAccessible(true);
			// dropIntervalMs is read from the player's piece, since it is a field of each piece,
			// not of the class.
			return f.getInt(Phone.get("playerPiece"));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
