/*
 * Builds BallFlight objects from several sources: a simple parabolic test arc, a solved
 * Physics.BallFlightCurve, a bounce off the ground at the ball's spot, or a solved roll.
 * fromPhysics turns curve positions in meters into yard offsets rotated by the world heading.
 * getBounce mixes impact speed, surface hardness, friction and spin into an outgoing velocity and
 * spin. It then either rolls the ball with BallRoll2 or solves a new short curve and converts that
 * through fromPhysics.
 */
package com.jalledor.golfgamealpha;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.obstructions.CollisionManager;
import com.jalledor.golfgamealpha.utility.CustomExceptions;

public class BallFlightFactory {
    public static final double INCIDENCE_IMPORTANCE_CONSTANT = 0.5;
    public static final double MIN_UPWARD_VEL_FOR_BOUNCE = 1;
    /**
     * Outgoing vertical speed below which getBounce rolls the ball instead of starting another
     * flight.
     */
    public static final double MIN_UPWARD_VEL_FOR_MICRO_BOUNCE = 0.2;
    /**
     * Gains used by getBounce: VEL2SPIN turns linear velocity into spin, SPIN2VEL turns spin into
     * velocity, and SPIN_STEAL scales the share of spin lost on impact.
     */
    public static final double VEL2SPIN_CONSTANT = 0.7;
    public static final double SPIN2VEL_CONSTANT = 0.0004;
    public static final double SPIN_STEAL_CONSTANT = 0.25;
    public static final double DAMP_SPIN_CONSTANT = 1.175;

    public static BallFlight getFlight(float flightTime, Player player,
                                       SwingGesture swingGesture, Hole hole) {
                                           return new BallFlight();
	}
	
	public static BallFlight simpleFlight(float hdgRad, float endDist, float hangtime) {
		//Roughly flies the ball to the end distance
		BallFlight retval = new BallFlight();
		retval.angVel = new Physics.Vector(0,0,0);
        retval.hdgRad = hdgRad;
		// Distance covered per 0.1 s step, with heading 0 along +y; endDist 200 and hangtime 5
		// give 4 yards a step.
		double netVel = (endDist / hangtime) / 10f;
		float dX = (float) (Math.sin(hdgRad)*netVel);
		float dY = (float) (Math.cos(hdgRad)*netVel);
		float dAlt = hangtime / 2f * 10.7174f; // initial upward velocity so the ball comes down at hangtime
		float t=0;
		float x=0;
		float y=0;
		float d=0;
		final float dT = 0.1f;
		while(t < hangtime) {
			retval.addData(t, x, y, d);

			t += dT;
			x += dX;
			y += dY;
			// The roots of this parabola are 0 and dAlt/5.35871, which equals hangtime because
			// 10.7174/2 = 5.3587. The last point is recorded one step before t reaches hangtime,
			// so it falls about one step short of endDist.
			d = dAlt*t - 5.35871f*t*t;
		}

        retval.landVelX = 0;
        retval.landVelY = 18f;
        retval.landVelZ = 18f;

		return retval;
	}
	
	public static BallFlight fromPhysics(
			LatLng referencePt,
			double realWorldHdg,
			Physics.BallFlightCurve curve,
			ElevationProfile elevationProfile) throws CustomExceptions.NanValues {
        // Runs without a collision manager or start vector.
        return BallFlightFactory.fromPhysics(referencePt,realWorldHdg,curve,elevationProfile,null,null);
	}

	public static BallFlight fromPhysics(
			LatLng referencePt,
			double realWorldHdg,
			Physics.BallFlightCurve curve,
			ElevationProfile elevationProfile,
            CollisionManager collisionManager,
            Physics.Vector start) throws CustomExceptions.NanValues {
		
		//Setup
		BallFlight result = new BallFlight();
		result.angVel = curve.spin;
		// The reference point is set before workOutLanding, which receives the profile. The
		// curve's data and heading delta are read only after that call.
		elevationProfile.setReferencePoint(referencePt);
		
		curve.workOutLanding(referencePt, realWorldHdg, elevationProfile,collisionManager,start);
		
		//Compute slice
		result.sliceRad = curve.getHdgDelta();
        result.hdgRad = realWorldHdg;

        // Taken from the last curve sample as stored, without the heading rotation applied to
        // positions below.
        result.setLandingVelocity(curve.data.get(curve.data.size()-1).vel);

		//Convert back to yards
		for(Physics.CurveDataPoint cdp : curve.data) {
			// Each meter position is rotated by the heading through polar form, with the angle
			// measured from +y toward +x. For example (0, 100) with a heading of π/2 becomes (100,
			// 0) before conversion to yards.
			double rho   = Math.sqrt(cdp.pos.x*cdp.pos.x + cdp.pos.y*cdp.pos.y);
			double theta = Math.atan2(cdp.pos.x, cdp.pos.y) + realWorldHdg;
			double x = Math.sin(theta)*rho;
			double y = Math.cos(theta)*rho;
			
			result.addData((float)cdp.t,
					Tools.meters2yards((float)x),
					Tools.meters2yards((float)y),
					Tools.meters2yards((float)cdp.pos.z));
		}

		result.setTimedCollisions(curve.getTimedCollisions());
        result.setOcclusionWindows(curve.getOcclusionWindows());
		
		return result;
	}

