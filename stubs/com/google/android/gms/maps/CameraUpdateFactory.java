// Stand-in for Google Maps' CameraUpdateFactory (the camera moves the game asks for): the map
// renderer and its server can't be had here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, projection) -> position);
    }

    /**
     * Looks straight down, north up, at the bounds' centre, zoomed so the bounds fit in the view
     * less `padding` pixels on every side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, projection) -> {
            double spanX = Projection.mercatorX(bounds.northeast.longitude) - Projection.mercatorX(bounds.southwest.longitude);
            if (spanX < 0) spanX += 1.0;                            // the bounds cross 180°
            double spanY = Projection.mercatorY(bounds.southwest.latitude) - Projection.mercatorY(bounds.northeast.latitude);
            double room = Math.min(Math.max(1, projection.width() - 2 * padding) / spanX,
                    Math.max(1, projection.height() - 2 * padding) / spanY);
            float zoom = (float) (Math.log(room / Projection.worldSize(0, projection.density())) / Math.log(2.0));
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }

    /** Pans so that the ground point x, y pixels from the view's centre comes to the centre. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate((current, projection) -> new CameraPosition(
                projection.fromScreen(projection.width() / 2.0 + xPixel, projection.height() / 2.0 + yPixel),
                current.zoom, current.tilt, current.bearing));
    }
}
