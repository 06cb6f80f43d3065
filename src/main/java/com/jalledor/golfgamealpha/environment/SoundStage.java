package com.jalledor.golfgamealpha.environment;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

// encapsulates the user's current environment (location, altitude and heading in the EON
// coordinate system) for positioning sound effects relative to the user

public class SoundStage implements SoundManager.SoundCollection {
    private LatLng userLoc;
    private double userAlt;
    private float userHdgDegsEON;

    /**
     * Holds the user's position, altitude and heading for placing sounds around them.
     */
    public SoundStage(LatLng userLoc, double userAlt, float userHdgDegsEON) {
        this.userLoc = userLoc;
        this.userAlt = userAlt;
        this.userHdgDegsEON = userHdgDegsEON;
    }

    /**
     * Default stage at latitude and longitude 0, altitude 0, heading 0.
     */
    public SoundStage() {
        this(new LatLng(0, 0), 0, 0);
    }

    @Override
    public List<String> getSounds() {
        return null;
    }
}