    public static BallFlight getBounce(Physics.Vector startVel, double realWorldHdg, Physics.Vector startAngVel,
                                       LatLng ballLocation, GolfRound round,
                                       ElevationProfile elevationProfile, boolean isRelease, boolean setAngVel,  CollisionManager cm, Physics.Vector start) throws CustomExceptions.NanValues {
        final double BASE_BOUNCE_FACTOR = 0.05;
        final double MAX_VEL_MAGNITUDE_LOSS = 0.15;
        final double MICRO_BOUNCE_THRESH = 0.1;

        //pretty much everything needs to know the surface normal vector and the current ground hardness
        double surfaceHardness = round.getHardness(ballLocation);
        // Normalized so that dot products with it give components along the normal.
        Physics.Vector surfaceNormal = (elevationProfile.normal(ballLocation)).normalizeGet();

        //determine 'grab' factor from the impact speed along the surface normal
        double impactVelocity = Math.abs(startVel.normalizeGet().dot(surfaceNormal)) * startVel.magnitude();
        double grabFactor = impactVelocity * .75; //default grab factor is 75% of full

        //convert applicable start angular velocity to post-bounce velocity
        Physics.Vector spinToVelVec = startAngVel.cross(surfaceNormal).scalarMult(grabFactor*SPIN2VEL_CONSTANT);
        Physics.Vector spinToPostBounceVelVec = spinToVelVec.rotateZ(-realWorldHdg);

        //transfer linear velocity onto angular velocity of ball
        Physics.Vector velocityGoInSpin = surfaceNormal.cross(startVel).scalarMult(grabFactor*VEL2SPIN_CONSTANT);
        Physics.Vector postBounceRotAngVelVec = velocityGoInSpin.rotateZ(realWorldHdg);

        //some angular velocity will be stolen by surfaces like grass and turf.
        double pctAngularVelToSteal = Math.log(grabFactor+1) * SPIN_STEAL_CONSTANT;
        Physics.Vector spinStealOffSurfaceVec = startVel.cross(surfaceNormal).normalizeGet().negate();
        double startSpinMag = startAngVel.magnitude();
        Physics.Vector spinStolenVec = spinStealOffSurfaceVec.scalarMult(pctAngularVelToSteal*startSpinMag);
        Physics.Vector spinStolenVecResultant = spinStolenVec.rotateZ(realWorldHdg);

        //figure out in what direction the bounce will be in along the plane of the surface.
        Physics.Vector bounceDirection = surfaceNormal.incidence(startVel).normalizeGet();

        //determine how much the velocity vector should go into the bounce direction, based on the impact speed along the surface normal and the softness of the surface
        double softnessFactor = (1-surfaceHardness);
        // With normal speed 10 and hardness 0.6 this is 10 × 0.4 × 0.05 = 0.2. Impact loss is then
        // 0.5 × 0.2 = 0.1, so 0.94 of the velocity is kept and z_comp = 0.6 × 10 × 0.94 = 5.64.
        double bounceRatio = Math.abs(startVel.dot(surfaceNormal)) * softnessFactor * BASE_BOUNCE_FACTOR;

        //steep impacts on soft surfaces lose more speed
        double impactLoss = Math.abs(startVel.normalizeGet().dot(surfaceNormal)) * bounceRatio;
        double velRetained = 1 - impactLoss * 0.6;

        //compute new bounce velocity vector from hardness factor, normal vector, and starting velocity.
        double z_comp = surfaceHardness * (Math.abs(startVel.dot(surfaceNormal)) * velRetained);
        double y_comp = startVel.y * velRetained;
        double x_comp = startVel.x * velRetained;
        double softnessDamping = 1 - softnessFactor * MAX_VEL_MAGNITUDE_LOSS;
        Physics.Vector reflectDirection = surfaceNormal.incidence(startVel).normalizeGet();

        Physics.Vector postBounceVel = new Physics.Vector(x_comp*softnessDamping, y_comp*softnessDamping, z_comp);
        // Blends the bounce direction, weighted by bounceRatio, with the reflected direction. If
        // the blend is at least 0.1 long, it is rescaled to the bounce speed and only its
        // horizontal part is used, while z keeps z_comp.
        Physics.Vector ratioChanged = (postBounceVel.normalizeGet().scalarMult((bounceRatio))).add(reflectDirection.scalarMult(1-bounceRatio));
        if (!(ratioChanged.magnitude() < MICRO_BOUNCE_THRESH)) {
            ratioChanged = ratioChanged.normalizeGet().scalarMult(postBounceVel.magnitude());
            postBounceVel = new Physics.Vector(ratioChanged.x, ratioChanged.y, z_comp);
        }

        //Compute 'friction' based on the surface of the ball's location. This damps the new velocity vector.
        //The friction damping is kept between 0 and 1.
        double lieFriction = round.getFriction(ballLocation);
        double frictionDamping = 0.05 * lieFriction;
        // Friction 4 gives 0.2 raised to 0.75 ≈ 0.30, so 70% of the bounce velocity is kept.
        frictionDamping = Math.max(0, Math.pow(frictionDamping, 0.75)) ;
        frictionDamping = Math.min(frictionDamping, 1);

        Physics.Vector outgoingVel = postBounceVel.scalarMult(1-frictionDamping).add(spinToPostBounceVelVec.flatten());
        //fast, flat bounces get a minimum upward velocity
        if(outgoingVel.flatten().magnitude() > 12) {
            double minUpwardVel = outgoingVel.flatten().magnitude() * (1.0/12);
            if(outgoingVel.z < minUpwardVel) {
                outgoingVel.z = minUpwardVel;
            }
        }
        // Spin after impact is the kept share of the incoming spin plus the spin produced from
        // velocity.
        Physics.Vector angVelResultant = startAngVel.scalarMult(1-pctAngularVelToSteal).add(postBounceRotAngVelVec);



        Tools.logD("Impact velocity: " + impactVelocity);
        Tools.logD("Impact vector: " + startVel);

        Tools.logD("grab: " + grabFactor);
        Tools.logD("surface hit: "+ round.getHole().getLie(ballLocation,true).name);

        Tools.logD("spin 2 vel: " + spinToVelVec.toString());
        Tools.logD("spin 2 vel (world-space): " + spinToPostBounceVelVec);

        Tools.logD("spinImpart: " + velocityGoInSpin.toString());
        Tools.logD("spinImpart (ball-space): " + postBounceRotAngVelVec);

        Tools.logD("angVel magnitude: " + startAngVel.magnitude());

        Tools.logD("pctSpinSteal: " + pctAngularVelToSteal);
        Tools.logD("spinSteal: "+ spinStolenVec.toString());
        Tools.logD("spinSteal (ball-space): "+ spinStolenVecResultant);

        Tools.logD("bounce dir: "+ bounceDirection.toString());
        Tools.logD("reflectedVel: " + postBounceVel.toString());
        Tools.logD("frictionDamping: " + frictionDamping);
        Tools.logD("outgoingVel: " + outgoingVel.toString());
        Tools.logD("post-bounce velocity: " + outgoingVel.toString());
        Tools.logD("post-bounce spin: " + angVelResultant.toString());

        // A near-flat exit becomes a roll solved with a 0.02 step. Otherwise a new curve is
        // solved, with a 0.01 step when z is below 1.
        if(outgoingVel.z < MIN_UPWARD_VEL_FOR_MICRO_BOUNCE) {
            BallRoll2 ballRoll = new BallRoll2(round.getHole(), ballLocation, outgoingVel);
            ballRoll.solve(0.02);

            return BallFlightFactory.fromComputedRoll(ballRoll);
        }
        else {
            Physics.BallFlightCurve microBounce = new Physics.BallFlightCurve(outgoingVel, angVelResultant);
            double dT = 0.02;
            if(outgoingVel.z < 1.0) {
                dT = 0.01;
            }
            microBounce.solve2(dT);

            // Writes the new spin into the caller's startAngVel object in place, so the caller
            // sees it after return.
            if(setAngVel)
            {
                startAngVel.x = angVelResultant.x;
                startAngVel.y = angVelResultant.y;
                startAngVel.z = angVelResultant.z;
            }

            // Heading 0 means the solved positions are not rotated further, and ballLocation
            // becomes their reference point.
            return BallFlightFactory.fromPhysics(ballLocation,0,microBounce,elevationProfile,cm,start);
        }
    }

