/*
 * Detects golf shot achievements that earn XP by passing each shot's state (par, stroke count, lie
 * region, club, ball and cup positions) to a fixed list of shared static detectors. Callers invoke
 * updateState after each position change, notifyHoleComplete at hole end and updateClubSelection
 * when the club changes. Many detectors only set flags during updates and pay out when the
 * hole-complete call reads those flags, so the order of calls matters and state carries over
 * between holes. Rewards go through GameSave.xpReward, and each non-null message it returns is
 * collected for the caller.
 */
package com.jalledor.golfgamealpha.utility;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Club;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for, and implementations of, the XP system's state detection
 */
public abstract class XPStateModel {

	public static FIR_Model modelFIR = new XPStateModel.FIR_Model();
	public static GIR_Model modelGIR = new XPStateModel.GIR_Model();
	public static GUR_Model modelGUR = new XPStateModel.GUR_Model();
	public static LongPutt_Model modelLongPutt = new XPStateModel.LongPutt_Model();
	public static ChipIn_Model modelChipIn = new XPStateModel.ChipIn_Model();
	public static Holeout_Model modelHoleout = new XPStateModel.Holeout_Model();
	public static HitFlagstick_Model modelHitFlagstick = new XPStateModel.HitFlagstick_Model();
	public static CloseApproach_Model modelCloseApproach = new XPStateModel.CloseApproach_Model();
	public static LongDrive_Model modelLongDrive = new XPStateModel.LongDrive_Model();
	
	/**
	 * Evaluation order, and so the order of returned messages, follows the insertion order in the
	 * static block below; all nine singletons are added.
	 */
	public static List<XPStateModel> models = new ArrayList<XPStateModel>();
	
	static {
		models.add(modelFIR);
		models.add(modelGIR);
		models.add(modelGUR);
		models.add(modelLongPutt);
		models.add(modelChipIn);
		models.add(modelHoleout);
		models.add(modelHitFlagstick);
		models.add(modelCloseApproach);
		models.add(modelLongDrive);
	}
	
	
	protected int curPar;
	protected int laying;
	/**
	 * Distance from the previous ball position to the current one; it is reset to 0 when laying is
	 * 0 and left unchanged if no previous position is known.
	 */
	protected double lastShotDist;
	protected GolfRegion.RegionType reg;
	protected Club club;
	protected LatLng ballPos, cupPos;
	
	protected String name;
	private int reward;
	
	
	public XPStateModel(String name, int reward) {
		this.name = name;
		this.reward = reward;
		this.ballPos = null;
	}
	
	/**
	 * lastShotDist must be computed before ballPos is overwritten, because it uses the previous
	 * position: for example, prior position A, new position B 250 away and laying 1 give
	 * lastShotDist 250.
	 */
	public boolean update(int par, int laying, GolfRegion.RegionType reg, Club club, LatLng bPos, LatLng cPos) {
		
		curPar = par;
		this.laying = laying;
		if(this.laying == 0)
			lastShotDist = 0;
		else if(ballPos != null)
			lastShotDist = Tools.distanceTo(ballPos, bPos);
		this.reg = reg;
		this.club = club;
		ballPos = bPos;
		cupPos = cPos;
		
		return onUpdate();
	}
	
	public void updateClub(Club club) {
		this.club = club;
	}
	
	public String giveReward(GameSave gs) {
		return gs.xpReward(name, reward);
	}
		
	protected abstract boolean onUpdate();
	
	
	public static List<String> updateState(GameSave gs, int par, int laying, GolfRegion.RegionType reg, Club club, LatLng bPos, LatLng cPos) {
		
		return updateState(gs, par, laying, reg, club, bPos, cPos, true);
	}
	
