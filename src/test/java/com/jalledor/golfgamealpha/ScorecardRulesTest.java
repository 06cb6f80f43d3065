/*
 * Builds a four-hole card with pars 4, 5, 3 and 4 and checks the running to-par totals and their
 * strings, the round total, and when the card counts as complete and clean. Holes are indexed from
 * 0.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scorecard's running to-par totals, their strings, and the complete and clean rules. */
public class ScorecardRulesTest {
	@Test
	public void runningToParTotalsStringsCompleteAndClean() {
		Scorecard card = new Scorecard();
		for (int par : new int[] {4, 5, 3, 4}) {
			card.addHole(par);
		}
		card.setScore(0, 4);
		card.setScore(1, 7);
		card.setScore(2, 1);
		assertEquals("E", card.getRoundScoreToParStr(0));
		// After a 4 on the par-4 first hole and a 7 on the par-5 second, the card stands at +2;
		// the hole-in-one on the par 3 brings it back to 0.
		assertEquals("+2", card.getRoundScoreToParStr(1));
		assertEquals(0, card.getRoundScoreToPar(2));
		// the unplayed last hole adds nothing
		assertEquals("E", card.getRoundScoreToParStr());
		assertFalse(card.isComplete());
		assertFalse(card.isClean());

		card.setScore(3, 3);
		assertEquals("-1", card.getRoundScoreToParStr());
		assertEquals(15, card.getRoundScore());
		assertTrue(card.isComplete());

		// With no hole over par the card is clean; at 4 + 5 + 1 + 3 = 13 against a par of 16 it
		// reads -3.
		card.setScore(1, 5);
		assertTrue(card.isClean());
		assertEquals("-3", card.getRoundScoreToParStr());
	}
}
