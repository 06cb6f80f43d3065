/*
 * Picks sound effects for ball impacts and schedules them against game time. A spawner maps a
 * terrain hit or an obstruction hit to a BallSoundEffect, which carries a sound code, a volume, a
 * time stamp and an optional piggyback callback. BallSoundTrack keeps effects sorted by stamp,
 * with a cursor on the next unplayed one. notifyCurTime moves that cursor forward and plays each
 * effect as it is passed. Playing an effect goes through the SoundManager singleton, then runs the
 * callback, which can mark a flagstick hit or vibrate the device.
 */
package com.jalledor.golfgamealpha.environment;

import android.os.Vibrator;

import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.obstructions.Flagstick;
import com.jalledor.golfgamealpha.obstructions.Obstruction;
import com.jalledor.golfgamealpha.obstructions.Tree;
import com.jalledor.golfgamealpha.utility.XPStateModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This interface looks up the sound effects that go with a ball hitting
 * terrain or an obstruction.
 * 
 * A BallSoundTrack keeps BallSoundEffects ordered by their time stamps and
 * plays each one once the current time given to it reaches that stamp.
 */

public interface BallSoundSpawner {

	/* here is a collection of methods that client classes can call
	 * to receive sound effects per some ball impact event */
	
	public BallSoundEffect getTerrainImpact(GolfRegion.RegionType terrain, Physics.Vector inVelMPS, Physics.Vector surfaceNormalV);
	public BallSoundEffect getObstructionImpact(Obstruction.Collision impact);
	
	public class BallSoundEffect {
		
		protected String fxCode;
		protected double vol;
		protected double timeS;
		
		protected PiggybackFXCallback piggyCB = null;
		
		public BallSoundEffect (String fxCode, double vol) {
			this.fxCode = fxCode;
			this.vol = vol;
			// Stays -1 until setTime is called; BallSoundTrack.add always stamps the effect before
			// inserting it.
			this.timeS = -1D;
		}
		
		public void setTime (double timeS) {
			this.timeS = timeS;
		}
		
		public double getTime () {
			return timeS;
		}
		
		public void play () {
			// With no SoundManager instance this returns early, so the piggyback callback does not
			// run either.
			if (SoundManager.getInst() == null) return;
			SoundManager.getInst().play(fxCode, (float)vol, (float)vol, 1, 0, 1F);
			
			if (piggyCB != null) piggyCB.onPlayFX();
		}
		
		public void setPiggybackCallback (PiggybackFXCallback piggyCB) {
			this.piggyCB = piggyCB;
		}
		
		public String toString () {
			return "time: " + timeS + ", fxCode: " + fxCode + ", vol: " + vol;
		}
		
	}
	
	/**
	 * Carries only a callback: play is overridden, so the empty code and zero volume never reach
	 * SoundManager.
	 */
	public static class BallSoundEffect_PiggyCBOnly extends BallSoundEffect {
		
		public BallSoundEffect_PiggyCBOnly () {
			super("", 0D);
		}
		
		public void play () {
			if (piggyCB != null) piggyCB.onPlayFX();
		}
		
		public static BallSoundEffect_PiggyCBOnly get (PiggybackFXCallback cb) {
			BallSoundEffect_PiggyCBOnly s = new BallSoundEffect_PiggyCBOnly();
			s.setPiggybackCallback(cb);
			return s;
		}
		
		
	}
	
	public static interface PiggybackFXCallback {
		
		public void onPlayFX ();
		
	}
	
	public static class PiggybackFlagstickHitAction implements PiggybackFXCallback {

		public void onPlayFX() {
			XPStateModel.modelHitFlagstick.hitIt();
		}
		
	}
	
	public static class PiggybackVibratorAction implements PiggybackFXCallback {

		private Vibrator vibe;
		private int vibeTimeMillis;
		
		public PiggybackVibratorAction (Vibrator vibe, int vibeTimeMs) {
			this.vibe = vibe;
			this.vibeTimeMillis = vibeTimeMs;
		}
		
		public void onPlayFX() {
			vibe.vibrate(vibeTimeMillis);
		}
		
	}
	
	public static class BallSoundTrack {
		
		private List<BallSoundEffect> sounds;
		private int curIdx;
		private BallSoundEffect curSound;
		
		public BallSoundTrack () {
			sounds = new ArrayList<BallSoundEffect>();
			rewind();
		}
		
		public void clear () {
			sounds.clear();
			rewind();
		}
		
		public void rewind () {
			curIdx = 0;
			if (sounds.isEmpty()) curSound = null;
			else curSound = sounds.get(0);
		}
		
