/*
 * Plays each of the six events through Phone's emulated keys and checks how play becomes a score:
 * biathlon penalties, bobsleigh overturns and run time, aerials combos, barrels, ball points and
 * ski-jump balance. Each test waits on GameCanvas fields to know when the next key is due, and
 * some change the static frameRate during play.
 */
package sfwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sfwg.Phone.hold;
import static sfwg.Phone.practice;
import static sfwg.Phone.skate;
import static sfwg.Phone.tap;
import static sfwg.Phone.waitFor;

import org.junit.After;
import org.junit.Test;

import unnamed.GameCanvas;

public class EventsTest {

	/**
	 * frameRate is static and several tests change it, so each test ends with it back at 15.
	 */
	@After
	public void normalPace() {
		GameCanvas.frameRate = 15;
	}

	@Test
	public void biathlonTimeHasFiveSecondsForEachMissedTarget() {
		GameCanvas.frameRate = 60;
		final GameCanvas c = Phone.newGame(Phone.start("memory"), "AL");
		tap("5", "the turn screen", () -> c.panelMode == 1);
		tap("5", "the play", () -> c.gameState == 1);
		for (int stage = 1; stage <= 2; stage++) {
			skate(c, () -> c.started);
			GameCanvas.frameRate = 15;
			for (int target = 0; target < 5; target++) {
				final int lane = c.lane;
				// Stage 1 shoots all five targets at sight frame 0, and stage 2 shoots its first
				// two at frame 0 and its last three at frame 10.
				final int sight = stage == 2 && target > 1 ? 10 : 0;
				waitFor("the sight", () -> c.tempo == 600 && c.frame == sight && c.shotFrame == 0);
				tap("5", "the shot", () -> c.lane > lane || c.finished);
			}
			GameCanvas.frameRate = 60;
			skate(c, () -> !c.started);
		}
		skate(c, () -> c.gameState == 2);
		// The result appears only once the penalty is added, hence the wait for levelScores to
		// pass score. The seven frame-0 shots count in bonusCount, and the three frame-10 shots
		// add 3 × 5000 = 15000.
		waitFor("the result", () -> c.levelScores[0][0] > c.score);
		assertEquals(7, c.bonusCount);
		assertEquals(c.score + 15000, c.levelScores[0][0]);
	}

	@Test
	public void bobsleighOffTheTrackIs599000AndAGoodRunItsTime() {
		GameCanvas.frameRate = 30;
		final GameCanvas c = practice(1);
		hold("LEFT", "the sled overturned", () -> c.overturned);
		waitFor("the result", () -> c.gameState == 2);
		assertEquals(599000, c.score);

		tryAgain(c);
		final long start = c.startTime;
		Phone.steer(() -> c.gameState == 1, () -> c.playerX < 10 ? "RIGHT" : c.playerX > 22 ? "LEFT" : null);
		assertFalse(c.overturned);
		// The run time lies between (1216 - 12) × 33 = 39732 and the wall-clock time since
		// startTime was read. Integer division truncates 1000 / 30 to 33.
		assertTrue(c.score >= (1216 - 12) * (1000 / 30) && c.score <= System.currentTimeMillis() - start);
	}

	@Test
	public void aerialsTricksScoreWithTheirComboAndATrickAtLandingCrashes() {
		GameCanvas.frameRate = 30;
		final GameCanvas c = practice(2);
		Phone.press("UP");
		waitFor("a somersault in the air", () -> c.animState == 15);
		Phone.release("UP");
		Phone.released();
		hold("DOWN", "a second one", () -> c.animState == 14);
		// The second trick counts double: 30 plus 2 × 30 = 90.
		waitFor("the tricks' points", () -> c.score == 30 + 2 * 30);
		waitFor("the landing", () -> c.verticalVel == -100);

		// Twists with LEFT each time the descent is late, until animState reaches 16 or the play
		// ends. A trick caught at landing ends in the crash, animState 20, which adds nothing to
		// the 90.
		do {
			waitFor("a late descent", () -> c.animState == 18 && c.verticalVel <= -30 || c.gameState == 2);
			hold("LEFT", "a twist", () -> c.animState != 18);
		} while (c.animState != 16 && c.gameState == 1);
		waitFor("the crash", () -> c.animState == 20);
		waitFor("the result", () -> c.gameState == 2);
		assertEquals(90, c.score);
	}

