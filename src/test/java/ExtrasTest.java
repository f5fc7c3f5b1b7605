/*
 * Exercises the about and help text screens and the more-games screen in one session, the tests
 * running in name order. A listener on the emulator's message channel collects each message text
 * in a shared list, which the last test reads after the MIDlet has ended to find the chosen link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Help and about texts, and the more-games links; in order on one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {
	/**
	 * Written by the listener and read by the last test, both under a lock on the list itself.
	 */
	static final List<String> requests = new ArrayList<String>();

	@BeforeClass
	public static void start() {
		Phone.toMainMenu();
		// The emulator reports each platform request of the MIDlet as a message.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				synchronized (requests) {
					requests.add(text);
				}
			}
		});
	}

	@Test
	public void a_aboutTextCarriesTheVersionAndScrollsByItself() {
		MenuTest.choose(6);
		Phone.waitScreen(16, 10);
		String about = ((String[]) Phone.get("strings"))[105];
		assertTrue(about, about.contains("1.0.0"));
		assertFalse(about.contains("~"));
		int top = Phone.getInt("textScrollY");
		Phone.frames(20);
		// How far the text moved in 20 frames with no key; textScrollY falls as the text moves up.
		int slow = top - Phone.getInt("textScrollY");
		assertTrue("scrolls by itself", slow > 0);
		Phone.hold(Phone.DOWN, 20);
		// Measured from where the first stretch ended, the 20 held frames must scroll further than
		// the 20 unheld ones did.
		assertTrue("faster while a key is held", top - slow - Phone.getInt("textScrollY") > slow);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(2, 10);
	}

	@Test
	public void b_helpTextScrollsWithTheKeys() {
		MenuTest.choose(4);
		MenuTest.choose(0);
		Phone.waitScreen(16, 10);
		int top = Phone.getInt("textScrollY");
		Phone.frames(10);
		// Unlike the about text, help stays put until a key moves it.
		assertEquals("still without a key", top, Phone.getInt("textScrollY"));
		Phone.hold(Phone.DOWN, 3);
		assertTrue(Phone.getInt("textScrollY") < top);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(2, 10);
		assertEquals("back in the help menu", 9, MenuTest.menu());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(20);
	}

	@Test
	public void c_aChosenLinkIsHandedToThePlatformWhenTheGameEnds() {
		assertEquals("new", 0, Phone.readByte(7));
		MenuTest.choose(2);
		Phone.waitScreen(23, 30);
		assertEquals("the badge goes after the first visit", 1, Phone.readByte(7));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.frames(5);
		assertEquals("asks once more", true, Phone.get("confirming"));
		// The game loop ends on this key, so no frames are waited for.
		LuminesMIDlet.canvas.keyPressed(Phone.FIRE);
		// Polls up to 500 times, 10 ms apart, for the MIDlet instance to clear, then waits 200 ms
		// more before reading the collected messages.
		for (int i = 0; i < 500 && LuminesMIDlet.instance != null; i++) {
			Phone.sleep(10);
		}
		Phone.sleep(200);
		synchronized (requests) {
			assertTrue(requests.toString(), requests.toString().contains("http://127.0.0.1/2"));
		}
	}
}
