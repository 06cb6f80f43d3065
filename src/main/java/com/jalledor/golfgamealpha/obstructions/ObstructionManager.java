/*
 * Declares a manager that draws a set of obstructions and builds a visibility mask for a path.
 * VisibilityMask is a time-ordered track of DataPoints, where each point's state holds from its
 * time until the next point. Masks combine by merging two tracks so that a time is visible only
 * when both are visible. simplify then drops interior points that repeat the previous state.
 */
package com.jalledor.golfgamealpha.obstructions;

import android.graphics.Canvas;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.List;

public interface ObstructionManager
{
	public List<Obstruction> getAll();
	public void drawPrep(FocalPlaneProfile prof, double headingRads, Projection proj,
			 LatLng holeLoc) throws Obstruction.NullGlimplException;
	public void draw(Canvas c);
	public VisibilityMask getVisibilityMask(VertexPath seg, List<FocalPlaneProfile.ProjectedData> precalcedSpherical);

	public static class VisibilityMask {
		public static class DataPoint {
			public double t;
			public boolean vis;
			public DataPoint(double t, boolean vis) {
				this.t = t;
				this.vis = vis;
			}
			public DataPoint(DataPoint toCopy) {
				t = toCopy.t;
				vis = toCopy.vis;
			}
		}

		public List<DataPoint> track;
		
		public VisibilityMask() {
			track = new ArrayList<DataPoint>();
		}

		public VisibilityMask(VisibilityMask a, VisibilityMask b) { 
			track = mergeTracks(a.track, b.track);
			simplify();
		}

		public void add(double t, boolean vis) {
			track.add(new DataPoint(t, vis));
		}

		/**
		 * Requires a non-empty track; add(double) uses it to record a toggle of the latest state.
		 */
		public boolean curState() {
			return track.get(track.size()-1).vis;
		}

		public void add(double t) {
			add(t, !curState());
		}

		public void mergeIn(VisibilityMask b) {
			track = mergeTracks(track, b.track);
			simplify();
		}

		public void append(VisibilityMask b) {
			for (DataPoint dp : b.track)
				add(dp.t, dp.vis);
		}

		/**
		 * Removes interior points whose state equals the point before, always keeping the first
		 * and last points. For example, (0,T),(1,T),(2,F),(3,F) becomes (0,T),(2,F),(3,F).
		 */
		public void simplify() {
			for (int i = 1; i < track.size() - 1; ) {
				if (track.get(i).vis == track.get(i-1).vis) {
					track.remove(i);
				} else {
					i++;
				}
			}
		}

		/**
		 * An empty mask counts as fully visible. At or after the last point, the last point's
		 * state applies. Otherwise it returns the state of the latest point not after t, and times
		 * before the second point use the first point's state.
		 */
		public boolean isVis(double t) {
			if (track.isEmpty()) return true;

			DataPoint curPoint = track.get(track.size()-1);
			if (t >= curPoint.t) return curPoint.vis;
			
			DataPoint lastPoint = track.get(0);
			for (int i = 1; i < track.size(); i++) {
				curPoint = track.get(i);
				if (t < curPoint.t)
					return lastPoint.vis;
				
				lastPoint = curPoint;
			}
			
			Tools.logD("VisibilityMask.isVis didn't return normally!!!");
			return true; // shouldn't happen
		}

		@Override
		public String toString() {
			String a = "vis mask: " + track.get(0).t + "=" + track.get(0).vis;
			for (int i = 1; i < track.size(); i++)
				a = a + ", " + track.get(i).t + "=" + track.get(i).vis;

			return a;
		}

		/**
		 * Two-pointer merge by time, taking a first on ties. Each output point is the AND of the
		 * latest state seen in each track, and each track counts as visible before its first
		 * point. For example, a=(0,T),(2,F) with b=(1,F),(3,T) gives (0,T),(1,F),(2,F),(3,F).
		 */
		public static List<DataPoint> mergeTracks(List<DataPoint> a, List<DataPoint> b) {
			List<DataPoint> rval = new ArrayList<DataPoint>();

			int aPtr = 0;
			int bPtr = 0;
			boolean isVisA = true;
			boolean isVisB = true;
			while (aPtr < a.size() || bPtr < b.size()) {
				// take the next point from a if a isn't done and
				//   either b is done or a's point comes first
				boolean inc_aPtr = (aPtr != a.size() &&
					(bPtr == b.size() || (a.get(aPtr).t <= b.get(bPtr).t)));
				if (inc_aPtr) {
					isVisA = a.get(aPtr).vis;
					boolean useVis = isVisA && isVisB;
					rval.add(new DataPoint(a.get(aPtr++).t, useVis));
				} else {
					isVisB = b.get(bPtr).vis;
					boolean useVis = isVisA && isVisB;
					rval.add(new DataPoint(b.get(bPtr++).t, useVis));
				}
			}

			return rval;
		}
		
		/**
		 * Linearly rescales the times so the first point maps to nStartT and the last to nEndT.
		 * For example, times 2, 3, 6 mapped onto 0..1 become 0, 0.25, 1.
		 */
		public void refactorTiming(double nStartT, double nEndT) {
			double lastT = this.track.get(0).t;
			double range = this.track.get(this.track.size()-1).t - lastT;
			double nRange = nEndT - nStartT;
			for (DataPoint pt : this.track) {
				pt.t = nStartT + (pt.t - lastT)/range * nRange;
			}
		}
		
		/**
		 * Also returns true for an empty track.
		 */
		public boolean completelyInvisible() {
			for (DataPoint pt : this.track) {
				if (pt.vis) {
					return false;
				}
			}
			
			return true;
		}
		public boolean endptVisible() {
			return this.track.get(this.track.size()-1).vis;
		}
	}
}
