/*
 * Static debug routines that exercise the map camera, the ball physics and a few utilities,
 * reporting through Tools.logD rather than asserting anything. Camera probes move the passed
 * GoogleMap with moveCamera before reading its projection or camera position, so each call leaves
 * the map at the camera it last set, and like all GoogleMap calls they must run on the main
 * thread. Physics checks build Physics.Vector inputs by hand, with y as forward, z as height and
 * spin.x as backspin, and log what the solvers return. AnimSampler is the only piece that keeps
 * state: it collects camera samples while an animation runs and logs them when asked.
 */
package com.jalledor.golfgamealpha;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.jalledor.golfgamealpha.utility.CustomExceptions;
import com.jalledor.golfgamealpha.utility.GreenGrid;
import com.jalledor.golfgamealpha.utility.GreenGridDEM;
import com.jalledor.golfgamealpha.utility.Topography;

import java.io.InputStream;
import java.util.ArrayList;

/*
 * A collection of tests to run code with dummy data, debug UI components, benchmark performance, etc
*/

public class Tests {

    /**
     * Snapshot of the camera target and zoom, tagged with the animated fraction at which
     * onAnimationUpdate took it.
     */
    public static class CamPosData
    {
        public LatLng targ;
        public float zoom;
        public float pctDone;

        public CamPosData(float pct, CameraPosition position)
        {
            this.targ = position.target;
            this.zoom = position.zoom;
            this.pctDone = pct;
        }
    }

    /**
     * Register as an update listener on a ValueAnimator, let it run, then call report(). Nothing
     * in this class clears data, so reusing one sampler across several animations mixes their
     * samples in one list.
     */
    public static class AnimSampler implements ValueAnimator.AnimatorUpdateListener
    {
        public LatLng refPos;
        public ArrayList<CamPosData> data;
        public GoogleMap map;

        public AnimSampler(LatLng refPt, GoogleMap map)
        {
            this.map = map;
            this.data = new ArrayList<>();
            this.refPos = refPt;
        }

        /**
         * Logs one line per sample in recorded order as "fraction: distance zoom", where distance
         * is from refPos to the camera target at that frame; an empty list logs nothing.
         */
        public void report()
        {
            for (CamPosData dat: this.data)
            {
                float dist = Tools.distanceTo(refPos, dat.targ);
                Tools.logD(dat.pctDone + ": " + dist + " " + dat.zoom);
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator anim)
        {
            // Reads the live camera at each frame, so the sample shows where the map actually is
            // rather than where the animator's fraction says it should be.
            float t = anim.getAnimatedFraction();
            data.add(new CamPosData(t, map.getCameraPosition()));
        }
    }

    //how long does it take to run n distance calculations?
    public static void distanceCalcBenchmark(int n)
    {
        // Wall-clock timing with currentTimeMillis, so each iteration also pays for two LatLng
        // allocations, and short runs can report 0 ms; n of zero or less runs no iterations.
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < n; i++)
        {
            Tools.distanceTo(new LatLng(36.562244,-121.940507), new LatLng(36.561314, -121.940425));
        }
        long totalTime = System.currentTimeMillis() - startTime;
        Tools.logD(n + " distance calculations took " + totalTime + " millis");
    }


