package com.jalledor.golfgamealpha;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.GolfRegion.RegionType;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.Tools.Quadratic;

import java.util.ArrayList;

/**
 * Simulates a ball rolling from start with initVel over the hole's terrain, recording one
 * DataPoint per time step in timeline; every pos is an offset from start.
 */
public class BallRoll {

    private Hole context;
    public ArrayList<DataPoint> timeline;
    private LatLng start;
    private LatLng end;
    private Vector initVel;
    private Vector cupInLocalCoords;
    private boolean inTheHole;
    private boolean computed;
    private boolean skipEdgeCheck;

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

    public BallRoll(Hole context, LatLng start, Vector initVel) {
        this.context = context;
        this.start = start;
        this.initVel = initVel;
        this.timeline = new ArrayList<>();

        double theta = Tools.headingToRads(start, this.context.getCup());
        double dist = Tools.distanceToM(start, this.context.getCup());
        cupInLocalCoords = new Vector(Tools.meters2yards(dist * Math.sin(theta)),
                                Tools.meters2yards(dist * Math.cos(theta)),
                                0.0);

        inTheHole = false;
        computed = false;
    }

    public LatLng getStart() {
        return start;
    }

    public Vector getCupInLocalCoords() {
        return cupInLocalCoords;
    }

    public boolean holedOut() {
        if (!computed) {
            Tools.logD("WARNING: BallRoll.holedOut called BEFORE it was computed!!!!!!!!!!!");
        }
        return inTheHole;
    }

