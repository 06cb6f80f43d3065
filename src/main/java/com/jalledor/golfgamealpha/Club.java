/*
 * Models a golf club's launch settings and, on construction, runs ball-flight simulations to build
 * a table that maps swing hit percentage to carry distance. distancePrediction and
 * backwardsDistancePrediction interpolate that table in both directions, passing hit percentages
 * through the club's Remapper. Launch vectors come from ball speed and launch angle, optionally
 * shifted by where the face struck the ball and rotated by face angle. Nested subclasses supply
 * per-lie distance dampeners, allowed lies and hit sounds, and static factories build a standard
 * bag. Putter builds its table from simulated rolls on a test hole instead of flights.
 */
package com.jalledor.golfgamealpha;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Physics.BallFlightCurve;
import com.jalledor.golfgamealpha.Physics.Polynomial;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.environment.SoundManager;
import com.jalledor.golfgamealpha.environment.WindGenerator;
import com.jalledor.golfgamealpha.utility.CustomExceptions;
import com.jalledor.golfgamealpha.utility.TargetMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class Club {
    /**
     * Used only by getDistDampner. It is created after the prediction table is built in the
     * constructor, so the random path of getDistDampner only works once construction has finished.
     */
    private Random rando;
    private double initBallSpeed; //starting ball speed in m/s
    private double accuracy; //number btw 0 and 1
    private double launchAngle; //starting elevation angle in degrees
    private double backspin;
    private double workability;//workability, measured the sidespin one gets from a 0.35 setup for a full swing
    protected Polynomial dragFunc;
    protected Polynomial magnusFunc;
    /**
     * Applied to a hit percentage before the forward table lookup, and inverted after the backward
     * lookup, so callers work in remapped units while the table stays in raw simulation units.
     */
    private Remapper hitPctRemap;
    protected String name;
    /**
     * Stays null until loadTargetMap is called.
     */
    protected TargetMap targetMap = null;
    /**
     * Rows are appended in rising hitPct order by the prediction loop. Both lookups depend on that
     * order and on there being at least two rows.
     */
    protected ArrayList<DistancePrediction> distancePredictions;
    /**
     * Starts at 1.0 in the constructor. Driver and Putter keep it; the other factories lower it
     * through setCrossWindFudgeMult.
     */
    protected double crossWindFudgeMult; //fudge-factor for cross-wind
    /**
     * The base implementation reports no sidespin, and none of the nested subclasses override it.
     */
    public double getSidespin()
    {
        return 0;
    }

    /**
     * Every nested subclass returns 1.0 for every lie.
     */
    public abstract double getAccDampner(GolfRegion.RegionType regType);

    public abstract double getDistDampnerMin(GolfRegion.RegionType regType); //distance dampener accounts for how badly the ball gets caught in weird lies

    public abstract double getDistDampnerMax(GolfRegion.RegionType regType); //these dampeners get interpolated between to add some randomness

    public abstract boolean isAppropriate(GolfRegion.RegionType regType);

    public abstract void playHitSound(GolfRegion.RegionType regType, double power);

    /**
     * Ball speed for a full-strength putt in the Putter table: speed is hitPct times this, so
     * hitPct 0.5 gives 4.0.
     */
    public static final double PUTT_VELOCITY_CONSTANT = 8.0;
    /**
     * Degrees of launch-angle change for a strike offset of 0.35 from centre, as scaled in
     * getStartVelFromStrikePt.
     */
    public static final double VERTICAL_STRIKE_RANGE_DEGS = 8.5;//added to launch angle for straight-up hit
    /**
     * Floor for the adjusted launch angle, so a low strike never launches below 2 degrees.
     */
    public static final double VERTICAL_STRIKE_MIN_DEGS = 2;
    public static final double MIN_HIT_PCT_FOR_NEW_TARG = 0.01;
    public static final double BASE_OVERSWING_PENALTY = 1.04;

    /**
     * Interpolates between the subclass's min and max for the lie. Average mode gives the
     * midpoint, for example a Driver in rough gives (0.60 + 0.85) / 2 = 0.725. Otherwise a uniform
     * draw r in [0,1) picks a point between them. A lie with no entry returns 0 from both bounds,
     * so the result is 0.
     */
    public double getDistDampner(GolfRegion.RegionType regType, boolean average) {
        double min = this.getDistDampnerMin(regType);
        double max = this.getDistDampnerMax(regType);

        if (average)
            return (min + max) / 2;
        else {
            double r = rando.nextDouble();
            return (1 - r) * min + r * max;
        }
    }

    public Remapper getHitPctRemapper() {
        return hitPctRemap;
    }

    /**
     * Each factory call builds a new club, and each new club reruns the full set of prediction
     * simulations in its constructor.
     */
    public static Club STANDARD_DRIVER() {
        return new Driver("DRV", 74.65568, 0.72, 10.9, 281.28, 370, new Polynomial(-0.00286, 1.11), new Polynomial(1.15));
    }

    public static Club STANDARD_3WOOD() {
        // setCrossWindFudgeMult returns the same club, so the factory can chain it onto the
        // constructor.
        return (new Wood("3W", 70.63232, 0.78, 9.2, 382.75, 360, new Polynomial(-0.00012, -0.0031, 1.61), new Polynomial(1.17))).setCrossWindFudgeMult(0.97);
    }

    public static Club STANDARD_3HYB() {
        return (new Hybrid("3H", 67, 0.82, 10, 459.72, 350, new Polynomial(0.000642, -0.0692, 2.91), new Polynomial(1.15))).setCrossWindFudgeMult(0.95);
    }

    public static Club STANDARD_5HYB() {
        return (new Hybrid("5H", 63.82, 0.84, 10.4, 470.2, 340, new Polynomial(0.000642, -0.0692, 2.95), new Polynomial(1.22))).setCrossWindFudgeMult(0.95);
    }

    public static Club STANDARD_4IRON() {
        return (new Iron("4I", 61.24, 0.84, 11.0, 506.4, 300, new Polynomial(0.000642, -0.0696, 3.06), new Polynomial(1.29))).setCrossWindFudgeMult(0.92);
    }

    public static Club STANDARD_5IRON() {
        return (new Iron("5I", 59.01, 0.85, 12.1, 561.4, 300, new Polynomial(0.000644, -0.06945, 3.07), new Polynomial(1.29))).setCrossWindFudgeMult(0.87);
    }

    public static Club STANDARD_6IRON() {
        return (new Iron("6I", 56.774, 0.863, 14.1, 652.5, 300, new Polynomial(0.00065, -0.0695, 3.11), new Polynomial(1.19))).setCrossWindFudgeMult(0.81);
    }

    public static Club STANDARD_7IRON() {
        return (new Iron("7I", 53.645, 0.89, 16.3, 743.2, 300, new Polynomial(0.00066, -0.0695, 3.09), new Polynomial(1.15))).setCrossWindFudgeMult(0.73);
    }

    public static Club STANDARD_8IRON() {
        return (new Iron("8I", 51.41, 0.917, 18.1, 837.55, 300, new Polynomial(0.000681, -0.0695, 3.1), new Polynomial(1.055))).setCrossWindFudgeMult(0.66);
    }

    public static Club STANDARD_9IRON() {
        return (new Iron("9I", 48.73, 0.943, 20.4, 905.5, 300, new Polynomial(0.0007, -0.0695, 3.1), new Polynomial(1.05))).setCrossWindFudgeMult(0.6);
    }

    public static Club STANDARD_PW() {
        return (new Wedge("PW", 45.6, 0.970, 24.2, 974.312, 300, new Polynomial(0.00077, -0.0695, 3.05), new Polynomial(1.02))).setCrossWindFudgeMult(0.54);
    }

    public static Club STANDARD_SW() {
        return (new Wedge("SW", 42.914, 0.985, 28.0, 1047.2, 300, new Polynomial(0.00073, -0.0670, 3.07), new Polynomial(0.955))).setCrossWindFudgeMult(0.52);
    }

    public static Club STANDARD_LW() {
        return (new Wedge("LW", 40.68, 0.990, 30.3, 1100, 300, new Polynomial(0.00072, -0.075, 3.6), new Polynomial(1.25))).setCrossWindFudgeMult(0.5);
    }

    public static Club STANDARD_PUTTER() {
        // Ball speed 30.0 and accuracy 1.2 are passed straight to the Putter constructor.
        return new Putter(30.0, 1.2);
    }


    /**
     * Every field the simulations may read is assigned before makeDistancePredictions runs.
     * Because that call is overridable, Putter's version replaces the flight table here, before
     * the Putter constructor body runs.
     */
    public Club(String name, double initBallSpeed, double accuracy, double degreesLaunchAngle, double backspin, double workability, Polynomial dragFunc, Polynomial magnusFunc, Remapper hitPctRemap) {
        //note: NO DRAG (AND THUS NO BALL SPEED LOST TO IT) IS CALCULATED FOR START VELOCITY!!!
        this.name = name;
        this.initBallSpeed = initBallSpeed;
        this.accuracy = accuracy;
        this.launchAngle = degreesLaunchAngle;
        this.dragFunc = dragFunc;

        this.magnusFunc = magnusFunc;
        this.backspin = backspin;
        this.workability = workability;
        this.hitPctRemap = hitPctRemap;

        this.crossWindFudgeMult = 1.0;

        // Uses no wind schedule. Call makeDistancePredictions with a schedule later to rebuild the
        // table for wind.
        makeDistancePredictions();

        rando = new Random();
    }

    /**
     * Replaces any earlier map with one read from the given raw resource id.
     */
    public void loadTargetMap(Context c, int R_raw_battery) {
        targetMap = TargetMap.readBin(c, R_raw_battery);
    }

    public TargetMap getTargetMap() {
        return targetMap;
    }

    public String getName() {
        return name;
    }

    public double getCrossWindFudgeMult() {
        return crossWindFudgeMult;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getLaunchAngle() {
        return launchAngle;
    }

    /**
     * Returns this so the factory methods can chain it after construction.
     */
    protected Club setCrossWindFudgeMult(double mult)
    {
        this.crossWindFudgeMult = mult;
        return this;
    }

    /**
     * Scales the nominal launch and spin vectors together by each hit percentage, simulates the
     * flight with step 0.05, and stores carry in yards. A NaN failure in solve2 is only logged;
     * the landing is still worked out, so that row holds whatever carry the curve reached. The
     * list is rebuilt from scratch on every call.
     */
    public void makeDistancePredictions(List<WindGenerator.WindSample> windSchedule)
    {
        distancePredictions = new ArrayList<>();
        Vector nomStartVel = getNomStartVel();
        Vector nomAngVel = getNomAngVel();

        // Steps by 0.05 from 0.05 to just past 1.0. Repeated floating-point addition drifts
        // slightly from exact multiples of 0.05.
        for(double hitPct=0.05;hitPct<1.1;hitPct+=0.05)
        {
            Vector thisStartVel = nomStartVel.scalarMult(hitPct);
            Vector thisAngVel = nomAngVel.scalarMult(hitPct);

            BallFlightCurve cur = new BallFlightCurve(this, thisStartVel, thisAngVel, windSchedule);
            try
            {
                cur.solve2(0.05);
            }catch(CustomExceptions.NanValues e)
            {
                Tools.logD("distance predictions caused NaNs!!!\n"+e.toString());
            }

            cur.workOutLanding(0.0);

            double carryDistY = Tools.meters2yards(cur.carry);

            // A tolerance band rather than equality, because the accumulated hitPct is never
            // exactly 1.0. It logs only the full-swing summary.
            if(hitPct < 1.01 && hitPct > 0.99)
                Tools.logD(name+" "+cur.summarize());
            distancePredictions.add(new DistancePrediction(hitPct, carryDistY));
        }
    }

    public void makeDistancePredictions()
    {
        makeDistancePredictions(null);
    }

    /**
     * Finds the row i whose hitPct is at or below the remapped value while the next row's is
     * above, then interpolates linearly. For example, 0.72 between rows 0.70 and 0.75 gives frac
     * 0.4 and dist 0.6·d70 + 0.4·d75. Values past the last row use the last interval, and values
     * below the first use the first, so both extrapolate.
     */
    public double distancePrediction(double hitPct) //should return mean estimate of distance given a certain hit percentage
    {
        hitPct = hitPctRemap.remap(hitPct);

        int i=0;

        while(i < distancePredictions.size()-1 && hitPct >= distancePredictions.get(i+1).hitPct)
            ++i;

        // The search can stop on the final row, which has no successor. Stepping back one makes
        // the last interval do the extrapolation.
        if(i==distancePredictions.size()-1)
            --i;

        // Only the dist of the returned row is read. Its hitPct field holds the interpolation
        // fraction, not the input.
        DistancePrediction newPred = distancePredictions.get(i).interp(hitPct, distancePredictions.get(i+1));

        return newPred.dist;
    }

    /**
     * Mirrors distancePrediction by searching on dist, which assumes distances rise with hitPct.
     * For example, 150 yds between rows of 140 and 160 gives progress 0.5 and the hitPct midway
     * between those rows, which is then passed through the inverse remap.
     */
    public double backwardsDistancePrediction(double dist)
    {
        //figure out which interval the given distance is in
        int i=0;

        while(i < distancePredictions.size()-1 && dist >= distancePredictions.get(i+1).dist)
            ++i;

        if(i==distancePredictions.size()-1)
            --i;

        // Two neighbouring rows with the same distance make this denominator zero.
        final double progress = (dist - distancePredictions.get(i).dist) / (distancePredictions.get(i+1).dist - distancePredictions.get(i).dist);
        double hitPct = (1-progress) * distancePredictions.get(i).hitPct + progress * distancePredictions.get(i+1).hitPct;
        hitPct = hitPctRemap.inverse(hitPct);

        return hitPct;
    }

    /**
     * The interpolated distance at hit percentage 1.0, after remapping.
     */
    public double getNominalDistance()
    {
        return distancePrediction(1.0);
    }

    /**
     * Sidespin grows linearly with aim angle and with ball position relative to 0.35, where it
     * equals workability times aimAngle. For example, a Driver (370) with ballPos 0.175 and
     * aimAngle 0.5 gives 370 × 0.5 × 0.5 = 92.5. Putter's workability of 0 always gives 0.
     */
    public double getSetupSidespin(double ballPos, double aimAngle)
    {
        return workability * aimAngle * (ballPos / 0.35);
    }

    /**
     * Y is forward and z is up, with no sideways part. For example, a Driver at 74.65568 m/s and
     * 10.9° gives about (0, 73.31, 14.12).
     */
    public Vector getStartVel(double adjLaunchAngle) {
        // The factor is pi/180.
        adjLaunchAngle *= 0.017453292519943295; //convert to radians
        return new Vector(0, initBallSpeed*Math.cos(adjLaunchAngle), initBallSpeed*Math.sin(adjLaunchAngle));
    }

    public Vector getNomStartVel()
    {
        return getStartVel(launchAngle);
    }

    /**
     * A centre offset of 0.35 adds the full VERTICAL_STRIKE_RANGE_DEGS, and the change scales
     * linearly with the offset in either sign. For example, a 7-iron (16.3°) struck at -0.35
     * launches at 7.8°. The angle is floored at VERTICAL_STRIKE_MIN_DEGS before the vector is
     * built and rotated about z by faceAngle.
     */
    public Vector getStartVelFromStrikePt(double dist_cent, double faceAngle)
    {
        double dla = dist_cent * 2 / 0.7 * VERTICAL_STRIKE_RANGE_DEGS;

        Tools.logD("dla = "+dla+" base = "+ launchAngle);

        double la = dla + launchAngle;

        if(la < VERTICAL_STRIKE_MIN_DEGS) la = VERTICAL_STRIKE_MIN_DEGS;

        Vector base = getStartVel(la);

        return base.rotateZ(faceAngle);
    }

    public Vector getStartVelFromStrikePt(double dist_cent)
    {
        return getStartVelFromStrikePt(dist_cent, 0);
    }

    /**
     * Spin lies only on the x axis, the axis across the forward y direction, so it is pure
     * backspin. Putter passes -1.
     */
    public Vector getNomAngVel()
    {
        return new Vector(backspin, 0, 0);
    }

    /**
     * Does nothing when SoundManager has no instance. The same float volume is sent to both
     * channels.
     */
    protected void playHitSound(String soundName, double vol)
    {
        SoundManager sm = SoundManager.getInst();
        if(sm==null)
            return;

        float fvol = (float)vol;

        sm.play(soundName, fvol, fvol, 1, 0, 1.0f);
    }

    /**
     * Neither setter rebuilds distancePredictions, so the table keeps the old curves until
     * makeDistancePredictions is called again.
     */
    public void setDrag(Polynomial poly)
    {
        dragFunc = poly;
    }

    public void setMagnus(Polynomial poly)
    {
        magnusFunc = poly;
    }

    public Polynomial getDrag()
    {
        return dragFunc;
    }

    public Polynomial getMagnus()
    {
        return magnusFunc;
    }

    public static class Driver extends Club {
        public Driver(String name, double initBallSpeed, double accuracy, double degreesLaunchAngle, double backspin, double workability, Polynomial dragFunc, Polynomial magnusFunc) {
            super(name, initBallSpeed, accuracy, degreesLaunchAngle, backspin, workability, dragFunc, magnusFunc, new Remapper.NoHitPctRemap());
        }


        /**
         * The checks run in order and the first matching lie wins. Any lie not listed gets 0.
         */
        public double getDistDampnerMin(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.teebox))
                return 1.0;
            if (regType.equals(GolfRegion.green))
                return 0.89;
            if (regType.equals(GolfRegion.fairway))
                return 0.88;
            if (regType.equals(GolfRegion.rough))
                return 0.60;
            if (regType.equals(GolfRegion.bunker))
                return 0.55;
            if (regType.equals(GolfRegion.asphalt))
                return 0.89;
            return 0;
        }

        public double getDistDampnerMax(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.teebox))
                return 1.0;
            if (regType.equals(GolfRegion.green))
                return 0.90;
            if (regType.equals(GolfRegion.fairway))
                return 0.89;
            if (regType.equals(GolfRegion.rough))
                return 0.85;
            if (regType.equals(GolfRegion.bunker))
                return 0.70;
            if (regType.equals(GolfRegion.asphalt))
                return 0.90;
            return 0;
        }

        /**
         * A Driver is suitable only from the tee box.
         */
        public boolean isAppropriate(GolfRegion.RegionType regType) {
            return regType.equals(GolfRegion.teebox);
        }

        public void playHitSound(GolfRegion.RegionType regType, double power) {
            // Power is scaled by 0.25, so a full-power hit plays at volume 0.25.
            playHitSound("driver", power * 0.5 * 0.5);
        }

        @Override
        public double getAccDampner(GolfRegion.RegionType reg)
        {
            return 1.0;
        }
    }

    public static class Wood extends Club {
        public Wood(String name, double initBallSpeed, double accuracy, double degreesLaunchAngle, double backspin, double workability, Polynomial dragFunc, Polynomial magnusFunc) {
            super(name, initBallSpeed, accuracy, degreesLaunchAngle, backspin, workability, dragFunc, magnusFunc, new Remapper.NoHitPctRemap());
        }


        public double getDistDampnerMin(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.green))
                return 0.97;
            if (regType.equals(GolfRegion.fairway))
                return 0.97;
            if (regType.equals(GolfRegion.rough))
                return 0.80;
            if (regType.equals(GolfRegion.bunker))
                return 0.60;
            if (regType.equals(GolfRegion.teebox))
                return 1.0;
            if(regType.equals(GolfRegion.asphalt))
                return 0.97;
            return 0;
        }

        public double getDistDampnerMax(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.green))
                return 0.98;
            if (regType.equals(GolfRegion.fairway))
                return 0.98;
            if (regType.equals(GolfRegion.rough))
                return 0.89;
            if (regType.equals(GolfRegion.bunker))
                return 0.70;
            if (regType.equals(GolfRegion.teebox))
                return 1.0;
            if(regType.equals(GolfRegion.asphalt))
                return 0.98;
            return 0;
        }

        public boolean isAppropriate(GolfRegion.RegionType regType) {
            // Excludes green and bunker.
            return regType.equals(GolfRegion.teebox) || regType.equals(GolfRegion.fairway) || regType.equals(GolfRegion.rough) || regType.equals(GolfRegion.asphalt);
        }

        public void playHitSound(GolfRegion.RegionType regType, double power) {
            playHitSound("wood", power * 0.5 * 0.5);
        }

        @Override
        public double getAccDampner(GolfRegion.RegionType regType)
        {
            return 1.0;
        }
    }

    public static class Hybrid extends Club {
        public Hybrid(String name, double initBallSpeed, double accuracy, double degreesLaunchAngle, double backspin, double workability, Polynomial dragFunc, Polynomial magnusFunc) {
            super(name, initBallSpeed, accuracy, degreesLaunchAngle, backspin, workability, dragFunc, magnusFunc, new Remapper.NoHitPctRemap());
        }

        public double getDistDampnerMin(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.green))
                return 0.98;
            if (regType.equals(GolfRegion.fairway))
                return 0.98;
            if (regType.equals(GolfRegion.rough))
                return 0.82;
            if (regType.equals(GolfRegion.bunker))
                return 0.62;
            if(regType.equals(GolfRegion.teebox))
                return 1.0;
            if(regType.equals(GolfRegion.asphalt))
                return 0.98;
            return 0;
        }

        public double getDistDampnerMax(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.green))
                return 0.99;
            if (regType.equals(GolfRegion.fairway))
                return 0.99;
            if (regType.equals(GolfRegion.rough))
                return 0.89;
            if (regType.equals(GolfRegion.bunker))
                return 0.70;
            if(regType.equals(GolfRegion.teebox))
                return 1.0;
            if(regType.equals(GolfRegion.asphalt))
                return 0.99;
            return 0;
        }

        public boolean isAppropriate(GolfRegion.RegionType regType) {
            // Compared with Wood, bunker is also allowed.
            return regType.equals(GolfRegion.teebox) || regType.equals(GolfRegion.fairway) || regType.equals(GolfRegion.rough) || regType.equals(GolfRegion.bunker) || regType.equals(GolfRegion.asphalt);
        }

        public void playHitSound(GolfRegion.RegionType regType, double power) {
            playHitSound("wood", power * 0.5 * 0.5);
        }

        @Override
        public double getAccDampner(GolfRegion.RegionType regType)
        {
            return 1.0;
        }
    }

    public static class Iron extends Club {
        public Iron(String name, double initBallSpeed, double accuracy, double degreesLaunchAngle, double backspin, double workability, Polynomial dragFunc, Polynomial magnusFunc) {
            super(name, initBallSpeed, accuracy, degreesLaunchAngle, backspin, workability, dragFunc, magnusFunc, new Remapper.NoHitPctRemap());
        }

        public double getDistDampnerMin(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.green))
                return 1.0;
            if (regType.equals(GolfRegion.fairway))
                return 1.0;
            if (regType.equals(GolfRegion.rough))
                return 0.86;
            if (regType.equals(GolfRegion.bunker))
                return 0.75;
            if(regType.equals(GolfRegion.teebox))
                return 1.0;
            if(regType.equals(GolfRegion.asphalt))
                return 0.98;
            return 0;
        }

        public double getDistDampnerMax(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.green))
                return 1.0;
            if (regType.equals(GolfRegion.fairway))
                return 1.0;
            if (regType.equals(GolfRegion.rough))
                return 0.93;
            if (regType.equals(GolfRegion.bunker))
                return 0.85;
            if(regType.equals(GolfRegion.teebox))
                return 1.0;
            if(regType.equals(GolfRegion.asphalt))
                return 0.99;
            return 0;
        }

        public boolean isAppropriate(GolfRegion.RegionType regType) {
            return regType.equals(GolfRegion.teebox) || regType.equals(GolfRegion.fairway) || regType.equals(GolfRegion.rough) || regType.equals(GolfRegion.bunker) || regType.equals(GolfRegion.asphalt);
        }

        /**
         * A bunker lie picks sand_shot first. Otherwise power at or below 0.5 plays chip at 0.75 +
         * 0.5·power, and stronger hits play iron at 0.75 + 0.5·(power − 0.5). So 0.5 gives chip at
         * 1.0 and 0.6 gives iron at 0.8. The bunker test compares by reference, unlike the equals
         * checks used elsewhere.
         */
        public void playHitSound(GolfRegion.RegionType regType, double power) {
            String sound = "iron";
            double volume = 0.75 + 0.5 * (power - 0.5);
            if (regType == GolfRegion.bunker) {
                sound = "sand_shot";
                volume = 0.5 + 0.5 * power;
            } else if (power <= 0.5) {
                sound = "chip";
                volume = 0.75 + 0.5 * power;
            }
            playHitSound(sound, volume);
        }

        @Override
        public double getAccDampner(GolfRegion.RegionType regType)
        {
            return 1.0;
        }
    }

    public static class Wedge extends Club
    {
        public Wedge(String name, double initBallSpeed, double accuracy, double degreesLaunchAngle, double backspin, double workability, Polynomial dragFunc, Polynomial magnusFunc)
        {
            super(name, initBallSpeed, accuracy, degreesLaunchAngle, backspin, workability, dragFunc, magnusFunc, new Remapper.NoHitPctRemap());
        }

        public double getDistDampnerMin(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.green))
                return 1.0;
            if (regType.equals(GolfRegion.fairway))
                return 1.0;
            if (regType.equals(GolfRegion.rough))
                return 0.87;
            if (regType.equals(GolfRegion.bunker))
                return 0.77;
            if (regType.equals(GolfRegion.teebox))
                return 1.0;
            if(regType.equals(GolfRegion.asphalt))
                return 0.98;
            return 0;
        }

        public double getDistDampnerMax(GolfRegion.RegionType regType) {
            if (regType.equals(GolfRegion.green))
                return 1.0;
            if (regType.equals(GolfRegion.fairway))
                return 1.0;
            if (regType.equals(GolfRegion.rough))
                return 0.93;
            if (regType.equals(GolfRegion.bunker))
                return 0.85;
            if(regType.equals(GolfRegion.teebox))
                return 1.0;
            if(regType.equals(GolfRegion.asphalt))
                return 0.99;
            return 0;
        }

        /**
         * Wedge is the only club in this file allowed from every listed lie, including the green.
         */
        public boolean isAppropriate(GolfRegion.RegionType regType) {
            return regType.equals(GolfRegion.teebox) || regType.equals(GolfRegion.fairway) || regType.equals(GolfRegion.rough) || regType.equals(GolfRegion.bunker) ||
                    regType.equals(GolfRegion.green) || regType.equals(GolfRegion.asphalt);
        }

        public void playHitSound(GolfRegion.RegionType regType, double power) {
            String sound = "iron";
            double volume = 0.75 + 0.5 * (power - 0.5);
            if (regType == GolfRegion.bunker) {
                sound = "sand_shot";
                volume = 0.5 + 0.5 * power;
            } else if (power <= 0.5) {
                sound = "chip";
                volume = 0.75 + 0.5 * power;
            }

            playHitSound(sound, volume);
        }

        @Override
        public double getAccDampner(GolfRegion.RegionType regType)
        {
            return 1.0;
        }
    }

    public static class Putter extends Club
    {
        public Putter(double initVel, double accuracy)
        {
            // Launch angle 0 keeps every putt on the ground plane, and workability 0 zeroes setup
            // sidespin. Unit polynomials fill the drag and Magnus slots, and PuttRemapper replaces
            // the identity remap the other clubs use.
            super("putter", initVel, accuracy, 0, -1, 0, new Polynomial(1), new Polynomial(1), new Remapper.PuttRemapper());
        }

        public double getDistDampnerMin(GolfRegion.RegionType regType)
        {
            if (regType.equals(GolfRegion.green))
                return 1.0;
            // Off the green the dampener drops sharply, down to about 0.01 in a bunker. An asphalt
            // lie keeps the full distance.
            if (regType.equals(GolfRegion.fairway))
                return .58;
            if (regType.equals(GolfRegion.rough))
                return .03;
            if (regType.equals(GolfRegion.bunker))
                return 0.01;
            if(regType.equals(GolfRegion.teebox))
                return 0.65;
            if(regType.equals(GolfRegion.asphalt))
                return 1.0;
            return 0;
        }

        public double getDistDampnerMax(GolfRegion.RegionType regType)
        {
            if (regType.equals(GolfRegion.green))
                return 1.0;
            if (regType.equals(GolfRegion.fairway))
                return .62;
            if (regType.equals(GolfRegion.rough))
                return .05;
            if (regType.equals(GolfRegion.bunker))
                return .015;
            if(regType.equals(GolfRegion.teebox))
                return .69;
            if(regType.equals(GolfRegion.asphalt))
                return 1.0;
            return 0;
        }

        public boolean isAppropriate(GolfRegion.RegionType regType) {
            // A Putter is suitable only on the green.
            return regType.equals(GolfRegion.green);
        }

        public double getAccDampner(GolfRegion.RegionType regType)
        {
            return 1.0;
        }

        /**
         * Runs during the Club constructor in place of the flight version. For each hit percentage
         * it rolls a ball at hitPct × PUTT_VELOCITY_CONSTANT straight forward from the test hole's
         * putt spot, with step 0.02. The table stores getDistanceM's value unchanged, while the
         * flight table converts carry to yards.
         */
        public void makeDistancePredictions()
        {
            distancePredictions = new ArrayList<>();
            getNomStartVel();
            getNomAngVel();

            Hole h = Hole.getTestHole();
            LatLng startLL = Hole.PUTT_TEST_SPOT;

            for(double hitPct=0.05;hitPct<1.1;hitPct+=0.05)
            {
                final double VEL = hitPct * PUTT_VELOCITY_CONSTANT;

                Vector startVel = new Vector(0, VEL, 0);

                BallRoll br = new BallRoll(h, startLL, startVel);
                br.solve(0.02);
                double truDist = br.getDistanceM();

                Tools.logD("[Club.Putter] Putt prediction: "+hitPct+" ==> "+truDist+" yds");

                distancePredictions.add(new DistancePrediction(hitPct, truDist));
            }
        }

        public void playHitSound(GolfRegion.RegionType regType, double power) {
            // Volume runs from 0.5 at zero power to 1.0 at full power.
            playHitSound("putt", 0.5 + 0.5 * power);
        }
    }



    /**
     * One row of a club's table. Fields are package-visible so the Club lookups can read them
     * directly.
     */
    public static class DistancePrediction
    {
        double hitPct, dist;

        public DistancePrediction(double hitPct, double dist)
        {
            this.hitPct = hitPct;
            this.dist = dist;
        }

        /**
         * Linear interpolation toward the next row hip. The returned row carries the fraction, not
         * the queried hitPct, in its hitPct field. Callers use only its dist.
         */
        public DistancePrediction interp(double hitPct, DistancePrediction hip)
        {
            final double frac = (hitPct - this.hitPct) / (hip.hitPct - this.hitPct);
            final double dist = (1 - frac) * this.dist + frac * hip.dist;

            return new DistancePrediction(frac, dist);
        }
    }
}
