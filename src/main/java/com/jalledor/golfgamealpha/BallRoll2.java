package com.jalledor.golfgamealpha;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.GolfRegion.RegionType;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.Tools.Quadratic;

import java.util.ArrayList;

/**
 * Same roll model as BallRoll, but kept in meters. It adds options to flatten the slope or ignore
 * the cup, a steering solver, and dontEditStartIdx.
 */
public class BallRoll2 {

    private Hole context;
    public ArrayList<BallRoll.DataPoint> timeline;
    private LatLng start;
    private LatLng end;
    private Vector initVel;
    private Vector cupInLocalCoords;
    private boolean inTheHole;
    private boolean computed;
    private boolean skipEdgeCheck;
    private boolean ignoreSlope;
    private boolean ignoreCup;

    // first timeline index that shouldn't be edited; set near the first rim strike,
    // otherwise near the end of the roll
    public int dontEditStartIdx;

    // stop ball roll simulation when it moves slower than this
    public static final double KEEPALIVE_SPEED_TOL = 0.015; // m/s

    // stop ball roll simulation when it's rolling away from the cup over a certain speed and angle
    public static final double KEEPALIVE_HEADING_REVERSE_TOL = -0.99;

    // magnitude of incoming ball velocity below which hole-out is guaranteed (m/s)
    public static final double MAX_HOLEOUT_VEL = 2.5;

    // max speed at which a ball is allowed to fall into the hole, relative to the cup rim
    public static final double MAX_FALL_IN_VEL = 1.5;

    public static final double CUP_RADIUS = 0.18; // meters

    public static final double BALL_RADIUS = 0.07; // meters

    public BallRoll2(Hole context, LatLng start, Vector initVel) {
        this.context = context;
        this.start = start;
        this.initVel = initVel;
        // goin' to meters!!
        this.initVel.x = Tools.yards2meters(this.initVel.x);
        this.initVel.y = Tools.yards2meters(this.initVel.y);
        this.initVel.z = Tools.yards2meters(this.initVel.z);

        this.timeline = new ArrayList<>();

        double theta = Tools.headingToRads(start, this.context.getCup());
        double dist = Tools.distanceToM(start, this.context.getCup());
        // Kept in meters, unlike in BallRoll.
        cupInLocalCoords = new Vector(dist * Math.sin(theta),
                                dist * Math.cos(theta),
                                0.0);

        inTheHole = false;
        computed = false;
        ignoreSlope = false;
        ignoreCup = false;
    }

    public LatLng getStart() {
        return start;
    }

    public Vector getCupInLocalCoords() {
        return cupInLocalCoords;
    }

    /**
     * With true, solve uses the flat normal (0, 0, 1) and never samples the elevation profile.
     */
    public void setIgnoreSlope(boolean ignore) {
        ignoreSlope = ignore;
    }

    /**
     * With true, solve skips the hole, rim and final snap checks, so holedOut stays false.
     */
    public void setIgnoreCup(boolean ignore) {
        ignoreCup = ignore;
    }

    public boolean holedOut() {
        if (!computed) {
            Tools.logD("WARNING: BallRoll.holedOut called BEFORE it was computed!!!!!!!!!!!");
        }
        return inTheHole;
    }

