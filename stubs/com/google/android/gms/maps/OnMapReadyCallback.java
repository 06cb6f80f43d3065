// Stand-in for Google Maps' OnMapReadyCallback: the map renderer and its server can't be had here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
