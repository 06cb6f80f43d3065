/*
 * Simulates a golf shot by stepping a ball's position and velocity through time under gravity,
 * drag, magnus lift and wind, recording each step as a CurveDataPoint. A BallFlightCurve holds the
 * mutable state: solve2(double) resets it and repeats one integration step until the ball sinks to
 * STOP_Z, and along the way it records apex, carry, landing angle and lateral offset. A
 * workOutLanding overload must then be run on the solved data to find where the curve meets the
 * ground, interpolate that point and cut the samples after it. Vector supplies the arithmetic,
 * with most operations returning new instances, and Polynomial evaluates the drag and magnus
 * coefficient lists. The static roll helpers give the acceleration of a ball moving on an inclined
 * surface.
 */
package com.jalledor.golfgamealpha;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.environment.WindGenerator;
import com.jalledor.golfgamealpha.obstructions.CollisionManager;
import com.jalledor.golfgamealpha.obstructions.Obstruction;
import com.jalledor.golfgamealpha.utility.CustomExceptions;

import java.util.ArrayList;
import java.util.List;

public class Physics {
    public static double ROLL_FRICTION_CONSTANT = 0.1;
    /**
     * Scales the speed-dependent part of rolling friction in getFrictionalForce.
     */
    public static double TRUNDLE_CONSTANT = 0.09;
    /**
     * Z points up; the solvers add this directly as an acceleration, with no mass term.
     */
    public static final Vector GRAVITY = new Vector(0, 0, -9.8);

    /**
     * Takes the component of gravity along the normal and negates it, which assumes a unit normal
     * because none is normalized here; for flat ground (0,0,1) the dot is -9.8 and the result is
     * (0,0,9.8), cancelling gravity.
     */
    public static Vector getInclinedNormForce(Vector normal) {
        Vector unitNormal = normal; //should already be unit vector
        return unitNormal.scalarMult(unitNormal.dot(GRAVITY)).negate();
    }

    /**
     * Equals frictionCoeff*(1 + 0.09*speed); for example speed 10 and coefficient 0.2 give 0.2 +
     * 0.18 = 0.38.
     */
    public static double getFrictionalForce(double speed, double frictionCoeff) {
        return frictionCoeff + TRUNDLE_CONSTANT*speed*frictionCoeff;
    }

    /**
     * Gravity plus the normal force leaves the part of gravity lying in the surface plane, and
     * friction is applied against the velocity direction, so cVel must be non-zero for
     * normalizeGet to give a direction.
     */
    public static Vector getRollForce(Vector surfaceNormal, Vector cVel, double frictionCoeff) {
        Vector inclinedNormForce = Physics.getInclinedNormForce(surfaceNormal);
        Vector totalRollForce = inclinedNormForce.add(GRAVITY);
        double speed = cVel.magnitude();
        double totalFrictionalForce = getFrictionalForce(speed, frictionCoeff);
        return totalRollForce.add(cVel.normalizeGet().negate().scalarMult(totalFrictionalForce));
    }

    /**
     * A fixed pool of 300 points reused between runs: set overwrites the slot at idx and advances,
     * and reset only rewinds idx without clearing. More than 300 writes without a reset go past
     * the end of the array.
     */
    public static class CdpMalloc {
        public CurveDataPoint[] cdpMalloc;
        public int idx;
        public CdpMalloc() {
            cdpMalloc = new CurveDataPoint[300];
            for (int i = 0; i < 300; i++) {
                cdpMalloc[i] = new CurveDataPoint(0,new Vector(0,0,0), new Vector(0,0,0));
            }
            idx = 0;
        }
        public void reset() {
            idx = 0;
        }
        public void set(double t, Vector pos, Vector vel) {
            // Copies field by field into the pooled objects, so the caller's vectors are not
            // aliased by the pool.
            cdpMalloc[idx].t = t;
            cdpMalloc[idx].pos.x = pos.x;
            cdpMalloc[idx].pos.y = pos.y;
            cdpMalloc[idx].pos.z = pos.z;
            cdpMalloc[idx].vel.x = vel.x;
            cdpMalloc[idx].vel.y = vel.y;
            cdpMalloc[idx].vel.z = vel.z;
            idx++;
        }
        /**
         * Ignores the fill count, so indexes at or past size() return stale or zeroed slots.
         */
        public CurveDataPoint get(int idx) {
            return cdpMalloc[idx];
        }
        public int size() {
            return idx;
        }
        public void setIdx(int u) {
            idx = u;
        }
        /**
         * Unlike set, this stores the caller's object itself in the slot, so a later set at that
         * slot writes into the caller's point.
         */
        public void add(CurveDataPoint cdp) {
            cdpMalloc[idx] = cdp;
            idx++;
        }
    }

