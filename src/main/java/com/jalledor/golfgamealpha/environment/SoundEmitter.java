package com.jalledor.golfgamealpha.environment;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.MultiUseThread;

import java.util.Random;

// base for the types that emit sounds in the game as the user progresses; each emitter
// periodically plays its effect from a computed location relative to the user
public abstract class SoundEmitter implements MultiUseThread.IteratingTask {
    // we will guarantee at the very least that a consumer will experience a given effect
    // no more frequently than this many milliseconds
    public static final long MIN_NEXT_TIME_MILLIS = 30000;

    // this is what each SoundEmitter will calculate, cache and utilize to determine
    // when its sound should play and how to pan/mix the audio to get it to sound "correct".
    // note that a new one of these will be calculated following each emit() and will contain
    // relevant data to the next time this SoundEmitter will emit its sound.
    public static class Emittance {
        public long emitTime;
        public EmitLocation emitLoc;

        public Emittance(long emitTime, EmitLocation emitLoc) {
            this.emitTime = emitTime;
            this.emitLoc = emitLoc;
        }
    }

    public static interface IntensityFunc {
        public double getIntensity(double distM);
    }

    public static class LinearFalloffIntensity implements IntensityFunc {
        public double minVol, maxVol;
        public double minDistM, maxDistM;

        public LinearFalloffIntensity(double minVol, double maxVol, double minDistM, double maxDistM) {
            this.minVol = minVol;
            this.maxVol = maxVol;
            this.minDistM = minDistM;
            this.maxDistM = maxDistM;
        }

        @Override
        public double getIntensity(double distM) {
            // Weight 1 at or inside minDistM gives maxVol, and weight 0 at or beyond maxDistM
            // gives minVol. Expects maxDistM > minDistM. E.g. 8-30 m and 0.15-0.65 at 19 m gives
            // weight 0.5 and volume 0.40.
            double calcDistWeight = Math.max(0, Math.min(1, 1 - ((distM - minDistM) / (maxDistM - minDistM))));
            return (1 - calcDistWeight) * minVol + calcDistWeight * maxVol;
        }
    }

    // describes where this particular SoundEmitter should come from. determines
    // the audio mixing, panning, etc. when applied to a sound going to be played
    public static interface EmitLocation {
        public Physics.Vector get(LatLng userLoc, double userHdgDegsEON);
    }

    // for the location of an EmitLocation that is fixed in the world, independent of the user location
    public static class StaticEmitLocation implements EmitLocation {
        private LatLng loc;
        private double altM;

        public StaticEmitLocation(LatLng loc, double altM) {
            this.loc = loc;
            this.altM = altM;
        }

        @Override
        public Physics.Vector get(LatLng userLoc, double userHdgDegsEON) {
            // Distance and heading are recomputed on every call, so the vector follows the user as
            // they move.
            double dist = Tools.distanceTo(userLoc, loc);
            double hdg = Tools.headingTo(userLoc, loc);

            return new Physics.Vector(0, dist, altM).rotateZ(Math.toRadians(userHdgDegsEON - hdg));
        }
    }

    // for sounds coming from a location that is always relative to the user's current location
    // (the offsets are returned as-is, regardless of user location and heading)
    public static class UserCentricLocation implements EmitLocation {
        private double xLocM, yLocM, altM;

        public UserCentricLocation(double xLocM, double yLocM, double altM) {
            this.xLocM = xLocM;
            this.yLocM = yLocM;
            this.altM = altM;
        }

        @Override
        public Physics.Vector get(LatLng userLoc, double userHdgDegsEON) {
            return new Physics.Vector(xLocM, yLocM, altM);
        }
    }

    // SoundEmitter inner implementations that we need for the Bird entity:
    public static class UserCentricEmitter extends SoundEmitter {
        private double minDistM, maxDistM;

        public UserCentricEmitter(String fxCode, IntensityFunc intensity, double timeNomMillis, double timeSigmaMillis, double minDistM, double maxDistM) {
            super(fxCode, intensity, timeNomMillis, timeSigmaMillis);

            this.minDistM = minDistM;
            this.maxDistM = maxDistM;
        }

        @Override
        protected EmitLocation getNextEmittanceLoc() {
            getNextEmittanceTime();

            // determine location from some constrained randomization -- balance distance from user with
            // height angle & azimuth angle

            double distM = minDistM + (maxDistM - minDistM) * rand.nextDouble();
            // Spherical coordinates with elevation measured from straight overhead. The range [0,
            // pi/2) keeps altM non-negative.
            double azi = rand.nextDouble() * Math.PI * 2.0;
            double elev = rand.nextDouble() * Math.PI * 0.5;

            // The vector's magnitude always equals distM, so emit() sees a distance within
            // [minDistM, maxDistM].
            double xLocM = Math.sin(elev) * distM * Math.cos(azi);
            double yLocM = Math.sin(elev) * distM * Math.sin(azi);
            double altM = distM * Math.cos(elev);
            return new UserCentricLocation(xLocM, yLocM, altM);
        }
    }

    // SoundEmitters for nature-type sounds, e.g. birds chirping
    public static class BirdCallEmitter extends UserCentricEmitter {
        /**
         * Waits average 400 s with a 225 s spread. About 5% of draws fall below the 30 s minimum
         * and are redrawn.
         */
        public static final double TIME_NOM_MILLIS = 400000;
        public static final double TIME_SIGMA_MILLIS = 225000;

        public static final double MIN_VOL = 0.15;
        public static final double MAX_VOL = 0.65;

        public static final double MIN_DIST_M = 8.0;
        public static final double MAX_DIST_M = 30.0;

