import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Name, avatar and options survive a restart of the MIDlet. */
public class SavedDataTest {
	@Test
	public void dataSavedIsFoundAfterARestart() {
		StartupTest.toNameEntry();
		Phone.press(Phone.FIRE); // 'A'
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(14, 10);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE); // avatar 1
		Phone.waitScreen(2, 10);
		Phone.frames(20);
		MenuTest.choose(3); // options
		MenuTest.choose(4); // dark background, stored at once
		assertEquals(true, Phone.get("blackout"));
		// The new JVM reads these from the record store, not from this run's memory; each value
		// comes back as its toString.
		assertEquals(Arrays.asList("A", "1", "true"), Phone.restart("playerName", "avatar", "blackout"));
	}
}