    /**
     * Positions use y as downrange distance, x as lateral offset and z as height above the launch
     * point, as shown by carry, sliceDist and getHdgDelta.
     */
    public static class BallFlightCurve {
        public Vector initPos, initVel, spin; //meters, meters per second
        public double tStep;
        public double apex, carry, landAng, sliceDist;
        public double t;
        /**
         * Stays null until solve2(double) or the rotating copy constructor fills it.
         */
        public ArrayList<CurveDataPoint> data;
        public int nominalLandIdx;
        public Polynomial dragFunc;
        public Polynomial magnusFunc;


        private List<WindGenerator.WindSample> windSamples;
        /**
         * Read cursor into windSamples, moved forward as simulated time grows and rewound to 0
         * when time goes back.
         */
        private int windSampleIdxCache;

        public Vector curPos;
        public Vector curVel;

        private List<Obstruction.TimedCollision> collisionTrack;
        private List<Obstruction.OcclusionWindow> occlusionWindows;

        public BallFlightCurve(Vector pos, Vector vel, Vector spin) {
            this.initPos = new Vector(pos);
            this.initVel = new Vector(vel);
            this.spin = new Vector(spin);
            // Evaluated at ball speed as -0.00286*s + 1.11; at 60 m/s this gives 0.9384.
            dragFunc = new Polynomial(-.00286, 1.11); //default drag polynomial
            // A single coefficient, so solve(0) and the last-coefficient lookup in
            // solve2_integrated both return 1.15.
            magnusFunc = new Polynomial(1.15); //default magnus polynomial
            this.collisionTrack = new ArrayList<>();
            this.occlusionWindows = new ArrayList<>();
        }

        public BallFlightCurve(Vector vel, Vector spin) {
            this(new Vector(0,0,0), vel, spin);
        }

        public BallFlightCurve(Club club, Vector vel, Vector spin) {
            this(club, vel, spin, null);
        }

        /**
         * A null windSamples list means every step uses zero wind.
         */
        public BallFlightCurve(Club club, Vector vel, Vector spin, List<WindGenerator.WindSample> windSamples) {
            this.initPos = new Vector(0,0,0);
            this.initVel = new Vector(vel);
            this.spin = new Vector(spin);
            dragFunc = club.getDrag();
            magnusFunc = club.getMagnus();

            this.windSamples = windSamples;
            this.windSampleIdxCache = 0;
            this.collisionTrack = new ArrayList<>();
            this.occlusionWindows = new ArrayList<>();
        }

        /**
         * Positions are always rotated; with flat set, velocity and spin keep their direction.
         * Only vectors, summary values and data are carried over: the drag and magnus polynomials
         * and the wind samples are not, and the collision and occlusion lists start empty.
         */
        public BallFlightCurve(BallFlightCurve ref, double rads, boolean flat) {
            initPos = ref.initPos.rotateZ(rads);
            if (flat) {
                initVel = new Vector(ref.initVel);
                spin = new Vector(ref.spin);
            } else {
                initVel = ref.initVel.rotateZ(rads);
                spin = ref.spin.rotateZ(rads);
            }
            tStep = ref.tStep;
            t = ref.t;
            apex = ref.apex;
            carry = ref.carry;
            landAng = ref.landAng;
            sliceDist = ref.sliceDist;
            nominalLandIdx = ref.nominalLandIdx;
            data = new ArrayList<>();
            for(CurveDataPoint cdp : ref.data) {
                data.add(new CurveDataPoint(cdp, rads, flat));
            }
            this.collisionTrack = new ArrayList<>();
            this.occlusionWindows = new ArrayList<>();
        }

        /**
         * Returns the angle of the last sample's ground position, measured from +y toward +x; an
         * end point of (10,100) gives about 0.0997 rad.
         */
        public double getHdgDelta() {
            CurveDataPoint GRP = data.get(data.size()-1); //grand reference point
            Vector endPos = GRP.pos;
            Vector flat = endPos.flatten();
            return Math.atan2(flat.x, flat.y);
        }

        public BallFlightCurve rotateRadsZ(double rads, boolean flat) {
            return new BallFlightCurve(this, rads, flat);
        }

        /**
         * Rotating by the heading delta brings the last point onto the +y axis: (10,100) rotated
         * by 0.0997 rad becomes about (0,100.5).
         */
        public BallFlightCurve rotateToCenterLanding(boolean flat) {
            return rotateRadsZ(getHdgDelta(), flat);
        }

