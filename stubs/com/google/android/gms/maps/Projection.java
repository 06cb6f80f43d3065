// Stand-in for Google Maps' Projection (ground <-> view pixels): the map renderer and its server
// can't be had here. A pinhole camera over Web Mercator: the camera target sits at the view's
// centre, the world is 256·2^zoom·density px wide there, the bearing points up-screen, and tilt
// swings the camera back about the target with a fixed vertical field of view. The camera stands
// as far from the target as its focal length, so the scale at the target is the same at any tilt.
// A snapshot: it does not follow later camera moves.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** Vertical field of view; with tilt up to GoogleMap.MAX_TILT the top edge stays below the horizon. */
    private static final double VERTICAL_FOV_DEGREES = 30.0;
    /** Rays closer to the horizon than this (cos of their angle from straight down) are held at it. */
    private static final double MIN_RAY_DOWN = 1e-3;

    private final int width;
    private final int height;
    private final float density;
    private final double worldSize;
    private final double targetX, targetY;
    private final double centerX, centerY;
    private final double focal;
    private final double sinTilt, cosTilt, sinBearing, cosBearing;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
        this.worldSize = worldSize(camera.zoom, density);
        this.targetX = mercatorX(camera.target.longitude) * worldSize;
        this.targetY = mercatorY(camera.target.latitude) * worldSize;
        this.centerX = width / 2.0;
        this.centerY = height / 2.0;
        this.focal = (height / 2.0) / Math.tan(Math.toRadians(VERTICAL_FOV_DEGREES / 2.0));
        this.sinTilt = Math.sin(Math.toRadians(camera.tilt));
        this.cosTilt = Math.cos(Math.toRadians(camera.tilt));
        this.sinBearing = Math.sin(Math.toRadians(camera.bearing));
        this.cosBearing = Math.cos(Math.toRadians(camera.bearing));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) * worldSize - targetX;
        dx -= worldSize * Math.floor(dx / worldSize + 0.5);          // the short way round the world
        double dy = mercatorY(location.latitude) * worldSize - targetY;
        // ground offset from the target: right of and forward (up-screen) from it
        double right = dx * cosBearing + dy * sinBearing;
        double forward = dx * sinBearing - dy * cosBearing;
        // the eye is `focal` back from the target along the view axis; depth along that axis:
        double depth = Math.max(focal + forward * sinTilt, focal * MIN_RAY_DOWN);
        double x = centerX + focal * right / depth;
        double y = centerY - focal * forward * cosTilt / depth;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        double south = Math.min(Math.min(nearLeft.latitude, nearRight.latitude), Math.min(farLeft.latitude, farRight.latitude));
        double north = Math.max(Math.max(nearLeft.latitude, nearRight.latitude), Math.max(farLeft.latitude, farRight.latitude));
        double west = Math.min(Math.min(nearLeft.longitude, nearRight.longitude), Math.min(farLeft.longitude, farRight.longitude));
        double east = Math.max(Math.max(nearLeft.longitude, nearRight.longitude), Math.max(farLeft.longitude, farRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** The ground point under view pixel (x, y), which need not be a whole pixel. */
    LatLng fromScreen(double x, double y) {
        // the ray through the pixel, in units of the focal length: a right, b up-screen
        double a = (x - centerX) / focal;
        double b = (centerY - y) / focal;
        double down = Math.max(cosTilt - b * sinTilt, MIN_RAY_DOWN);
        double reach = cosTilt / down;                               // ray length to the ground, in focals
        double right = focal * reach * a;
        double forward = focal * (reach * (sinTilt + b * cosTilt) - sinTilt);
        double dx = right * cosBearing + forward * sinBearing;
        double dy = right * sinBearing - forward * cosBearing;
        return new LatLng(latitude((targetY + dy) / worldSize), longitude((targetX + dx) / worldSize));
    }

    int width() { return width; }
    int height() { return height; }
    float density() { return density; }

    /** The world's width in view pixels at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * Math.pow(2.0, zoom) * density;
    }

    /** Web Mercator x in [0, 1), west to east. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Web Mercator y, 0 at the northern edge of the square world and 1 at the southern. */
    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-GoogleMap.MAX_LATITUDE, Math.min(GoogleMap.MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    static double longitude(double mercatorX) {
        return mercatorX * 360.0 - 180.0;
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * mercatorY))));
    }
}
