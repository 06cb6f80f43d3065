package com.jalledor.golfgamealpha;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Physics.BallFlightCurve;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.environment.SoundManager;
import com.jalledor.golfgamealpha.environment.WindGenerator;
import com.jalledor.golfgamealpha.utility.CustomExceptions;
import com.jalledor.golfgamealpha.utility.PiecewiseFunction;
import com.jalledor.golfgamealpha.utility.PlayerAttr;
import com.jalledor.golfgamealpha.utility.PuttPrediction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The golfer: a bag of clubs with one of them in hand, the strength and accuracy modifiers that
 * come from the player's attributes, and the conversion of a swing into a ball flight.
 *
 * Distances (yards) are the clubs' own predictions (Club.distancePrediction, a table of simulated
 * carries by hit fraction) times three factors: the strength modifier, the lie's distance dampner
 * and, for an off-centre strike, the ratio of the struck to the centred full-swing carry.
 * getStrengthPct divides those factors out again and looks the table up backwards, so the two are
 * inverses. A real swing is flown at the ball speed whose table carry is that distance, which
 * makes a centred swing land where distance() said it would.
 */
public class Player {

	/**
	 * Integration step for every flight, the same step the clubs' prediction tables use, so a
	 * flight and the table agree on the carry.
	 */
	private static final double FLIGHT_TIME_STEP = 0.05;

	//modifiers at rank 0 and at the maximum rank; rank 50 plays the clubs as they are
	private static final double STRENGTH_MOD_MIN = 0.9, STRENGTH_MOD_MAX = 1.1;
	private static final double ACCURACY_MOD_MIN = 0.8, ACCURACY_MOD_MAX = 1.2;

	private ArrayList<Club> clubs;
	private volatile int curClubIdx;
	private double strengthMod; //multiplies the carry of every club but the putter
	private double accuracyMod; //divides the heading error of every swing
	private List<ClubChangeObserver> clubChangeObservers;

	/**
	 * A player with the standard bag, the driver in hand and the nominal modifiers (1, 1).
	 */
	public Player(){
		clubs = getBasicClubs();
		curClubIdx = 0;
		strengthMod = 1.0;
		accuracyMod = 1.0;
		clubChangeObservers = new ArrayList<ClubChangeObserver>();
	}

	/**
	 * Also makes sure the sound pool the clubs play their hit sounds through is loaded.
	 */
	public Player(Context c){
		this();
		SoundManager.ensureInit(c);
	}

	/**
	 * The standard bag, longest club first: DRV, 3W, 3H, 5H, 4I-9I, PW, SW, LW, putter.
	 */
	public static ArrayList<Club> getBasicClubs(){
		ArrayList<Club> bag = new ArrayList<Club>();
		bag.add(Club.STANDARD_DRIVER());
		bag.add(Club.STANDARD_3WOOD());
		bag.add(Club.STANDARD_3HYB());
		bag.add(Club.STANDARD_5HYB());
		bag.add(Club.STANDARD_4IRON());
		bag.add(Club.STANDARD_5IRON());
		bag.add(Club.STANDARD_6IRON());
		bag.add(Club.STANDARD_7IRON());
		bag.add(Club.STANDARD_8IRON());
		bag.add(Club.STANDARD_9IRON());
		bag.add(Club.STANDARD_PW());
		bag.add(Club.STANDARD_SW());
		bag.add(Club.STANDARD_LW());
		bag.add(Club.STANDARD_PUTTER());
		return bag;
	}

	//=== attributes

	/**
	 * Ranks run from 0 to PlayerAttr.DEFAULT_MAX_RANK. Strength scales carries from 90% (rank 0)
	 * to 110% (max rank); accuracy divides heading errors by 0.8 to 1.2. Rank 50 is nominal.
	 */
	public void updateAttributes(int strengthRank, int accuracyRank){
		forceSetMods(rankToMod(strengthRank, STRENGTH_MOD_MIN, STRENGTH_MOD_MAX),
				rankToMod(accuracyRank, ACCURACY_MOD_MIN, ACCURACY_MOD_MAX));
	}

	public void forceSetMods(double strengthMod, double accuracyMod){
		this.strengthMod = strengthMod;
		this.accuracyMod = accuracyMod;
		Tools.logD("[Player] strength mod = " + strengthMod + ", accuracy mod = " + accuracyMod);
	}

	private static double rankToMod(int rank, double modAtZero, double modAtMax){
		double frac = (double)rank / PlayerAttr.DEFAULT_MAX_RANK;
		frac = Math.max(0.0, Math.min(1.0, frac));
		return modAtZero + (modAtMax - modAtZero) * frac;
	}