        /**
         * Returns the latest sample whose timeSinceRefMillis is at most the elapsed time, scanning
         * forward from the cached index. Once the cache sits on the last index, that sample is
         * returned for any time, and times before the first sample still get index 0. A non-null
         * list must be non-empty. Example: samples at 0, 500 and 1000 ms with t = 0.7 s move the
         * cache from 0 to 1 and stop because 1000 > 700.
         */
        public WindGenerator.WindSample getCurrentWindSample(double elapseTimeSeconds) {
            WindGenerator.WindSample cs = null;
            if (windSamples == null) {
                cs = null;
            } else if (windSampleIdxCache >= windSamples.size()-1) {
                cs = windSamples.get(windSamples.size()-1);
            } else {
                double timeMillis = elapseTimeSeconds * 1000;
                // Time went backwards relative to the cached sample, so the scan restarts from the
                // beginning.
                if (windSamples.get(windSampleIdxCache).timeSinceRefMillis > timeMillis) {
                    windSampleIdxCache = 0;
                }
                // now we can move up as far as necessary
                while ((windSampleIdxCache < windSamples.size()-1) &&
                        (!(windSamples.get(windSampleIdxCache+1).timeSinceRefMillis > timeMillis))) {
                    windSampleIdxCache ++;
                }

                cs = windSamples.get(windSampleIdxCache);
            }
            return cs;
        }

        /**
         * Scales wind speed by 0.1, giving a zero vector when there is no sample.
         */
        public Vector getWindAcc(double elapseTimeSeconds) {
            WindGenerator.WindSample currentWind = getCurrentWindSample(elapseTimeSeconds);
            if (currentWind == null) {
                return new Vector(0,0,0);
            }
            return currentWind.windMPS.scalarMult(WIND_FORCE_CONSTANT);
        }

        public static final double WIND_FORCE_CONSTANT = .1;

        /**
         * Constant 0.5 up to 14 and 7/s above it, which meets 0.5 at 14; 28 gives 0.25.
         */
        public static double DRAG_COEFF(double s) {
            if (s <= 14) {
                return 0.5;
            } else {
                return 7 / s;
            }
        }

        /**
         * Stepping stops once z is at or below -50, so the recorded curve reaches 50 m below
         * launch height. The landing searches must find the ground within that range before
         * running out of samples.
         */
        public static final double STOP_Z = -50;

        /**
         * This function calculates the multiplier on windspeed based on the ball's elevation.
         * Wind is scaled down below 25 meters above ground and applies fully above that.
         */

        public static double WIND_ELEV_MULT(double elev) {
            // the altitude at which wind is at full force
            // in this model we scale down by altitude if less than this.
            final double baseElev = 25.;
            // Between 0 and 25 m the wind scales linearly with height, e.g. 10 m gives 0.4; at or
            // above 25 m it is 1, and below 0 m it is 0.
            return Math.max(0, Math.min(elev / baseElev, 1));
        }

        /**
         * In solve2_integrated, 300 rad/s of spin becomes an angular vector of length about 6.40.
         */
        public static final double RADS_PER_SEC_2_MPS = .021349; //radians per second to meters per second at the ball's outer diameter

        /**
         * Linear in s; 200 gives 0.1.
         */
        public static double FIXED_MAGNUS_MULT(double s) {
            return 0.0005 * s;
        }
        /**
         * Constant below 280, then falling by 0.0003 over each further 694, so 974 gives 0.00025.
         */
        public static double MAGNUS_COEFF(double s) {
            if (s < 280) {
                return 0.00055;
            } else {
                // after this speed we start to plummet in CL
                return 0.00055 - ((s - 280) / 694) * 0.0003;
            }
        }

        public static final double DRAG_CONSTANT = 0.032;

        /**
         * solve2_integrated scales the wind by this before forming the air-relative velocity.
         */
        public final static double WIND_FUDGE_FACTOR = .75;
        /**
         * When set, solve2_integrated halves a positive y magnus component and zeroes an upward
         * drag component.
         */
        private boolean magnusFudgeActive, dragFudgeActive;
        /**
         * Rises linearly to 0.14 at 280 and then gains 1/3000 per unit, continuous at 280; 140
         * gives 0.07 and 580 gives 0.24.
         */
        public static double fixedMagnus(double ballSpeed) {
            if (ballSpeed < 280) {
                return 0.14 * ballSpeed / 280;
            } else {
                return 0.14 + (ballSpeed - 280) / 3000;
            }
        }

