package com.jalledor.golfgamealpha;

import com.google.android.gms.maps.model.LatLng;

/**
 * Implementations give the ground height and surface normal for a lat/lng.
 */
public interface ElevationProfile
{
	/// set the reference point for this set of elevation data
	public double setReferencePoint(LatLng refPoint);
	
	/// get the elevation profile's normal for the given point
	public Physics.Vector normal(LatLng normalPt);
	
	/// get the elevation at this point, referenced to an elevation profile point
	public double elevation(LatLng reqPt);
}
