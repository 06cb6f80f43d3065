package com.jalledor.golfgamealpha.utility;

import com.google.android.gms.maps.model.Marker;

// a map marker paired with its position in an ordering
public class OrderedMarker {
	/**
	 * Nothing here checks position for range or uniqueness.
	 */
	public OrderedMarker(Marker m, int position) {
		this.marker = m;
		this.position = position;
	}
	
	public Marker marker;
	public int position;
}