        /**
         *
         * @return true if the ball is still flying, false if it has stopped
         * @throws CustomExceptions.NanValues a position or speed has become NaN
         */
        private boolean solve2() throws CustomExceptions.NanValues {
            // The stop test comes before the step, so the last stored sample is the first one at
            // or below STOP_Z.
            if (this.curPos.z <= STOP_Z) {
                return false;
            }
            double ballSpeed = curVel.magnitude();
            double spinSpeed = spin.magnitude();

            double fixedMagnus = fixedMagnus(spinSpeed);
            // If spin is zero or parallel to the velocity, this cross product is zero, and it is
            // left as zero so that no magnus force applies.
            Vector magDir = spin.cross(curVel);
            if (magDir.magnitude() > 0)
                magDir.normalize(); //direction is unit length; magnitude is applied to this direction
            // The magnitude is speed² × fixedMagnus(spin) × 0.0183878 × magnusFunc.solve(0), and
            // solve(0) yields only the polynomial's constant term.
            Vector magnus = magDir.scalarMult(ballSpeed * ballSpeed * fixedMagnus * 0.0183878 * magnusFunc.solve(0));

            // The copy is needed because normalize changes its receiver in place; normalizing
            // curVel directly would shrink the ball's velocity to unit length.
            Vector dragDir = curVel.scalarMult(1);
            dragDir.normalize();
            // The magnitude is 0.004321133 × v² × dragFunc(v); with the default polynomial at 60
            // m/s, that is 15.556 × 0.9384 ≈ 14.60 m/s².
            Vector drag = dragDir.negate().scalarMult(0.004321133 * ballSpeed * ballSpeed * dragFunc.solve(ballSpeed));

            Vector zeroVector = new Vector(0,0,0);

            WindGenerator.WindSample currentWind = getCurrentWindSample(t);
            Vector wind = ((currentWind != null) ? currentWind.windMPS : zeroVector);

            // Uses height above launch, so wind vanishes at or below z = 0 and is full from 25 m
            // up.
            wind = wind.scalarMult(WIND_ELEV_MULT(curPos.z)); // scale the wind speed based on altitude.

            // 0.6366197723675814 is 2/π, which keeps the atan term between -1 and 1. Example:
            // wind.x = 4 and vx = 2 share a sign, so the factor is (1 - 0.344) × 4 × 0.25 ≈ 0.656
            // m/s².
            boolean windHdgTT = (wind.x * curVel.x) >= 0; //windHdgToTailwind boolean
            final double c = 0.3;
            final double xVelScaler = (1 + Math.atan(curVel.x * c) * 0.6366197723675814 * (windHdgTT ? -1 : 1)) * wind.x * 0.25;

            // Example: vy = 50 gives an atan term of 0.269; wind.y = 5 yields 0.731 × 5 × 0.14 ≈
            // 0.51, while wind.y = -5 yields 1.269 × (-5) × 0.24 ≈ -1.52.
            boolean windHdgTL = (wind.y * curVel.y) >= 0;
            final double e = .009;
            final double windYScaler = (1 + Math.atan(curVel.y * e) * 0.6366197723675814 * (windHdgTL ? -1 : 1)) * wind.y * (windHdgTL ? 0.14 : 0.24);


            // Wind acts only on the horizontal axes in this solver.
            Vector windAcc = new Vector(xVelScaler,windYScaler,0);

            Vector totalAcc = magnus.add(drag).add(windAcc).add(GRAVITY);

            // Velocity is advanced with explicit Euler, and position uses the average of the old
            // and new velocity. t is advanced before the sample is stored, so each point carries
            // its end-of-step time.
            Vector newVel = curVel.add(totalAcc.scalarMult(tStep));
            t += tStep;
            Vector step = (curVel.add(newVel)).scalarMult(tStep * .5);
            curPos = curPos.add(step);
            // Only the x components are passed to the NaN check.
            Tools.nonan(curPos.x,"ballflight calc, adding position-step vector of " + step.toString());
            curVel = new Vector(newVel);
            Tools.nonan(curVel.x,"ballflight calc, establishing velocity vector of " + newVel.toString());


            // A sign change or zero across the last two samples marks an event: for vel.z it is
            // the apex, and for pos.z it is a crossing of launch height. Because the first sample
            // sits at z = 0, the first step always records a landing, which is overwritten when
            // the ball descends through 0. Example: a landing velocity of (0,30,-20) gives a
            // landAng of about 33.7°.
            data.add(new CurveDataPoint(t, curPos, curVel));
            double a = data.get(data.size()-2).vel.z;
            double b = data.get(data.size()-1).vel.z;
            double cA = data.get(data.size()-2).pos.z;
            double dA = data.get(data.size()-1).pos.z;
            if (a*b <= 0)
                this.apex = data.get(data.size()-1).pos.z;
            if (cA*dA <= 0) {
                this.carry = data.get(data.size()-1).pos.y;
                Vector land = data.get(data.size()-1).vel;
                landAng = Math.atan2(Math.abs(land.z), land.y) * (180 / Math.PI);
                sliceDist = data.get(data.size()-1).pos.x;
            }
            return true;
        }

