/*
 * Plays one game from the main menu and works its pause menu, the tests running in name order:
 * pause and resume, retry, a system hide and show, the control scheme, and quit. Game state
 * carries from test to test, so the earlier ones each end back in play and the last ends on the
 * main menu. MusicTest reuses pauseAndChoose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu over a game in play; the tests run in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
	@BeforeClass
	public static void play() {
		Phone.toMainMenu();
		Phone.toPlay();
	}

	/**
	 * Opens the pause menu with the left soft key, presses down row times and chooses, so it
	 * relies on the cursor starting on the top row.
	 */
	static void pauseAndChoose(int row) {
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(5, 10);
		assertEquals("the pause menu", 3, Phone.getInt("currentMenu"));
		for (int i = 0; i < row; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.frames(10);
	}

	@Test
	public void a_pauseFreezesTheGameAndResumeGoesOn() {
		Phone.frames(20);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(5, 10);
		Piece piece = (Piece) Phone.get("playerPiece");
		int row = piece.row;
		long time = (Long) Phone.get("playTime");
		Phone.frames(40);
		assertEquals("the piece does not fall", row, piece.row);
		// Unboxed so assertEquals compares the two values as longs.
		assertEquals("the play clock stops", time, (long) (Long) Phone.get("playTime"));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4, 20);
		Phone.frames(40);
		assertTrue("the game goes on", (Long) Phone.get("playTime") > time);
	}

	@Test
	public void b_retryAfterConfirmRestartsTheStage() {
		Phone.dropPiece();
		pauseAndChoose(1);
		Phone.press(Phone.SOFT_RIGHT); // no
		Phone.frames(10);
		assertEquals("no keeps the pause menu", 5, Phone.screen());
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		Phone.press(Phone.FIRE); // yes
		// Either the intro screen or play is accepted, since the restart may already be past the
		// intro when this is read.
		assertTrue("the stage starts again", Phone.screen() == 11 || Phone.screen() == 4);
		assertEquals("the same stage", 0, Phone.getInt("currentStage"));
		Block[] board = (Block[]) Phone.get("board");
		for (Block cell : board) {
			assertEquals("the board starts empty again", 10, cell.type);
		}
		Phone.waitScreen(4, 400);
	}

	@Test
	public void c_systemPauseInPlayOpensThePauseMenu() {
		LuminesMIDlet.canvas.hideNotify();
		assertEquals(5, Phone.screen());
		assertEquals(3, Phone.getInt("currentMenu"));
		LuminesMIDlet.canvas.showNotify();
		Phone.frames(10);
		assertEquals("shown again, the game waits in the pause menu", 5, Phone.screen());
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4, 20);
	}

	/**
	 * Lists each cell's pixel offsets, which change as the piece turns.
	 */
	static String cells() {
		StringBuilder s = new StringBuilder();
		for (Block b : ((Piece) Phone.get("playerPiece")).blocks) {
			s.append(b.pixelX).append(',').append(b.pixelY).append(' ');
		}
		return s.toString();
	}

	@Test
	public void d_controlSchemeBSwapsTheRotateKeys() {
		// Under the default scheme FIRE and UP turn opposite ways: FIRE then UP comes back to the
		// start, and one UP from the start differs from one FIRE; the last FIRE returns to the
		// start again.
		String start = cells();
		Phone.press(Phone.FIRE);
		String clockwise = cells();
		Phone.press(Phone.UP);
		assertEquals(start, cells());
		Phone.press(Phone.UP);
		String counter = cells();
		assertNotEquals(clockwise, counter);
		Phone.press(Phone.FIRE);
		pauseAndChoose(3); // controls
		assertEquals(8, Phone.getInt("currentMenu"));
		Phone.press(Phone.RIGHT); // scheme B
		Phone.frames(10);
		Phone.press(Phone.FIRE);
		Phone.frames(20);
		assertEquals("back in the pause menu", 3, Phone.getInt("currentMenu"));
		assertEquals("stored", 1, Phone.readByte(6));
		Phone.press(Phone.SOFT_RIGHT); // resume
		Phone.waitScreen(4, 20);
		Phone.press(Phone.FIRE);
		assertEquals("fire now turns the other way", counter, cells());
	}

	@Test
	public void e_quitAfterConfirmSavesAndGoesToTheMainMenu() {
		pauseAndChoose(2);
		Phone.press(Phone.FIRE); // yes
		Phone.waitScreen(17, 20);
		LuminesMIDlet.canvas.hideNotify();
		// While hidden the loop waits; the frame under way ends first, as on the phone.
		for (long t = -1; t != LuminesCanvas.elapsedTime; Phone.sleep(300)) {
			t = LuminesCanvas.elapsedTime;
		}
		LuminesMIDlet.canvas.showNotify();
		assertEquals("hidden while loading: a notice", 30, Phone.screen());
		Phone.frames(10);
		assertEquals("the notice waits for a key", 30, Phone.screen());
		Phone.press(Phone.FIRE);
		Phone.waitScreen(2, 60);
		assertEquals("the main menu", 0, Phone.getInt("currentMenu"));
		assertFalse(Phone.restart("screenState").isEmpty());
	}
}
