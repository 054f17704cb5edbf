/*
 * Walks the main menu: the selection wraps both ways, the first four entries each open their
 * screen, and the right soft key returns with the same entry still selected and finally leaves the
 * game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void movesWrapsOpensEachEntryAndExits() {
		Phone.startToMenu();
		assertEquals(0, FightCanvas.menuIndex);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 4);
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 0);
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 1);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 0);
		byte[] screens = { FightCanvas.STATE_STAGE_SELECT, FightCanvas.STATE_HELP, FightCanvas.STATE_SOUND, FightCanvas.STATE_ABOUT };
		// Each entry is reached with one DOWN from the entry before it. Entry 0 is already
		// selected when the loop starts, so its press with an effect finds that effect at once and
		// presses nothing.
		for (int i = 0; i < screens.length; i++) {
			final int entry = i;
			Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == entry);
			// FIRE and the left soft key both choose
			byte screen = screens[i];
			Phone.press(i % 2 == 0 ? Phone.FIRE : Phone.LEFT_SOFT, () -> FightCanvas.currentScreen == screen);
			Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);
			assertEquals(entry, FightCanvas.menuIndex);
		}
		Phone.exit();
	}
}