        /**
         * Alternative step solver using the air-relative velocity for magnus and drag.
         * @throws CustomExceptions.NanValues any of the x,y,z values were NaN
         */
        private boolean solve2_integrated() throws CustomExceptions.NanValues {

            // Differs from solve2() in three ways: drag and magnus use velocity relative to air at
            // 0.75 × wind, spin is converted by RADS_PER_SEC_2_MPS, and there is no separate
            // wind-acceleration term. Integration and event bookkeeping match solve2().
            if (this.curPos.z <= STOP_Z) {
                return false;
            }

            // calculate the current speed & angular speed as constants
            double ballSpeed = curVel.magnitude();
            Vector angularVelocity = spin.scalarMult(RADS_PER_SEC_2_MPS);
            double angularSpeed = angularVelocity.magnitude();

            WindGenerator.WindSample currentWind = getCurrentWindSample(t);
            Vector zeroVector = new Vector(0,0,0);
            Vector wind = ((currentWind != null) ? currentWind.windMPS : zeroVector);
            // a fudge factor to adjust how quickly a ball goes off course due to wind
            wind = wind.scalarMult(WIND_FUDGE_FACTOR);

            // Calculate the air coefficients

            // calculate the air velocity vector AND direction
            Vector airVelocity = curVel.add(wind.negate());
            Vector dragDirection = airVelocity.normalizeGet();
            double airSpeed = airVelocity.magnitude();

            // magnus is a function of air speed.
            Vector magnus = (angularVelocity.cross(airVelocity)).scalarMult(magnusFunc.coeffs.get(magnusFunc.coeffs.size()-1));
             // drag is a function of air speed.
            double dragForce = airSpeed * airSpeed * dragFunc.solve(airSpeed);
            Vector drag = dragDirection.negate().scalarMult(dragForce);

            if (magnusFudgeActive) {
                if (magnus.y > 0) {
                    magnus.y /= 2;
                }
            }
            if (dragFudgeActive) {
                if (drag.z > 0) {
                    drag.z = 0;
                }
            }

            // Wind enters only through airVelocity here.
            Vector totalAcc = magnus.add(drag).add(GRAVITY);

            // Euler integrate
            Vector newVel = curVel.add(totalAcc.scalarMult(tStep));
            t += tStep;
            Vector step = (curVel.add(newVel)).scalarMult(tStep * .5);
            // Trapezoid rule
            curPos = curPos.add(step);
            Tools.nonan(curPos.x,"ballflight calc, adding position-step vector of " + step.toString());
            curVel = new Vector(newVel);
            Tools.nonan(curVel.x,"ballflight calc, establishing velocity vector of " + newVel.toString());

            // mark this point on the trajectory
            data.add(new CurveDataPoint(t, curPos, curVel));
            // Same apex and launch-height crossing bookkeeping as in solve2().
            double a = data.get(data.size()-2).vel.z;
            double b = data.get(data.size()-1).vel.z;
            double cA = data.get(data.size()-2).pos.z;
            double dA = data.get(data.size()-1).pos.z;
            if (a*b <= 0)
                this.apex = data.get(data.size()-1).pos.z;
            if (cA*dA <= 0) {
                this.carry = data.get(data.size()-1).pos.y;
                Vector land = data.get(data.size()-1).vel;
                landAng = Math.atan2(Math.abs(land.z), land.y) * (180 / Math.PI);
                sliceDist = data.get(data.size()-1).pos.x;
            }

            return true;
        }

        /**
         * Resets all per-run state, including the wind cursor because t restarts at 0, then steps
         * until the private solve2() reports the stop depth.
         */
        public void solve2(double tStep) throws CustomExceptions.NanValues {
            this.tStep = tStep;
            this.data = new ArrayList<>();
            this.curPos = new Vector(initPos);
            this.curVel = new Vector(initVel);
            this.t = 0;
            this.windSampleIdxCache = 0;
            //store first data point, otherwise, it is harder to interpolate
            this.data.add(new CurveDataPoint(t, curPos, curVel));
            while (solve2()) {}
        }

        /**
         * Returns the earliest index of the highest z, since ties do not replace the current best;
         * data must be non-empty.
         */
        public int getApexIndex() {
            int apexSample = 0;
            double highest = data.get(0).pos.z;
            for (int j = 1; j < data.size(); j++) {
                double reading = data.get(j).pos.z;
                if (reading > highest) {
                    highest = reading;
                    apexSample = j;
                }
            }
            return apexSample;
        }