    // ai solver
    public void godModeSolve(double timeStep) {

        // Steers toward the cup instead of applying friction, and leaves dontEditStartIdx
        // untouched.
        LatLng rollPos = start;
        LatLng rollPosPrev = start;

        // need some reference coords to start the roll vector
        double latYPD = Tools.getLatYPD(start);
        double lonYPD = Tools.getLonYPD(start);

        Vector prevVel = this.initVel;
        Vector pos = new Vector(0, 0, 0);
        Vector normal = context.getElevationProfile().normal(rollPos);
        Vector vel = initVel.projectionOntoPlanePreserveMagn(normal);

        skipEdgeCheck = false;
        // Any value above 999 means no angle error has been recorded yet.
        double prevAngleErr = 99999999;

        double time = 0.0;
        // From the second pass vel is a normalized direction. The loop therefore ends on reaching
        // the cup, on a heading reversal, or at the 13 s timeout below.
        while (!BallRoll.stopCondition(prevVel, vel)) {
            RegionType surface = context.getLie(rollPosPrev, true);
            BallRoll.DataPoint dp = new BallRoll.DataPoint(time, pos, vel, surface);
            dp.setOverrideCoords(rollPos);
            timeline.add(dp);

            int n = timeline.size();
            double dx = timeline.get(n - 1).pos.x - cupInLocalCoords.x;
            double dy = timeline.get(n - 1).pos.y - cupInLocalCoords.y;
            double dlat = context.getCup().latitude - rollPos.latitude;
            double dlon = context.getCup().longitude - rollPos.longitude;
            double distSq = dx * dx + dy * dy;


            // success!!!
            if (Math.sqrt(distSq) < (CUP_RADIUS - BALL_RADIUS)) {
                inTheHole = true;
                break;
            }

            // timeout check; don't simulate forever if ball is coming up short
            if (time > 13.0) {
                // The timeout is in simulated time, so it allows about 13 / timeStep passes.
                break;
            }

            // advance
            time += timeStep;


            // simulate aiming toward cup

            Vector desired = new Vector(-dx, -dy, 0.0).normalizeGet();

            // Both are atan2(x, y) headings: one of the velocity and one of the direction to the
            // cup.
            double angle1 = Math.atan2(vel.x, vel.y);
            double angle2 = Math.atan2(-dx, -dy);

            // Brings the difference within π. Headings 3.0 and -3.0 become 3.0 and 3.28, giving
            // angle -0.28 rather than 6.0.
            if (angle1 - angle2 > Math.PI) {
                angle2 += Math.PI * 2;
            }
            if (angle2 - angle1 > Math.PI) {
                angle1 += Math.PI * 2;
            }

            double angle = angle1 - angle2;

            // not yet tracked initial error
            if (prevAngleErr > 999.0) {
                // On the first pass the error is seeded with the current angle, so deltaAngle
                // starts at 0.
                prevAngleErr = angle;
            }

            // Within 0.04 rad the ball is aimed straight at the cup.
            if (!(Math.abs(angle) < 0.04)) {
                double corr = 0;

                // constant rate of turning induced per update step
                double inaccuracy = 0.01;

                // Only growth of the error counts; a shrinking error adds no extra correction.
                double deltaAngle =  Math.abs(angle) - Math.abs(prevAngleErr);
                if (deltaAngle < 0) {
                    deltaAngle = 0;
                }

                // correct for rightward angles leaning too far right, and leftward angles leaning too far left
                if (angle > 0) {
                    // The correction takes the opposite sign of the error, plus a fixed 0.01 rad
                    // per step. For an angle of 0.1 grown from 0.08, corr = -0.02 - 0.01 = -0.03.
                    deltaAngle = -deltaAngle;
                }

                // anticipate angle error with inaccuracy parameter
                // lean right error with a negative correction
                if (angle > 0.0) {
                    corr = deltaAngle - inaccuracy;
                } else {
                    corr = deltaAngle + inaccuracy;
                }

                Vector corrected = vel.rotateZEoN(corr).normalizeGet();
                desired = corrected;
                // Remembers the error as it stands after this step's correction.
                prevAngleErr = angle + corr;
            }

            // apply the "roll" to the point that was on the rotLine
            pos = pos.add((desired.add(vel)).scalarMult(0.5 * timeStep));
            // Position moves by the average of the steered direction and the old velocity.
            double dTheta = (float) Math.atan2(pos.x, pos.y);
            // pos is in meters here, while getEnd is given yards.
            double mag = (float) Tools.meters2yards(pos.magnitude());
            rollPosPrev = rollPos;
            rollPos = Tools.getEnd(start, (float) dTheta, (float) mag, latYPD, lonYPD);
            normal = context.getElevationProfile().normal(rollPos);

            prevVel = vel;
            vel = desired;
        }

        end = rollPos;

        // if roll was super short, just insert initial parameters
        if (timeline.isEmpty()) {
            timeline.add(new BallRoll.DataPoint(0.0, pos, vel, context.getLie(rollPosPrev, true)));
        }

        BallRoll.DataPoint dp = timeline.get(timeline.size() - 1);
        if (dp.pos.euclideanDistance(cupInLocalCoords) <= CUP_RADIUS) {
            Tools.logD("whoa, nice shot " + cupInLocalCoords.toString() + " " + dp.pos.toString());
            timeline.get(timeline.size() - 1).pos = cupInLocalCoords;
            inTheHole = true;
        }

        computed = true;

    }

