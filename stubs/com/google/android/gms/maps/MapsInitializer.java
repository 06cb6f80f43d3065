// Stand-in for Google Maps' MapsInitializer: the map renderer and its server can't be had here,
// so there is nothing to load.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {}

    public static void initialize(Context context) {}
}
