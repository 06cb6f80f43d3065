package com.jalledor.golfgamealpha.environment;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Hole;
import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

// every set time interval, this will generate a new sparkle given the current hole's
// water regions; a Hole can update the regions to the next hole's regions without
// having to stop and restart the thread

// WaterSparkleThreads are defined by the WaterSparkleAreas it encompasses
public class WaterSparkleThread implements Runnable {
    // our calculated "quota" for sparkles:
    public static final double SPARKLES_PER_AREA_PER_SECOND = 4000000;
    /**
     * Interval is 1000 / (ttlArea * 4e6) ms, in squared degrees. A total of 2.5e-7 gives 1000 ms
     * and 1e-6 gives 250 ms, clamped to [20, 30000].
     */
    public static final int MIN_INTERVAL_MILLIS = 20; // 1/50th of a second
    public static final int MAX_INTERVAL_MILLIS = 30000;

    private Object syncLock;
    private boolean stopFlag, updating;
    private Random rand;
    protected int intervalMillis;
    protected double ttlArea;

    protected List<WaterSparkleArea> areas;
    private double[] areaCutoffs;

    public WaterSparkleThread(Hole h) {
        this();
        update(h);
    }

    public WaterSparkleThread() {
        areas = new ArrayList<WaterSparkleArea>();

        syncLock = new Object();
        rand = new Random();

        updating = false;
    }

    /**
     * Notifying wakes run() so it exits without sitting out the rest of its interval.
     */
    public void stop() {
        synchronized (syncLock) {
            stopFlag = true;
            syncLock.notify();
        }
    }

    public void update(Hole h) {
        updating = true;

        // now sync to update hole elements when it's safe
        synchronized (syncLock) {
            // run() cannot resume until this block releases the lock; it then sparkles from the
            // new areas and waits the new interval.
            syncLock.notify(); // in case we're currently in the middle of wait()

            areas.clear();

            ttlArea = 0;

            // recalculate time between sparkles
            if (h.getWaters().isEmpty()) {
                intervalMillis = MAX_INTERVAL_MILLIS;
            }
            else {
                areaCutoffs = new double[h.getWaters().size()];

                for (GolfRegion water : h.getWaters()) {
                    areas.add(new WaterSparkleArea(water));
                    ttlArea += areas.get(areas.size() - 1).getArea();
                }

                // -- duration between sparkles: -- //

                intervalMillis = (int) (1000 / (ttlArea * SPARKLES_PER_AREA_PER_SECOND));

                if (intervalMillis > MAX_INTERVAL_MILLIS) {
                    intervalMillis = MAX_INTERVAL_MILLIS;
                }
                else if (intervalMillis < MIN_INTERVAL_MILLIS) {
                    intervalMillis = MIN_INTERVAL_MILLIS;
                }

                // -- -- -- -- -- //

                double psum = 0;

                // Cumulative area fractions, e.g. areas 1 and 3 give cutoffs 0.25 and 1.0.
                int ct = -1; // we dont want to scale sparkle areas every single time we generate one
                for (WaterSparkleArea area : areas) {
                    ct++;
                    psum += area.getArea();
                    areaCutoffs[ct] = psum / ttlArea;
                }
            }

            updating = false;
        }
    }

    public int getCurrentInterval() {
        return intervalMillis;
    }

    // picks an area weighted by its size; can be null if the random point falls outside the water region
    public LatLng next() {
        double areaPos = rand.nextDouble();
        int areaIndex = 0;

        // Stopping at the last index still picks the final area if rounding leaves its cutoff just
        // under 1.0. E.g. 0.3 against 0.25 and 1.0 picks index 1.
        while (areaIndex < areas.size() - 1 && areaPos > areaCutoffs[areaIndex]) {
            areaIndex++;
        }

        WaterSparkleArea area = areas.get(areaIndex);

        return area.newSparkle(rand.nextDouble(), rand.nextDouble());
    }

    @Override
    public void run() {
        while (!stopFlag) {
            synchronized (syncLock) {
                try {
                    // Returns after a timeout or a notify from stop() or update().
                    syncLock.wait(intervalMillis);
                } catch (InterruptedException ex) {
                    // Interrupts do not stop the loop; only stopFlag does.
                    continue;
                }

                if (stopFlag) {
                    break;
                }

                if (updating) {
                    continue;
                }

                if (areas.isEmpty()) {
                    continue;
                }

                // finally, generate a sparkle location
                LatLng latLng = next();
                if (latLng != null) {
                    Tools.logD("sparkle @ " + latLng.toString());
                }
            }
        }

        // Clearing stopFlag once the loop ends lets the same instance run again after stop().
        synchronized (syncLock) {
            stopFlag = false;
        }
    }
}
