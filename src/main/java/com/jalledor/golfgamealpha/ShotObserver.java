/*
 * Callback that Shot.resolveAndNotify() calls once the shot's end is resolved.
 */
package com.jalledor.golfgamealpha;

public interface ShotObserver {
    public void notifyShotDone();
}
