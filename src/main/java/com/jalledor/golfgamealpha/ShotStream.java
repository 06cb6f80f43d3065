package com.jalledor.golfgamealpha;

import android.os.AsyncTask;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.environment.BallSoundSpawner;
import com.jalledor.golfgamealpha.obstructions.Obstruction;
import com.jalledor.golfgamealpha.obstructions.ObstructionQuadTree;
import com.jalledor.golfgamealpha.utility.CustomExceptions;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Computes the bounces and roll of a shot and hands them out in order.
 */
public class ShotStream extends AsyncTask<Void, Void, Void> {
    private GolfRound context;

    /**
     * Rolls are sampled at the same time step as bounces.
     */
    public static final double BOUNCE_T_STEP = 0.02, ROLL_T_STEP = BOUNCE_T_STEP;

    /**
     * stream is drained by getNext(), while history keeps every piece for getDropSpot(). Both are
     * guarded by this object's monitor.
     */
    private LinkedList<BallFlight> stream = new LinkedList<BallFlight>();
    private LinkedList<BallFlight> history = new LinkedList<BallFlight>();

    private BallSoundSpawner ballSoundSpawner;
    private BallSoundSpawner.BallSoundTrack ballSoundTrack;

    /**
     * Set true after the final roll has been added, or when computeFullShot()'s worker stops on
     * NaNs, so that a reader ends with the pieces made so far.
     */
    private AtomicBoolean computed = new AtomicBoolean(false);
    private BallFlight initial;
    private Physics.Vector initAngVel;
    private ElevationProfile ep;
    private float legacyRefZoom;

    private LatLng legacyBallAt;

    private Projection legacyRefProj;

    /**
     * Taken on the constructing (main) thread, since the map may not be read from the worker that
     * computeFullShot() uses.
     */
    private Projection mapProj;

    /**
     * Counts asphalt landings, including the first impact of the initial flight.
     */
    private int asphaltBounces;

    public ShotStream(GolfRound inContext, BallFlight firstFlight, Physics.Vector initAngVel, ElevationProfile elevationProfile, LatLng legacyBallAt, Projection legacyRefProj,
            float legacyRefZoom) {
        super();

        initial = firstFlight;
        this.initAngVel = initAngVel;
        context = inContext;
        ep = elevationProfile;
        this.legacyBallAt = legacyBallAt;
        this.legacyRefProj = legacyRefProj;
        this.legacyRefZoom = legacyRefZoom;
        mapProj = inContext.getMap().getProjection();

        ballSoundSpawner = new BallSoundSpawner.NominalBSS();
        ballSoundTrack = new BallSoundSpawner.BallSoundTrack();
        asphaltBounces = 0;

    }

    public int getAsphaltBounces() {
        return asphaltBounces;
    }

    public boolean isDone() {
        return computed.get();
    }

    /**
     * Checks completion first, so a queue that is merely empty during computation is not reported
     * as finished.
     */
    public boolean receivedAll() {
        if (!isDone()) {
            return false;
        }
        synchronized (this) {
            return stream.isEmpty();
        }
    }

    /**
     * Queues a copy, so later changes to the caller's flight don't alter it. stream and history
     * share that one copy.
     */
    public void add(BallFlight bf) {
        synchronized (this) {
            BallFlight fresh = new BallFlight(bf);
            stream.add(fresh);
            history.add(fresh);
            // wake a getNext() waiting for the next piece
            notify();
        }
    }

    /**
     * Blocks until a piece exists. It loops because wait() may return without a piece, and after
     * an interrupt it keeps waiting. Once receivedAll() is true, a call here never returns.
     */
    public BallFlight getNext() {
        synchronized (this) {
            while (stream.isEmpty()) {
                Tools.logD("The next piece of a ShotStream was requested before it was computed!!!");
                try {
                    wait(); // this version of the method doesn't care about timeout
                } catch (InterruptedException ie) {
                    Tools.logD("Couldn't wait for the next piece of the ShotStream???");
                }
            }
            return stream.pop();
        }
    }

    /**
     * Should be called after computeFullShotSync() or doInBackground() has completed; otherwise the track may be
     * empty or incomplete.
     * 
     * @return BallSoundTrack containing sound effects for this ShotStream
     */
    public BallSoundSpawner.BallSoundTrack getSoundTrack() {
        return ballSoundTrack;
    }

