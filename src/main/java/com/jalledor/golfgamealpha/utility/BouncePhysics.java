/*
 * Carries the inputs for one ball bounce as east-north-up vectors, plus slots for outgoing
 * velocity and spin. The Hole constructor derives the surface type and surface normal at the
 * bounce spot from the hole. syncCompute checks the incoming direction against the normal, and
 * asyncCompute runs it on the AsyncTask thread pool. isComputed reports whether outgoingMpsEnu is
 * set, and the getters return the outgoing vectors, which are null until set.
 */
package com.jalledor.golfgamealpha.utility;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Hole;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.Tools;

public class BouncePhysics extends AsyncTask<Void, Void, Void> {
    // Inputs
    private LatLng bounceSpot;
    private Vector incomingMpsEnu;
    private Vector incomingRadsPerSecEnu;
    private GolfRegion.RegionType surfaceType;
    private Vector surfaceNormalEnu;
    // Output
    private Vector outgoingMpsEnu;
    private Vector outgoingRadsPerSecEnu;

    public BouncePhysics(LatLng bounceSpot, 
                  Vector incomingMpsENU, 
                  Vector incomingRadsPerSecEnu, 
                  GolfRegion.RegionType surfaceType, 
                  Vector surfaceNormalEnu) {
        this.bounceSpot = bounceSpot;
        this.incomingMpsEnu = incomingMpsENU;
        this.incomingRadsPerSecEnu = incomingRadsPerSecEnu;
        this.surfaceType = surfaceType;
        this.surfaceNormalEnu = surfaceNormalEnu;
        // null marks the result as not yet available, and isComputed relies on this.
        this.outgoingMpsEnu = null; // Not computed
    }

    public BouncePhysics(LatLng bounceSpot, 
                         Vector incomingMpsEnu, 
                         Vector incomingRadsPerSecEnu, 
                         Hole hole) {
        // Surface type comes from the hole's lie at bounceSpot and the normal from its elevation
        // profile at the same spot.
        this(bounceSpot, 
             incomingMpsEnu, 
             incomingRadsPerSecEnu, 
             hole.getLie(bounceSpot, true), 
             hole.getElevationProfile().normal(bounceSpot));
    }
    
    /**
     * 
     * @return boolean indicating whether or not we're computed yet
     */
    public boolean isComputed() {
        return (outgoingMpsEnu != null);
    }
    
    public Vector getOutgoingVel() {
        return outgoingMpsEnu; 
    }
  
    public Vector getOutgoingSpin() {
        return outgoingRadsPerSecEnu;
    }
    
    /** 
     * Return true if the incoming trajectory points into the surface
     */
    public boolean syncCompute() {
        // A non-negative dot product means the velocity runs along or away from the surface. For
        // example, normal (0,0,1) with incoming (3,0,-2) gives -2 and passes, while (3,0,0) gives
        // 0 and fails.
        if (surfaceNormalEnu.dot(incomingMpsEnu) >= 0) {
            Tools.logE("[BouncePhysics] The incoming trajectory is in the"
                        + "wrong hemisphere relative to the surface normal!"
                        + "  normal = " + surfaceNormalEnu.toString() +
                        ", incoming = " + incomingMpsEnu.toString());
            return false;
        }

        return true;
    }
    
    /**
     * An AsyncTask instance executes only once, and executeOnExecutor must be called on the UI
     * thread.
     */
    public void asyncCompute() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
 
    @Override
    protected Void doInBackground(Void... params) {
        // The boolean result of the check is dropped.
        syncCompute();
        return null;
    }
}
