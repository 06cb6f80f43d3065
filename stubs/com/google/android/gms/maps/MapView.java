// Stand-in for Google Maps' MapView (the view that shows the map): the map renderer and its server
// can't be had here, so it draws a plain dark-green backdrop and hands out one GoogleMap, whose
// projection uses this view's size.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int BACKDROP = 0xFF1E4620;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKDROP);
    }

    public void onCreate(Bundle savedInstanceState) {}

    /** Calls back on the main looper, as the real map does once it is loaded. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        GoogleMap ready = map;
        mainHandler.post(() -> callback.onMapReady(ready));
    }

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void onLowMemory() {}
}
