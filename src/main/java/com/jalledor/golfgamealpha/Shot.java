/*
 * Holds one shot on a hole. The constructor records the start, which is also the last known
 * position. resolve() later copies the roll's end point and marks the shot computed, and
 * resolveAndNotify() then tells an observer.
 */
package com.jalledor.golfgamealpha;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class Shot {
    private BallRoll roll = null;
    private AtomicBoolean fullyComputed = new AtomicBoolean(false);
    private ArrayList<BallFlight> bounces;
    private Hole context;
    private LatLng start, end, lastKnownPos;

    public Shot(Hole context, LatLng start, Player p, SwingGesture sg) {
        this.context = context;
        this.start = start;
        lastKnownPos = this.start;

        fullyComputed.set(false);
    }

    public boolean isFullyComputed() {
        return fullyComputed.get();
    }

    public LatLng getEnd() {
        return end;
    }

    public void resolve() {
        // call this after the ball comes to rest

        end = roll.getEnd();

        // Set only after end is assigned, so a reader that sees true also finds end set.
        fullyComputed.set(true);
    }

    public void resolveAndNotify(ShotObserver so) {
        resolve();
        so.notifyShotDone();
    }
}
