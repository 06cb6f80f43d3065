/*
 * Waits off the UI thread, then on the UI thread animates the map camera to the same target, tilt
 * and bearing with zoom raised by 0.1. refreshIn stores the delay and starts the task on the
 * AsyncTask thread pool.
 */
package com.jalledor.golfgamealpha.utility;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/** After a delay, nudges the map camera's zoom up by 0.1.
 *
 */
public class CamRefresh extends AsyncTask<Void, Void, Void> {
    private Activity ctxt;
    private GoogleMap map;
    private int waitMillis;
    
    public CamRefresh(Activity ctxt, GoogleMap map) {
        this.ctxt = ctxt;
        this.map = map;
    }
    
    /**
     * Each CamRefresh can be started only once, as AsyncTask allows a single execution.
     */
    public void refreshIn(int waitMillis) {
        this.waitMillis = waitMillis;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    protected Void doInBackground(Void... unused) {
        try {
          // An interrupt ends the wait early, and the zoom still happens.
          Thread.sleep(waitMillis);
        } catch (InterruptedException e) {
        }
        
        // GoogleMap must be used on the UI thread, so the camera change is posted there rather
        // than made in the background.
        ctxt.runOnUiThread(
            new Runnable() {
            public void run() {
                CameraPosition camPos = map.getCameraPosition();
                CameraPosition camPosUp0p1 = new CameraPosition(camPos.target,
                                                               camPos.zoom + 0.1f,
                                                               camPos.tilt,
                                                               camPos.bearing);
                map.animateCamera(CameraUpdateFactory.newCameraPosition(camPosUp0p1));
            }
        });
        return null;
    }

}
