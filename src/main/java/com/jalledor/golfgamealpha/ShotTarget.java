package com.jalledor.golfgamealpha;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.jalledor.golfgamealpha.utility.PuttPrediction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShotTarget {
	
	private Player player;
	private LatLng ball;
	private GolfRegion.RegionType lie;
	
	//calculated values
	private LatLng targ;
	private LatLng targ100pct;
	private double targDist;
	
	private double heading;
	private double strengthPct;
	
	//visualization
	private Circle vis;
	private ArrayList<Polygon> puttVis;
	private int visMode;
	
	/**
	 * Atomic because it is set from the UI thread and read from the pulse task's background
	 * thread.
	 */
	private AtomicBoolean pulsating;
	
	public static final int TARGET_SEARCH_ARC_LEN = 91;
	public static final int TARGET_COLOR = Color.argb(90, 255, 204, 102);
	public static final int TARGET_COLOR_SOLID = Color.argb(255, 255, 204, 102);
	
	public static final float PUTT_TARG_START_RADIUS = 0.57f;
	public static final float PUTT_TARG_WEDGE_LEN = 0.6f;
	public static final float PUTT_TARG_WEDGE_RAD = 0.785f;
	
	public static final int MODE_NOT_PUTTING = 0;
	public static final int MODE_PUTTING = 1;
	
	public void setVisMode(int mode, GoogleMap map){
		Tools.logD("[ShotTarget] setting visMode to " + visMode);
		if(mode == visMode){
			return;
		}
		boolean changeVis = false;
		// undraw dispatches on the current visMode, so the old mode's graphics must be removed
		// before visMode changes. The mode is only redrawn if something was drawn before. draw
		// only creates graphics in putting mode.
		if(visMode == MODE_NOT_PUTTING){
			if(vis != null){
				undraw();
				changeVis = true;
			}
			vis = null;
		} 
		else {
			if(!puttVis.isEmpty()){
				undraw();
				changeVis = true;
			}
			puttVis.clear();
		}
		visMode = mode;
		if(changeVis){
			draw(map);
		}
	}
	
	public int getVisMode(){
		return visMode;
	}
	
	public LatLng getBall(){
		return ball;
	}
	
	public LatLng getTarg(){
		return targ;
	}
	
	public LatLng getTarg100pct(){
		return targ100pct;
	}
	
	public Player getPlayer(){
		return player;
	}
	
	public double getHeading(){
		return heading;
	}
	
	public double getStrength(){
		return strengthPct;
	}
	
	public GolfRegion.RegionType getLie(){
		return lie;
	}
	
	public VisWrapper getVis(){
		// Each call builds a fresh wrapper. It holds the puttVis list itself, so later additions
		// show through. A later reassignment of vis or a change of visMode does not.
		return new VisWrapper(vis, puttVis, visMode);
	}
	
	public boolean isPulsating(){
		return pulsating.get();
	}
	
	public void setPulsating(boolean pulsate){
		pulsating.set(pulsate);
	}
	
	public Point getTargPoint(Projection proj){
		return proj.toScreenLocation(getTarg());
	}
	
	public Point getTargPointTop(Projection proj){
		return proj.toScreenLocation(Tools.getEnd(getTarg(),
				(float)(heading*Math.PI/180.0),
				(float)getTargetRadius()));
	}
	
	//use to manually modify the target before drawing
	public void modifyTarg(LatLng newTarg){
		targ = newTarg;
		// In putting mode this only logs. The wedges move on the next updateVisPos.
		getVis().setCenter(targ);
		// targDist becomes the straight-line distance to the new target. It is no longer derived
		// from strength.
		targDist = Tools.distanceTo(ball, targ);
	    Tools.logD("[ShotTarget] modified target to "+targDist+" yards out");
	}
	
	//call this to completely re-generate target!
	public void update(LatLng ball, GolfRegion.RegionType lie, double heading){
		this.ball = ball;
		this.lie = lie;
		this.heading = heading;
		calcTarg();
	}
	
	//reset the position of the ball, keeping everything else fixed!
	public void update(LatLng ball, GolfRegion.RegionType lie){
		this.ball = ball;
		this.lie = lie;
		calcTarg();
	}
	
	//reset the heading of the ball, keeping everything else fixed
	public void update(double heading){
		this.heading = heading;
		calcTarg();
	}
	
	//update the putting target towards the given point with the given strength
	public boolean updatePutt(Hole hole, double strengthPct, LatLng target){
		this.strengthPct = strengthPct;
		heading = Tools.headingTo(ball, target);
		setPuttingTarg(hole);
		return true;
	}
	
	//update the target only if we really need to
	public boolean update(Hole hole, LatLng target, double horizontalStrike, double verticalStrike, boolean acceptRef){
		// acceptRef skips the minimum-move check, so the target is always recomputed.
		if(acceptRef || Tools.distanceTo(ball, target) >= player.getMinDistForNewTarg(lie)){
			heading = Tools.headingTo(ball, target);
			player.getCurrentClub();
			strengthPct = player.getStrengthPct(player.getCurrentClub(), lie, Tools.distanceTo(ball, target), horizontalStrike, verticalStrike);
		    //make sure to cap the shot strength...
		    if(strengthPct > 1.0){
		    	strengthPct = 1.0;
		    }
		    calcTarg(horizontalStrike, verticalStrike);
			return true;
		}
		return false;
	}
	
	public boolean update(Hole hole, LatLng target, double horizontalStrike, double verticalStrike){
		return update(hole, target, horizontalStrike, verticalStrike, false);
	}
	
	//if parameters haven't changed, just re-calc
	public void update(){
		calcTarg();
	}
	
	public void updateStrength(double str){
		Tools.logD("[ShotTarget] updating strength to " + str);
		strengthPct = str;
		calcTarg();
	}
	
	public void startPulsating(Activity ctxt, GoogleMap map){
		pulsating.set(true);
		(new PulseThread(this, ctxt, map)).execute();
	}
	
	public void stopPulsating(){
		pulsating.set(false);
	}
	
	private void calcDist(){
		targDist = player.getTargetDistance(lie, strengthPct);
	}
	
	private void calcTarg(){
		calcTarg(0.0, 0.0);
	}
	
	/**
	 * heading is in degrees and is converted to radians for getEnd. targ100pct is the
	 * full-strength landing point for the same lie and heading.
	 */
	private void calcTarg(double horizontalStrike, double verticalStrike){
		
		targDist = player.distance(player.getCurrentClub(), lie, strengthPct, horizontalStrike, verticalStrike);
		targ = Tools.getEnd(ball, (float)(heading*Math.PI/180.0), (float)targDist);
		
		double fullDist = player.getTargetDistance(lie);
		targ100pct = Tools.getEnd(ball, (float)(heading*Math.PI/180.0), (float)fullDist);
	}
	
	public void setPuttingTarg(Hole h){
		double vel = player.getPuttStartVel(strengthPct);
		//throw vel in the direction of heading
		Physics.Vector gVel = (new Physics.Vector(0,vel,0)).rotateZEoN(heading*Math.PI/180);
		// Simulates the roll with a 0.1 step on flat ground, ignoring the cup. The rolled distance
		// is converted from metres to yards.
		BallRoll2 ballRoll = new BallRoll2(h, ball, gVel);
		ballRoll.setIgnoreSlope(true);
		ballRoll.setIgnoreCup(true);
		ballRoll.solve(0.1);
		targDist = Tools.meters2yards(ballRoll.getDistanceM());
		targ = ballRoll.getEnd();
		targ100pct = Tools.getEnd(ball, (float)(heading*Math.PI/180.0), (float)30);		
	}
	
	public double getTargetRadius(){
		// The radius grows at one yard per 27 yards of distance, with a floor of 0.75. For
		// example, 54 yards gives 2.0, and anything under 20.25 yards gives 0.75.
		return Math.max(targDist / 27.0f, 0.75f);
	}
	
	public ShotTarget(Player player, LatLng ball, GolfRegion.RegionType lie, double heading){
		this.player = player;
		strengthPct = 1.0;
		// calcTarg touches no visualization fields, so running it before puttVis exists is fine.
		update(ball, lie, heading);
		//initially un-set the vis and any indication as to whether or not were putting
		vis = null;
		puttVis = new ArrayList<Polygon>();
		if(lie == GolfRegion.green){
			visMode = MODE_PUTTING;
		} else {
			visMode = MODE_NOT_PUTTING;
		}
		pulsating = new AtomicBoolean(false);
	}
	
	/**
	 * ball, lie and heading stay unset and visMode defaults to MODE_NOT_PUTTING. One of the update
	 * methods must run before any target is calculated.
	 */
	public ShotTarget(Player player){
		this.player = player;
		strengthPct = 1.0;
		vis = null;
		puttVis = new ArrayList<Polygon>();
		//TODO: check if the lie is green or not?
		pulsating = new AtomicBoolean(false);
	}
	
	public void chooseTarget(Hole h){
		double cupDist = Tools.distanceTo(ball, h.getCup());
		double cupHeading = Tools.headingTo(ball, h.getCup());
		
		ArrayList<Club> clubs = player.appropriateClubs(lie);
		//now find the one furthest away (could be multiple!)
		ArrayList<Double> clubDist = new ArrayList<Double>();
		for(Club c : clubs){
			double dist = player.distance(c, lie);
			clubDist.add(dist);
		}
		double desDist;
		boolean cupInRange = false;
		int clubI = 0;
		// Clubs are taken in list order. A club is only considered if no later club reaches as far
		// or farther. The loop stops at the first such club that falls short after an earlier one
		// reached the cup. If it never stops, clubI ends as -1.
		while(true){
			if(clubI >= clubDist.size()){
				clubI = -1;
				break;
			}
			desDist = clubDist.get(clubI);
			Tools.logD("[ShotTarget] club-index " + clubI + " dist=" + desDist);
			boolean furthest = true;
			for(int x=clubI+1; x<clubDist.size(); x++){
				if(clubDist.get(x) >= desDist){
					furthest = false;
					break;
				}
			}
			if(!furthest){
				//more than one club with roughly same yardage!
				Tools.logD("[ShotTarget] weird-case detected");
			} else {
				if(desDist >= cupDist){
					cupInRange = true;
				}
				//first club falling short of the cup after one that reached it
				if(cupInRange && desDist < cupDist){
					//go back to the previous club if it sends the ball farther
					if(desDist < clubDist.get(clubI-1)){
						clubI--;
					}
					//in case we havn't incremented yet...
					if(clubI < 0){
						clubI++;
					}
					Tools.logD("[ShotTarget] settled on club " + clubI + " (cup in range)");
					break;
				}
			}
			clubI++;
		}
		// Every considered club reached the cup, so the last club in the list is used.
		if(cupInRange && clubI == -1){
			clubI = clubDist.size()-1;
		}
		
		if(!cupInRange){
			Tools.logD("[ShotTarget] the cup is not in range...");
			//find the ideal target!
			double origAngle = cupHeading;
			for(clubI=0; clubI < clubDist.size(); clubI++){
				desDist = clubDist.get(clubI);
				boolean check = true;
				for(int x=clubI+1; x<clubDist.size(); x++){
					if(clubDist.get(x) >= desDist){
						check = false;
						break;
					}
				}
				if(check){
					//so now we chose the club that sends the ball the farthest...
					//find a desirable target...
					boolean[] isGreen = new boolean[TARGET_SEARCH_ARC_LEN];
					boolean[] isGreenOrFair = new boolean[TARGET_SEARCH_ARC_LEN];
					double[] headingsDegs = new double[TARGET_SEARCH_ARC_LEN];
					// Tries one heading per degree from 45 degrees left to 45 degrees right of the
					// cup line, 91 in all. headingsDegs stores these headings in degrees.
					for(int idx=(-TARGET_SEARCH_ARC_LEN/2);idx<(TARGET_SEARCH_ARC_LEN/2+1); idx++){
						double testAngle = cupHeading+idx;
						headingsDegs[idx+(TARGET_SEARCH_ARC_LEN/2)] = testAngle; 
						LatLng testEnd = Tools.getEnd(ball, (float)(testAngle*Math.PI/180.0), (float)desDist);
						GolfRegion.RegionType lie = h.getLie(testEnd, false);
						isGreen[idx+(TARGET_SEARCH_ARC_LEN/2)] = lie.equals(GolfRegion.green);
						isGreenOrFair[idx+(TARGET_SEARCH_ARC_LEN/2)] = lie.equals(GolfRegion.fairway) || lie.equals(GolfRegion.green);
					}
					int currentRange = 0;
					int maxRange = 0;
					int maxStart = -1;
					// Finds the longest unbroken run of green landings. Because the test is a
					// strict >, ties keep the earliest run. maxStart is the run's first index. For
					// example, a run of 11 ending at x=50 starts at 40.
					for(int x=0; x < TARGET_SEARCH_ARC_LEN; x++){
						if(isGreen[x]){
							currentRange++;
							if(currentRange > maxRange){
								maxRange = currentRange;
								maxStart = x-maxRange+1;
							}
						} else {
							//TODO: check right side...?)
							currentRange = 0;
						}
					}
					if(maxRange > 0){
						// Aims at the middle of the run. Indices 40 to 50 average to cupHeading
						// itself.
						cupHeading = (headingsDegs[maxStart] + headingsDegs[maxStart+maxRange -1]) / 2.0;
						break;
					} else {
						maxRange = 0;
						maxStart = -1;
						currentRange = 0;
						//try to find a fairway option
						for(int x=0; x < TARGET_SEARCH_ARC_LEN; x++){
							if(isGreenOrFair[x]){
								currentRange++;
								if(currentRange > maxRange){
									maxRange = currentRange;
									maxStart = x-maxRange+1;
								}
							} else {
								//TODO: check right side...?)
								currentRange = 0;
							}
						}			
						if(maxRange > 0){
							cupHeading = (headingsDegs[maxStart] + headingsDegs[maxStart+maxRange -1]) / 2.0;
							break;
						} else {
							//this club shouldn't be useable due to a complete lack of targets!!!
						}
					}
				}
			}
			// No club had any green or fairway landing in the arc, so the original cup heading and
			// the first club are used.
			if(clubI == clubDist.size()){
				Tools.logD("Couldn't find a suitable target!  WTF kind of hole is this?");
				//restore the original angle
				cupHeading = origAngle;
				//choose the club sending the ball the farthest and call it a day...
				clubI = 0;
			}
		}
			
		if(clubs.size() == 0){
			Tools.logD("No appopriate clubs! (lie is " + lie.name + ")");
			return;
		}
		
		player.setClub(clubs.get(clubI));
		
		heading = cupHeading;
		if(cupInRange){
			if(player.getCurrentClub() instanceof Club.Putter){
				//use putt prediction
				Tools.logD("[ShotTarget] PUTT PREDICTION OVERRIDE!");
				// Aims through the cup at a point 1.0 beyond it, so the solved putt strength
				// carries the ball past the cup rather than stopping short.
				float newHeading = Tools.headingToRads(ball, h.getCup());
				LatLng pinTarg = Tools.getEnd(h.getCup(), newHeading, 1.0f);
				double pPctForce = PuttPrediction.solveHitPct(h, player, ball, pinTarg, 0.05);
				updatePutt(h, pPctForce, h.getCup());
			} else {
				update(h, h.getCup(), 0.0, 0.0, true);
			}
			Tools.logD("[ShotTarget] reduced shot power: " + strengthPct);
		} else {
			updateStrength(1.0);
		}
	}
	
	//class that is a wrapper for circles and polygons, calls methods based on the current visualization mode
	public static class VisWrapper{
		public Circle vis;
		public List<Polygon> puttVis;
		public int visMode;
		
		public VisWrapper(Circle vis, List<Polygon> puttVis, int visMode){
			this.vis = vis;
			this.puttVis = puttVis;
			this.visMode = visMode;
		}
		
		public boolean isNull(){
			if(visMode == MODE_PUTTING){
				return puttVis.isEmpty();
			} else {
				return vis == null;
			}
		}
		
		public void setFillColor(int color){
			if(visMode == MODE_PUTTING){
				for(Polygon poly : puttVis){
					poly.setFillColor(color);
				}
			} else {
				vis.setFillColor(color);
			}
		}
		
		//warning abstraction leak!!!
		public void setCenter(LatLng newCenter){
			if(visMode == MODE_PUTTING){
				//we can't set a single center for putting mode!!
				Tools.logD("Shouldn't be calling vis.setCenter while putting!!!");
			}
		}
	}
	
	//provides a thread to pulsate a shot target if the user is dragging it around
	public static class PulseThread extends AsyncTask<Void,Void,Void> {

		//interval of time between each call to update the visual
		public static final int PULSATE_INTERVAL = 33;
		
		/**
		 * Alpha swings between 60 and 180 in steps of 2 every 33 ms. That is 60 steps, about two
		 * seconds, each way.
		 */
		public static final int PULSATE_MIN = 60;
		public static final int PULSATE_MAX = 180;
		public static final int PULSATE_STEP = 2;
		
		private int pulseDir;
		private int curAlpha;
		private ShotTarget st;
		private Activity ctxt;
		private GoogleMap map;
		
		public PulseThread(ShotTarget st, Activity ctxt, GoogleMap map){
			this.st = st;
			this.ctxt = ctxt;
			this.map = map;
			pulseDir = 1;
			curAlpha = PULSATE_MIN;
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			while(st.isPulsating()){
				// The loop ends itself once nothing is drawn, so a stale pulse cannot keep
				// running.
				if(st.getVis().isNull()){
					st.setPulsating(false);
					break;
				}
				//only update vis if it exists
				final int newColor = Color.argb(curAlpha,
						Color.red(ShotTarget.TARGET_COLOR),
						Color.green(ShotTarget.TARGET_COLOR),
						Color.blue(ShotTarget.TARGET_COLOR));
				ctxt.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						// Rechecked on the UI thread because the visualization may be removed
						// between posting and running. Map shapes must only be changed on the UI
						// thread.
						if(!st.getVis().isNull()){
							st.getVis().setFillColor(newColor);
						}
					}
				});

				curAlpha = curAlpha + pulseDir * PULSATE_STEP;
				if(curAlpha <= PULSATE_MIN){
					curAlpha = PULSATE_MIN;
					pulseDir = -pulseDir;
				} else if (curAlpha >= PULSATE_MAX){
					curAlpha = PULSATE_MAX;
					pulseDir = -pulseDir;
				}
				//sleep (this is why we keep this off the UI thread!)
				try{
					Thread.sleep(PULSATE_INTERVAL);
				} catch(InterruptedException e){
					// An interrupt does not stop the loop. Only clearing the pulsating flag does.
					Tools.logD("pulsate thread can't sleep?");
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Rounds targDist to tenths and inserts the point by hand. For example, 123.46 becomes 1235
	 * and then "123.5". A value of 0.3 becomes "3", is padded to "03", and gives "0.3".
	 */
	public String getDistTrunc(){
		String den = "" + (int)Math.round(targDist*10);
		if(den.length() == 1){
			den = "0"+den;
		}
		return den.substring(0, den.length()-1) + "." + den.substring(den.length()-1,den.length());
	}

	public static String getStrTrunc(double strengthPct, boolean includeDec){
		// With includeDec, 0.8765 becomes 877 and then "87.7". Without it, the same value gives
		// "88".
		String ret = "" + (int)Math.round((strengthPct*(includeDec ? 1000 : 100)));
		if(includeDec){
			ret = ret.substring(0, ret.length()-1)+"."+(ret.substring(ret.length()-1,ret.length()));
		}
		return ret;
	}
	
	public String getStrTrunc(boolean includeDecimal){
		return getStrTrunc(strengthPct, includeDecimal);
	}
	
	private List<List<LatLng>> getPuttingVisCoords(LatLng puttTarg, float heading){
		List<List<LatLng>> out = new ArrayList<List<LatLng>>();
		// Four triangular wedges sit at 90 degree steps, starting 45 degrees off the camera
		// bearing. Each has its tip 0.57 from the target and two far corners 0.6 beyond the tip,
		// spread 0.785 rad evenly either side.
		float rHead = (heading+45)*(float)(Math.PI/180);
		for(int q=0; q<4; q++){
			out.add(new ArrayList<LatLng>());
			out.get(q).add(Tools.getEnd(puttTarg, rHead, PUTT_TARG_START_RADIUS));
			out.get(q).add(Tools.getEnd(out.get(q).get(0), rHead - PUTT_TARG_WEDGE_RAD/2, PUTT_TARG_WEDGE_LEN));
			out.get(q).add(Tools.getEnd(out.get(q).get(0), rHead + PUTT_TARG_WEDGE_RAD/2, PUTT_TARG_WEDGE_LEN));
			//advance!
			rHead = rHead + (float)Math.PI/2.0f;
		}
		return out;
	}

	//call this to stick the visualization of the target on the map (only drawn in putting mode)
	public void draw(GoogleMap map){
		if(visMode != MODE_NOT_PUTTING){
			//putting mode!
			if(puttVis.size() == 0){
				List<List<LatLng>> coords = getPuttingVisCoords(targ, map.getCameraPosition().bearing);
				for(List<LatLng> wedge : coords){
					PolygonOptions options = new PolygonOptions();
					for(LatLng p : wedge){
						options = options.add(p);
					}
					// The stroke is fully transparent and the zIndex keeps the wedges above other
					// map shapes.
					options = options.fillColor(TARGET_COLOR).strokeColor(Color.argb(0, 0, 0, 0)).zIndex(100);
					puttVis.add(map.addPolygon(options));
				}
			} else {
				//puttVis already exists
				updateVisPos(map.getCameraPosition().bearing);
			}
		}
	}
	
	public void updateVisPos(float bearing){
		if(visMode == MODE_NOT_PUTTING){
			vis.setCenter(targ);
			vis.setRadius(Tools.yards2meters(getTargetRadius()));
		} else {
			//reset the positions of all the wedges...
			List<List<LatLng>> puttVisCoords = getPuttingVisCoords(targ, bearing);
			// Assumes draw has already created exactly four wedges. In the other mode, vis must be
			// non-null.
			for(int q=0; q<4; q++){
				puttVis.get(q).setPoints(puttVisCoords.get(q));
			}
		}
	}
	
	public void undraw(){
		// The polygons are removed from the map but left in the list. setVisMode clears the list
		// afterwards.
		if(visMode != MODE_NOT_PUTTING){
			if(!puttVis.isEmpty()){
				for(Polygon wedge : puttVis){
					wedge.remove();
				}
			} else {
				Tools.logD("tried to remove a null putting visualization???");
			}
		}
	}
	
	public void nullifyVisualization(){
		vis = null;
		puttVis.clear();
	}
	
	public String getDescription(){
		return "Shot Setup\n" + player.getCurrentClub().getName() + " @ " + getStrTrunc(false) + "%\n"
		+ getDistTrunc() +" Yards";
	}
	
}
