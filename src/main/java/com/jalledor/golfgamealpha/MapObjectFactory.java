/*
 * Builds the matching MapObject wrapper for polygon or circle options, chosen by overload, without
 * adding it to any map.
 */
package com.jalledor.golfgamealpha;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.PolygonOptions;

public class MapObjectFactory {
	public static MapObject makeMapObject(PolygonOptions popts) {
		return new MapObject.MapPolygon(popts);
	}
	public static MapObject makeMapObject(CircleOptions copts) {
		return new MapObject.MapCircle(copts);
	}
}
