// Stand-in for Google Maps' Polygon (a filled shape on the map): the map renderer and its server
// can't be had here. It copies its options when added and stays in the map's list until remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polygon {

    private final Consumer<Polygon> onRemove;
    private volatile List<LatLng> points;
    private final List<List<LatLng>> holes = new ArrayList<>();
    private volatile int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final boolean geodesic;
    private volatile boolean visible;
    private final float zIndex;

    /** Made by GoogleMap.addPolygon, which passes how to take it off the map. */
    public Polygon(PolygonOptions options, Consumer<Polygon> onRemove) {
        this.onRemove = onRemove;
        this.points = new ArrayList<>(options.getPoints());
        for (List<LatLng> hole : options.getHoles()) holes.add(new ArrayList<>(hole));
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
        this.geodesic = options.isGeodesic();
        this.visible = options.isVisible();
        this.zIndex = options.getZIndex();
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onRemove.accept(this);
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public List<List<LatLng>> getHoles() { return holes; }
    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public boolean isVisible() { return visible; }
    public float getZIndex() { return zIndex; }
}