    /**
     * Runs the compute method in an AsyncTask.
     */
    public void computeFullShot() {
        // AsyncTask allows execute() only once per instance.
        execute();
    }

    /**
     * Updates sound effects track, then calculates the remainder of the shot as a chain of flights & rolls.
     * 
     * @throws CustomExceptions.NanValues
     */
    public void computeFullShotSync() throws CustomExceptions.NanValues {
        GolfRegion.RegionType nextHit;

        // Cleared so that a second computation does not duplicate effects.
        ballSoundTrack.clear();
        BallSoundSpawner.BallSoundEffect_PiggyCBOnly cbImpact =
                BallSoundSpawner.BallSoundEffect_PiggyCBOnly.get(new BallSoundSpawner.PiggybackVibratorAction(context.getVibe(), 50));
        ballSoundTrack.add(0.191, cbImpact);

        // Collision times of the initial flight are already measured from the shot start, so they
        // are added unshifted.
        List<Obstruction.TimedCollision> tcList = initial.getTimedCollisions();
        if (tcList != null) {
            for (Obstruction.TimedCollision tc : tcList)
                ballSoundTrack.add(tc.contextTime, ballSoundSpawner.getObstructionImpact(tc.coll));
        }
        Physics.Vector nLV = new Physics.Vector(initial.landVelX, initial.landVelY, initial.landVelZ);
        Tools.logD("un-rotated land vel: " + nLV.toString());
        nLV = nLV.rotateZ(-initial.hdgRad); // undo the rotation by the shot heading
        // A copy that the loop never updates, so every bounce is given the initial spin.
        Physics.Vector curAngVel = new Physics.Vector(initAngVel);

        Tools.logD("DEBUG landVel: " + nLV.toString());
        Tools.logD("DEBUG curAngVel: " + curAngVel.toString());
        Tools.logD("DEBUG hit spot: " + initial.getRestingSpot().toString());

        nextHit = context.getHole().getLie(initial.getRestingSpot(), true);
        if (nextHit == GolfRegion.asphalt)
            asphaltBounces++;
        // Running time of each impact from the shot start. For example, a hangtime of 3.2 followed
        // by a bounce of 0.8 puts the next impact at 4.0.
        double cumAirborneTime = initial.hangtime();
        ballSoundTrack.add(cumAirborneTime, ballSoundSpawner.getTerrainImpact(nextHit, nLV, ep.normal(initial.getRestingSpot())));

        ObstructionQuadTree qt = context.getHole().getObstructions();

        // determine ball origin location within qt ie computed starting loc
        BallFlight.DataPoint bulb = initial.getLastDataPoint();

        // Ball position in the obstruction tree's frame, taken from the flight's last offset and
        // converted with Y2M. Later bounces add to it.
        Physics.Vector origin = new Physics.Vector(bulb.dX, bulb.dY, bulb.dAlt).Y2M();
        Tools.logD("DEBUG locOffset: " + origin.toString());
        BallFlight bounce = BallFlightFactory.getBounce(nLV, initial.hdgRad, curAngVel, initial.getRestingSpot(), context, ep, true, true, qt,
                origin);
        bounce.setCoords(initial.getRestingSpot());
        bounce.screenEndPt = mapProj.toScreenLocation(bounce.getRestingSpot());
        Tools.logD(bounce + " screen endpt = " + bounce.screenEndPt);

        // Pixel reference points are set only when a legacy ball position was supplied.
        if (legacyBallAt != null) {
            bounce.setPixels(legacyBallAt, legacyRefProj, legacyRefZoom);
        }

        // Published before later bounces are computed, so a consumer can start using it at once.
        add(bounce);

        // Ends once the factory returns a roll, which is then added as the last piece.
        while (!bounce.isRoll) {
            tcList = bounce.getTimedCollisions();
            if (tcList != null) {
                for (Obstruction.TimedCollision tc : tcList)
                    // tc.contextTime is relative to the start of this bounce, which begins after cumAirborneTime
                    ballSoundTrack.add(tc.contextTime + cumAirborneTime, ballSoundSpawner.getObstructionImpact(tc.coll));
            }
            nLV = new Physics.Vector(bounce.landVelX, bounce.landVelY, bounce.landVelZ);

            LatLng nextStart = new LatLng(bounce.getRestingSpot().latitude, bounce.getRestingSpot().longitude);
            nextHit = context.getHole().getLie(nextStart, true);
            if (nextHit == GolfRegion.asphalt)
                asphaltBounces++;
            // The assignment advances cumAirborneTime first, so the impact is timed at the end of
            // this bounce.
            ballSoundTrack.add(cumAirborneTime += bounce.hangtime(), ballSoundSpawner.getTerrainImpact(nextHit, nLV, ep.normal(nextStart)));

            bulb = bounce.getLastDataPoint();

            origin = origin.add(new Physics.Vector(bulb.dX, bulb.dY, bulb.dAlt).Y2M());
            bounce = BallFlightFactory.getBounce(nLV, initial.hdgRad, curAngVel, nextStart, context, ep, true, true, qt, origin);
            if (bounce.isRoll)
                Tools.logD("DBG ROLL CUP POS " + bounce.cupInLocalCoords.toString());
            bounce.setCoords(nextStart);
            bounce.screenEndPt = mapProj.toScreenLocation(bounce.getRestingSpot());
            Tools.logD(bounce + " bounce screen endpt = " + bounce.screenEndPt);

            if (legacyBallAt != null) {
                bounce.setPixels(legacyBallAt, legacyRefProj, legacyRefZoom);
                Tools.logD("set new bounce ref. pt to " + legacyBallAt.toString());
            }

            add(bounce);
        }
        Tools.logD(ballSoundTrack.toString());
        // Set after the last add() so that receivedAll() cannot turn true early.
        computed.set(true);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            computeFullShotSync();
        } catch (CustomExceptions.NanValues e) {
            Tools.logD("computing the full shot stream produced NaNs!!!");
            computed.set(true); // no more pieces will come
        }
        return null;
    }

    public LatLng getDropSpotAllElseHasFailed(Hole hole) {
        return initial.getStartingSpot();
    }
    
    /**
     * Returns the hole's drop spot if it has one; otherwise searches the shot backward in time for the latest
     * playable point, falling back to the shot's starting spot.
     */
    public LatLng getDropSpot(LatLng pinLoc, Hole hole) {
        // A drop spot defined by the hole takes precedence over searching the trajectory.
        LatLng holeDrop = hole.getDrop();
        if (holeDrop != null) {
            return holeDrop;
        }        

        // walk backward through the flights (newest first, then the initial flight) and their points
        Tools.logD("BallFlights in SS history: " + history.size());
        // i == 0 maps to the initial flight and any other i maps to history[i - 1], so flights are
        // visited newest first.
        for (int i = history.size(); i >= 0; i--) {
            BallFlight loop = (i == 0) ? initial : history.get(i - 1);
            List<BallFlight.DataPoint> dataTrack = loop.getTimeline();
            Tools.logD("DataPoints in dataTrack: " + dataTrack.size());
            // Points are visited latest first, and an empty timeline is skipped.
            for (int j = dataTrack.size(); j > 0; j--) {
                BallFlight.DataPoint dp = dataTrack.get(j - 1);
                LatLng posToTest = new LatLng(dp.lat, dp.lon);
                Hole.PLAYABILITY cachedPlayability = hole.getPlayability(posToTest, true);
                Tools.logD(posToTest.toString() + " playability = " + cachedPlayability);
                if (cachedPlayability == Hole.PLAYABILITY.PLAYABLE) {
                    // The first playable point found is used unless the shot's start is closer to
                    // the cup. For example, with the start 40 from the cup and the point 55 away,
                    // the start is returned.
                    if (Tools.distanceTo(initial.getStartingSpot(), hole.getCup()) < Tools.distanceTo(posToTest, hole.getCup())) {
                        return initial.getStartingSpot(); // return the start position if it's closer to the cup
                    }
                    else {
                        return posToTest; // return the latest playable point of the trajectory
                    }
                }
            }
        }
        return getDropSpotAllElseHasFailed(hole);
    }

    public interface Observer {
        public void receiveBallFlight(BallFlight bf);
    }
}
