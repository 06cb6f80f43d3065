/*
 * Wraps another elevation profile so that only points inside the green polygon use it for
 * reference points and surface normals, with a flat profile used everywhere else. Elevation
 * queries always go to the flat profile.
 */
package com.jalledor.golfgamealpha.utility;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.ElevationProfile;
import com.jalledor.golfgamealpha.ElevationProfileFactory;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Physics;

/*
 * Used to limit effects of topo to the green; elsewhere the surface is treated as flat.
 */
public class GreenOnlyTopo implements ElevationProfile {

    private GolfRegion green;
    private ElevationProfile flatness;
    private ElevationProfile delegateEP;
    
    public GreenOnlyTopo(ElevationProfile delegateEP, GolfRegion green) {
        this.delegateEP = delegateEP;
        this.green = green;
        // Fetched once here and reused for every point outside the green.
        this.flatness = ElevationProfileFactory.getFlatness();
    }
    
    @Override
    public double elevation(LatLng point) {
        // Elevation comes from the flat profile for every point, including points on the green.
        return flatness.elevation(point);
    }

    @Override
    public double setReferencePoint(LatLng point) {
        // Green membership is tested again on each call, so results switch between the two
        // profiles at the polygon border.
        ElevationProfile ep = (green.pip(point)) ? delegateEP : flatness;
        return ep.setReferencePoint(point);
    }

    @Override
    public Physics.Vector normal(LatLng point) {
        ElevationProfile ep = (green.pip(point)) ? delegateEP : flatness;
        return ep.normal(point);
    }

}
