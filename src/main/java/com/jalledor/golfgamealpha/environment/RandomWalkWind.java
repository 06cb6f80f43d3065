package com.jalledor.golfgamealpha.environment;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Tools;

import java.util.Random;

/*
 * this class is used to emulate live weather, however it is seeded with random information
 * and therefore iterates on that seed. This algorithm makes sure wind stays within bounds
 * (the 'normal' range is less than the bounds)
 */

public class RandomWalkWind extends WindQueue 
							implements LiveWeather.Receiver {
	
	public static final int SAMPLE_RATE_MILLIS = 500;
	public static final double NOM_WIND_RANGE = 6D;
	
	/* various parameters for the random walk of velocity */
	public static final double NOM_DEV_VEL_MULT = 0.5;
	public static final double MAX_DEV_VEL_MULT = 2D;
	public static final double VEL_BIAS_MULT = 0.3;
	public static final double VEL_STEP_SIGMA_MULT = 0.09;
	
	/* the directional step sigma and deviations are in radians */
	public static final double DIR_STEP_SIGMA_RADS = 0.07;
	public static final double DIR_BIAS_MULT = 0.15;
	public static final double NOM_DEV_DIR_RADS = 0.6;
	public static final double MAX_DEV_DIR_RADS = 1.2;
	
	private static final Object lwLock = new Object();
	private WindSample postedRef;
	
	private double curSpeedMPS, curDirRads;
	
	private double minNomDevSpeed, maxNomDevSpeed,
				   minAbsDevSpeed, maxAbsDevSpeed,
				   velStepSigma;
	
	private double minNomDevDir, maxNomDevDir,
				   minAbsDevDir, maxAbsDevDir;
	
	private WindSample ref;
	private double refSpeed, refDir;
	
	private Random rand;
	
	public RandomWalkWind () {
		super(getRandomSample(), SAMPLE_RATE_MILLIS);
	}
	
	public RandomWalkWind (WindSample ref) {
		super(ref, SAMPLE_RATE_MILLIS);
	}
	
	/* starts with a still wind and reseeds once live weather arrives */
	public RandomWalkWind (LatLng latlng) {
		// Starts with still wind. The weather reply posts a reference that the next call to next()
		// applies.
		this(new WindSample(0,0,0));
		LiveWeather jd = new LiveWeather(latlng);
		jd.addReceiver(this);
		jd.retrieveWeather();
	}
	
	@Override
	public void receiveWeather (LiveWeather.Data weatherDat) {
		if (weatherDat == null) {
			Tools.logE("did not receive a proper weather-data object!");
			// A failed fetch falls back to a random reference rather than staying still.
			synchronized (lwLock) {
				postedRef = getRandomSample();
			}
		} else {
			synchronized (lwLock) {
				postedRef = new WindSample(weatherDat.windMPS,getCurrentTime());
			}
			Tools.logD("received weather data: " + weatherDat.windMPS.toString());
		}
	}
	
	@Override
	protected void init (WindSample ref) {
		// Clearing postedRef makes a posted reference apply only once.
		postedRef = null;
		curSpeedMPS = ref.getSpeedMPS();
		curDirRads = ref.getDirRadsEON();
		rand = new Random();
		this.ref = ref;
		
		/* nominal and absolute deviation bounds around the reference */
		minNomDevSpeed = curSpeedMPS - curSpeedMPS * NOM_DEV_VEL_MULT;
		maxNomDevSpeed = curSpeedMPS + curSpeedMPS * NOM_DEV_VEL_MULT;
		minAbsDevSpeed = curSpeedMPS - curSpeedMPS * MAX_DEV_VEL_MULT;
		maxAbsDevSpeed = curSpeedMPS + curSpeedMPS * MAX_DEV_VEL_MULT;
		velStepSigma = curSpeedMPS * VEL_STEP_SIGMA_MULT;

		// Direction stays within ±1.2 rad of the reference and is pulled back beyond ±0.6 rad.
		minNomDevDir = curDirRads - NOM_DEV_DIR_RADS;
		maxNomDevDir = curDirRads + NOM_DEV_DIR_RADS;
		minAbsDevDir = curDirRads - MAX_DEV_DIR_RADS;
		maxAbsDevDir = curDirRads + MAX_DEV_DIR_RADS;
	}
	
	/* draws gaussian values until one falls within [min, max] */
	public static double nextGaussianSelective (Random rand, double mean, double sigma, double min, double max) {
		boolean nominal = false;
		// Needs min <= max, and with zero sigma a mean inside the range; otherwise the loop never
		// ends.
		double val = min - 1;
		while (!nominal) {
			val = rand.nextGaussian() * sigma + mean;
			if (val >= min && val <= max) nominal = true;
		}
		return val;
	}
	
	@Override
	public WindSample next() {
		synchronized (lwLock) {
			if (postedRef != null) { // reinitialize from a newly posted reference
				init(postedRef);
			}
		}
		
		/* velocity */
		double curBiasVel = 0D;
		// Outside the nominal band, the mean is pulled back by 30% of the gap. A speed of 7
		// against a maximum of 6 gives a bias of -0.3.
		if (curSpeedMPS < minNomDevSpeed) {
			curBiasVel = (minNomDevSpeed - curSpeedMPS) * VEL_BIAS_MULT;
		} else if (curSpeedMPS > maxNomDevSpeed) {
			curBiasVel = (maxNomDevSpeed - curSpeedMPS) * VEL_BIAS_MULT;
		}
		curSpeedMPS = nextGaussianSelective(rand,
										curSpeedMPS + curBiasVel,
										velStepSigma,
										minAbsDevSpeed,
										maxAbsDevSpeed);
		
		/* direction */
		/* first, if cur dir value is out of range of nominal deviation,
		 * then add its signed difference to nominal deviation limit,
		 * weighed by param 0 < x < 1. gives strength to returning to
		 * nominal behavior */
		double curBiasDir = 0D;
		if (curDirRads < minNomDevDir) {
			curBiasDir = (minNomDevDir - curDirRads) * DIR_BIAS_MULT;
		} else if (curDirRads > maxNomDevDir) {
			curBiasDir = (maxNomDevDir - curDirRads) * DIR_BIAS_MULT;
		}
		/* now sample close to the biased direction, bounded by the
		 * maximum deviation */
		curDirRads = nextGaussianSelective(rand, curDirRads + curBiasDir, DIR_STEP_SIGMA_RADS,
				minAbsDevDir, maxAbsDevDir);
		
		// The absolute minimum can be negative, so the reported speed is floored at 0, while
		// curSpeedMPS keeps the unclamped value.
		return new WindSample(Math.max(0,curSpeedMPS),curDirRads,getCurrentTime());
	}
	
	public static WindSample getRandomSample () {
		
		Random r = new Random();
		double randspd = r.nextDouble()*NOM_WIND_RANGE;
		double randHdgDeg = r.nextDouble()*360D;
		return new WindSample(randspd,randHdgDeg,0);
		
	}

}
