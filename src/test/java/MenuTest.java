/*
 * Drives the main menu and its submenus by key presses, reading the current menu id and each
 * menu's cursor row from the game's fields. The tests share one session in name order; the earlier
 * ones back out to the main menu, and the last ends the MIDlet. Other test classes reuse choose
 * and menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, options, erase and exit; the tests run in order on one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() {
		Phone.toMainMenu();
	}

	/** Moves the cursor of the current menu to a row and chooses it. */
	static void choose(int row) {
		int menu = Phone.getInt("currentMenu");
		for (int i = 0; ((int[]) Phone.get("cursorPositions"))[menu] != row; i++) {
			if (i == 12) {
				throw new AssertionError("no row " + row + " in menu " + menu + " on screen " + Phone.screen());
			}
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.frames(20);
	}

	static int menu() {
		return Phone.getInt("currentMenu");
	}

	@Test
	public void a_cursorWrapsAndBackReturnsToTheParentMenu() {
		Phone.press(Phone.UP);
		// The main menu's last row is 7, so it has eight rows.
		assertEquals("up from the first row wraps to the last", 7, ((int[]) Phone.get("cursorPositions"))[0]);
		Phone.press(Phone.DOWN);
		assertEquals(0, ((int[]) Phone.get("cursorPositions"))[0]);
		choose(1);
		assertEquals("modes", 2, menu());
		choose(4);
		assertEquals("time attack durations", 4, menu());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(20);
		assertEquals("back to the modes menu", 2, menu());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(20);
		assertEquals("back to the main menu", 0, menu());
		choose(3);
		choose(0);
		assertEquals("controls", 8, menu());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(20);
		assertEquals("back to the options", 7, menu());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(20);
		assertEquals(0, menu());
	}

	@Test
	public void b_volumeStepsThroughFourLevelsAndIsStored() {
		choose(3);
		int volume = Phone.getInt("musicVolume");
		Phone.press(Phone.DOWN); // volume row
		Phone.press(Phone.RIGHT);
		Phone.frames(20);
		// Each step is saved at once in byte 8; two steps left from volume+1 give volume-1,
		// written as (volume+3)%4 to stay non-negative.
		assertEquals((volume + 1) % 4, Phone.getInt("musicVolume"));
		assertEquals((volume + 1) % 4, Phone.readByte(8));
		Phone.press(Phone.LEFT);
		Phone.frames(20);
		Phone.press(Phone.LEFT);
		Phone.frames(20);
		assertEquals((volume + 3) % 4, Phone.getInt("musicVolume"));
		assertEquals((volume + 3) % 4, Phone.readByte(8));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(20);
	}

	@Test
	public void c_eraseAsksAndNoKeepsTheRecords() {
		choose(3);
		choose(4); // dark background on
		choose(3); // erase
		Phone.press(Phone.SOFT_RIGHT); // no
		Phone.frames(10);
		// Byte 341 reads 1 after the dark-background row was chosen, and declining the erase
		// leaves it so.
		assertEquals(1, Phone.readByte(341));
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		Phone.press(Phone.FIRE); // yes
		Phone.frames(10);
		assertEquals("erased", 0, Phone.readByte(341));
		assertEquals(((String[]) Phone.get("strings"))[100], Phone.get("playerName"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(20);
	}

	@Test
	public void d_exitAsksThenEndsTheMidlet() {
		choose(7);
		Phone.press(Phone.SOFT_RIGHT); // no
		Phone.frames(10);
		assertEquals(2, Phone.screen());
		Phone.press(Phone.FIRE);
		Phone.frames(5);
		// Sent straight to the canvas, not through Phone.press, since the game loop stops on this
		// key; then polls up to 5 s for the instance to clear.
		LuminesMIDlet.canvas.keyPressed(Phone.FIRE); // yes
		for (int i = 0; i < 500 && LuminesMIDlet.instance != null; i++) {
			Phone.sleep(10);
		}
		assertFalse(LuminesCanvas.running);
		assertNull("destroyApp ran", LuminesMIDlet.instance);
	}
}