	//=== the bag

	//in bag order, which is the club selector's order
	public ArrayList<String> getClubNames(){
		ArrayList<String> names = new ArrayList<String>();
		for(Club c : clubs){
			names.add(c.getName());
		}
		return names;
	}

	public Club getCurrentClub(){
		return clubs.get(curClubIdx);
	}

	public int getCurrentClubIdx(){
		return curClubIdx;
	}

	public void setClub(int clubIdx){
		if(clubIdx < 0 || clubIdx >= clubs.size()){
			Tools.logD("[Player] no club at index " + clubIdx);
			return;
		}
		curClubIdx = clubIdx;
		notifyClubChange();
	}

	/**
	 * Takes a club out of this bag, matched by identity and otherwise by name.
	 */
	public void setClub(Club club){
		int idx = clubs.indexOf(club);
		for(int i = 0; idx < 0 && club != null && i < clubs.size(); i++){
			if(clubs.get(i).getName().equals(club.getName())){
				idx = i;
			}
		}
		if(idx < 0){
			Tools.logD("[Player] club " + club + " is not in the bag");
			return;
		}
		setClub(idx);
	}

	public void registerClubChangeObserver(ClubChangeObserver observer){
		if(!clubChangeObservers.contains(observer)){
			clubChangeObservers.add(observer);
		}
	}

	public boolean isClubChangeObserverRegistered(ClubChangeObserver observer){
		return clubChangeObservers.contains(observer);
	}

	private void notifyClubChange(){
		Club current = getCurrentClub();
		for(ClubChangeObserver o : new ArrayList<ClubChangeObserver>(clubChangeObservers)){
			o.notifyClubChange(current);
		}
	}

	/**
	 * The clubs that can be played from the lie, longest first (ShotTarget.chooseTarget relies on
	 * that order). The sort is stable, so clubs of equal reach keep their bag order.
	 */
	public ArrayList<Club> appropriateClubs(final GolfRegion.RegionType lie){
		ArrayList<Club> out = new ArrayList<Club>();
		for(Club c : clubs){
			if(c.isAppropriate(lie)){
				out.add(c);
			}
		}
		Collections.sort(out, new Comparator<Club>(){
			@Override
			public int compare(Club a, Club b){
				return Double.compare(distance(b, lie), distance(a, lie));
			}
		});
		return out;
	}

	//=== distances (yards)

	//full, centred swing
	public double distance(Club club, GolfRegion.RegionType lie){
		return distance(club, lie, 1.0, 0.0, 0.0);
	}

	/**
	 * Expected carry in yards (roll distance for the putter) of a swing of the given strength,
	 * using the average dampner of the lie.
	 */
	public double distance(Club club, GolfRegion.RegionType lie, double pct, double horizontalStrike, double verticalStrike){
		return club.distancePrediction(pct) * distanceScale(club, lie, horizontalStrike, verticalStrike);
	}

	/**
	 * The inverse of distance: the swing strength that sends the ball distYds with this strike.
	 * A lie the club gets nothing out of answers a full swing.
	 */
	public double getStrengthPct(Club club, GolfRegion.RegionType lie, double distYds, double horizontalStrike, double verticalStrike){
		double scale = distanceScale(club, lie, horizontalStrike, verticalStrike);
		if(!(scale > 0.0)){
			return 1.0;
		}
		return club.backwardsDistancePrediction(distYds / scale);
	}

	//current club, full and centred
	public double getTargetDistance(GolfRegion.RegionType lie){
		return getTargetDistance(lie, 1.0);
	}

	public double getTargetDistance(GolfRegion.RegionType lie, double pct){
		return distance(getCurrentClub(), lie, pct, 0.0, 0.0);
	}

	/**
	 * How far out a target must be before it is worth aiming at: Club.MIN_HIT_PCT_FOR_NEW_TARG of
	 * the current club's full reach from the lie, e.g. about 2.7 yards for a driver off the tee.
	 * (The table itself is not used down there: below its first entry it extrapolates, and a 1%
	 * swing would come out at less than nothing.)
	 */
	public double getMinDistForNewTarg(GolfRegion.RegionType lie){
		return Club.MIN_HIT_PCT_FOR_NEW_TARG * getTargetDistance(lie);
	}

	private double distanceScale(Club club, GolfRegion.RegionType lie, double horizontalStrike, double verticalStrike){
		return getStrengthMod(club) * getDistDampner(club, lie, true) * getStrikeFactor(club, horizontalStrike, verticalStrike);
	}