    /**
     * Copies each roll point with toBallFlight(true) and marks the result as a roll, with the cup
     * position and hole-out flag from the roll.
     */
    public static BallFlight fromComputedRoll(BallRoll ballRoll) {
        BallFlight result = new BallFlight();

        for(BallRoll.DataPoint dp : ballRoll.timeline) {
            result.addData(dp.toBallFlight(true));
        }
        result.isRoll = true;

        result.cupInLocalCoords = ballRoll.getCupInLocalCoords();
        result.holeOut = ballRoll.holedOut();
        Tools.logD(result + ".holeOut set to " + result.holeOut);

        return result;
    }

    public static BallFlight fromComputedRoll(BallRoll2 ballRoll) {
        BallFlight result = new BallFlight();

        for(BallRoll.DataPoint dp : ballRoll.timeline) {
            // Called on the roll's own points before copying, so ballRoll's timeline is changed as
            // well.
            dp.m2y();
            result.addData(dp.toBallFlight(true));
        }
        result.isRoll = true;

        result.cupInLocalCoords = ballRoll.getCupInLocalCoords();
        result.holeOut = ballRoll.holedOut();
        result.dontEditStartIdx = ballRoll.dontEditStartIdx;
        Tools.logD(result + ".holeOut set to " + result.holeOut);

        return result;
    }
}
