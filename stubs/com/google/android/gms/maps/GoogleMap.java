// Stand-in for Google Maps' GoogleMap (the map's camera, shapes and listeners): the map renderer
// and its server can't be had here. Nothing is drawn: the camera is kept, and markers, polygons and
// circles are kept in lists that the getters at the end show to a test or launcher. Camera moves
// take effect at once; an animation's callback is then posted to the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    static final float MAX_TILT = 67.5f;
    static final double MAX_LATITUDE = 85.05112878;

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private volatile int mapType = 1;
    private volatile InfoWindowAdapter infoWindowAdapter;
    private volatile OnMarkerClickListener onMarkerClickListener;
    private volatile OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Uses the map view's size, or the display's while the view has not been laid out. */
    public Projection getProjection() {
        DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(camera, Math.max(1, width), Math.max(1, height), metrics.density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, getProjection());
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, next.target.latitude));
        // The zoom limits here are fixed at 2 and 21, whereas Google Maps takes the maximum zoom
        // from the map type and the place shown.
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        // Tilt may reach 67.5° at any zoom here, whereas Google Maps allows less tilt at lower
        // zooms.
        float tilt = Math.max(0f, Math.min(MAX_TILT, next.tilt));
        float bearing = ((next.bearing % 360f) + 360f) % 360f;
        LatLng target = latitude == next.target.latitude ? next.target : new LatLng(latitude, next.target.longitude);
        camera = new CameraPosition(target, zoom, tilt, bearing);
    }

    public void animateCamera(CameraUpdate update) {
        // There is no animation here: the camera jumps at once, just as with moveCamera.
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        // onFinish is posted after a move that has already finished, and onCancel is never called,
        // whereas Google Maps calls onCancel when another camera change interrupts the animation.
        if (callback != null) mainHandler.post(callback::onFinish);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is ignored here, whereas Google Maps animates over that many milliseconds.
        animateCamera(update, callback);
    }

    public void setMapType(int type) {
        // The type is only kept and changes nothing, since no tiles are drawn.
        this.mapType = type;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        // The adapter is only kept and is never asked for a view, whereas Google Maps asks it each
        // time an info window opens.
        this.infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public synchronized Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::removeMarker, this::onInfoWindowShown);
        markers.add(marker);
        return marker;
    }

    public synchronized Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, this::removePolygon);
        polygons.add(polygon);
        return polygon;
    }

    public synchronized Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, this::removeCircle);
        circles.add(circle);
        return circle;
    }

    public synchronized void clear() {
        for (Marker marker : markers) marker.hideInfoWindow();
        markers.clear();
        polygons.clear();
        circles.clear();
    }

    private synchronized void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    private synchronized void removePolygon(Polygon polygon) {
        polygons.remove(polygon);
    }

    private synchronized void removeCircle(Circle circle) {
        circles.remove(circle);
    }

    /** Only one info window is open at a time. */
    private synchronized void onInfoWindowShown(Marker shown) {
        for (Marker marker : markers) {
            if (marker != shown) marker.hideInfoWindow();
        }
    }

    // For a test or launcher: what is on the map, and the listeners a tap would reach.

    public synchronized List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public synchronized List<Polygon> getPolygons() { return new ArrayList<>(polygons); }
    public OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return onInfoWindowClickListener; }
}