        public void workOutLanding(LatLng startPos, double heading, ElevationProfile ep) {
            workOutLanding(startPos, heading, ep, null, null);
        }

        /**
         * The reference point is set and the collision manager applied before any search. From the
         * apex, j advances while the height above the last elevation reading stays above two
         * thirds of the height at that reading, then elevation is read again, until the height is
         * at or below 0. This limits elevation lookups to a few points along the descent.
         */
        public void workOutLanding(LatLng startPos, double heading, ElevationProfile ep, CollisionManager CM, Vector cVel) {
            ep.setReferencePoint(startPos);

            if (CM != null) {
                CM.applyCollision(this, heading, cVel);
            }

            // Starting at the apex, skip ahead while the height above ground stays above 2/3 of
            // the last sampled height, then resample the ground elevation.
            int j = getApexIndex();
            // Holds ep.elevation at sample j; heights below compare pos.z with it.
            double treeHeight = ep.elevation(this.data.get(j).getLatLng(startPos, heading));
            double height = this.data.get(j).pos.z - treeHeight;
            double units = height * (2.0 / 3);
            while (height > 0) {
                while (height > units) {
                    j++;
                    height = this.data.get(j).pos.z - treeHeight;
                }
                treeHeight = ep.elevation(this.data.get(j).getLatLng(startPos, heading));
                height = this.data.get(j).pos.z - treeHeight;
                units = height * (2.0 / 3);
            }


            if (j == 0) {
                Tools.logD("WARNING: sample index was 0");
                j = 1;
            }
            treeHeight = ep.elevation(this.data.get(j-1).getLatLng(startPos, heading));
            Tools.logD("[calc GS DBG] " + j + " " + treeHeight);
            double tA = this.data.get(j-1).pos.z - treeHeight;
            // Linear fraction between samples j-1 and j where the height reaches zero; tA = 2 and
            // height = -1 give 2/3.
            double tB = tA / (tA - height);
            Tools.logD("calculating groundtrike... " + this.data.get(j-1).toString()  + " --- " + this.data.get(j).toString() + " t=" + tB);
            CurveDataPoint newGroundStrike = this.data.get(j-1).interp(this.data.get(j), tB);
            Tools.logD("calculated ground-strike point = " + newGroundStrike.pos.toString());
            // Drops sample j and everything after it, so the interpolated strike becomes the last
            // point; apex, landAng and sliceDist keep their values from stepping.
            while (data.size() > j) {
                data.remove(data.size()-1);
            }
            data.add(newGroundStrike);
            carry = newGroundStrike.pos.y;
        }

        /**
         * The first sample with vel.z ≤ 0 must lie above terrainHeight, because the interpolation
         * reads sample j-1. With constant terrain, the nested loops amount to walking forward to
         * the first sample at or below terrainHeight.
         */
        public void workOutLanding(double terrainHeight) {
            // Start at the first sample that is no longer rising
            int j = 0;
            while (data.get(j).vel.z > 0) {
                j++;
            }
            double height = data.get(j).pos.z - terrainHeight;
            double units = height * (2.0 / 3);
            while (height > 0) {
                while (height > units) {
                    j++;
                    height = data.get(j).pos.z - terrainHeight;
                }
                height = data.get(j).pos.z - terrainHeight;
                units = height * (2.0 / 3);
            }
            double tA = data.get(j-1).pos.z - terrainHeight;
            double tB = tA / (tA - height);
            // The interpolation and truncation are the same as in the elevation-profile overload.
            CurveDataPoint newGroundStrike = data.get(j-1).interp(data.get(j), tB);
            while (data.size() > j) {
                data.remove(data.size()-1);
            }
            data.add(newGroundStrike);
            carry = newGroundStrike.pos.y;
        }

        @Override
        public String toString() {
            // Produces one line per sample in CurveDataPoint format.
            String result = "";
            for (CurveDataPoint cdp : data) {
                result = result + cdp.toString() + "\n";
            }
            return result;
        }

        /**
         * Distances are converted to yards, and landAng is already in degrees.
         */
        public String summarize() {
            return "Apex: " + Tools.meters2yards(apex) + "\n" +
                    "Carry: " + Tools.meters2yards(carry) + "\n" +
                    "Land angle: " + landAng + "\n" +
                    "Slice: " + Tools.meters2yards(sliceDist);
        }

        public void addTimedCollision(Obstruction.TimedCollision timedCollision) {
            collisionTrack.add(timedCollision);
        }

        /**
         * Returns the live list, so callers' changes affect this curve.
         */
        public List<Obstruction.TimedCollision> getTimedCollisions() {
            return collisionTrack;
        }