	/**
	 * Every model is updated even when rewardAllowed is false, so the state it tracks stays
	 * current; only the payout is suppressed.
	 */
	public static List<String> updateState(GameSave gs, int par, int laying, GolfRegion.RegionType reg, Club club, LatLng bPos, LatLng cPos, boolean rewardAllowed) {
		List<String> messages = new ArrayList<String>();
		for(XPStateModel model : models) {
			if(model.update(par, laying, reg, club, bPos, cPos) && rewardAllowed) {
				String msg = model.giveReward(gs);
				if(msg != null)
					messages.add(msg);
			}
		}
		
		return messages;
	}
	
	
	public static List<String> notifyHoleComplete(GameSave gs) {
		List<String> messages = new ArrayList<String>();
		
		for(XPStateModel model : models) {
			if(model.onHoleComplete()) {
				String msg = model.giveReward(gs);
				if(msg != null)
					messages.add(msg);
			}
		}
		
		return messages;
	}
	

	public static void updateClubSelection(Club club) {

		for(XPStateModel model : models)
			model.updateClub(club);		
	}
	
	public static void notifyRoundStart() {	
		for(XPStateModel model : models)
			model.onRoundStart();
	}
	
	/**
	 * By default a model gives nothing at hole end; the detectors that pay out only when the ball
	 * is holed override this.
	 */
	protected boolean onHoleComplete() {
		return false;
	}
	
	protected void onRoundStart() {
		
	}
	
	
	public static class FIR_Model extends XPStateModel {

		public FIR_Model() {
			super("Fairway in regulation", 1);
		}

		@Override
		public boolean onUpdate() {
			// Requires a hole longer than par 3, the first stroke taken and a fairway lie: par 4,
			// laying 1, fairway gives true.
			return ((curPar > 3) && (laying == 1) && (reg.equals(GolfRegion.fairway)));
		}
	}
	
	
	public static class GIR_Model extends XPStateModel {

		protected GolfRegion.RegionType lastReg;
		
		public GIR_Model() {
			super("Green in regulation", 1);
			lastReg = GolfRegion.rough;
		}

		@Override
		public boolean onUpdate() {
			// Rewards only the transition onto the green with par minus 2 strokes taken; lastReg
			// stops repeated rewards while the ball stays on the green. Par 4 with laying 2 gives
			// 4-2=2.
			boolean b = (reg.equals(GolfRegion.green)) && !lastReg.equals(GolfRegion.green) && 
					((curPar - laying) == 2);
			lastReg = reg;
			return b;
		}
		
		@Override
		public boolean onHoleComplete() {		
			// Holing out from off the green also counts when the last update was one stroke ahead
			// of regulation: par 5 with laying 2 off the green gives 5-2=3.
			return (!lastReg.equals(GolfRegion.green) && ((curPar - laying) == 3));
		}
	}
	
	
	public static class GUR_Model extends XPStateModel {

		public GUR_Model() {
			super("Green under regulation", 3);
		}

		@Override
		public boolean onUpdate() {
			Tools.logW("GUR update, laying = " + laying);
			// True on the green with fewer strokes than regulation: par 5 with laying 2 gives 3,
			// which is greater than 2.
			return (reg.equals(GolfRegion.green)) && ((curPar - laying) > 2);
		}
	
		@Override
		public boolean onHoleComplete() {
			Tools.logW("GUR onHoleComplete " + curPar + "/" + laying);
			// Par 5 holed when the last update showed laying 1 gives 4, which is greater than 3.
			return (curPar - laying > 3);
		}
	}
	
	public static class LongPutt_Model extends XPStateModel {

		boolean rewardIfHoled;
		
		public LongPutt_Model() {
			super("Long putt", 2);
			rewardIfHoled = false;
		}

		@Override
		public boolean onUpdate() {
			if(club instanceof Club.Putter) {
				double dist = Tools.distanceTo(ballPos, cupPos);
				// dist*3 >= 30 holds when dist is at least 10 in the units distanceTo returns.
				rewardIfHoled = ((dist * 3.0) >= 30.0);
			}
			else
				rewardIfHoled = false;
			
			// Never rewards here; the flag is paid out by onHoleComplete.
			return false;
		}
		
		@Override
		public void updateClub(Club club) {
			super.updateClub(club);
			if(ballPos != null)
				onUpdate();
		}
		
