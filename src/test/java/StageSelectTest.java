/*
 * Checks that stage select only offers stages already reached. With only stage 0 open, RIGHT
 * changes nothing. With stage 1 reached, the choice starts at 1 and stops at both ends of 0..1,
 * and the fight sets the stage to the choice.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageSelectTest {
	@Test
	public void choosesOnlyUnlockedStages() {
		Phone.startToMenu();
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_STAGE_SELECT);
		// at the start only stage 0 is open
		Phone.waitFor("the stage slots", () -> Phone.get("phase") == 3);
		// Here the expected effect of the press is no change, so a plain press and a fixed wait
		// are used instead of waiting for an effect.
		Phone.press(Phone.RIGHT);
		Phone.sleep(200);
		assertEquals(0, Phone.get("selectedStage"));
		Phone.press(Phone.RIGHT_SOFT, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);

		// with stage 1 reached, the choice starts there and stays within 0..1
		Phone.set("stage", 1);
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_STAGE_SELECT);
		Phone.waitFor("the highest stage", () -> Phone.get("selectedStage") == 1);
		Phone.press(Phone.RIGHT);
		Phone.sleep(200);
		assertEquals(1, Phone.get("selectedStage"));
		Phone.press(Phone.LEFT, () -> Phone.get("selectedStage") == 0);
		Phone.press(Phone.LEFT);
		Phone.sleep(200);
		assertEquals(0, Phone.get("selectedStage"));
		Phone.press(Phone.FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_FIGHT);
		assertEquals(0, Phone.get("stage"));
	}
}
