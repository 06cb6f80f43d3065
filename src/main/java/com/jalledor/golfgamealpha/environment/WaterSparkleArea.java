package com.jalledor.golfgamealpha.environment;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.GolfRegion;

import java.util.List;

// WaterSparkleArea concentrates on a single water region and finds the lat/lon bounding
// rectangle of that region for our rand sparkle generation
public class WaterSparkleArea {
    // extents of the bounding rectangle:

    protected double dLat, dLon;

    protected GolfRegion waterReg;
    protected double minLat, minLon;
    protected double maxLat, maxLon;

    public WaterSparkleArea(GolfRegion waterReg) {
        this.waterReg = waterReg;

        // The exterior list must contain at least one point, since get(0) is read unchecked.
        List<LatLng> l = waterReg.getExteriorCoordList();

        this.minLat = l.get(0).latitude;
        this.minLon = l.get(0).longitude;
        this.maxLat = this.minLat;
        this.maxLon = this.minLon;

        // The else-if cannot miss a value, because min never exceeds max and no coordinate can be
        // both below min and above max.
        for (LatLng ll : l) {
            if (ll.latitude < minLat) {
                this.minLat = ll.latitude;
            } else if (ll.latitude > maxLat) {
                this.maxLat = ll.latitude;
            }

            if (ll.longitude < minLon) {
                this.minLon = ll.longitude;
            } else if (ll.longitude > maxLon) {
                this.maxLon = ll.longitude;
            }
        }

        this.dLat = this.maxLat - this.minLat;
        this.dLon = this.maxLon - this.minLon;
    }

    /**
     * Measured in squared degrees, not metres, and used as a relative weight and for the sparkle
     * interval.
     */
    public double getArea() {
        return this.dLat * this.dLon;
    }

    // randLat & randLon should be random values from 0-1, scaling across the bounding rectangle;
    // returns the point if it lies inside the water region, otherwise null
    public LatLng newSparkle(double randLat, double randLon) {
        // E.g. randLat 0.5 lands on the latitude midway across the rectangle.
        double lat = this.minLat + randLat * this.dLat;
        double lon = this.minLon + randLon * this.dLon;

        LatLng ll = new LatLng(lat, lon);

        if (!this.waterReg.pip(ll)) {
            return null;
        }

        return ll;
    }
}
