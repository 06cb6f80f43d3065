/*
 * Checks four pairs of Player and Club rules that must agree. Forward shot distance and
 * getStrengthPct invert each other. A full, centred swing's flight curve carries the distance the
 * player is told to expect. Putt strength and start speed agree on a flat green. The putter's
 * remapper round-trips. Each test builds its own Player, and updateAttributes and setClub come
 * before any lookup because distance depends on both the strength attribute and the current club.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.utility.PuttPrediction;
import com.jalledor.golfgamealpha.utility.TargetMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Player's distance, flight and putt rules, and the putter's Remapper. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
	/**
	 * Club indexes for Player.setClub; the tests hit index 0 from the tee box and use 13 as the
	 * putter.
	 */
	private static final int DRIVER = 0, SEVEN_IRON = 7, SAND_WEDGE = 11, PUTTER = 13;

	@Test
	public void distanceAndGetStrengthPctAreInverses() {
		Player p = new Player();
		// With attributes 50 and 50 the strength factor is 1.0, so a full driver swing from the
		// tee equals the club's own prediction at power 1.0.
		p.updateAttributes(50, 50);
		Club driver = p.getCurrentClub();
		double full = p.distance(driver, GolfRegion.teebox);
		assertEquals(driver.distancePrediction(1.0), full, 1e-9);
		// The range check keeps the inverse check below from passing on a zero or runaway
		// distance.
		assertTrue("driver carries " + full, full > 200 && full < 320);
		// The last two arguments are strike offsets; zero for both is a centred strike.
		assertEquals(1.0, p.getStrengthPct(driver, GolfRegion.teebox, full, 0, 0), 1e-6);

		// every factor at once: strength, the lie's dampner and an off-centre strike
		p.updateAttributes(100, 50);
		p.setClub(SEVEN_IRON);
		Club sevenIron = p.getCurrentClub();
		assertEquals(1.1 * sevenIron.distancePrediction(1.0), p.distance(sevenIron, GolfRegion.fairway), 1e-6);
		// At power 0.7 from the rough with offsets 0.1 and -0.1, the lie's dampner and the
		// off-centre strike push the result below 0.7 × 1.1 × full, and getStrengthPct with the
		// same lie and offsets must still recover 0.7.
		double d = p.distance(sevenIron, GolfRegion.rough, 0.7, 0.1, -0.1);
		assertTrue(d < 0.7 * 1.1 * sevenIron.distancePrediction(1.0));
		assertEquals(0.7, p.getStrengthPct(sevenIron, GolfRegion.rough, d, 0.1, -0.1), 1e-6);
	}

	@Test
	public void fullCentredSwingCarriesTheClubsDistance() throws Exception {
		Player p = new Player();
		p.updateAttributes(75, 50);
		// A DummySwing with pwr set to 1.0 gives a full-power swing for each club.
		TargetMap.DummySwing swing = new TargetMap.DummySwing();
		swing.pwr = 1.0;
		for (int club : new int[] {DRIVER, SEVEN_IRON, SAND_WEDGE}) {
			p.setClub(club);
			GolfRegion.RegionType lie = club == DRIVER ? GolfRegion.teebox : GolfRegion.fairway;
			Physics.BallFlightCurve curve = p.getFlightCurve(swing, lie, true);
			// workOutLanding fills in carry, so it must run before carry is read; carry is in
			// metres and is converted to yards before it is checked against getTargetDistance
			// within 1%.
			curve.workOutLanding(0.0);
			double expected = p.getTargetDistance(lie);
			assertEquals(p.getCurrentClub().getName(), expected, Tools.meters2yards(curve.carry), 0.01 * expected);
		}
	}

	@Test
	public void puttStartSpeedAndStrengthForPuttAreInversesOnAFlatGreen() {
		Player p = new Player();
		p.setClub(PUTTER);
		Hole green = Hole.getTestHole();
		LatLng start = Hole.PUTT_TEST_SPOT;
		LatLng target = Tools.getEnd(start, 0.0f, 8.0f);
		// The putt strength needed to reach the target must fall strictly between 0 and 1.
		double pct = p.getStrengthPctForPutt(green, start, target);
		assertTrue(pct > 0 && pct < 1);
		// the roll a putt of that strength makes on the flat (what PuttPrediction.solveHitPct checks)
		double rolled = PuttPrediction.checkDist(green, p, start, Tools.headingToRads(start, target), pct);
		double wanted = Tools.distanceToM(start, target);
		assertEquals(wanted, rolled, 0.05 * wanted);
		// Start speed is the square root of strength times the putt constant; for example,
		// strength 0.25 gives half the constant.
		assertEquals(Math.sqrt(pct) * Club.PUTT_VELOCITY_CONSTANT, p.getPuttStartVel(pct), 1e-9);
	}

	@Test
	public void puttRemapperMapAndInverseUndoEachOther() {
		Remapper r = new Remapper.PuttRemapper();
		// 0.25 maps to 0.5, and the loop checks round trips both ways, including inputs below 0
		// and above 1.
		assertEquals(0.5, r.remap(0.25), 1e-12);
		for (double x : new double[] {-0.2, 0.0, 0.01, 0.3, 1.0, 1.05}) {
			assertEquals(x, r.inverse(r.remap(x)), 1e-12);
			assertEquals(x, r.remap(r.inverse(x)), 1e-12);
		}
		// through the putter's table, whose lookups remap before and invert after
		Club putter = Club.STANDARD_PUTTER();
		// A power of 0.3 sent through the table and back returns 0.3, and a stronger putt predicts
		// a longer roll.
		assertEquals(0.3, putter.backwardsDistancePrediction(putter.distancePrediction(0.3)), 1e-6);
		assertTrue(putter.distancePrediction(0.3) < putter.distancePrediction(0.6));
	}
}