        public void addVisibleOcclusion(Obstruction.OcclusionWindow occlusionWindow) {
            occlusionWindows.add(occlusionWindow);
        }

        public List<Obstruction.OcclusionWindow> getOcclusionWindows() {
            return occlusionWindows;
        }

    }

    /**
     * Fields are public and mutable; every operation except normalize returns a new Vector.
     */
    public static class Vector {
        public double x, y, z;
        public Vector(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        public Vector(Vector ref) {
            this.x = ref.x;
            this.y = ref.y;
            this.z = ref.z;
        }
        public Vector() {
            this.x = 0;
            this.y = 0;
            this.z = 0;
        }
        public double magnitude() {
            return Math.sqrt(x * x + y * y + z * z);
        }
        /**
         * A zero vector turns into NaN components, since 0/0 is NaN.
         */
        public void normalize() {
            double mag = magnitude();
            this.x /= mag;
            this.y /= mag;
            this.z /= mag;
        }
        public Vector normalizeGet() {
            double mag = magnitude();
            return new Vector(x / mag, y / mag, z / mag);
        }
        public Vector add(Vector ref) {
            return new Vector(this.x + ref.x, this.y + ref.y, this.z + ref.z);
        }
        /**
         * Squares each component but keeps its sign, so -3 becomes -9.
         */
        public Vector square() { //square without loss of polarity
            return new Vector( this.x * Math.abs(this.x), this.y * Math.abs(this.y), this.z * Math.abs(this.z) );
        }
        public Vector negate() {
            return new Vector(-this.x, -this.y, -this.z);
        }
        public Vector scalarMult(double s) {
            return new Vector(s * this.x, s * this.y, s * this.z);
        }
        /**
         * Right-handed: (1,0,0) × (0,1,0) = (0,0,1).
         */
        public Vector cross(Vector o) {
            double xC = (this.y * o.z - this.z * o.y);
            double yC = (this.z * o.x - this.x * o.z);
            double zC = (this.x * o.y - this.y * o.x);
            return new Vector(xC, yC, zC);
        }
        /**
         * t = 0 gives this, t = 1 gives o, and values outside [0,1] extrapolate.
         */
        public Vector interp(Vector o, double t) {
            double ompt = 1-t;
            double oX = this.x*ompt + o.x*t;
            double oY = this.y*ompt + o.y*t;
            double oZ = this.z*ompt + o.z*t;
            return new Vector(oX, oY, oZ);
        }
        public double dot(Vector ref) {
            return this.x*ref.x + this.y*ref.y + this.z*ref.z;
        }

        /**
         * Computes v - 2(n·v)n and normalizes it, which is a true reflection only for a unit
         * normal. Example: n = (0,0,1) and v = (1,0,-1) give (0.707,0,0.707).
         */
        public Vector incidence(Vector incVec) {
            double c = 2 * this.negate().dot(incVec.negate());
            return incVec.add(this.negate().scalarMult(c)).normalizeGet();
        }  /*if vector a is your surface (wall) normal towards the collider and vector b is your incidence vector,
             this function will take the two and give you your new 'bouncy' vector */

        public double radiansBetween( Vector b ) {
            // Gives a result in [0,π]; a zero-length vector makes it NaN.
            return Math.acos(dot(b)/(magnitude() * b.magnitude()));
        }

        /**
         * Removes the component along n after normalizing n; (1,2,3) projected with n = (0,0,5)
         * gives (1,2,0).
         */
        public Vector projectionOntoPlane( Vector n ) {
            n = n.normalizeGet();
            return this.add( n.scalarMult( this.dot(n) ).negate() );
            //n.scalarMult(this.dot(n)) is projection of n onto v aka Proj_n(v)
        }

        /**
         * Rescales the projection back to the original length: (3,0,4) onto the z plane gives
         * (3,0,0) and then (5,0,0). A vector parallel to n projects to zero and cannot be
         * rescaled.
         */
        public Vector projectionOntoPlanePreserveMagn( Vector n ) {
            Vector r = projectionOntoPlane(n);
            return r.scalarMult(this.magnitude()/r.magnitude());
        }

        public Vector flatten() {
            return new Vector(x,y,0);
        }

        /**
         * Counterclockwise when viewed from +z, with z unchanged; (1,0,0) rotated by π/2 gives
         * (0,1,0).
         */
        public Vector rotateZ(double rads) {
            double rotX = x * Math.cos(rads) - y * Math.sin(rads);
            double rotY = x * Math.sin(rads) + y * Math.cos(rads);
            return new Vector(rotX, rotY, z);
        }
        /**
         * Clockwise rotation, matching headings measured from +y toward +x; (0,1,0) rotated by π/2
         * gives (1,0,0).
         */
        public Vector rotateZEoN(double rads) {
            return rotateZ(-rads);
        } //EoN = East of North

        public Vector scale(Vector o) {
            return new Vector(this.x * o.x, this.y * o.y, this.z * o.z);
        }

        public double euclideanDistance(Vector o) {
            return Math.sqrt( (o.x - x)*(o.x - x) + (o.y - y)*(o.y - y) + (o.z - z)*(o.z - z) );
        }

        public Vector M2Y() {
            return new Vector(Tools.meters2yards(x),Tools.meters2yards(y),Tools.meters2yards(z));
        }
        public Vector Y2M() {
            return new Vector(Tools.yards2meters(x),Tools.yards2meters(y),Tools.yards2meters(z));
        }

        @Override
        public String toString() {
            return "<" + this.x + "," + this.y + "," + this.z + ">";
        }
    }

