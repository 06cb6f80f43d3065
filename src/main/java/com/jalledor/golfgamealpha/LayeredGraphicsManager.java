/*
 * Draws graphics from several named tracks as one sequence ordered by outward position. Each draw
 * rewinds every track and then repeatedly draws the active track whose next graphic has the
 * highest outward position. If every track is already sorted with graphicSorter, the whole draw
 * runs from the highest outward position to the lowest. Listeners are told when a draw starts and
 * ends.
 */
package com.jalledor.golfgamealpha;

import android.app.Activity;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LayeredGraphicsManager {
	
	public static final String SHOT_PREV_TRACK_CODE = "PREV";
	public static final String OBSTRUCTION_TRACK_CODE = "OBSTR";
	
	public interface LayeredGraphicsDrawListener {
		void onLayeredGraphicsStartDraw();
		void onLayeredGraphicsEndDraw();
	}

	/**
	 * Holds graphics in the order they were added, plus a read cursor that draw advances and reset
	 * rewinds to 0.
	 */
	public static class LayeredGraphicTrack {

		/**
		 * An inactive track keeps its graphics but is skipped by draw.
		 */
		private boolean active = true;
		
		private List<LayeredGraphic> graphics;
		private int index;
		
		public LayeredGraphicTrack() {
			this.graphics = new ArrayList<LayeredGraphic>();
			this.index = 0;
		}
		
		public void add(LayeredGraphic lg) {
			graphics.add(lg);
		}
		
		public void reset() {
			index = 0;
		}

		public boolean isActive() {
			return active;
		}
		
		public void setActive(boolean isActive) {
			this.active = isActive;
		}
		
		/**
		 * The next graphic is returned without moving the cursor; null means the track is used up.
		 */
		public LayeredGraphic peek() {
			return index == graphics.size() ? null : graphics.get(index);
		}
		
		public LayeredGraphic take() {
			LayeredGraphic cur = peek();
			if (cur == null) return null;
			index ++;
			return cur;
		}

		@Override
		public String toString() {
			
			// Outward positions joined with commas, with one comma after the last.
			String out = "";
			
			for (LayeredGraphic lg : graphics)
				out += lg.getOutwardPos() + ",";
			
			return out;
		}
		
	}
	
	/**
	 * Sort each track with this before drawing, so that draw's merge keeps the global order.
	 */
	public static Comparator<LayeredGraphic> graphicSorter = new Comparator<LayeredGraphic>() {

		@Override
		public int compare(LayeredGraphic lhs, LayeredGraphic rhs) {
			// Positions are compared exactly. For example, 2.7 sorts before 2.2.
			return Double.compare(rhs.getOutwardPos(), lhs.getOutwardPos()); // higher outward position sorts first
		}
		
	};
	
	
	public interface LayeredGraphic {
		void drawLG(Canvas canvas);
		double getOutwardPos();
	}

	private HashMap<String, LayeredGraphicTrack> sortedGraphicTracks = new HashMap<String, LayeredGraphicsManager.LayeredGraphicTrack>();
	
	private List<LayeredGraphicsDrawListener> drawListeners = new ArrayList<LayeredGraphicsDrawListener>();
	
	private boolean isDrawing = false;
	private boolean replacementPending = false;
			
	public void addDrawListener(LayeredGraphicsDrawListener drawListener) {
		drawListeners.add(drawListener);
	}
	
	public void removeDrawListener(LayeredGraphicsDrawListener drawListener) {
		drawListeners.remove(drawListener);
	}
	
	public LayeredGraphicsManager() {
		
	}
	
	public void clear() {
		sortedGraphicTracks.clear();
	}
	
	public void clear(String trackId) {
		sortedGraphicTracks.remove(trackId);
	}
	
	public void reset() {
		for (LayeredGraphicTrack x : sortedGraphicTracks.values()) {
			x.reset();
		}
	}
	
	/**
	 * Creates the track on first use. Graphics are appended unsorted.
	 */
	public void add(String trackId, LayeredGraphic obj) {
		
		if (!sortedGraphicTracks.containsKey(trackId)) {
			addTrack(trackId, new LayeredGraphicTrack());
		}
		
		sortedGraphicTracks.get(trackId).add(obj);
		
	}
	
	/**
	 * Replaces any track already stored under this id.
	 */
	public void addTrack(String trackId, LayeredGraphicTrack track) {
		
		sortedGraphicTracks.put(trackId, track);
		
	}
	
	public LayeredGraphicTrack getTrack(String trackId) {
		return sortedGraphicTracks.get(trackId);
		
	}
	
	/*
	 * replaces the track stored under the given key, on the UI thread
	 */

	public void requestTrackReplace(Activity context, final String trackId, final LayeredGraphicTrack newTrack) {
		
		// The swap happens later on the UI thread, so until it runs getTrack still returns the old
		// track.
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				clear(trackId);
				addTrack(trackId, newTrack);
				
			}
		});
		
	}
	
	public void draw(Canvas canvas) {

		for (LayeredGraphicsDrawListener drawL : drawListeners) {
			drawL.onLayeredGraphicsStartDraw();
		}
		
		// Rewinding here lets the same tracks be drawn again on every frame.
		reset();
	
		// Works on a copy, so dropping tracks from the working set leaves the stored map intact.
		Set<String> liveTracks = new HashSet<String>(sortedGraphicTracks.keySet());
		
		for (String x : sortedGraphicTracks.keySet()) {
			if (!sortedGraphicTracks.get(x).isActive())
				liveTracks.remove(x);
		}
		
		
		

		// The starting value never affects the result, because the first non-empty head always
		// overwrites it.
		double prev = -9999;

		
		Set<String> emptyTracks = new HashSet<String>();
		
		while (!liveTracks.isEmpty()) {

		
			String leadTrackKey = null;

			/*
			 * put names of tracks marked for removal after this iteration in emptyTracks
			 * and then remove them en masse after the loop concludes 
			 * 
			 */
			for (String trackId : liveTracks) {

				LayeredGraphic curLG = sortedGraphicTracks.get(trackId).peek();
				
				if (curLG == null) {
					emptyTracks.add(trackId);
					continue;
				}
				
				if (leadTrackKey == null) {
					prev = curLG.getOutwardPos();
					leadTrackKey = trackId;
					continue;
				}
				
				// The comparison is strict, so on a tie the track met first in set iteration is
				// drawn first.
				if (curLG.getOutwardPos() > prev) {
					prev = curLG.getOutwardPos();
					leadTrackKey = trackId;
				}
		
				
			}
			
			
			if (!emptyTracks.isEmpty()) {
				
				for (String emptyTrackId : emptyTracks) {
					liveTracks.remove(emptyTrackId);
				}

			}
			
			
			// Happens only when every remaining head is empty, which ends the draw.
			if (leadTrackKey == null) {
				break;
			}
			
			sortedGraphicTracks.get(leadTrackKey).take().drawLG(canvas);
		}
		
		

		for (LayeredGraphicsDrawListener drawL : drawListeners) {
			drawL.onLayeredGraphicsEndDraw();
		}

	}

}