    /**
     * Same stepping as BallRoll.solve, in meters. It honours ignoreSlope and ignoreCup and sets
     * dontEditStartIdx on every run.
     */
    public void solve(double timeStep) {
        LatLng rollPos = start;
        LatLng rollPosPrev = start;

        // need some reference coords to start the roll vector
        double latYPD = Tools.getLatYPD(start);
        double lonYPD = Tools.getLonYPD(start);

        Vector prevVel = initVel;
        Vector pos = new Vector(0, 0, 0);

        Vector normal;
        if (ignoreSlope) {
            normal = new Vector(0.0, 0.0, 1.0);
        } else {
            normal = context.getElevationProfile().normal(rollPos);
        }

        Vector vel = initVel.projectionOntoPlanePreserveMagn(normal);

        skipEdgeCheck = false;
        // Only the first rim strike of a run sets dontEditStartIdx.
        boolean edgeStruck = false;

        double time = 0.0;
        while (!BallRoll.stopCondition(prevVel, vel)) {

            RegionType surface = context.getLie(rollPosPrev, true);
            BallRoll.DataPoint dp = new BallRoll.DataPoint(time, pos, vel, surface);
            dp.setOverrideCoords(rollPos);
            timeline.add(dp);

            int n = timeline.size();
            double dx = timeline.get(n - 1).pos.x - cupInLocalCoords.x;
            double dy = timeline.get(n - 1).pos.y - cupInLocalCoords.y;
            double dlat = context.getCup().latitude - rollPos.latitude;
            double dlon = context.getCup().longitude - rollPos.longitude;
            double distSq = dx * dx + dy * dy;

            // awesome
            if (!ignoreCup && Math.sqrt(distSq) < (CUP_RADIUS - BALL_RADIUS)) {
                // A ball centre within 0.11 (0.18 - 0.07) of the cup means the whole ball is over
                // the cup.
                inTheHole = true;
                break;
            }

            // rim check
            if (!ignoreCup && !skipEdgeCheck) {
                // at least two data points?
                if (n > 1) {
                    // previous data point just before the ball potentially struck the edge
                    double thetaPrev = timeline.get(n - 2).pos.x - cupInLocalCoords.x;
                    // Same rim test as BallRoll: roots t of |a + t(b - a)|² = 0.18², with a and b
                    // the previous and current offsets from the cup.
                    double thetaPrevY = timeline.get(n - 2).pos.y - cupInLocalCoords.y;

                    // now check if rim of cup is crossed by moving ball (0.0324 is the squared cup radius)
                    Quadratic quad = new Quadratic(
                            thetaPrev * thetaPrev - 2 * thetaPrev * dx + dx * dx - 2 * thetaPrevY * dy + thetaPrevY * thetaPrevY + dy * dy,
                            2 * (-thetaPrev * thetaPrev + thetaPrev * dx - thetaPrevY * thetaPrevY + thetaPrevY * dy),
                            thetaPrev * thetaPrev + thetaPrevY * thetaPrevY - 0.0324
                    );

                    // swoosh!
                    if (quad.numRoots == 2 && quad.getMaxRoot() > 0 && quad.getMaxRoot() <= 1.0) {
                        Tools.logD("edge struck! incoming: " + vel.toString());

                        // first edge strike: mark where editing of the timeline stops
                        if (!edgeStruck) {
                            // Five points before the first strike; negative when the strike comes
                            // while n is under 5.
                            dontEditStartIdx = n - 5;
                            edgeStruck = true;
                        }

                        // The larger root is the exit crossing; the rim point and time below are
                        // interpolated at that fraction of the step.
                        double dt = quad.getMaxRoot();

                        // point where the ball crosses the rim, relative to the cup
                        Vector edge = new Vector((1.0 - dt) * thetaPrev + dt * dx,
                                (1.0 - dt) * thetaPrevY + dt * dy, 0);
                        Vector away = edge.negate().normalizeGet();
                        away.incidence(vel).normalizeGet();

                        // A head-on exit gives 2.5. The ball drops when this meets or exceeds its
                        // speed, so a head-on roll under 2.5 m/s holes out.
                        double exitSpeedFactor = (edge.normalizeGet().dot(vel.normalizeGet()) * MAX_HOLEOUT_VEL);

                        if (exitSpeedFactor >= vel.magnitude()) {
                            Tools.logD("holeout detected!");
                            inTheHole = true;
                            timeline.get(n - 1).pos = cupInLocalCoords;
                            timeline.get(n - 1).vel = new Vector(0, 0, 0);
                            break;
                        }

                        Vector rimVel = away.scalarMult(exitSpeedFactor);

                        BallRoll.DataPoint rim = timeline.get(n - 1);
                        rim.pos = cupInLocalCoords.add(edge);
                        rim.vel = rim.vel.add(rimVel);
                        rim.time = timeline.get(n - 2).time * (1.0 - dt) + rim.time * dt;

                        time = rim.time;
                        vel = rim.vel;
                        pos = rim.pos;

                        // The next segment starts on the rim, so its check is skipped once; the
                        // else branch re-arms it.
                        skipEdgeCheck = true;

                        Tools.logD("outgoing: " + vel.toString());
                    }
                }
            } else {
                // skipped this time, set this to false for subsequent checks
                skipEdgeCheck = false;
            }

            // advance
            time += timeStep;
            // Velocity is re-projected onto the slope plane keeping its speed, slowed by the roll
            // force, and averaged with the old velocity to move pos.
            prevVel = vel.projectionOntoPlanePreserveMagn(normal);
            Vector rollForce = Physics.getRollForce(normal, prevVel, surface.friction);
            vel = prevVel.add(rollForce.scalarMult(timeStep));
            pos = pos.add((vel.add(prevVel)).scalarMult(0.5 * timeStep));

            double dTheta = (float) Math.atan2(pos.x, pos.y);
            // pos is in meters; getEnd is given yards.
            double mag = (float) Tools.meters2yards(pos.magnitude());
            rollPosPrev = rollPos;
            rollPos = Tools.getEnd(start, (float) dTheta, (float) mag, latYPD, lonYPD);

            // With ignoreSlope the flat normal set before the loop stays in use.
            if (!ignoreSlope) {
                normal = context.getElevationProfile().normal(rollPos);
            }
        }

        end = rollPos;

        // if roll was super short, just insert initial parameters
        if (timeline.isEmpty()) {
            BallRoll.DataPoint nothing = new BallRoll.DataPoint(0.0, pos, vel, context.getLie(rollPosPrev, true));
            // Unlike in BallRoll, the fallback point carries start as its override coords.
            nothing.setOverrideCoords(start);
            timeline.add(nothing);
        }

        BallRoll.DataPoint falloff = timeline.get(timeline.size() - 1);
        // Stopping within the full cup radius of 0.18 counts as holed and snaps the last point
        // onto the cup.
        if (!ignoreCup && falloff.pos.euclideanDistance(cupInLocalCoords) <= CUP_RADIUS) {
            Tools.logD("whoa, nice shot " + cupInLocalCoords.toString() + " " + falloff.pos.toString());
            timeline.get(timeline.size() - 1).pos = cupInLocalCoords;
            inTheHole = true;
        }

        computed = true;

        // no rim strike: protect the last few data points instead
        if (!edgeStruck) {
            // Without a strike the last six points are protected; a roll of fewer than six points
            // gives a negative index.
            dontEditStartIdx = timeline.size() - 6;
        }
    }