    /**
     * solve evaluates each term with Math.pow; [-0.00286, 1.11] at 60 gives 0.9384. An empty list
     * has order -1 and evaluates to 0.
     */
    public static class Polynomial {
        public ArrayList<Double> coeffs;
        /* STORED: [ a,b,c,... ] in standard format ax^n + bx^(n-1) + cx^(n-2) etc. */
        public Polynomial() { init(); }
        public Polynomial(double a) { init(); add(a); }
        public Polynomial(double a, double b) { init(); add(a); add(b); }
        public Polynomial(double a, double b, double c) { init(); add(a); add(b); add(c); }
        public Polynomial(double a, double b, double c, double d) { init(); add(a); add(b); add(c); add(d); }
        public Polynomial(ArrayList<Double> c) { init(); for (double x : c) { coeffs.add(x); } }
        public void init() { coeffs = new ArrayList<Double>(); }
        public void add(double param) { coeffs.add(param); }
        public int order() {
            return coeffs.size()-1;
        }
        public double solve(double x) {
            int n = order();
            double Y = 0;
            for (int i = 0; i <= order(); i++) {
                Y += coeffs.get(i) * Math.pow(x, n);
                n--;
            }
            return Y;
        }

        @Override
        public String toString() {
            String r = "[ ";
            for (double x : coeffs) {
                r += x + " ";
            }
            return r + "]";
        }
    }

    /*
     * time in seconds and distance in meters
     */
    public static class CurveDataPoint {
        public double t;
        public Vector pos, vel;
        public CurveDataPoint(double t0, Vector pos0, Vector vel0) {
            this.t = t0;
            this.pos = new Vector(pos0);
            this.vel = new Vector(vel0);
        }
        /**
         * With flat set, vel is the same object as ref.vel rather than a copy, so a change to
         * either point's velocity shows in both.
         */
        public CurveDataPoint(CurveDataPoint ref, double rads, boolean flat) {
            pos = ref.pos.rotateZ(rads);
            if (flat)
                vel = ref.vel;
            else
                vel = ref.vel.rotateZ(rads);
            t = ref.t;
        }
        /**
         * Interpolates time, position and velocity linearly with the same fraction; workOutLanding
         * uses this for the ground strike.
         */
        public CurveDataPoint interp(CurveDataPoint o, double t) {
            double rt = (1-t) * this.t + o.t * t;
            Vector rpos = this.pos.interp(o.pos, t);
            Vector rvel = this.vel.interp(o.vel, t);
            return new CurveDataPoint(rt, rpos, rvel);
        }
        /**
         * Horizontal distance in yards and a bearing of rotation + atan2(x,y) are passed to
         * Tools.getEnd, so rotation must be in radians. Example: pos (30,40) gives 50 m (about
         * 54.7 yd) at rotation + 0.6435.
         */
        public LatLng getLatLng(LatLng center, double rotation) {
            Vector curVec2D = new Vector(this.pos.x, this.pos.y, 0);
            float carry = (float)Tools.meters2yards(curVec2D.magnitude());
            float rotFinal = (float) (rotation + Math.atan2(this.pos.x, this.pos.y));
            return Tools.getEnd(center, rotFinal, carry);
        }
        @Override
        public String toString() {
            // Each value is converted to yards and truncated toward zero by the int cast.
            return "t: " + this.t + " pos: (" + (int)Tools.meters2yards(this.pos.x) + "," + (int)Tools.meters2yards(this.pos.y) + "," + (int)Tools.meters2yards(this.pos.z) + ") " +
                    "vel: <" + (int)Tools.meters2yards(this.vel.x) + "," + (int)Tools.meters2yards(this.vel.y) + "," + (int)Tools.meters2yards(this.vel.z) + ">";
        }
    }

}
