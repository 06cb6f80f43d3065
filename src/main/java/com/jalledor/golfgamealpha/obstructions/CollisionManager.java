package com.jalledor.golfgamealpha.obstructions;

import com.jalledor.golfgamealpha.Physics.BallFlightCurve;
import com.jalledor.golfgamealpha.Physics.Vector;

/**
 * Interface through which collisions of a ball flight with 
 * obstructions are detected and applied.
 */
public interface CollisionManager {
	/**
	 * Both operations take the wind vector along with the flight.
	 */
	public Obstruction shortenToCollision(BallFlightCurve ballFlight, double tNear, boolean isDescending, Vector wind);
	public boolean applyCollision(BallFlightCurve ballFlightCurve, double hNear, Vector wind);
}