    // DEBUG METHOD: moves all but the last few points onto the cup
    public void DEBUG_solve(double timeStep) {
        // With fewer than eight points end is zero or negative, and nothing is moved.
        solve(timeStep);
        int end = timeline.size() - 7;
        for (int i = 0; i < end; ++i) {
            timeline.get(i).pos.x = cupInLocalCoords.x;
            timeline.get(i).pos.y = cupInLocalCoords.y;
        }
    }

    public LatLng getEnd() {
        return end;
    }

    public double getDistanceM() {
        // Before solve the timeline is empty and this throws.
        return timeline.get(timeline.size() - 1).pos.flatten().magnitude();
    }

    // returns true when simulation should stop
    public static boolean stopCondition(Vector prevVel, Vector vel) {
        // check for super low velocity
        if (Math.abs(vel.magnitude()) < KEEPALIVE_SPEED_TOL) {
            return true;
        }

        // check for reverse heading (important for ball rolling down steep terrain with low friction underneath)
        // 0.015 is slowest possible here, so assuming ball is moving
        double heading = prevVel.normalizeGet().dot(vel.normalizeGet());
        return heading < KEEPALIVE_HEADING_REVERSE_TOL;
    }

    public static class DataPoint {
        public double time;
        public Vector pos;
        public Vector vel;
        public RegionType surface;

        // real coordinates to use instead of the ones derived from the local position
        public LatLng overrideCoords;

        public DataPoint(double time, Vector pos, Vector vel, RegionType surface) {
            this.time = time;
            this.pos = new Vector(pos);
            this.vel = new Vector(vel);
            this.surface = surface;
            overrideCoords = null;
        }

        public void setOverrideCoords(LatLng coords) {
            overrideCoords = coords;
        }

        public void m2y() {
            pos = pos.M2Y();
            vel = vel.M2Y();
        }

        public BallFlight.DataPoint toBallFlight(boolean overrideCoords) {
            BallFlight.DataPoint bf = new BallFlight.DataPoint((float)time, (float)pos.x, (float)pos.y, (float)pos.z);
            if (overrideCoords) {
                bf.setOverrideCoords(this.overrideCoords);
            }

            return bf;
        }

        public String toString() {
            return "(" + surface.name + ") time: " + time + ", velocity: " + vel.toString() + ", position: " + pos.toString();
        }
    }
}
