/*
 * Checks that the about screen opens from both the main menu and the pause menu, and that the
 * right soft key returns to whichever menu opened it.
 */
import org.junit.Test;

public class AboutTest {
	@Test
	public void opensAndGoesBackToMenuOrPause() {
		Phone.startToMenu();
		// UP from entry 0 wraps to the last entry, 4, so a second UP reaches entry 3, the about
		// entry.
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 4);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 3);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_ABOUT);
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);

		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 4);
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 0);
		Phone.startFight();
		Phone.press(Phone.LEFT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 4);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 3);
		// In the pause menu, the left soft key chooses the selected entry, as FIRE does.
		Phone.press(Phone.LEFT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_ABOUT);
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
	}
}
