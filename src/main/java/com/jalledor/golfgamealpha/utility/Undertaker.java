package com.jalledor.golfgamealpha.utility;

// Tracks whether important threads are still running
// before allowing the activity to be shut down.
public interface Undertaker {
    void bury();

    // Finally clean up anything remaining that is not on the main thread
    void postBury();

    /**
     * All four flags start false, and areAnyThreadsActive is true while any one of them is set.
     */
    public static class ThreadTracker {
        public boolean tourneyThreadActive, courseDrawerThreadActive,
                windThreadActive, saveGameActive;

        public ThreadTracker() {
            tourneyThreadActive = false;
            courseDrawerThreadActive = false;
            windThreadActive = false;
            saveGameActive = false;
        }

        public boolean areAnyThreadsActive() {
            return tourneyThreadActive || courseDrawerThreadActive ||
                    windThreadActive || saveGameActive;
        }
    }
}