    /**
     * Starts from the LatLng under the top-left pixel and walks north-east by 0.005f per trial, a
     * float literal widened to double, timing toScreenLocation on each point; after 100 trials the
     * point is about 0.5 degrees away, usually off screen, which toScreenLocation still projects.
     */
    public static void toScreenProjBenchmark(Projection proj,int trials)
    {
        Point tempFSL = new Point(0,0);
        LatLng tempTSL = proj.fromScreenLocation(tempFSL);
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < trials; i++)
        {
            tempTSL = new LatLng(tempTSL.latitude + 0.005f, tempTSL.longitude + 0.005f);
            tempFSL = proj.toScreenLocation(tempTSL);
        }
        long totalTime = System.currentTimeMillis() - startTime;
        Tools.logD(trials + " FSL projections took " + totalTime + " millis");
    }

    //distance spanned by the left edge of the viewport at the given zoom and tilt
    public static float vfovTilt(GoogleMap map, LatLng targ, float zoom, float tilt)
    {
        //TODO direction?
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(targ,zoom,tilt,0f)));
        // moveCamera applies at once, so this projection already reflects the new camera with
        // bearing 0; nearLeft to farLeft is the ground length of the left screen edge, which grows
        // with tilt as the far edge recedes.
        VisibleRegion area = map.getProjection().getVisibleRegion();
        return Tools.distanceTo(area.nearLeft,area.farLeft);
    }

    //distance between two screen points at the given camera position
    public static float vfovTilt(GoogleMap map, LatLng targ, float zoom, float tilt, float hdg, Point top, Point bot)
    {
        //TODO direction?
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(targ,zoom,tilt,hdg)));
        // top and bot are pixel coordinates chosen by the caller; the result is the ground
        // distance between the two points they land on under this camera.
        Projection proj = map.getProjection();
        return Tools.distanceTo(proj.fromScreenLocation(top), proj.fromScreenLocation(bot));
    }

    //use lookAt as a way to determine if the 'target' stays the same after changing tilt
    public static float tiltLookAtSpan(GoogleMap map, LatLng targ, float zoom, float tilt, float hdg)
    {
        // Sets the tilted camera, reads back its target, then re-applies the same target untilted
        // and reads again. The return is the gap between the two reported targets, 0 when the map
        // keeps the target fixed across tilt, and the map is left at tilt 0.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(targ,zoom,tilt,hdg)));
        LatLng tiltedLookAt = map.getCameraPosition().target;
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(targ,zoom,0,hdg)));
        return Tools.distanceTo(tiltedLookAt,map.getCameraPosition().target);
    }

    //plot out flight curves for standard shots
    public static void testFlightPhysics() throws CustomExceptions.NanValues
    {
        // Each club gets a launch velocity (0, forward, up) and pure backspin on x, is solved with
        // step dt, and has its summary logged under a club label.
        double dt = 0.05;
        Tools.logD("\nDRV");
        Physics.Vector vel = new Physics.Vector(0,73.31,14.117);
        Physics.Vector spin = new Physics.Vector(281.28,0,0);
        Physics.BallFlightCurve driver = new Physics.BallFlightCurve(Club.STANDARD_DRIVER(),vel,spin);
        driver.solve2(dt);
        Tools.logD(driver.summarize());

        Tools.logD("\nLW");
        vel = new Physics.Vector(0,35.918,19.098);
        spin = new Physics.Vector(1151.9,0,0);
        Physics.BallFlightCurve LW = new Physics.BallFlightCurve(Club.STANDARD_LW(),vel,spin);
        // The three wedges, which have the highest launch-to-forward ratios, are solved with half
        // the step, 0.025.
        LW.solve2(dt/2);
        Tools.logD(LW.summarize());

        Tools.logD("\nSW");
        vel = new Physics.Vector(0,37.89,20.148);
        spin = new Physics.Vector(1047.2,0,0);
        Physics.BallFlightCurve SW = new Physics.BallFlightCurve(Club.STANDARD_SW(),vel,spin);
        SW.solve2(dt/2);
        Tools.logD(SW.summarize());

        Tools.logD("\nPW");
        vel = new Physics.Vector(0,41.59,18.6925);
        spin = new Physics.Vector(974.312,0,0);
        Physics.BallFlightCurve PW = new Physics.BallFlightCurve(Club.STANDARD_PW(),vel,spin);
        PW.solve2(dt/2);
        Tools.logD(PW.summarize());

        Tools.logD("\n9I");
        vel = new Physics.Vector(0,45.674,16.986);
        spin = new Physics.Vector(905.5,0,0);
        Physics.BallFlightCurve I9 = new Physics.BallFlightCurve(Club.STANDARD_9IRON(),vel,spin);
        I9.solve2(dt);
        Tools.logD(I9.summarize());

        Tools.logD("\n8I");
        vel = new Physics.Vector(0,48.866,15.970);
        spin = new Physics.Vector(837.55,0,0);
        Physics.BallFlightCurve I8 = new Physics.BallFlightCurve(Club.STANDARD_8IRON(),vel,spin);
        I8.solve2(dt);
        Tools.logD(I8.summarize());

        Tools.logD("\n7I");
        vel = new Physics.Vector(0,51.49,15.056);
        spin = new Physics.Vector(743.2,0,0);
        Physics.BallFlightCurve I7 = new Physics.BallFlightCurve(Club.STANDARD_7IRON(),vel,spin);
        I7.solve2(dt);
        Tools.logD(I7.summarize());

        Tools.logD("\n6I");
        vel = new Physics.Vector(0,55.06,13.830);
        spin = new Physics.Vector(652.5,0,0);
        Physics.BallFlightCurve I6 = new Physics.BallFlightCurve(Club.STANDARD_6IRON(),vel,spin);
        I6.solve2(dt);
        Tools.logD(I6.summarize());

        Tools.logD("\n5I");
        vel = new Physics.Vector(0,57.69,12.3675);
        spin = new Physics.Vector(561.4,0,0);
        Physics.BallFlightCurve I5 = new Physics.BallFlightCurve(Club.STANDARD_5IRON(),vel,spin);
        I5.solve2(dt);
        Tools.logD(I5.summarize());

        Tools.logD("\n4I");
        vel = new Physics.Vector(0,60.119,11.686);
        spin = new Physics.Vector(506.4,0,0);
        Physics.BallFlightCurve I4 = new Physics.BallFlightCurve(Club.STANDARD_4IRON(),vel,spin);
        I4.solve2(dt);
        Tools.logD(I4.summarize());

        Tools.logD("\n5H");
        vel = new Physics.Vector(0,63.756,11.7);
        spin = new Physics.Vector(470.2,0,0);
        Physics.BallFlightCurve H5 = new Physics.BallFlightCurve(Club.STANDARD_5HYB(),vel,spin);
        H5.solve2(dt);
        Tools.logD(H5.summarize());

        Tools.logD("\n3H");
        vel = new Physics.Vector(0,65.98,11.6344);
        spin = new Physics.Vector(459.72,0,0);
        Physics.BallFlightCurve H3 = new Physics.BallFlightCurve(Club.STANDARD_3HYB(),vel,spin);
        H3.solve2(dt);
        Tools.logD(H3.summarize());

        Tools.logD("\n3W");
        vel = new Physics.Vector(0,69.72,11.290);
        spin = new Physics.Vector(382.75,0,0);
        Physics.BallFlightCurve W3 = new Physics.BallFlightCurve(Club.STANDARD_3WOOD(),vel,spin);
        W3.solve2(dt);
        Tools.logD(W3.summarize());
    }

    public static void testIncidence()
    {
        // A unit normal tilted 45 degrees; the inputs below are also close to unit length, for
        // example 0.5² + 0.866² ≈ 1 and 3 × 0.577² ≈ 0.999, and each result is only logged.
        Physics.Vector surface = new Physics.Vector(0,0.7071,-0.7071);
        Physics.Vector in = new Physics.Vector(0,0,1);
        Physics.Vector out = in.incidence(surface); // 45 degrees
        String s = out.toString();
        Tools.logD(s);

        in = new Physics.Vector(0,0.5,0.866); //60 degrees
        out = in.incidence(surface);
        s = out.toString();
        Tools.logD(s);

        in = new Physics.Vector(0.5,0,0.866); //60 degrees
        out = in.incidence(surface);
        s = out.toString();
        Tools.logD(s);

        in = new Physics.Vector(0.577,-0.577,0.577); //3d
        out = in.incidence(surface);
        s = out.toString();
        Tools.logD(s);
    }

    /**
     * Flies the same driver shot as testFlightPhysics, lands it on a flat profile from the current
     * hole's tee at a heading of 2.81 radians, then starts a bounce from the last curve point.
     */
    public static void testBounce(GolfRound round) throws CustomExceptions.NanValues
    {
        double dt = 0.05;
        Tools.logD("\nDRV");
        Physics.Vector vel = new Physics.Vector(0,73.31,14.117);
        Physics.Vector spin = new Physics.Vector(281.28,0,0);
        Physics.BallFlightCurve driver = new Physics.BallFlightCurve(Club.STANDARD_DRIVER(),vel,spin);
        driver.solve2(dt);
        Tools.logD(driver.summarize());

        ElevationProfile flat = ElevationProfileFactory.getFlatness();
        LatLng tee = round.getHole().getTee();
        double hdgRads = 2.81;
        driver.workOutLanding(tee,hdgRads,flat);
        // Assumes workOutLanding leaves at least one point in data; an empty list would make this
        // get(-1) throw.
        Physics.CurveDataPoint k = driver.data.get(driver.data.size()-1);
        Tools.logD(k.toString());
        LatLng rollStart = k.getLatLng(tee,hdgRads);
        BallFlightFactory.getBounce(k.vel, hdgRads, spin, rollStart, round,
                flat, true, false, null, null).report();
    }

    public static void testRollForce()
    {
        // Friction 0.2 on flat ground with the ball moving 10 along y.
        Physics.Vector surface = new Physics.Vector(0,0,1);
        Physics.Vector ball = new Physics.Vector(0,10,0);
        Physics.Vector force = Physics.getRollForce(surface,ball,0.2);
        Tools.logD("flat: " + force.toString());

        //ball rolling up a slope
        surface.y = -0.5;
        // surface keeps x = 0 from above, giving normal (0, -0.5, 0.866); the ball velocity (0,
        // 8.66, 5) has length 10 and dot product 8.66 × -0.5 + 5 × 0.866 = 0 with it, so it lies
        // in the slope plane.
        surface.z = 0.866;
        ball.y = 8.66;
        ball.z = 5;
        force = Physics.getRollForce(surface,ball,0.20);
        Tools.logD("upslope: " + force.toString());

        //side slope, ball breaks right
        surface = new Physics.Vector(0.5,0,0.866);
        ball = new Physics.Vector(0,10,0);
        force = Physics.getRollForce(surface,ball,0.20);
        Tools.logD("break right: " + force.toString());
    }

    public static void testBallRoll(Hole hole, LatLng xy, Physics.Vector vel)
    {
        // The timing covers both building the BallRoll and solving it with step 0.025.
        long t1 = System.currentTimeMillis();
        double dt = 0.025;
        BallRoll solver = new BallRoll(hole,xy,vel);
        solver.solve(dt);
        LatLng ballAt = solver.getEnd();
        Tools.logD("ball ended at " + ballAt.toString());
        long t2 = System.currentTimeMillis();
        Tools.logD("ball roll calculation took " + (t2 - t1) + " millis");
    }

    public static void testTextWidth(Typeface font,String s)
    {
        Paint pen = new Paint();
        pen.setTypeface(font);

        float w = 0;
        // Logs 200 lines, sizes 1 through 200; a float counter is exact for these whole values,
        // and w holds only the width from the last size.
        for (float size = 1; size <= 200; size++)
        {
            pen.setTextSize(size);
            w = pen.measureText(s);
            Tools.logD("'" + s + "' @ " + size + " = " + w);
        }
    }

    public static void testLeastSquares()
    {
        double[] x = new double[] {-3,0,2,4};
        double[] y = new double[] {3,1,1,3};
        // The four sample points are fixed, and the fitted polynomial is logged for checking by
        // hand.
        Tools.Polynomial result = Tools.Polynomial.fromLeastSquares(x,y);
        Tools.logD("LSQ test: " + result.toString());
    }

    /**
     * Synchronized on the Tests class, but animateCamera returns before the animation ends, so the
     * lock covers only the setup. The camera snaps to ob facing target, then animates to target
     * over dur milliseconds with the same zoom and heading at tilt 0, and callback hears when it
     * finishes or is cancelled.
     */
    public synchronized static void plotAnimCoords(GoogleMap map, LatLng ob, LatLng target, float zoom, int dur, int m, GoogleMap.CancelableCallback callback)
    {
        float hdg = Tools.headingTo(ob, target);

        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(ob, zoom, 0, hdg)));
        CameraPosition cameraPosition =
                new CameraPosition.Builder()
                        .target(target)          // Sets the center of the map to the target
                        .zoom(zoom)                   // Sets the zoom
                        .bearing(hdg)                // Points the camera along the heading
                        .tilt(0)                   // Keeps the camera looking straight down
                        .build();                   // Creates a CameraPosition from the builder

        // The new heading is published before the animation starts.
        CameraManager.HeadingNotifier.notifyNewHdg(hdg);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), dur, callback);
    }

    public static void testFPP(int w, int h, GoogleMap map, float zoom, float tilt)
    {
        // Profile and live camera use the same origin, zoom and tilt with bearing 0, so
        // errorSample compares like for like; the four samples are the midpoints of the top,
        // bottom, left and right edges, and w/2 and h/2 use integer division.
        FocalPlaneProfile fpp = new FocalPlaneProfile(w,h,map,new LatLng(38.2,-85.4),zoom,tilt);
        float camHdg = 0;
        LatLng origin = new LatLng(38.2,-85.4);
        float camZoom = zoom;
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(origin,camZoom,tilt,camHdg)));
        Point projU = fpp.errorSample(new Point(w/2,0), map);
        Point projV = fpp.errorSample(new Point(w/2,h), map);
        Point projP = fpp.errorSample(new Point(0,h/2),map);
        Point projQ = fpp.errorSample(new Point(w,h/2),map);
        Tools.logD("vertical projected points are: " + projV.toString() + ", " + projU.toString());
        Tools.logD("horizontal projected points are: " + projP.toString() + ", " + projQ.toString());
    }

    public static void testGreenGrid(Context ctx)
    {
        InputStream stream;
        Topography topo;
        try {
            //TODO make this a try-with-resources
            stream = ctx.getAssets().open("augusta_9_topo.bin");
            topo = new Topography(stream);
            stream.close();
            LatLng green_center = new LatLng(33.50238724749251,-82.02065281569958);
            double front_pct = 0.5;
            double front_dist = 0.0;
            int area = 1;
            int hole_no = 1;
            double gridPacking = 2.0;
            GreenGridDEM fgp = new GreenGridDEM(gridPacking,area,hole_no,front_pct,front_dist,green_center,topo);
            // Any exception from loading or building the grid is logged with its stack frames one
            // per line and then swallowed, so the caller never sees it.
            GreenGrid.debug(fgp,50,2);

        } catch (Exception e) {
            Tools.logE(e.toString());
            for (StackTraceElement elem : e.getStackTrace())
            {
                Tools.logE(elem.toString());
            }
        }
    }

    /**
     * Prints a CSV table of 8 × 8 = 64 bounces on green friction, pairing each forward speed with
     * each downward speed; each row adds sideSlipCoeff, sideSpin.x, speed and backSpin.y after the
     * six headed columns.
     */
    public static void testBounce()
    {
        // Physical properties
        double friction = GolfRegion.green.friction;

        double[] speeds = {1,3,5,7,10,15,20,25};

        double in_y = 0; //fwd
        double in_z = 0; //height
        double in_spin = 0; //backspin
        Physics.Vector vel = new Physics.Vector(0,0,0);
        Physics.Vector spin = new Physics.Vector(0,0,0);
        Physics.Vector surf = new Physics.Vector(0,0,1);

        // collision response
        double vx, vy, vz, roll;
        // friction - terrain response
        double fVy;

        Tools.logD(",IN_Y,IN_Z,IN_SPIN,OUT_Y,OUT_Z,OUT_SPIN");

        for (int i = 0; i < speeds.length; i++) {
            in_y = speeds[i];
            vel.y = in_y;
            for (int j= 0; j < speeds.length; j++)
            {
                // The ball always comes in downward, and its backspin scales with that speed:
                // speeds[j] = 3 gives in_z = -3 and in_spin ≈ 0.9. Since vel.y is at least 1, none
                // of the vectors normalized below is zero.
                in_z = -speeds[j];
                in_spin = speeds[j] / 3.333333;
                vel.z = in_z;
                spin.x = in_spin;

                // how squarely the ball meets the surface
                roll = Math.abs(vel.normalizeGet().dot(surf));

                // shot speed
                double speed = vel.magnitude() * roll * 0.75;

                // backspin effect
                double spinMagnitude = 0.012 * speed;
                // For the first row, vel = (0, 1, -1) gives roll ≈ 0.707 and speed ≈ 1.414 × 0.707
                // × 0.75 = 0.75. spin.cross(surf) is (0, -spin.x, 0), so backSpin.y ≈ -0.3 × 0.012
                // × 0.75 ≈ -0.0027.
                double angle = 0;
                Physics.Vector backSpin = spin.cross(surf).scalarMult(spinMagnitude).rotateZ(angle);

                // sidespin effect
                double sideSpinMagnitude = 0.20 * speed;
                // With vel.x = 0, surf × vel is (-vel.y, 0, 0), so sideSpin.x is always -0.2 ×
                // speed, about -0.15 in the first row.
                Physics.Vector sideSpin = surf.cross(vel).normalizeGet().scalarMult(sideSpinMagnitude).rotateZ(angle);

                // Grows slowly with speed: ln(1.75) × 0.25 ≈ 0.14 at speed 0.75.
                double sideSlipCoeff = Math.log(speed + 1) * 0.25;

                //inertia like effect that dampens sideSpins
                Physics.Vector sideSlip = vel.cross(surf).normalizeGet().negate().scalarMult(sideSlipCoeff * spin.magnitude()).rotateZ(angle);
                Physics.Vector downSpinVec = surf.incidence(vel).normalizeGet();

                // share of the bounce that follows the incoming direction rather than the reflection
                double slipBlend = Math.abs(vel.dot(surf)) * 0.65 * 0.05;
                // In the first row slipBlend = 1 × 0.0325 and downSpinMagnituide ≈ 0.707 × 0.0325
                // ≈ 0.023, so vz ≈ 1 × (1 - 0.015) × 0.35 ≈ 0.345 and vy ≈ 0.989.
                double downSpinMagnituide = Math.abs(vel.normalizeGet().dot(surf)) * slipBlend;

                // how much does the ball bounce up?
                vz = Math.abs(vel.dot(surf)) * (1 - 0.65 * downSpinMagnituide) * 0.35;

                // how far does the ball bounce forward?
                vy = vel.y * (1 - 0.5 * downSpinMagnituide);

                // how far does the ball bounce side to side?
                vx = vel.x * (1 - 0.5 * downSpinMagnituide);

                //bounce velocity
                Physics.Vector bounceVec = surf.incidence(vel).normalizeGet();
                // vx is always 0 here because vel.x is never set.
                Physics.Vector bounceVel = new Physics.Vector(vx,vy,vz);

                // blend of the bounce velocity direction and the reflected direction
                Physics.Vector sideSlipVec = bounceVel.normalizeGet().scalarMult(slipBlend).add(bounceVec.scalarMult(1 - slipBlend));
                // Written as a negation, so a NaN magnitude also takes this branch; the blended
                // direction is rescaled to bounceVel's speed while the computed vz is kept.
                if (!(sideSlipVec.magnitude() < 0.1))
                {
                    sideSlipVec = sideSlipVec.normalizeGet().scalarMult(bounceVel.magnitude());
                    bounceVel = new Physics.Vector(sideSlipVec.x, sideSlipVec.y, vz);
                }

                // friction - terrain response
                fVy = 1 - Math.min(Math.max(0,Math.pow(friction * 0.05, 0.75)), 1);

                // fVy depends only on friction, so it is the same in every row; it shrinks the
                // whole bounce velocity, and the flattened backspin is added on top.
                Physics.Vector outVel = bounceVel.scalarMult(fVy).add(backSpin.flatten());
                // Spin loses the sideSlipCoeff share of itself, about 14% in the first row, and
                // gains the sideSpin term.
                Physics.Vector outSpin = spin.scalarMult(1 - sideSlipCoeff).add(sideSpin);

                Tools.logD("," + in_y + "," + in_z + "," + in_spin + "," + outVel.y + "," + outVel.z + "," + outSpin.x + "," + sideSlipCoeff + "," + sideSpin.x + "," + speed + "," + backSpin.y);
            }
        }
    }
}
