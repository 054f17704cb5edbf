/*
 * Toggles the sound flag on the sound screen with FIRE and with the left soft key. It then checks
 * the music of a stage 2 fight: the track plays on entering and through the pause menu, stops when
 * sound is turned off there, and stays off after resuming. Finally, the flag is saved as 0 on
 * exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
	@Test
	public void togglesSoundAndTheStageMusic() {
		Phone.startToMenu();
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 2);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_SOUND);
		assertTrue(FightCanvas.soundOn);
		Phone.press(Phone.FIRE, () -> !FightCanvas.soundOn);
		Phone.press(Phone.LEFT_SOFT, () -> FightCanvas.soundOn);
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);

		// a fight at stage 2, as a saved game would reach, plays track 2
		Phone.set("stage", 2);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 1);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 0);
		Phone.startFight();
		// currentMusic holds the track that is playing, equal to the stage number here, and -1
		// when none plays.
		assertEquals(2, FightCanvas.currentMusic);

		// sound off from the pause menu stops it, and resuming plays nothing
		Phone.press(Phone.LEFT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
		assertEquals(2, FightCanvas.currentMusic);
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 1);
		Phone.press(Phone.DOWN, () -> FightCanvas.menuIndex == 2);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_SOUND);
		Phone.press(Phone.FIRE, () -> !FightCanvas.soundOn);
		assertEquals(-1, FightCanvas.currentMusic);
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 1);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 0);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_FIGHT);
		Phone.sleep(300);
		assertEquals(-1, FightCanvas.currentMusic);

		// the flag is stored on exit
		Phone.press(Phone.LEFT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
		// UP from entry 0 wraps to entry 4, the pause menu's main menu entry, which leaves the
		// fight before the main menu's exit key is pressed.
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 4);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);
		Phone.exit();
		assertEquals(0, Phone.savedSettings()[0]);
	}
}
