/*
 * Wraps a WindGenerator delegate set at construction and forwards pause, resume, release and pull
 * to it, while pullLastSample and pullUpTo return null instead of forwarding.
 */
package com.jalledor.golfgamealpha.environment;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class SwappableWindGenerator extends WindGenerator {
    private WindGenerator curDelegate;

    public SwappableWindGenerator(WindGenerator initDelegate) {
        super(true);

        this.curDelegate = initDelegate;
    }

    /**
     * Only onPause checks the delegate for null before forwarding.
     */
    @Override protected void onPause() { if (this.curDelegate != null) this.curDelegate.onPause(); }
    @Override protected void onResume(ExecutorService es) { this.curDelegate.onResume(es); }
    @Override public void release() { this.curDelegate.release(); }

    @Override public WindSample pull() { return this.curDelegate.pull(); }
    @Override public WindSample pullLastSample() { return null; }
    @Override public List<WindSample> pullUpTo(long ts) { return null; }
}
