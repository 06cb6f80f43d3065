// Stand-in for Google Maps' CameraUpdate (a camera move to be made): the map renderer and its
// server can't be had here. It holds a function from the current camera and the view's projection
// to the new camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.BiFunction;

public final class CameraUpdate {

    private final BiFunction<CameraPosition, Projection, CameraPosition> move;

    CameraUpdate(BiFunction<CameraPosition, Projection, CameraPosition> move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current, Projection projection) {
        return move.apply(current, projection);
    }
}
