/*
 * Walks whole game flows through the emulated keys: tournaments of one or two players over the six
 * events, a second tournament, practice with try-again and back, the pause menu and its effect on
 * the play clock, the About page, and saving boards and sound across two starts. playTournament
 * drives each help page, each player's turn and the event ranking. finish ends a turn early by
 * writing score and gameState 2 while paused, so results are chosen, not played. Private ranking
 * methods are reached through Phone.call.
 */
package sfwg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sfwg.Phone.newGame;
import static sfwg.Phone.start;
import static sfwg.Phone.tap;
import static sfwg.Phone.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;

public class GameFlowTest {

	@Test
	public void tournamentRanksTheEventsAndThePlayersAndEntersTheBoards() {
		final GameCanvas c = newGame(start("memory"), "AL", "BO");
		assertArrayEquals(new String[] {"AL", "BO", null, null}, c.names);
		playTournament(c, new long[][] {{100000, 90000}, {80000, 599000}, {300, 300}, {5, 0}, {100, 120}, {200, 250}});

		assertArrayEquals(new byte[][] {{0, 1}, {3, 4}, {3, 1}, {0, 0}}, (byte[][]) Phone.call(c, "rankPlayers"));
		// finish adds 50000 to biathlon results, so AL's 100000 becomes 150000 and BO's 90000
		// becomes 140000, ranked lower first. The unreached third place keeps 0 and ---.
		assertArrayEquals(new long[] {140000, 150000, 0}, c.scores[0]);
		assertArrayEquals(new String[] {"BO", "AL", "---"}, c.scoreNames[0]);
		assertArrayEquals(new long[] {80000, 599000, 0}, c.scores[1]);
		// AL and BO tie on 300 in event 2, and AL, recorded first, stays ahead.
		assertArrayEquals(new String[] {"AL", "BO", "---"}, c.scoreNames[2]);
		// From event 2 on, higher ranks first: AL's 5 over BO's 0, and BO's 250 over AL's 200.
		assertArrayEquals(new long[] {5, 0, 0}, c.scores[3]);
		assertArrayEquals(new String[] {"BO", "AL", "---"}, c.scoreNames[5]);
		tap("SOFT1", "the title screen", () -> c.gameState == 50 && !c.showMessage);
	}

	@Test
	public void aSecondTournamentStartsAtTheFirstEvent() {
		final GameCanvas c = newGame(start("memory"), "A");
		playTournament(c, new long[][] {{1000}, {2000}, {30}, {4}, {50}, {60}});
		tap("SOFT1", "the title screen", () -> c.gameState == 50 && !c.showMessage);
		newGame(c, "B");
		// A new tournament begins again at level 0 and help page 0.
		assertEquals(0, c.helpPage);
		assertEquals(0, c.level);
	}

	@Test
	public void practicePlaysAgainOrGoesBackAndEntersNoBoard() {
		final GameCanvas c = Phone.practice(4);
		assertEquals(4, c.level);
		finish(c, 50);
		tap("SOFT1", "try again?", () -> c.gameState == 7 && c.panelMode == 4);
		tap("SOFT1", "the play again", () -> c.gameState == 1 && c.score == 0);
		finish(c, 60);
		tap("SOFT1", "try again?", () -> c.gameState == 7 && c.panelMode == 4);
		tap("SOFT2", "the title screen", () -> c.gameState == 50);
		// Practice results enter no board: event 4's board still holds only zeros.
		assertArrayEquals(new long[] {0, 0, 0}, c.scores[4]);
	}

	@Test
	public void pauseStopsTheClockAndOffersSoundInstructionsAndTheMainMenu() {
		final GameCanvas c = Phone.practice(4);
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		final long before = c.startTime, asked = System.currentTimeMillis();
		display.setCurrent(new Form("A call"));
		waitFor("the play hidden and paused", () -> c.gameState == 0);
		final long hidden = System.currentTimeMillis();
		waitFor("a second hidden", () -> System.currentTimeMillis() - hidden > 1000);
		display.setCurrent(c);
		waitFor("the game shown again", () -> display.getCurrent() == c);
		assertEquals("the pause menu opens on Continue", 0, c.menuIndex);
		tap("SELECT", "the play", () -> c.gameState == 1);
		// startTime moves forward by the time hidden: at least the second waited and at most the
		// time since the Form went up. The play clock therefore leaves out the pause.
		assertTrue(c.startTime - before >= 1000 && c.startTime - before <= System.currentTimeMillis() - asked);

		final boolean sound = GameCanvas.soundOn;
		tap("SOFT2", "the pause menu", () -> c.gameState == 0);
		final long paused = System.currentTimeMillis(), start = c.startTime;
		// Pause menu items are 0 Continue, 1 Sound, 2 Instructions and 3 the main menu, which
		// leads to the title screen.
		tap("DOWN", "Sound", () -> c.menuIndex == 1);
		tap("SELECT", "the sound flipped", () -> GameCanvas.soundOn != sound);
		tap("DOWN", "Instructions", () -> c.menuIndex == 2);
		tap("5", "the help page", () -> c.inScroll);
		tap("DOWN", "the help page scrolled", () -> c.scrollPos == 6);
		tap("SOFT2", "the pause menu", () -> !c.inScroll);
		tap("UP", "Sound", () -> c.menuIndex == 1);
		tap("UP", "Continue", () -> c.menuIndex == 0);
		waitFor("a second of pause", () -> System.currentTimeMillis() - paused > 1000);
		tap("SELECT", "the play", () -> c.gameState == 1);
		assertTrue(c.startTime - start >= 1000);

		tap("SOFT1", "the pause menu", () -> c.gameState == 0 && c.menuIndex == 0);
		for (int i = 1; i <= 3; i++) {
			final int item = i;
			tap("DOWN", "item " + item, () -> c.menuIndex == item);
		}
		tap("SELECT", "the title screen", () -> c.gameState == 50 && !c.showMessage);
	}

