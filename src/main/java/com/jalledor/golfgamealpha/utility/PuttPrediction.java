package com.jalledor.golfgamealpha.utility;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.BallRoll2;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Hole;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Player;
import com.jalledor.golfgamealpha.Tools;

import java.util.List;

// Predict putts

public class PuttPrediction
{
	public static final double REG_SAMPLING_DIST_M = 2;  // Distance between position samples along a putt
	public static final double MIN_PCT_STEP = 0.0007;
	public static final double MAX_STEP_SIZE_M = 1.5;

	public static class PuttResult
	{
		public double pct;
		public double distM;
		
		public PuttResult(double pct, double distM)
		{
			this.pct = pct;
			this.distM = distM;
		}
	}
	
	public static class LinkedRegSample
	{
		public double lat;
		public double lon;
		public GolfRegion.RegionType reg;

		public LinkedRegSample prev;
		public LinkedRegSample next;
		
		public LinkedRegSample(double lat, double lon, GolfRegion.RegionType reg)
		{
			this.lat = lat;
			this.lon = lon;
			this.reg = reg;
			
			this.prev = this.next = null;
		}
		
		public void insertAfter(double lat, double lon, GolfRegion.RegionType reg)
		{
			LinkedRegSample nextSpan = this.next;
			this.next = new LinkedRegSample(lat, lon, reg);
			this.next.prev = this;
			
			if(nextSpan != null)
			{
				this.next.next = nextSpan;
				nextSpan.prev  = this.next;
			}
		}

		public void detach()
		{
			if(prev != null)
			{
				if(next != null)
				{
					// Middle of the list
					prev.next = next;
					next.prev = prev;
				}
				else
				{
					// End of the list
					prev.next = null;
				}
			}
			else // prev == null
			{
				if(next != null)
				{
					// Front of the list
					next.prev = null;
				}
			}
			
			// In case someone references us later
			prev = next = null;
		}
	}
	
	// For detached friction based physics predictions
	public static class FrictionSpan
	{
		public FrictionSpan(double fricCoeff, double distM)
		{
			this.fricCoeff = fricCoeff;
			this.distM = distM;
		}
		
		public FrictionSpan(FrictionSpan other)
		{
			this(other.fricCoeff, other.distM);
		}

		public double fricCoeff;
		public double distM;
	}
	
	// IMPORTANT: Where does this function start??
	// In other words, inverse of BallRoll
	// Calculate V_i from the last FT calculation and distance to travel
	// Distances must be an accurate CHUNKING of the distance traveled of the ball
	// Use MAX_STEP_SIZE to make sure chunks are small enough
	// GOOD TODO - apply slope
	// TODO: Maybe we can do even better by taking care of the fact that the ball doesn't travel in a straight line
	public static double predictStartVel(List<FrictionSpan> distances)
	{
		double firstNeeded = 0;
		
		// Iterate backwards through the spans
		for(int i = distances.size()-1; i >= 0; i--)
		{
			FrictionSpan copy = new FrictionSpan(distances.get(i));
			
			while(copy.distM > 0)
			{
				double nextChunkSize = ((copy.distM > MAX_STEP_SIZE_M) ? MAX_STEP_SIZE_M : copy.distM);

				// Subtracting a full step even for a short final chunk drives distM to zero or
				// below, which ends the loop. nextChunkSize already holds the true remainder.
				// Example: 4.0 m becomes chunks of 1.5, 1.5 and 1.0.
				copy.distM -= MAX_STEP_SIZE_M;

				firstNeeded = predictStartVel(nextChunkSize, firstNeeded, copy.fricCoeff);
			}
		}
		
		return firstNeeded;
	}
	
