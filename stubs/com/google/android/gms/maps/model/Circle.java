// Stand-in for Google Maps' Circle (a filled circle on the map): the map renderer and its server
// can't be had here. It copies its options when added and stays in the map's list until remove().
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Circle {

    private final Consumer<Circle> onRemove;
    private volatile LatLng center;
    private volatile double radius;
    private volatile int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private volatile boolean visible;
    private final float zIndex;

    /** Made by GoogleMap.addCircle, which passes how to take it off the map. */
    public Circle(CircleOptions options, Consumer<Circle> onRemove) {
        this.onRemove = onRemove;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
        this.visible = options.isVisible();
        this.zIndex = options.getZIndex();
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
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

    public LatLng getCenter() { return center; }
    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public boolean isVisible() { return visible; }
    public float getZIndex() { return zIndex; }
}
