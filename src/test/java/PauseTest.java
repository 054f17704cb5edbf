/*
 * Checks that the pause menu freezes the fight clock, that resuming with FIRE or the right soft
 * key keeps the round's phase and the opponent's health, and that its last entry ends the fight
 * and returns to the main menu with entry 0 selected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pausesResumesAndLeavesTheFight() {
		Phone.startToMenu();
		Phone.startFight();
		// The health value set here is compared after each resume, so a round that was reset would
		// show up.
		Phone.set("opponentHealth", 40);
		Phone.press(Phone.LEFT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
		assertTrue(FightCanvas.paused);
		long clock = Phone.get("fightTime");
		Phone.sleep(400);
		assertEquals("the clock stops", clock, Phone.get("fightTime"));

		// resume keeps the round as it was
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_FIGHT);
		assertEquals(3, Phone.get("phase"));
		assertEquals(40, Phone.get("opponentHealth"));
		assertTrue(Phone.get("fightTime") >= clock);
		Phone.press(Phone.LEFT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_FIGHT);
		assertEquals(40, Phone.get("opponentHealth"));

		// "main menu" leaves the fight
		Phone.press(Phone.LEFT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_PAUSE);
		Phone.press(Phone.UP, () -> FightCanvas.menuIndex == 4);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);
		assertFalse(FightCanvas.paused);
		assertEquals(0, FightCanvas.menuIndex);
	}
}