	@Test
	public void barrelsClearedScoreTheirNumberAndLandingOnThemScoresZero() {
		GameCanvas.frameRate = 30;
		final GameCanvas c = practice(3);
		tap("RIGHT", "4 barrels", () -> c.barrelCount == 4);
		tap("RIGHT", "5 barrels", () -> c.barrelCount == 5);
		tap("5", "the run-up", () -> !c.started);
		skate(c, () -> c.scrollX >= 280);
		tap("UP", "the jump", () -> c.animState == 28);
		waitFor("the result", () -> c.gameState == 2);
		assertEquals(5, c.score);

		tryAgain(c);
		tap("5", "the run-up", () -> !c.started);
		// Without a jump the run ends at animState 31, on the barrels, scoring 0.
		skate(c, () -> c.animState == 31);
		waitFor("the result", () -> c.gameState == 2);
		assertEquals(0, c.score);
	}

	@Test
	public void ballScoresStepsMovesAndKicksInItsSixtySeconds() {
		final GameCanvas c = practice(4);
		// posX and posY are in hundredths, as the division by 100 against playerX shows.
		waitFor("the ball at rest", () -> c.velY == 0 && c.posY == (GameCanvas.screenHeight - 20) * 100);
		int steps = 0;
		while (Math.abs(c.posX / 100 - c.playerX) >= 5) {
			final String key = c.posX / 100 < c.playerX ? "LEFT" : "RIGHT";
			final long before = c.score;
			hold(key, "a step", () -> c.animState == 26 || c.animState == 27);
			waitFor("its points", () -> c.score > before);
			steps++;
		}
		final long stepped = 2 * steps;
		assertEquals(stepped, c.score);
		hold("5", "a kick up", () -> c.velY < 0);
		waitFor("the ball falling to the head", () -> c.velY > 0 && c.posY > 14000);
		hold("5", "a kick", () -> c.animState == 23);
		// Each step scored 2, a header adds 50 and the move with UP adds 20. Nothing changes the
		// total after that until the minute ends.
		waitFor("a header", () -> c.score == stepped + 50);
		hold("UP", "a move", () -> c.animState == 24);
		waitFor("its points", () -> c.score == stepped + 70);
		waitFor("the end of the minute", () -> c.gameState == 2);
		assertEquals(stepped + 70, c.score);
	}

	@Test
	public void skiJumpFliesLongerTheBetterTheBalance() {
		GameCanvas.frameRate = 60;
		final GameCanvas c = practice(5);
		waitFor("the take-off", () -> c.animState == 28);
		hold("UP", "the landing", () -> c.finished);
		waitFor("the result", () -> c.gameState == 2);
		final long unbalanced = c.score;

		tryAgain(c);
		waitFor("the take-off", () -> c.animState == 28);
		GameCanvas.frameRate = 15;
		// Keeps balance within 43 to 47 during the flight, pressing DOWN above that range and UP
		// below it. This flight must beat the UP-held one by more than 100.
		Phone.steer(() -> c.verticalVel > -1000, () -> c.balance > 47 ? "DOWN" : c.balance < 43 ? "UP" : null);
		GameCanvas.frameRate = 60;
		waitFor("the result", () -> c.gameState == 2);
		assertTrue(c.score + " after " + unbalanced, c.score > unbalanced + 100);
	}

	/** The result's left soft key, then Yes to "Try again?". */
	private static void tryAgain(GameCanvas c) {
		tap("SOFT1", "try again?", () -> c.gameState == 7 && c.panelMode == 4);
		tap("SOFT1", "the play again", () -> c.gameState == 1);
	}
}
