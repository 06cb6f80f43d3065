// Stand-in for Google Maps' UiSettings (the map's own buttons): the map renderer and its server
// can't be had here, so the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private volatile boolean myLocationButtonEnabled = true;
    private volatile boolean compassEnabled = true;

    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
    }
}
