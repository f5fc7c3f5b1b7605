/*
 * Starts a game and reads the MMAPI Player held in the game's player field to check that the song
 * plays in game, stops in pause, restarts on resume, and stays silent once the volume has wrapped
 * to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** The skin's song in play, through MMAPI. */
public class MusicTest {
	/**
	 * Returns one of the Player state constants, such as STARTED.
	 */
	static int state() {
		return ((Player) Phone.get("player")).getState();
	}

	@Test
	public void theSkinSongPlaysStopsOnPauseAndVolumeZeroSilencesIt() {
		Phone.toMainMenu();
		Phone.toPlay();
		Phone.frames(10);
		assertEquals("the skin's song plays", Player.STARTED, state());
		PauseMenuTest.pauseAndChoose(4); // volume, one step up
		assertNotEquals("pause stops it", Player.STARTED, state());
		Phone.press(Phone.SOFT_RIGHT); // resume
		Phone.waitScreen(4, 20);
		Phone.frames(5);
		assertEquals("resume restarts it", Player.STARTED, state());
		PauseMenuTest.pauseAndChoose(4); // from the top step round to 0
		assertEquals("volume 0", 0, Phone.getInt("musicVolume"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 20);
		Phone.frames(20);
		assertNotEquals("volume 0 silences it", Player.STARTED, state());
	}
}
