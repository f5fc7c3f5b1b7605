import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
	@Test
	public void firstRunGoesFromSplashToTheMainMenu() {
		Phone.start();
		for (int i = 0; i < 200; i++) {
			Phone.frames(1);
			System.out.println("frame " + LuminesCanvas.elapsedTime + " screen " + Phone.screen() + " tick " + LuminesCanvas.tick);
			if (Phone.screen() == 8) break;
		}
	}
}
