/*
 * Runs distance predictions for the basic clubs under constant winds, for benchmarking.
 * doWindEffectBenchmarks loops over wind strengths and directions and passes each wind vector to
 * testWindOnStandardClubs.
 */
package com.jalledor.golfgamealpha.utility;

import com.jalledor.golfgamealpha.Club;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Player;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.environment.WindGenerator;

import java.util.ArrayList;
import java.util.List;

public class DrivingRange {
	
	public static void testWindOnStandardClubs(List<Club> clubs, Physics.Vector windmps) {

		Tools.logD("Testing ball-flights with wind = " + windmps.toString());
		
		// Set up distance predictions for all of them:
		List<WindGenerator.WindSample> windv = new ArrayList<WindGenerator.WindSample>();
		// Two samples with the same vector, at 0 and 30000, give a wind that does not change
		// across that span.
		windv.add(new WindGenerator.WindSample(windmps, 0));  windv.add(new WindGenerator.WindSample(windmps, 30000));
		for(Club club : clubs) {
			// Putters get no prediction.
			if(club instanceof Club.Putter) continue;
			club.makeDistancePredictions(windv);
		}
	}
	
	public static void doWindEffectBenchmarks() {
		ArrayList<Club> clubs = Player.getBasicClubs();
		// Strengths run 5, 10, 15, 20 and 25, with three directions each, for 15 runs in total.
		for(int mag = 5; mag <= 25; mag += 5) {
			double theta = 0;
			for(int ihead = 0; ihead < 3; ihead++) { 
				
				Physics.Vector windv = (new Physics.Vector(0, mag, 0)).rotateZEoN(theta);  // set wind for head/cross/tail wind
				testWindOnStandardClubs(clubs, windv);
				
				// With ihead below 3, theta takes only 0, π/2 and π.
				theta += Math.PI * 0.5; // 90 degrees later
			}
		}
	}
}
