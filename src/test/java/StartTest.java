import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadsThenShowsTitleUntilFire() {
		Phone.start();
		// every load step ran: the last image and the title images are there
		assertEquals(5, FightCanvas.loadStep);
		assertNotNull(FightCanvas.sprites[96]);
		assertNotNull(FightCanvas.titleImage);
		Phone.press(Phone.LEFT);
		Phone.sleep(300);
		assertEquals(FightCanvas.STATE_TITLE, FightCanvas.currentScreen);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);
		assertNull("title images are released", FightCanvas.titleImage);
	}
}
