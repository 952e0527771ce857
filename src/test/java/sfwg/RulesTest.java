/*
 * Checks the game's ranking rules by calling its private recordScore, sortLevelResults and
 * rankPlayers on a freshly started canvas. playerCount and levelScores are set by hand instead of
 * being played.
 */
package sfwg;

import static org.junit.Assert.assertArrayEquals;
import static sfwg.Phone.call;

import org.junit.Test;

import unnamed.GameCanvas;

public class RulesTest {

	private final GameCanvas c = Phone.start("memory");

	@Test
	public void aBoardKeepsTheBestThreeLowerTimesOrHigherPointsFirst() {
		for (Object[] entry : new Object[][] {{90000L, "A"}, {80000L, "B"}, {95000L, "C"}, {99000L, "D"}, {70000L, "E"}}) {
			call(c, "recordScore", (byte) 0, entry[0], entry[1]);
		}
		// A board keeps three entries, and event 0 ranks lower first, so 95000 and 99000 fall off.
		assertArrayEquals(new long[] {70000, 80000, 90000}, c.scores[0]);
		assertArrayEquals(new String[] {"E", "B", "A"}, c.scoreNames[0]);

		for (Object[] entry : new Object[][] {{100L, "A"}, {300L, "B"}, {0L, "C"}, {200L, "D"}, {200L, "E"}}) {
			call(c, "recordScore", (byte) 3, entry[0], entry[1]);
		}
		assertArrayEquals(new long[] {300, 200, 200}, c.scores[3]);
		// Event 3 ranks higher first; of the two 200s, D, recorded first, stays ahead of E.
		assertArrayEquals(new String[] {"B", "D", "E"}, c.scoreNames[3]);
	}

	@Test
	public void equalResultsShareAPlaceAndTheNextPlacesAreSkipped() {
		c.playerCount = 4;
		c.levelScores = new long[6][];
		c.levelScores[2] = new long[] {50, 70, 70, 10};
		c.levelScores[1] = new long[] {9000, 8000, 8000, 8000};
		// Event 2 ranks higher first: 70, 70, 50 and 10 get places 1, 1, 3 and 4, skipping 2.
		assertArrayEquals(new byte[][] {{1, 2, 0, 3}, {1, 1, 3, 4}}, (byte[][]) call(c, "sortLevelResults", (byte) 2));
		assertArrayEquals(new byte[] {1, 1, 1, 4}, ((byte[][]) call(c, "sortLevelResults", (byte) 1))[1]);
	}

	@Test
	public void standingsCountMedalsByPlaceAndAnOverturnedSledWinsNone() {
		c.playerCount = 3;
		c.levelScores = new long[][] {{100, 200, 300}, {599000, 599000, 90000}, {10, 20, 30}, {0, 0, 0}, {5, 5, 1}, {1, 2, 3}};
		assertArrayEquals(new byte[][] {{2, 1, 0}, {4, 2, 3}, {0, 3, 0}, {2, 0, 2}}, (byte[][]) call(c, "rankPlayers"));
	}
}
