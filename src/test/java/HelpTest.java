import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
	@Test
	public void turnsTenPagesAndReturnsWhereItWasOpened() {
		Phone.startToMenu();
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 1);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_HELP);
		assertEquals(0, FightCanvas.helpPage);
		// the page's lines are drawn dark on the white screen, 25 rows apart from y = 55
		Phone.waitFor("the first lines", () -> Phone.darkPixels(40, 57) > 20 && Phone.darkPixels(65, 82) > 20);
		Phone.press(Phone.LEFT, () -> FightCanvas.helpPage == 9);
		Phone.press(Phone.RIGHT, () -> FightCanvas.helpPage == 0);
		for (int page = 1; page < 10; page++) {
			final int next = page;
			Phone.press(Phone.RIGHT, () -> FightCanvas.helpPage == next);
		}
		Phone.press(Phone.RIGHT, () -> FightCanvas.helpPage == 0);
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);

		// opened from the pause menu, help goes back to it, on its first page again
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 0);
		Phone.startFight();
		Phone.press(Phone.LEFT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 1);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_HELP);
		assertEquals(0, FightCanvas.helpPage);
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
	}
}