		/**
		 * Needs curSound to be non-null; notifyCurTime checks this before each call.
		 */
		public void playNext () {
			Tools.logD("Playing sound fx @ idx " + curIdx);
			curSound.play();
			
			++curIdx;
			if (curIdx >= sounds.size()) curSound = null;
			else curSound = sounds.get(curIdx);
		}
		
		public void add (double timeS, BallSoundEffect s) {
			/* go backwards until an earlier one has a time stamp in the 
			 * past (timeS) is found and get that index */
			s.setTime(timeS);
			final int idx;
			if (sounds.isEmpty()) {
				idx = 0;
				curSound = s;
			} else {
				// Scans back from the end past every stamp later than timeS, so the new effect
				// goes after any with an equal stamp; stamps 1,2,3 plus a new 2 gives index 2, and
				// a new 0.5 runs i down to 0.
				int i = sounds.size();
				while (sounds.get(i-1).getTime() > timeS) {
					--i;
					if (i == 0) break;
				}
				idx = i;
			}
			sounds.add(idx, s);
			if (idx < curIdx) {
				// Its stamp is already behind the effects played so far, so it plays now and the
				// current effect keeps its place.
				++curIdx;
				s.play();
			} else if (idx == curIdx) {
				curSound = s;
			}
		}
		
		public void notifyCurTime (double timeS) {
			// Plays every effect whose stamp is at or before timeS, in order; with stamps 1,2,3
			// and time 2.5, two effects play.
			while (curSound != null && timeS >= curSound.getTime()) {
				playNext();
			}
		}
		
		public String toString () {
			String s = "BallSoundTrack\n-------------------------------\n";
			for (BallSoundEffect sfx : sounds) {
				s += sfx.toString() + "\n";
			}
			return s;
		}
	}
	
	public static class NominalBSS implements BallSoundSpawner {
		
		public static final Map<GolfRegion.RegionType,String> terrainFxMap;
		static {
			terrainFxMap = new HashMap<GolfRegion.RegionType,String>();
			terrainFxMap.put(GolfRegion.fairway, "hit_green");
			terrainFxMap.put(GolfRegion.green, "hit_green");
			terrainFxMap.put(GolfRegion.teebox, "hit_green");
			terrainFxMap.put(GolfRegion.rough, "hit_rough");
			terrainFxMap.put(GolfRegion.ob, "ob_sound");
			terrainFxMap.put(GolfRegion.bunker, "hit_sand");
			terrainFxMap.put(GolfRegion.water, "hit_water");
			terrainFxMap.put(GolfRegion.asphalt,"putt");
		}
		
		public static final Map<String,Double> terrainFxVolMap;
		static {
			terrainFxVolMap = new HashMap<String,Double>();
			terrainFxVolMap.put("ob_sound", 0.4D);
		}
		
		private double MPS_FOR_MAX_VOL = 20D;

		@Override
		public BallSoundEffect getTerrainImpact(GolfRegion.RegionType terrain, Physics.Vector inVel, Physics.Vector normalV) {
			// An unmapped terrain gives a null code, which also finds no volume override, so its
			// scale stays 1.
			String fxCode = terrainFxMap.get(terrain);
			double inVelPerp = normalV.normalizeGet().scalarMult(inVel.magnitude()).dot(inVel.negate());
			Double oVolD = terrainFxVolMap.get(fxCode);
			double oVol = (oVolD != null) ? oVolD : 1.0D;
			// Starts at 0.25 and rises to full volume at MPS_FOR_MAX_VOL; 10 gives
			// 0.25+0.375=0.625, and ob_sound is then scaled by 0.4.
			double vol = Math.min(0.25+0.75*(inVelPerp/MPS_FOR_MAX_VOL),1D)*oVol;
			return new BallSoundEffect(fxCode,vol);
		}

		@Override
		public BallSoundEffect getObstructionImpact(Obstruction.Collision impact) {
			BallSoundEffect fx = null;
			if (impact.getBaseObstruction() instanceof Tree.Canopy) {
				fx = new BallSoundEffect("hit_tree_branches", 1D);
			} else if (impact.getBaseObstruction() instanceof Tree.Trunk) {
				fx = new BallSoundEffect("hit_tree_trunk", 1D);
			}  else if (impact.getBaseObstruction() instanceof Flagstick) {
				fx = new BallSoundEffect("hit_flagstick", 1D);
				// Playing this effect also records the flagstick hit.
				fx.setPiggybackCallback(new PiggybackFlagstickHitAction());
			} else {
				// Any obstruction other than canopy, trunk or flagstick falls back to this code.
				fx = new BallSoundEffect("hit_water", 1D);
			}
			return fx;
		}
		
	}
	
}
