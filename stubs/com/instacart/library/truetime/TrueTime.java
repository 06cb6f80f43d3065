// Stand-in for TrueTime, an NTP client: NTP servers can't be reached here, so initialize() takes
// the device clock as network time and marks TrueTime initialised.
package com.instacart.library.truetime;

import java.util.Date;

public class TrueTime {

    private static volatile boolean initialized;

    private TrueTime() {}

    public static TrueTime build() {
        return new TrueTime();
    }

    public TrueTime withRootDelayMax(float rootDelayMax) {
        return this;
    }

    public TrueTime withNtpHost(String ntpHost) {
        return this;
    }

    public void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Network time (here: the device clock); only valid once initialised. */
    public static Date now() {
        if (!initialized) throw new IllegalStateException("TrueTime was not initialized");
        return new Date(System.currentTimeMillis());
    }

    /** Test hook: back to the uninitialised state. */
    public static void reset() {
        initialized = false;
    }
}