	//the putter's reach is the roll, which strength does not change
	private double getStrengthMod(Club club){
		return (club instanceof Club.Putter) ? 1.0 : strengthMod;
	}

	//a null lie (a simulation with no course) does not dampen
	private static double getDistDampner(Club club, GolfRegion.RegionType lie, boolean average){
		return (lie == null) ? 1.0 : club.getDistDampner(lie, average);
	}

	/**
	 * Carry of a full swing with this strike over the carry of a centred one, both along the
	 * landing direction. The strike points are clamped to the range the shot preview allows.
	 */
	private static double getStrikeFactor(Club club, double horizontalStrike, double verticalStrike){
		if(club instanceof Club.Putter){
			return 1.0;
		}
		double h = Math.max(ShotPreview.MIN_STRIKE_PT, Math.min(ShotPreview.MAX_STRIKE_PT, horizontalStrike));
		double v = Math.max(ShotPreview.MIN_STRIKE_PT, Math.min(ShotPreview.MAX_STRIKE_PT, verticalStrike));
		if(h == 0.0 && v == 0.0){
			return 1.0;
		}
		try{
			double centred = landingDistance(solveFlight(club, 1.0, 0.0, 0.0, 0.0, null));
			double struck = landingDistance(solveFlight(club, 1.0, h, v, 0.0, null));
			if(centred > 0.0 && struck > 0.0){
				return struck / centred;
			}
		}catch(CustomExceptions.NanValues e){
			Tools.logD("[Player] strike factor flight caused NaNs\n" + e.toString());
		}
		return 1.0;
	}

	private static double landingDistance(BallFlightCurve curve){
		curve.workOutLanding(0.0);
		Vector land = curve.data.get(curve.data.size() - 1).pos;
		return Math.sqrt(land.x * land.x + land.y * land.y);
	}

	//=== ball flights (meters, from the origin along +y)

	public BallFlightCurve getFlightCurve(UserSwing swing, GolfRegion.RegionType lie, boolean preview) throws CustomExceptions.NanValues {
		return getFlightCurve(swing, lie, preview, null);
	}

	/**
	 * Solves the flight of a swing with the current club. The carry a centred strike should reach
	 * is worked out as in distance(), with a random dampner for the lie (its average for a
	 * preview), and the club's table turns it back into a ball speed. The strike points set the
	 * launch angle and the sidespin. The launch is turned by the swing's heading offset (the
	 * setup's aim, which centres the curve's landing on +y) less its heading error, which the ball
	 * speed, the club's accuracy, the player's accuracy and any overswing scale. Callers land the
	 * curve with workOutLanding.
	 */
	public BallFlightCurve getFlightCurve(UserSwing swing, GolfRegion.RegionType lie, boolean preview, List<WindGenerator.WindSample> windSamples) throws CustomExceptions.NanValues {
		Club club = getCurrentClub();
		double pct = swing.getForeswingPct();

		double carryYds = club.distancePrediction(pct) * getStrengthMod(club) * getDistDampner(club, lie, preview);
		double speed = club.getHitPctRemapper().remap(club.backwardsDistancePrediction(carryYds));
		//the ball must at least leave the club forwards
		speed = Math.max(speed, Club.MIN_HIT_PCT_FOR_NEW_TARG);

		double ballSpeedMps = club.getNomStartVel().magnitude() * speed;
		double faceRads = swing.getHeadingOffsetRads() - getHeadingErrorRads(swing, club, lie, ballSpeedMps);

		Tools.logD("[Player] " + club.getName() + " swing of " + pct + " -> carry " + carryYds + " yds, speed x" + speed);

		return solveFlight(club, speed, swing.getHorizontalStrikePt(), swing.getVerticalStrikePt(), faceRads,
				fudgeCrossWind(club, windSamples));
	}

	/**
	 * Launches the club's ball at speed times its nominal ball speed and spin. The vertical strike
	 * adds to the launch angle; the horizontal strike adds sidespin about the vertical axis, with
	 * a strike right of centre curving the ball right (+x). faceRads turns velocity and spin
	 * together (counter-clockwise, toward -x).
	 */
	private static BallFlightCurve solveFlight(Club club, double speed, double horizontalStrike, double verticalStrike,
			double faceRads, List<WindGenerator.WindSample> windSamples) throws CustomExceptions.NanValues {
		Vector vel = club.getStartVelFromStrikePt(verticalStrike, faceRads).scalarMult(speed);
		Vector spin = club.getNomAngVel().scalarMult(speed)
				.add(new Vector(0, 0, -club.getSetupSidespin(horizontalStrike, speed)))
				.rotateZ(faceRads);
		BallFlightCurve curve = new BallFlightCurve(club, vel, spin, windSamples);
		curve.solve2(FLIGHT_TIME_STEP);
		return curve;
	}