	// INVERSE of the BallRoll2 computation!!!
	// Calculate V_i from the velocity at the end of the chunk and distance to travel
	// Distances must be an accurate CHUNKING of the distance traveled of the ball
	public static double predictStartVel(double dist, double firstUnknown, double fricCoeff)
	{
		double endAccel = 0.0 - Physics.getFrictionalForce(firstUnknown, fricCoeff);
		double endVelSq = firstUnknown * firstUnknown;

		// Estimate the velocity at the start of the chunk, then re-evaluate friction there
		double estimatedStartVel = Math.sqrt(endVelSq - endAccel * 2.0 * dist);
		double startAccel = 0.0 - Physics.getFrictionalForce(estimatedStartVel, fricCoeff);

		// v_i^2 = v_f^2 - 2ad, with the average of both accelerations
		double avgAccel = (startAccel + endAccel) / 2.0;

		return Math.sqrt(endVelSq - avgAccel * 2.0 * dist);
	}

	// Steps backwards from the end to the start in regular chunks,
	// switching to finer chunks around a region boundary
	public static double predictStartVel2(Hole h, LatLng start, LatLng end)
	{
		double distToPuck = Tools.distanceToM(start, end);
		
		double dlat = start.latitude  - end.latitude;
		double dlon = start.longitude - end.longitude;
		
		// Each regular step covers REG_SAMPLING_DIST_M along the straight line. The deltas point
		// from end toward start, so the walk runs backwards.
		double stepScale = REG_SAMPLING_DIST_M / distToPuck;
		double dlatStep = dlat * stepScale;
		double dlonStep = stepScale * dlon;
		double dlatFineStep = dlatStep / 3.0;
		double dlonFineStep = dlonStep / 3.0;
		
		GolfRegion.RegionType lie = h.getLie(end, true);
		double traveled = 0.0;
		LatLng current = end;
		double vel = 0.0;
		boolean going = true;
		boolean fineSteps = false;
		
		while(going)
		{
			double stepDist;
			if(fineSteps)
			{
				stepDist = REG_SAMPLING_DIST_M / 3.0;
			}
			else
			{
				stepDist = REG_SAMPLING_DIST_M;
			}
			
			double stepLat, stepLon;
			// Clamps the last step to what remains, then stops after it.
			if(traveled + stepDist >= distToPuck)
			{
				// Last (partial) step
				stepDist = distToPuck - traveled;
				// frac is taken against the full length so the lat/lon offset matches stepDist.
				// Example: 5 m total with 4 m traveled gives stepDist 1 and frac 0.2.
				double frac = stepDist / distToPuck;
				stepLat = dlat * frac;
				stepLon = frac * dlon;
				going = false;
			}
			else if(fineSteps)
			{
				stepLon = dlonFineStep;
				stepLat = dlatFineStep;
			}
			else
			{
				stepLon = dlonStep;
				stepLat = dlatStep;
			}
			
			LatLng next = new LatLng(current.latitude + stepLat, current.longitude + stepLon);
			GolfRegion.RegionType nextLie = h.getLie(next, true);
			
			double fricCoeff;
			// On a change of surface, the same step is first retried at a third of the size. Once
			// on fine steps, the crossing step uses the mean of both frictions and regular steps
			// resume.
			if(!nextLie.equals(lie))
			{
				Tools.logD("[Putt prediction] REGION SWITCH!");
				if(!fineSteps)
				{
					// Retry this step with finer chunks
					fineSteps = true;
					// traveled, current and lie stay unchanged, so the retry starts from the same
					// point.
					going = true;
					continue;
				}
				// Average friction coefficient over this segment
				fricCoeff = (lie.friction + nextLie.friction) / 2.0;
				fineSteps = false;
			}
			else
			{
				fricCoeff = lie.friction;
			}
			
			vel = predictStartVel(stepDist, vel, fricCoeff);
			traveled += stepDist;
			current = next;
			lie = nextLie;
		}
		
		return vel;
	}
	
