/*
 * Logs each double-tap gesture and returns true to mark it as handled.
 */
package com.jalledor.golfgamealpha;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapListener
    extends GestureDetector.SimpleOnGestureListener {

    @Override public boolean onDoubleTap(MotionEvent event) {
        Tools.logD("[DoubleTap] double-tap detected");
        return true;
    }

}