	/**
	 * Copies the schedule (already turned into the shot's frame, x across and y along) with the
	 * cross-wind scaled by the club's fudge factor.
	 */
	private static List<WindGenerator.WindSample> fudgeCrossWind(Club club, List<WindGenerator.WindSample> windSamples){
		if(windSamples == null || windSamples.isEmpty()){
			return null;
		}
		double mult = club.getCrossWindFudgeMult();
		List<WindGenerator.WindSample> out = new ArrayList<WindGenerator.WindSample>();
		for(WindGenerator.WindSample s : windSamples){
			Vector w = new Vector(s.windMPS.x * mult, s.windMPS.y, s.windMPS.z);
			out.add(new WindGenerator.WindSample(w, s.timeSinceRefMillis));
		}
		return out;
	}

	/**
	 * The swing's heading error in radians, positive to the right. SwingGesture reports 0 to 360
	 * degrees with 0 straight ahead and the meters a signed angle, so it is folded into (-180, 180]
	 * first. A fast ball is forgiven most of it (PiecewiseFunction.getVelToMishitFunc, by ball
	 * speed in m/s); each percent of overswing adds BASE_OVERSWING_PENALTY compounded; the club's
	 * accuracy, its dampner for the lie and the player's accuracy divide it.
	 */
	private double getHeadingErrorRads(UserSwing swing, Club club, GolfRegion.RegionType lie, double ballSpeedMps){
		double degs = swing.getFeedbackHeading() % 360.0;
		if(degs > 180.0){
			degs -= 360.0;
		} else if(degs <= -180.0){
			degs += 360.0;
		}
		double err = degs * (Math.PI / 180.0) * PiecewiseFunction.getVelToMishitFunc().solve(ballSpeedMps);

		double pct = swing.getForeswingPct();
		if(pct > 1.0){
			err *= Math.pow(Club.BASE_OVERSWING_PENALTY, (pct - 1.0) * 100.0);
		}

		double acc = club.getAccuracy() * accuracyMod * ((lie == null) ? 1.0 : club.getAccDampner(lie));
		return err / acc;
	}

	//=== putting (yards per second)

	/**
	 * Start velocity of a putt along +y, turned by the swing's heading error (clockwise for an
	 * error to the right). The caller turns it onto the aiming heading.
	 */
	public Vector getPuttStartVector(UserSwing swing){
		double vel = getPuttStartVel(swing.getForeswingPct());
		double err = getHeadingErrorRads(swing, getCurrentClub(), null, Tools.yards2meters(vel));
		return (new Vector(0, vel, 0)).rotateZEoN(err);
	}

	/**
	 * Start speed of a putt of the given strength, the speed the putter's table was built with:
	 * the remapped strength times Club.PUTT_VELOCITY_CONSTANT.
	 */
	public double getPuttStartVel(double pct){
		return getPutterRemapper().remap(pct) * Club.PUTT_VELOCITY_CONSTANT;
	}

	/**
	 * A first guess at the strength that rolls the ball from start to target, from the friction
	 * along the way (PuttPrediction.predictStartVel2), ignoring slope. This is the inverse of
	 * getPuttStartVel.
	 */
	public double getStrengthPctForPutt(Hole h, LatLng start, LatLng target){
		if(!(Tools.distanceToM(start, target) > 0.0)){
			return Club.MIN_HIT_PCT_FOR_NEW_TARG;
		}
		double velYds = Tools.meters2yards(PuttPrediction.predictStartVel2(h, start, target));
		double pct = getPutterRemapper().inverse(velYds / Club.PUTT_VELOCITY_CONSTANT);
		if(Double.isNaN(pct)){
			return Club.MIN_HIT_PCT_FOR_NEW_TARG;
		}
		return pct;
	}

	//the club in hand if it is a putter, otherwise the bag's putter
	private Remapper getPutterRemapper(){
		Club putter = getCurrentClub();
		for(int i = 0; !(putter instanceof Club.Putter) && i < clubs.size(); i++){
			if(clubs.get(i) instanceof Club.Putter){
				putter = clubs.get(i);
			}
		}
		return putter.getHitPctRemapper();
	}
}