        /**
         * Shared by every bird emitter: 0.65 volume at 8 m or closer, falling to 0.15 at 30 m or
         * beyond.
         */
        public static final IntensityFunc INTENSITY_FUNC = new LinearFalloffIntensity(MIN_VOL, MAX_VOL, MIN_DIST_M, MAX_DIST_M);

        public BirdCallEmitter(String samp) {
            super(samp, INTENSITY_FUNC, TIME_NOM_MILLIS, TIME_SIGMA_MILLIS, MIN_DIST_M, MAX_DIST_M);
        }
    }

    // SoundEmitters for sounds coming from a fixed location on the course
    public static class StaticEmitter extends SoundEmitter {
        private LatLng loc;
        private double altM;

        public StaticEmitter(String samp, IntensityFunc intensity, double timeNomMillis, double timeSigmaMillis, LatLng loc, double altM) {
            super(samp, intensity, timeNomMillis, timeSigmaMillis);

            this.loc = loc;
            this.altM = altM;
        }

        @Override
        protected EmitLocation getNextEmittanceLoc() {
            return new StaticEmitLocation(loc, altM);
        }
    }

    protected String fxCode;

    protected IntensityFunc intensity;

    protected Random rand;
    protected double timeNomMillis, timeSigmaMillis; // nominal time and spread of the wait before this SoundEmitter plays another effect
    /**
     * This is null before start() and between emit() and the next calcNextEmittance().
     */
    protected Emittance nextEmittance;

    // last known user location and heading, used by iterate() when emitting
    protected LatLng cachedUserLoc;
    protected double cachedUserHdgDegsEON;

    public SoundEmitter(String fxCode, IntensityFunc intensity, double timeNomMillis, double timeSigmaMillis) {
        this.fxCode = fxCode;
        this.intensity = intensity;
        this.timeNomMillis = timeNomMillis;
        this.timeSigmaMillis = timeSigmaMillis;

        nextEmittance = null;
        rand = new Random();
    }

    /**
     * Does nothing until start() or calcNextEmittance() has set an emittance. Each emittance plays
     * at most once because emit() clears it.
     */
    public void emit(LatLng userLoc, double userHdgDegsEON) {
        if (nextEmittance == null) {
            return;
        }

        // The vector must be read before the emittance is cleared below.
        Physics.Vector intensityVect = nextEmittance.emitLoc.get(userLoc, userHdgDegsEON);

        // the emittance is consumed; the vector above is all we need for panning
        nextEmittance = null;

        double mag = intensityVect.magnitude();
        double vol = intensity.getIntensity(mag);

        // With LinearFalloffIntensity the volume never drops below minVol, so this only skips when
        // an intensity function gives zero or less.
        if (vol <= 0.0) {
            return;
        }

        // calculate direction of intensity for left/right panning
        // +x is the listener's right (StaticEmitLocation turns the user's heading to +y)
        Physics.Vector rightVect = new Physics.Vector(1, 0, 0);

        // we'll assume that both volumes (0.0 - 1.0) are normalized with respect to each other so that playing a sound at
        // full intensity left & right doesn't cause "clipping"
        double dot = intensityVect.normalizeGet().dot(rightVect);
        double panL = 1, panR = 1;

        // Worked numbers: dot -0.5 gives panL 1, panR 0.5; dot 0.25 gives panL 0.75, panR 1; dot 0
        // plays both channels at full.
        if (dot < 0) {
            // keep the left channel at full and scale the right channel, then multiply each by the
            // calculated volume based on distance to user
            panL = 1;
            panR = 0 + (dot + 1);
        }
        else {
            dot = 1 - dot;
            panL = 0 + dot;
            panR = 1;
        }

        // SoundManager must be initialized and fxCode loaded first. The arguments mean priority 0,
        // loop 0 (play once) and normal rate 1.0.
        SoundManager.getInst().play(fxCode,
                (float) (vol * panL), (float) (vol * panR),
                0, 0, 1.0f);
    }

    public Emittance getNextEmittance() {
        return nextEmittance;
    }

    // gaussian distribution w/ bare minimum to keep our consumers from getting abuzz;
    // falls back to the minimum after too many tries
    protected long getNextEmittanceTime() {
        double newTime = -1.0;
        int cnt = 0;

        while (newTime < MIN_NEXT_TIME_MILLIS) {
            if (cnt > 20) {
                newTime = (double) MIN_NEXT_TIME_MILLIS;
                break;
            }

            newTime = timeNomMillis + rand.nextGaussian() * timeSigmaMillis;
            cnt++;
        }

        // Truncated to whole milliseconds.
        return (long) newTime;
    }

    protected abstract EmitLocation getNextEmittanceLoc(); // to be implemented in derived types; this is inherently their responsibility

    protected void calcNextEmittance() {
        this.nextEmittance = new Emittance(getNextEmittanceTime(), getNextEmittanceLoc());
    }

    @Override
    public long start() {
        calcNextEmittance();
        this.nextEmittance.emitTime = (long) (Math.random() * timeNomMillis * 2.0);
        return this.nextEmittance.emitTime;
    }

    // we service the first task here, and then calculate our next emittance
    @Override
    public long iterate() {
        // emit using the cached user location & heading

        Tools.logD("Iterating sound '" + fxCode + "'");
        // Emit must come before recalculating. Reversing the order would consume the fresh
        // emittance, and the return below would then dereference null.
        emit(cachedUserLoc, cachedUserHdgDegsEON);
        calcNextEmittance();

        return this.nextEmittance.emitTime;
    }

}
