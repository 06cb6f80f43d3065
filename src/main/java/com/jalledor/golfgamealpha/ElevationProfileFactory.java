package com.jalledor.golfgamealpha;

import com.google.android.gms.maps.model.LatLng;

/**
 * Profiles for testing; every one of them reports elevation 0 and ignores the reference point.
 */
public class ElevationProfileFactory
{
	/// create a flat profile; normal points directly up
	public static ElevationProfile getFlatness()
	{
		return new ElevationProfile() {
			@Override
			public double setReferencePoint(LatLng refPoint)
			{
				// The reference point is ignored; always returns 0.
				return 0;
			}
			
			@Override
			public Physics.Vector normal(LatLng normalPt)
			{
				// pointing directly up always
				return new Physics.Vector(0, 0, 1);
			}
			
			@Override
			public double elevation(LatLng reqPt)
			{
				// every point is elevation 0 meters, duh
				return 0.0;
			}
		};
	}
	
	/// create a flat profile with a slant, with the normal tilted toward geographic NORTH by slantRads
	public static ElevationProfile getNorthSlant(final double slantRads)
	{
		return new ElevationProfile() {
			@Override
			public double setReferencePoint(LatLng refPoint)
			{
				return 0;
			}
			
			@Override
			public Physics.Vector normal(LatLng normalPt)
			{
				// pointing north slightly! Oooooooo
				return new Physics.Vector(0, Math.sin(slantRads), Math.cos(slantRads)); 
			}
			
			@Override
			public double elevation(LatLng reqPt)
			{
				// elevation is 0 meters regardless
				return 0.0;
			}
		};
	}
	
	/// create a profile whose normal is tilted north by slantRads on the hole's green, and points straight up elsewhere
	public static ElevationProfile getSlantedGreen(final Hole ctxtHole, final double slantRads)
	{
		return new ElevationProfile() {
			@Override
			public double setReferencePoint(LatLng refPoint)
			{
				return 0;
			}
			
			@Override
			public Physics.Vector normal(LatLng normalPt)
			{
				// pointing north slightly on the green! Oooooooo
				if(ctxtHole.getGreen().pip(normalPt))
					return new Physics.Vector(0, Math.sin(slantRads), Math.cos(slantRads));
				else
					return new Physics.Vector(0, 0, 1);
			}
			
			@Override
			public double elevation(LatLng reqPt)
			{
				// elevation is 0 meters regardless
				return 0.0;
			}
		};
	}
}