    /**
     * Each pass records the current state, then tests the cup and the rim, then advances one
     * timeStep. The loop ends on a hole-out or when stopCondition fires. timeline is only appended
     * to, never cleared.
     */
    public void solve(double timeStep) {
        LatLng rollPos = start;
        LatLng rollPosPrev = start;

        // need some reference coords to start the roll vector
        double latYPD = Tools.getLatYPD(start);
        // Both factors are taken once at start and reused for every step of the roll.
        double lonYPD = Tools.getLonYPD(start);

        Vector prevVel = initVel;
        Vector pos = new Vector(0, 0, 0);
        Vector normal = context.getElevationProfile().normal(rollPos);
        Vector vel = initVel.projectionOntoPlanePreserveMagn(normal);

        skipEdgeCheck = false;

        double time = 0.0;
        while (!stopCondition(prevVel, vel)) {
            // The lie is read at the previous position; on the first pass both positions are
            // start.
            RegionType surface = context.getLie(rollPosPrev, true);
            DataPoint dp = new DataPoint(time, pos, vel, surface);
            dp.setOverrideCoords(rollPos);
            timeline.add(dp);

            int n = timeline.size();
            double dx = timeline.get(n - 1).pos.x - cupInLocalCoords.x;
            double dy = timeline.get(n - 1).pos.y - cupInLocalCoords.y;
            double dlat = context.getCup().latitude - rollPos.latitude;
            double dlon = context.getCup().longitude - rollPos.longitude;
            double distSq = dx * dx + dy * dy;

            // A ball centre within 0.18 - 0.07 = 0.11 of the cup means the whole ball is over the
            // cup.
            if (Math.sqrt(distSq) < (CUP_RADIUS - BALL_RADIUS)) {
                inTheHole = true;
                break;
            }

            // rim check
            if (!skipEdgeCheck) {
                // at least two data points?
                if (n > 1) {
                    // previous data point just before the ball potentially struck the edge
                    double thetaPrev = timeline.get(n - 2).pos.x - cupInLocalCoords.x;
                    // With a the previous and b the current offset from the cup, the quadratic
                    // below is |a + t(b - a)|² - 0.18² = 0. A root t in (0, 1] is the fraction of
                    // the last step at which the path meets the rim.
                    double thetaPrevY = timeline.get(n - 2).pos.y - cupInLocalCoords.y;

                    // now check if rim of cup is crossed by moving ball (0.0324 is the squared cup radius)
                    Quadratic quad = new Quadratic(thetaPrev * thetaPrev - 2 * thetaPrev * dx +
                            dx * dx - 2 * thetaPrevY * dy + thetaPrevY * thetaPrevY + dy * dy,
                            2 * (-thetaPrev * thetaPrev + thetaPrev * dx +
                                    -thetaPrevY * thetaPrevY + thetaPrevY * dy),
                            thetaPrev * thetaPrev + thetaPrevY * thetaPrevY - 0.0324);

                    // swoosh!
                    if (quad.numRoots == 2 && quad.getMaxRoot() > 0 && quad.getMaxRoot() <= 1.0) {
                        Tools.logD("edge struck! incoming: " + vel.toString());

                        // The larger root is the exit crossing. Stepping from (-0.3, 0) to (0.3,
                        // 0) gives roots 0.2 and 0.8, and dt = 0.8 puts the edge at (0.18, 0).
                        double dt = quad.getMaxRoot();

                        // point where the ball crosses the rim, relative to the cup
                        Vector edge = new Vector((1.0 - dt) * thetaPrev + dt * dx,
                                (1.0 - dt) * thetaPrevY + dt * dy, 0);
                        Vector away = edge.negate().normalizeGet();
                        away.incidence(vel).normalizeGet();

                        // A head-on exit gives 2.5 and a glancing one less. At a cosine of 0.5 the
                        // ball drops only when slower than 1.25.
                        double exitSpeedFactor = (edge.normalizeGet().dot(vel.normalizeGet()) * MAX_HOLEOUT_VEL);

                        if (exitSpeedFactor >= vel.magnitude()) {
                            Tools.logD("holeout detected!");
                            inTheHole = true;
                            timeline.get(n - 1).pos = cupInLocalCoords;
                            timeline.get(n - 1).vel = new Vector(0, 0, 0);
                            break;
                        }

                        Vector rimVel = away.scalarMult(exitSpeedFactor);

                        DataPoint rim = timeline.get(n - 1);
                        rim.pos = cupInLocalCoords.add(edge);
                        rim.vel = rim.vel.add(rimVel);
                        // Time is interpolated to the crossing: points at 1.0 and 1.1 with dt 0.8
                        // give 1.08.
                        rim.time = timeline.get(n - 2).time * (1.0 - dt) + rim.time * dt;

                        time = rim.time;
                        vel = rim.vel;
                        pos = rim.pos;

                        // The next segment starts on the rim itself, so its check is skipped once;
                        // the else branch re-arms it on the following pass.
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
            // Velocity is re-projected onto the current slope plane keeping its speed, then slowed
            // by the roll force. Position then moves by the average of the old and new velocity.
            prevVel = vel.projectionOntoPlanePreserveMagn(normal);
            Vector rollForce = Physics.getRollForce(normal, prevVel, surface.friction);
            vel = prevVel.add(rollForce.scalarMult(timeStep));
            pos = pos.add((vel.add(prevVel)).scalarMult(0.5 * timeStep));

            // atan2(x, y) pairs x with sin and y with cos, the same convention used to build
            // cupInLocalCoords.
            final double dTheta = (float) Math.atan2(pos.x, pos.y);
            final double mag = pos.magnitude();
            rollPosPrev = rollPos;
            rollPos = Tools.getEnd(start, (float) dTheta, (float) mag, latYPD, lonYPD);

            normal = context.getElevationProfile().normal(rollPos);
        }

        end = rollPos;

        // if roll was super short, just insert initial parameters
        if (timeline.isEmpty()) {
            // Reached when stopCondition holds before the first pass, e.g. initVel slower than
            // 0.015. This point gets no override coords.
            timeline.add(new DataPoint(0.0, pos, vel, context.getLie(rollPosPrev, true)));
        }

        DataPoint falloff = timeline.get(timeline.size() - 1);
        // Stopping anywhere within the full cup radius of 0.18 still counts, and the last point is
        // snapped onto the cup.
        if (falloff.pos.euclideanDistance(cupInLocalCoords) <= CUP_RADIUS) {
            Tools.logD("whoa, nice shot " + cupInLocalCoords.toString() + " " + falloff.pos.toString());
            timeline.get(timeline.size() - 1).pos = cupInLocalCoords;
            inTheHole = true;
        }

        computed = true;
    }

    public void DEBUG_solve(double timeStep) {
        solve(timeStep);
        // With fewer than eight points end is zero or negative, and nothing is moved.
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
        // This is the horizontal distance of the last point from start. Before solve the timeline
        // is empty and this throws.
        return timeline.get(timeline.size() - 1).pos.flatten().magnitude();
    }

    // returns true when simulation should stop
    public static boolean stopCondition(Vector prevVel, Vector vel) {
        // check for super low velocity
        if (Math.abs(vel.magnitude()) < KEEPALIVE_SPEED_TOL) {
            // Checked first, so vel is never normalized below at a speed under 0.015.
            return true;
        }

        // check for reverse heading (important for ball rolling down steep terrain with low friction underneath)
        // 0.015 is slowest possible here, so assuming ball is moving
        double heading = prevVel.normalizeGet().dot(vel.normalizeGet());
        // Compares consecutive velocities: a dot product below -0.99 means the direction turned by
        // more than about 172 degrees in one step.
        return heading < KEEPALIVE_HEADING_REVERSE_TOL;
    }

    public static class DataPoint {
        public double time;
        public Vector pos;
        public Vector vel;
        public RegionType surface;

        // surface elevation will mess with vertical component of ball
        // when ball should sit at same elevation (until some action is simulated)
        // so we just bypass rotline solution and paste the real coordinates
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

        /**
         * Values are narrowed to float. With true, a null overrideCoords is passed on as is.
         */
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