		@Override
		public boolean onHoleComplete() {		
			return rewardIfHoled;
		}
	}


	public static class ChipIn_Model extends XPStateModel {

		boolean rewardIfHoled;
		
		public ChipIn_Model() {
			super("Chip-in", 2);
			rewardIfHoled = false;
		}

		@Override
		public boolean onUpdate() {
			// Eligible only for a non-putter shot from off the green within 40 of the cup.
			if(!(club instanceof Club.Putter) && !GolfRegion.green.equals(reg)) {
				rewardIfHoled = (Tools.distanceTo(ballPos, cupPos) < 40.0); 
			}
			else
				rewardIfHoled = false;
			return false;
		}
		
		@Override
		public void updateClub(Club club) {
			super.updateClub(club);
			if(ballPos != null)
				onUpdate();
		}
		@Override
		public boolean onHoleComplete() {		
			return rewardIfHoled;
		}
	}
	
	
	public static class Holeout_Model extends XPStateModel {

		boolean rewardIfHoled;
		
		public Holeout_Model() {
			super("Holeout", 5);
			rewardIfHoled = false;
		}

		@Override
		public boolean onUpdate() {
			if(!(club instanceof Club.Putter)) {
				// Eligible for any non-putter shot from 40 or more away, on or off the green.
				rewardIfHoled = (Tools.distanceTo(ballPos, cupPos) >= 40.0);
			}
			else {
				rewardIfHoled = false;
			}
			return false;
		}
		
		@Override
		public void updateClub(Club club) {
			super.updateClub(club);
			if(ballPos != null)
				onUpdate();
		}
		
		@Override
		public boolean onHoleComplete() {		
			return rewardIfHoled;
		}
	}
	
	
	public static class HitFlagstick_Model extends XPStateModel {

		private boolean lastShotHit, applicable;
		
		public HitFlagstick_Model() {
			super("Hit the pin", 3);
			lastShotHit = false;
			applicable = false;
		}
		
		/**
		 * Set from outside when the flagstick is struck; the flag is consumed by the next update
		 * or hole completion.
		 */
		public void hitIt() {
			lastShotHit = true;
		}
		
		@Override
		public boolean onUpdate() {
			// b uses the applicability stored by the previous update before it is recomputed, so
			// the 30 minimum applies to where the shot was played from.
			boolean b = lastShotHit && applicable;
			applicable = (Tools.distanceTo(ballPos, cupPos) >= 30.0);
			lastShotHit = false;

			return b;
		}
		
		@Override
		public boolean onHoleComplete() {
			// Resets both flags so nothing carries into the next hole.
			boolean b = lastShotHit && applicable;
			lastShotHit = false;
			applicable = false;
			return b;
		}
	}
	
	
	public static class CloseApproach_Model extends XPStateModel {

		private double lastDistYds;
		
		public CloseApproach_Model() {
			super("Close approach", 2);
			lastDistYds = 0.0;		
		}

		@Override
		public boolean onUpdate() {
			double dist = Tools.distanceTo(ballPos, cupPos);
			
			// Rewards moving from 100 or more to under 2 in one shot: 120 followed by 1.5 gives
			// true.
			boolean b = ((lastDistYds >= 100.0) && (dist < 2.0));
			
			lastDistYds = dist;
			return b;
		}
		
		@Override
		public boolean onHoleComplete() {
			// Holing out from 100 or more counts too; the reset to 0 keeps the next hole's first
			// update from matching.
			boolean b = (lastDistYds >= 100.0);
			lastDistYds = 0.0;
			return b;
		}
	}
	
	public static class LongDrive_Model extends XPStateModel {

		public LongDrive_Model() {
			super("Long Drive", 1);
		}

		@Override
		public boolean onUpdate() {
			// First stroke travelling more than 300 and finishing on the fairway or green;
			// lastShotDist is measured from the position stored at laying 0.
			return ((laying == 1) && (lastShotDist > 300.0) && 
					(reg.equals(GolfRegion.fairway) || reg.equals(GolfRegion.green) ));
		}
		
	}
	
}
