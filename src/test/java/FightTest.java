import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {
	@Test
	public void punchesGuardsAndEndsAtTime() {
		Phone.startToMenu();
		Phone.startFight();
		long clock = Phone.get("fightTime");
		Phone.sleep(500);
		assertTrue("the clock runs", Phone.get("fightTime") >= clock + 400);

		// the jab costs 30 of the 72 power points and takes the opponent's health
		Phone.press(Phone.LEFT, () -> Phone.get("playerPower") <= 45);
		assertTrue(Phone.waitFor(() -> {
			Phone.press(Phone.LEFT);
			Phone.sleep(600);
			return Phone.get("opponentHealth") < 56;
		}, 30000));

		// DOWN held guards until it is released
		Phone.waitFor("the player to stand idle", () -> Phone.get("playerAction") == 0);
		Midlet.canvas.keyPressed(Phone.DOWN);
		Phone.waitFor("the guard", () -> Phone.get("guarding") == 1 && Phone.get("playerAction") == 3);
		Phone.sleep(300);
		assertEquals(1, Phone.get("guarding"));
		Midlet.canvas.keyReleased(Phone.DOWN);
		Phone.waitFor("the guard to drop", () -> Phone.get("guarding") == 0 && Phone.get("playerAction") != 3);

		// 180 clock steps of 800 ms end the round with both fighters standing
		Phone.waitFor("the end of the round", () -> {
			if (Phone.get("phase") == 3) Phone.set("fightTime", 180 * 800);
			return Phone.get("phase") == 4;
		});
		assertTrue(Phone.get("playerHealth") > 0 && Phone.get("opponentHealth") > 0);
	}
}
