/*
 * Plays three rounds on one emulator. A knockout win at stage 0 must lead to stage select with
 * stage 1 unlocked and chosen. A loss at stage 1 ends on the results screen, and a loss at stage 0
 * ends on game over.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoundEndTest {
	@Test
	public void winUnlocksNextStageAndLossesEndTheGame() {
		Phone.startToMenu();
		Phone.startFight();
		// a knockout win at stage 0 unlocks stage 1 and offers it at once
		Phone.set("opponentHealth", 3);
		// FIRE and LEFT are pressed over and over, for up to 30 seconds, until phase 4 shows the
		// round has ended.
		assertTrue(Phone.waitFor(() -> {
			Phone.press(Phone.FIRE);
			Phone.press(Phone.LEFT);
			Phone.sleep(500);
			return Phone.get("phase") == 4;
		}, 30000));
		assertEquals(0, Phone.get("opponentHealth"));
		Phone.waitFor("stage select", () -> FightCanvas.currentScreen == FightCanvas.STATE_STAGE_SELECT);
		assertEquals(1, Phone.get("stage"));
		Phone.waitFor("the new stage", () -> Phone.get("selectedStage") == 1);
		// Here the expected effect of the press is no change, so a plain press and a fixed wait
		// are used, then the choice is checked to still be 1.
		Phone.press(Phone.LEFT);
		Phone.sleep(200);
		assertEquals(1, Phone.get("selectedStage"));

		// a loss at stage 1 shows the results
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_FIGHT);
		Phone.waitFor("the round to begin", () -> Phone.get("phase") == 3);
		Phone.set("playerHealth", 1);
		assertTrue("the results", Phone.waitFor(() -> FightCanvas.currentScreen == FightCanvas.STATE_RESULT, 30000));
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);

		// a loss at stage 0 is game over
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_STAGE_SELECT);
		Phone.press(Phone.LEFT, () -> Phone.get("selectedStage") == 0);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_FIGHT);
		Phone.waitFor("the round to begin", () -> Phone.get("phase") == 3);
		Phone.set("playerHealth", 1);
		assertTrue("game over", Phone.waitFor(() -> FightCanvas.currentScreen == FightCanvas.STATE_GAME_OVER, 30000));
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);
	}
}
