import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Time attack ends on its clock; its record takes a tie, with the new name, but not fewer lines. */
public class TimeAttackRecordTest {
	@Test
	public void endsOnTheClockAndTheRecordTakesATieButNotLess() {
		Phone.toMainMenu();
		// Duration 1 has a limit of 120 seconds.
		TimeAttackTest.writeRecord(1, 3, "OLD");
		TimeAttackTest.startTimeAttack(1);
		Phone.set("totalLines", Integer.valueOf(3));
		// The game is given the same 3 lines as the record, to test a tie.
		TimeAttackTest.leaveOnClock(1000, 120);
		Phone.frames(3);
		assertEquals("one second left", 4, Phone.screen());
		Phone.waitScreen(9, 40);
		assertTrue("time is up", (Boolean) Phone.get("succeeded"));
		// Duration 1's record takes bytes 123 to 126 (119 + 4) and its name bytes 323 to 328 (317
		// + 6).
		assertEquals("a tie is stored", 3, Phone.readInt(123));
		assertEquals("with the new name", Phone.get("playerName"), Phone.readName(323));

		// Seeds the old record again, so the second game meets "OLD" and not this run's name.
		TimeAttackTest.writeRecord(1, 3, "OLD");
		Phone.frames(25); // the result screen takes keys after a second
		Phone.press(Phone.FIRE);
		Phone.waitScreen(2, 100);
		Phone.frames(10);
		Phone.press(Phone.FIRE); // the same duration again
		Phone.waitScreen(4, 300);
		Phone.set("totalLines", Integer.valueOf(2));
		// No time is left, so the game ends on its next frames.
		TimeAttackTest.leaveOnClock(0, 120);
		Phone.waitScreen(9, 40);
		assertEquals("fewer lines leave the record", 3, Phone.readInt(123));
		assertEquals("and its name", "OLD", Phone.readName(323));
	}
}