	// DESIGN: Linked list of points regular dist spaced (1-5 - tune me!)
	// And handle the remainder at the end
	public static double predictStartVel(Hole h, LatLng start, LatLng end)
	{
		double distToPuck = Tools.distanceToM(start, end);
		
		double dlat, dlon;
		
		dlat = (end.latitude  - start.latitude );
		dlon = (end.longitude - start.longitude);
		
		int numSpans = (int)(distToPuck / REG_SAMPLING_DIST_M);
		double dlatringStep, dlonringStep;
		dlatringStep = dlat / (double)numSpans;
		dlonringStep = dlon / (double)numSpans;
		
		LinkedRegSample head = new LinkedRegSample(start.latitude, start.longitude, h.getLie(start, true));
		head.insertAfter(end.latitude, end.longitude, h.getLie(end, true));
		
		LinkedRegSample temp = head;
		for(int i = 0; i < numSpans; i++)
		{
			LatLng point = new LatLng(temp.lat + dlatringStep,
	                                  temp.lon + dlonringStep ); 

			temp.insertAfter(point.latitude, point.longitude, h.getLie(point, true));
			
			temp = temp.next;
		}
		
		return 0;
	}
	
	
	public static double checkDist(Hole h, Player p,
			                   LatLng start, double angle, double testPct)
	{
		double newVel = p.getPuttStartVel(testPct);
		Physics.Vector strokeHit = new Physics.Vector(0.0, newVel, 0.0).rotateZEoN(angle);
		
		BallRoll2 roll = new BallRoll2(h, start, strokeHit);
		// Slope and cup are ignored, so the distance depends only on friction and the start speed
		// for testPct.
		roll.setIgnoreSlope(true);
		roll.setIgnoreCup(true);
		roll.solve(0.1);

		return roll.getDistanceM();
	}

	// TODO: Code for non-overshooting solutions
	public static double solveHitPct(Hole h, Player p,
			                      LatLng start, LatLng puck, double errorM)
	{
		double distToPuck = Tools.distanceToM(start, puck);
		double angle      = Tools.headingToRads(start, puck);
		
		double guessPct   = p.getStrengthPctForPutt(h, start, puck);
		
		double guessStep  = 0.03;
		
		double currentCallDelta = distToPuck - checkDist(h, p, start, angle, guessPct);
		double lastCallDelta;
		
		int j = 0;
		// Steps the percentage up when short and down when long. On a sign change it halves the
		// step and keeps whichever guess was closer. From 0.03, the sixth halving (0.00047) falls
		// under MIN_PCT_STEP and ends the search, as do 50 iterations.
		while(Math.abs(currentCallDelta) > errorM)
		{
			if(guessStep <= MIN_PCT_STEP)
			{
				break;
			}
			Tools.logD("[PuttPrediction] state vars " + 
					guessPct + " " +
					currentCallDelta + " " +
					guessStep
					);
			
			j++;
			if(j > 50)
			{
				Tools.logD("NOOOOOOOOOOOOOOO");
				break;
			}
			double oldPct = guessPct;
			
			// A positive delta means the roll stopped short of the target.
			if(currentCallDelta > 0.0)
			{
				if(guessPct >= 1.0)
				{
					// Err - can't really do anything else?
					return 1.0;
				}
				else
				{
					guessPct += guessStep;
				}
			}
			else
			{
				// Never go below the minimum shot percentage
				if(guessPct < 0.06)
				{
					return 0.06;
				}
				else
				{
					guessPct -= guessStep;
				}
			}
			
			double newDist = checkDist(h, p, start, angle, guessPct);

			Tools.logD("[PuttPrediction] guess pct " + guessPct + " ==> " + newDist);
			
			lastCallDelta = currentCallDelta;
			currentCallDelta = distToPuck - newDist;
			
			// A positive product means both guesses fell on the same side of the target.
			if(lastCallDelta * currentCallDelta > 0.0)
			{
				// Same signs! We should continue this guessing trend...
			}
			else
			{
				guessStep /= 2.0;

				if(Math.abs(currentCallDelta) < Math.abs(lastCallDelta))
				{
					// Hopefully we got closer! Keep it as current baseline
				}
				else
				{
					// No motion this iter...
					currentCallDelta = lastCallDelta;
					// Restores the earlier guess so it stays the baseline for the smaller step.
					guessPct = oldPct;
				}
			}
		}
		
		Tools.logD("[Putt Prediction] hit pct calc'd in " + j + " iters, answer is " + guessPct);
		
		return guessPct;
	}
}
