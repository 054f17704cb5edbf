/*
 * Checks that leaving the game from the main menu stores the sound flag and the reached stage in
 * record 1, and that a second start reads both back into the canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void exitStoresSoundAndStageAndStartLoadsThem() {
		Phone.startToMenu();
		Phone.set("stage", 2);
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 1);
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 2);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_SOUND);
		Phone.press(Phone.FIRE, () -> !FightCanvas.soundOn);
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 1);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 0);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 4);
		Phone.press(Phone.FIRE, Phone::exited);
		// The record holds the sound flag, 0 for off, followed by the stage, 2 here.
		assertArrayEquals(new byte[] { 0, 2 }, Phone.savedSettings());

		// a new start: the fields that it sets afresh, then the emulator starts the MIDlet again
		FightCanvas.soundOn = true;
		Phone.set("stage", 0);
		FightCanvas.loadStep = 0;
		FightCanvas.nextScreen = 0;
		Phone.start();
		assertFalse(FightCanvas.soundOn);
		assertEquals(2, Phone.get("stage"));
	}
}
