/*
 * Wraps Google Maps polygons and circles behind one interface, so callers can add, remove, hide
 * and shift them the same way, and groups many such wrappers into one composite. Each wrapper
 * keeps the options it was built from and, once addToMap has run, the live shape the map returned.
 * removeFromMap and setVisible act on that live shape, so addToMap must run first. Shifting a
 * polygon rebuilds its options with moved points, then removes it and adds it again. The composite
 * forwards each call to its members in list order.
 */
package com.jalledor.golfgamealpha;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

// A MapObject is a thin wrapper around map objects like Polygons and Circles.
// It basically just unifies the interfaces of addPolygon, addCircle etc.
public interface MapObject {
	public void addToMap(GoogleMap map);
	public void removeFromMap(GoogleMap map);
	public void setVisible(boolean visible);
	public void shift(GoogleMap map, double lat, double lng);
	
	public class MapPolygon implements MapObject {
		public PolygonOptions opts;
		/**
		 * Null until addToMap runs, yet removeFromMap and setVisible call methods on it directly.
		 */
		public Polygon obj;
		public MapPolygon(PolygonOptions opts) {
			this.opts = opts; 
		}
		@Override
		public void addToMap(GoogleMap map) {
			obj = map.addPolygon(opts); 
		}
		@Override
		public void removeFromMap(GoogleMap map) {
			obj.remove();
		}
		@Override
		public void setVisible(boolean visible) {
			obj.setVisible(visible);
			// The options are updated too, so a later re-add, as in shift, keeps the same
			// visibility.
			opts = opts.visible(visible);
		}
		@Override
		public void shift(GoogleMap map, double latShift, double lngShift) {
			// Only stroke width, stroke color, fill color and visibility carry over; geodesic is always true
			// in the new options.
			PolygonOptions nopts = (new PolygonOptions()).geodesic(true).strokeWidth(opts.getStrokeWidth()).strokeColor(opts.getStrokeColor()).fillColor(opts.getFillColor()).visible(opts.isVisible());
			for (LatLng latlng: opts.getPoints()) {
				double newLat = latlng.latitude + latShift;
				double newLng = latlng.longitude + lngShift;
				// For example, a point at (10.0, 20.0) shifted by (0.5, -1.0) becomes (10.5,
				// 19.0).
				nopts = nopts.add(new LatLng(newLat, newLng));
			}
			// The old shape is removed before opts is replaced, and the new one is added from the
			// new options, so obj then holds the fresh polygon.
			removeFromMap(map);
			opts = nopts;
			addToMap(map);
		}
	}
	
	public class MapCircle implements MapObject {
		public CircleOptions opts;
		public Circle obj;
		public MapCircle(CircleOptions opts) {
			this.opts = opts; 
		}
		@Override
		public void addToMap(GoogleMap map) {
			obj = map.addCircle(opts); 
		}
		@Override
		public void removeFromMap(GoogleMap map) {
			obj.remove();
		}
		@Override
		public void setVisible(boolean visible) {
			obj.setVisible(visible);
			opts = opts.visible(visible);
		}
		@Override
		public void shift(GoogleMap map, double latShift, double lngShift) {
			// Circles are not moved.
		}
	}
	
	public class MapObjects implements MapObject {
		public List<MapObject> objs;
		public MapObjects(List<MapObject> objs) {
			// The entries are copied into a new list, so later changes to the caller's list do not
			// change this group.
			this.objs = new ArrayList<MapObject>();
			for (MapObject obj : objs)
				this.objs.add(obj);
		}
		public MapObjects() {
			objs = new ArrayList<MapObject>();
		}
		public void add(PolygonOptions opts) {
			objs.add(new MapPolygon(opts));
		}
		public void add(CircleOptions opts) {
			objs.add(new MapCircle(opts));
		}
		@Override
		public void addToMap(GoogleMap map) {
			for (MapObject obj : objs) 
				obj.addToMap(map);		
		}
		@Override
		public void removeFromMap(GoogleMap map) {
			for (MapObject obj : objs) 
				obj.removeFromMap(map);
		}
		@Override
		public void setVisible(boolean visible) {
			for (MapObject obj : objs)
				obj.setVisible(visible);
		}
		@Override
		public void shift(GoogleMap map, double latShift, double lngShift) {
			for (MapObject obj : objs)
				obj.shift(map, latShift, lngShift);
		}
	}
}