	@Test
	public void aboutShowsItsTextAndBackReturns() {
		final GameCanvas c = start("memory");
		tap("SELECT", "the main menu", () -> c.showMessage);
		// Main menu items run New game, Practice, Sound, High scores and About, so four DOWN
		// presses reach About.
		for (int i = 1; i <= 4; i++) {
			final int item = i;
			tap("DOWN", "item " + item, () -> c.menuIndex == item);
		}
		tap("SELECT", "About", () -> c.gameState == 9);
		assertTrue(GameCanvas.texts[28].startsWith("Six winter events"));
		tap("SOFT2", "the title screen", () -> c.gameState == 50);
	}

	@Test
	public void boardsAndSoundAreSavedAtExitAndReadAtTheNextStart() {
		// The file-backed record store keeps boards and sound across the restart below, and it may
		// already hold earlier runs.
		GameCanvas c = start("file");
		final GameCanvas game = c;
		final boolean sound = GameCanvas.soundOn;
		tap("ASTERISK", "the sound flipped", () -> GameCanvas.soundOn != sound);
		// 10 above event 2's current best, where higher wins, so ZED takes first place whatever is
		// stored.
		final long best = c.scores[2][0] + 10;
		newGame(c, "ZED");
		playTournament(c, new long[][] {{1000}, {2000}, {best}, {4}, {50}, {60}});
		assertEquals("ZED", c.scoreNames[2][0]);
		tap("SOFT1", "the title screen", () -> game.gameState == 50 && !game.showMessage);
		tap("SELECT", "the main menu", () -> game.showMessage);
		tap("DOWN", "Practice", () -> game.menuIndex == 1);
		tap("DOWN", "Sound", () -> game.menuIndex == 2);
		tap("SELECT", "the sound flipped back", () -> GameCanvas.soundOn == sound);
		tap("SELECT", "the sound flipped again", () -> GameCanvas.soundOn != sound);
		final long[][] scores = c.scores;
		final String[][] names = c.scoreNames;
		tap("SOFT2", "the exit", () -> !game.running);
		waitFor("the MIDlet's end", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof SFWG));

		// soundOn is static and outlives the MIDlet in this process, so it is set back before
		// restarting. The !sound seen afterward must then come from the stored setting.
		GameCanvas.soundOn = sound;
		c = start("file");
		assertEquals(!sound, GameCanvas.soundOn);
		assertArrayEquals(scores, c.scores);
		assertArrayEquals(names, c.scoreNames);
		final GameCanvas again = c;
		tap("SELECT", "the main menu", () -> again.showMessage);
		for (int i = 1; i <= 3; i++) {
			final int item = i;
			tap("DOWN", "item " + item, () -> again.menuIndex == item);
		}
		tap("SELECT", "the high scores", () -> again.gameState == 8 && again.menuIndex == 0);
		tap("DOWN", "the second board", () -> again.menuIndex == 1);
		tap("DOWN", "the third board", () -> again.menuIndex == 2);
		assertEquals("ZED", again.scoreNames[again.menuIndex][0]);
		tap("SOFT2", "the title screen", () -> again.gameState == 50);
	}

	/** The six events for each player in turn, each play ended through the pause menu with the given result. */
	private static void playTournament(GameCanvas c, long[][] results) {
		for (int event = 0; event < 6; event++) {
			final int level = event;
			waitFor("the help page of event " + level, () -> c.gameState == 5 && c.panelMode == 0 && c.helpPage == level && !c.loading);
			tap("5", "the first turn", () -> c.panelMode == 1 && c.playerIndex == 0);
			for (int player = 0; player < c.playerCount; player++) {
				final int next = player + 1;
				tap("5", "the play", () -> c.gameState == 1);
				finish(c, results[event][player]);
				tap("SOFT1", "the next turn", () -> c.gameState == 5 && (c.panelMode == 1 && c.playerIndex == next || c.panelMode == 2));
			}
			// sortLevelResults gives the players in ranked order in row 0 and their places in row
			// 1. Neighbours must be ordered lower first for events 0 and 1 and higher first after
			// that, and they share a place exactly when their results are equal.
			final byte[][] ranking = (byte[][]) Phone.call(c, "sortLevelResults", (byte) level);
			for (int i = 1; i < ranking[0].length; i++) {
				final long better = results[level][ranking[0][i - 1]], worse = results[level][ranking[0][i]];
				assertTrue(level < 2 ? better <= worse : better >= worse);
				assertEquals(better == worse, ranking[1][i] == ranking[1][i - 1]);
			}
			tap("SOFT1", "the next event", () -> c.panelMode != 2);
		}
		waitFor("the standings", () -> c.gameState == 5 && c.panelMode == 3);
	}

	/** Pauses the play and ends it there with the given result, as the event's own end does. */
	private static void finish(GameCanvas c, long result) {
		tap("SOFT1", "the pause menu", () -> c.gameState == 0);
		c.score = result;
		c.gameState = 2;
		if (c.saveEnabled) {
			// With saving on, the biathlon's recorded time includes 5000 for each of its ten
			// targets, none shot here, so a result of 1000 is recorded as 51000.
			final long shown = c.level == 0 ? result + 10 * 5000 : result;
			waitFor("the result", () -> c.levelScores[c.level][c.playerIndex] == shown);
		}
	}
}
