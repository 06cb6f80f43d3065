/*
 * Smooths part of a ball's projected roll path for drawing. The constructor copies the x,y of
 * rawTrack entries startIdx..stopIdx, inclusive, into a doubly linked chain of LocSample. rejigger
 * moves any interior sample that strays too far from its neighbours' midpoint onto that midpoint.
 * It then writes the smoothed x,y back into the same rawTrack objects, leaving z untouched, so the
 * caller's list sees the change.
 */
package com.jalledor.golfgamealpha.utility;

import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 *  A segment of a ball's roll track, smoothed for display.
 */
public class BallRollDisplayTrack {
    /** A point of the track, linked to its neighbours so it can be
     * pulled toward their midpoint.
     */
    public static class LocSample {
        public float x;
        public float y;
        public LocSample prev;
        public LocSample next;
        /**
         * Passing the previous sample links this one after it, so building in order yields the
         * chain.
         */
        public LocSample(float x, float y, LocSample prevSample) {
            this.x = x;
            this.y = y;
            prev = prevSample;
            if (prev != null) {
                prev.next = this;
            }
            next = null;
        }
        /**
         * End samples have no midpoint and never move. Otherwise the sample snaps to its
         * neighbours' midpoint when its distance from it exceeds threshold. For example,
         * neighbours (0,0) and (2,0) with the sample at (1,3) give distance 3, so with threshold 1
         * it moves to (1,0) and returns true.
         */
        public boolean rejigger(double threshold) {
            if (prev == null) {
                return false;
            }
            if (next == null) {
                return false;
            }
            float avgX = (prev.x + next.x) / 2.0f;
            float avgY = (prev.y + next.y) / 2.0f;
            float dx = x - avgX;
            float dy = y - avgY;
            float dxy = (float)Math.sqrt(dx*dx + dy*dy);
            if (dxy <= threshold) {
                return false;
            }
            x = avgX;
            y = avgY;
            return true;
        }
    }
    
    protected List<FocalPlaneProfile.ProjectedDataF> rawTrack;
    
    /**
     * Inclusive bounds into rawTrack; samples index i maps to rawTrack index startIdx + i.
     */
    protected int startIdx;
    protected int stopIdx;
    protected List<LocSample> samples;
    
    public BallRollDisplayTrack(List<FocalPlaneProfile.ProjectedDataF> track,
                                int startIdx,
                                int stopIdx) {
        this.startIdx = startIdx;
        this.stopIdx = stopIdx;
        this.rawTrack = track;
        samples = new ArrayList<LocSample>();
        LocSample prevSample = null;
        for (int idx = startIdx; idx <= stopIdx; ++idx) {
            FocalPlaneProfile.ProjectedDataF fred = track.get(idx);
            prevSample = new LocSample((fred.pt.x), (fred.pt.y), prevSample);
            samples.add(prevSample);
        }
    }
    
    /**
     * After a move the scan steps back one sample, because moving this point changes the midpoint
     * its predecessor is measured against. writhMax caps the number of moves, so the scan always
     * ends. idx can fall to 0, where the end sample returns false and the scan moves forward
     * again.
     */
    private void _rejigger(float writhThreshold, int writhMax) {
        int nSamples = samples.size();
        int nLoops = 0;
        int idx = 1;
        while ( ( idx < (nSamples - 1) ) && ( nLoops < writhMax) ) {
            if (samples.get(idx).rejigger(writhThreshold)) {
                --idx;
                ++nLoops;
            } else {
                ++idx;
            }
        }
        Tools.logD("smoothed roll-track with " + nLoops + " iters");
    }

    /** Write samples back to rawTrack, keeping z-data from rawTrack.
     * 
     */
    public void rejigger(float writhThreshold, int writhMax) {
        _rejigger(writhThreshold, writhMax);
        // Write samples back to rawTrack, but only move .pt.(x,y).  Leave z info alone
        for (int sampleIdx = startIdx; sampleIdx <= stopIdx; ++sampleIdx) {
            rawTrack.get(sampleIdx).pt.x = samples.get(sampleIdx - startIdx).x;
            rawTrack.get(sampleIdx).pt.y = samples.get(sampleIdx - startIdx).y;          
        }
    }
    
}
