import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A blank name becomes the default name. */
public class BlankNameTest {
	@Test
	public void blankNameBecomesTheDefaultName() {
		// Confirms the entry with nothing typed, so the stored name must be strings[100].
		StartupTest.toNameEntry();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(14, 10);
		assertEquals(((String[]) Phone.get("strings"))[100], Phone.get("playerName"));
	}
}
