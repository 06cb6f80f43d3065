/*
 * Holds one ball path as a time-ordered list of DataPoints, each a yard offset and altitude from a
 * reference point, and turns it into map coordinates and screen pixels for drawing. The expected
 * order is to fill the timeline with addData, call setCoords with the reference LatLng to fill
 * lat/lon, then call setPixels with a map Projection to fill pixel offsets. getData then samples
 * any time by interpolating neighbouring points, using curIdx as a cached search position.
 * getProjection instead rotates the yard offsets by a heading and projects them through a
 * FocalPlaneProfile, and can pin the first and last points to given screen points.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.obstructions.Obstruction;

import java.util.ArrayList;
import java.util.List;

public class BallFlight {
	/**
	 * One sample of the path; the yard fields are set at creation, while lat/lon and pixel offsets
	 * stay zero until setCoords and setPixels run.
	 */
	public static class DataPoint {
		public float dX, dY, dAlt;	// yards relative to referencePoint
		public float time;			// seconds
		public double lat, lon;		// lat/lon location
		public int dPixX, dPixY;	// px offset from the screen location of referencePoint

        /**
         * When non-null, setCoords copies these coordinates as they are instead of deriving them
         * from the yard offsets.
         */
        public LatLng overrideCoords;

        /**
         * setPixels resets both deviations to zero for every point and for the cup.
         */
        public int deviatePixX;
        public int deviatePixY;

		public DataPoint(float time, float dX, float dY, float dAlt) {
			this.dX = dX;
			this.dY = dY;
			this.dAlt = dAlt;
			this.time = time;
			lat = 0;
			lon = 0;
			dPixX = 0;
			dPixY = 0;
            overrideCoords = null;
		}

        /**
         * Deep copy; the override coordinates get a new LatLng with the same latitude and
         * longitude.
         */
        public DataPoint(DataPoint other) {
            this.dX = other.dX;
            this.dY = other.dY;
            this.dAlt = other.dAlt;
            this.time = other.time;
            this.lat = other.lat;
            this.lon = other.lon;
            this.dPixX = other.dPixX;
            this.dPixY = other.dPixY;
            if(other.overrideCoords != null) {
                this.overrideCoords = new LatLng(other.overrideCoords.latitude, other.overrideCoords.longitude);
            }
            else {
                this.overrideCoords = null;
            }
        }

        public void setOverrideCoords(LatLng target) {
            overrideCoords = target;
        }

		/**
		 * Dividing a yard offset by yards per degree gives a degree offset; for example dY = 100
		 * with latYPD = 120000 adds about 0.000833 degrees to the reference latitude.
		 */
		public void setCoords(LatLng referencePt, double latYPD, double lonYPD) {
            if(overrideCoords != null) {
                this.lat = overrideCoords.latitude;
                this.lon = overrideCoords.longitude;
            }
            else {
                double lat_deviation = (double)dY/latYPD;
                double lon_deviation = (double)dX/lonYPD;

                lon = referencePt.longitude + lon_deviation;
                lat = referencePt.latitude + lat_deviation;
            }
		}

		/**
		 * Linear interpolation at time t, where p is the fraction of the way from this.time to
		 * other.time; with times 1.0 and 1.5 and t = 1.2, p = 0.4, so every value is 0.6 of this
		 * plus 0.4 of other. A t outside the two times gives p outside 0..1, which extrapolates,
		 * and pixel offsets are truncated to int.
		 */
		public DataPoint interp(float t, DataPoint other) {
			float p = (t - time) / (other.time - time);
			float q = 1-p;
			DataPoint retval = new DataPoint(t,
					q*dX + p*other.dX,
					q*dY + p*other.dY,
					q*dAlt + p*other.dAlt);
			retval.lat = q*lat + p*other.lat;
			retval.lon = q*lon + p*other.lon;

			retval.dPixX = (int)(q*dPixX + p*other.dPixX);
			retval.dPixY = (int)(q*dPixY + p*other.dPixY);

			return retval;
		}

		@Override
		public String toString() {
			return time + ": pos=(" + dX + "," + dY  + "," + dAlt + ") coords=(" + lat + "," + lon + ") dPix=(" + dPixX + "," + dPixY + ")";
		}

		/**
		 * Draws a 3-pixel dot where Tools.threespace2screen places this point's lat/lon at its
		 * altitude, and logs that mapping.
		 */
		public void debugDraw(GoogleMap map, Canvas canvas, Paint debugPaint) {
			Point screenPt = Tools.threespace2screen(map,  new LatLng(lat,lon), dAlt);
			Tools.logD("(" + lat + "," + lon + "," + dAlt + ") --> " + screenPt);
			canvas.drawCircle(screenPt.x, screenPt.y, 3, debugPaint);
		}
	}

	/**
	 * Collisions and occlusion windows are only stored and returned here; the factory fills them
	 * from the solved curve.
	 */
	private List<Obstruction.TimedCollision> timedCollisions=null;
    private List<Obstruction.OcclusionWindow> occlusionWindows = null;
    /**
     * Stays -1 unless the factory copies a value from a BallRoll2.
     */
    public int dontEditStartIdx=-1;

	private ArrayList<DataPoint> timeline;
	/**
	 * Index of the segment start last used by getData, so lookups at rising times only walk
	 * forward.
	 */
	public int curIdx;
	/**
	 * Zoom level recorded by the last setPixels call; starts at 21.
	 */
	public float refZoom;
	public boolean isRoll;
    public boolean holeOut;
	public double sliceRad;

	/**
	 * Camera height and ball scale at zoom 21, used by properBallScale.
	 */
	public static float NOMINAL_CAMERA_HEIGHT = 35;
	public static float NOMINAL_BALL_SCALE = 0.19f;

    public Physics.Vector cupInLocalCoords;

    public Physics.Vector origStrikeInLocalCoords;

    public Physics.Vector angVel;
    public DataPoint cupDataPoint;
    public Point screenEndPt;
    public double landVelX, landVelY, landVelZ;

    public double puttingRefHdg;

    public BallFlight() {
		timeline = new ArrayList<DataPoint>();
		curIdx = 0;
		refZoom = 21;
		isRoll  = false;
		sliceRad = 0;
        cupInLocalCoords = null;
        origStrikeInLocalCoords = new Physics.Vector(0,0,0);
	}

	/**
	 * Deep-copies the timeline and origStrikeInLocalCoords, but shares angVel, cupInLocalCoords,
	 * cupDataPoint and screenEndPt with other. sliceRad is reset to 0, and collisions, occlusion
	 * windows, landing velocity and dontEditStartIdx are left at their defaults.
	 */
	public BallFlight(BallFlight other) {
		timeline = new ArrayList<DataPoint>();
		for(DataPoint dp : other.getTimeline()) {
			timeline.add(new DataPoint(dp));
		}

		curIdx = other.curIdx;
		refZoom = other.refZoom;
		isRoll = other.isRoll;
        holeOut = other.holeOut;
        angVel = other.angVel;
        hdgRad = other.hdgRad;
        sliceRad = 0;
        cupInLocalCoords = other.cupInLocalCoords;
        cupDataPoint = other.cupDataPoint;

        if(other.origStrikeInLocalCoords == null)
            origStrikeInLocalCoords = null;
        else
            origStrikeInLocalCoords = new Physics.Vector(other.origStrikeInLocalCoords);

        puttingRefHdg = other.puttingRefHdg;

        screenEndPt = other.screenEndPt;
	}

	public ArrayList<DataPoint> getTimeline() {
		return timeline;
	}

    /**
     * On an empty timeline the get(-1) call throws IndexOutOfBoundsException, as it does in
     * hangtime and getRestingSpot.
     */
    public DataPoint getLastDataPoint() {
        return timeline.get(timeline.size()-1);
    }

	public void addData(DataPoint dp) {
		timeline.add(dp);
	}

    public void addData(float time, float dX,float dY,float dAlt) {
        timeline.add(new BallFlight.DataPoint(time, dX,dY,dAlt));
    }

    public void setTimedCollisions(List<Obstruction.TimedCollision> tc) {
        this.timedCollisions = tc;
    }
	public List<Obstruction.TimedCollision> getTimedCollisions() {
		return this.timedCollisions;
	}
    public void setOcclusionWindows(List<Obstruction.OcclusionWindow> ow) {
        this.occlusionWindows = ow;
    }
    public List<Obstruction.OcclusionWindow> getOcclusionWindows() {
        return this.occlusionWindows;
    }

    public void setLandingVelocity(Physics.Vector landVel) {
        this.setLandingVelocity(landVel.x, landVel.y, landVel.z);
    }

    public void setLandingVelocity(double x, double y, double z) {
        this.landVelX = x;
        this.landVelY = y;
        this.landVelZ = z;
    }

	/**
	 * Taken as the time of the last point, so it relies on the timeline being sorted by time.
	 */
	public double hangtime() {
		return timeline.get(timeline.size()-1).time;
	}

	/**
	 * Yards per degree is computed once at the reference point and applied to every point.
	 * cupDataPoint is rebuilt from the cup's x and y at altitude 0 on each call, so this must run
	 * before setPixels, which reads cupDataPoint whenever the cup is set.
	 */
	public void setCoords(LatLng referencePt) {
		double latYPD = Tools.getLatYPD(referencePt);
		double lonYPD = Tools.getLonYPD(referencePt);
		for(DataPoint dp : timeline)
			dp.setCoords(referencePt, latYPD, lonYPD);
        if (this.cupInLocalCoords != null) {
            this.cupDataPoint = new DataPoint(0, (float) this.cupInLocalCoords.x, (float) this.cupInLocalCoords.y, 0);
            this.cupDataPoint.setCoords(referencePt, latYPD, lonYPD);
        }
	}

	public void debugDraw(GoogleMap map, Canvas canvas) {
		Paint debugPaint = new Paint();
		debugPaint.setStyle(Paint.Style.FILL);
		debugPaint.setColor(0xffff00ff);
		for(DataPoint dp : timeline)
			dp.debugDraw(map, canvas, debugPaint);
	}

	/**
	 * Pixel offsets are stored relative to the reference point's screen position, so lat/lon must
	 * already be set by setCoords.
	 */
	public void setPixels(LatLng referencePt, Projection projection,
			float refZoom) {
		Point refPt = projection.toScreenLocation(referencePt);
		for(DataPoint dp : timeline) {
			Point dpPt = projection.toScreenLocation(new LatLng(dp.lat, dp.lon));
			dp.dPixX = dpPt.x - refPt.x;
			dp.dPixY = dpPt.y - refPt.y;
            dp.deviatePixX = 0;
            dp.deviatePixY = 0;
		}

		if(cupInLocalCoords != null) {
            Point dpPt = projection.toScreenLocation(new LatLng(cupDataPoint.lat, cupDataPoint.lon));
            cupDataPoint.dPixX = dpPt.x - refPt.x;
            cupDataPoint.dPixY = dpPt.y - refPt.y;
            cupDataPoint.deviatePixX = 0;
            cupDataPoint.deviatePixY = 0;
		}

		this.refZoom = refZoom;
	}

	/**
	 * A t earlier than the cached segment restarts a binary search, and the walk then moves
	 * forward while the next point is still before t, stopping at size-2 so curIdx+1 stays valid.
	 * With times 0, 0.1, 0.2, 0.3 and t = 0.25, curIdx walks to 2 and the result is halfway
	 * between the last two points. Times past the end extrapolate from the last segment, and a
	 * one-point timeline returns that point itself.
	 */
	public BallFlight.DataPoint getData(float t) {
		if(timeline.get(curIdx).time > t)
			setCurIdx(t);
		while(curIdx < timeline.size()-2 && timeline.get(curIdx+1).time < t)
			curIdx++;
		if(timeline.size() <= curIdx+1) {
			Tools.logD("We only had " + timeline.size() + " entries in the BallFlight timeline???");
			return timeline.get(curIdx);
		}
		else
			return timeline.get(curIdx).interp(t, timeline.get(curIdx+1));
	}

	/**
	 * p is passed as a time, so the result is the point on the straight line from the first to the
	 * last sample at that time.
	 */
	public BallFlight.DataPoint endPtInterp(float p) {
		return timeline.get(0).interp(p, timeline.get(timeline.size()-1));
	}

	public LatLng getRestingSpot() {
		DataPoint dp = timeline.get(timeline.size()-1);
		return new LatLng(dp.lat, dp.lon);
	}

    public LatLng getStartingSpot() {
        DataPoint dp = timeline.get(0);
        return new LatLng(dp.lat, dp.lon);
    }

	public void setCurIdx(float t) {
		setCurIdx(t, 0, timeline.size()-1);
	}

	/**
	 * Binary search for the largest index in [minIdx, maxIdx) whose time is at most t. With times
	 * 0, 0.1, 0.2, 0.3 and t = 0.15, the range narrows from (0,3) to (1,3) to (1,2) and curIdx
	 * becomes 1. A t before the first point gives minIdx, and one past the last gives maxIdx-1.
	 */
	public void setCurIdx(float t, int minIdx, int maxIdx) {
		if(maxIdx - minIdx <= 1) {
			curIdx = minIdx;
			return;
		}
		int midIdx = (maxIdx + minIdx) / 2;
		if(timeline.get(midIdx).time <= t)
			setCurIdx(t, midIdx, maxIdx);
		else
			setCurIdx(t, minIdx, midIdx);
	}

	/**
	 * Camera distance doubles for each zoom step below 21, minus deviation; zoom 21 gives scale
	 * 0.19 and zoom 20 gives 0.095. The floor of 1 keeps the divisor positive, so the scale never
	 * exceeds 35 × 0.19 = 6.65.
	 */
	public static float properBallScale(float mapZoom, float deviation) {
		float distToFocalPlane = BallFlight.NOMINAL_CAMERA_HEIGHT *
				(float)Math.pow(2, 21-mapZoom) - deviation;
		if(distToFocalPlane < 1)
			distToFocalPlane = 1;
		return (NOMINAL_CAMERA_HEIGHT / distToFocalPlane) * NOMINAL_BALL_SCALE;
	}

	public void report() {
		for(BallFlight.DataPoint dp : timeline) {
			Tools.logD(dp.toString());
		}
	}

	/**
	 * Each point is shifted by the offsets, rotated by realWorldHdg in the x/y plane and
	 * projected, keeping its time. startPt translates every point so the first lands exactly on
	 * it. endPt applies a correction that grows with t over the last time, so the last point lands
	 * on endPt and a point at t = 0 does not move; if the last point is 10 px right of endPt, a
	 * point at half its time moves 5 px left.
	 */
	public List<FocalPlaneProfile.ProjectedData> getProjection(FocalPlaneProfile fpp, double realWorldHdg,
			double offsetX, double offsetY, double offsetZ,
			Point startPt, Point endPt) {
		List<FocalPlaneProfile.ProjectedData> retVal = new ArrayList<FocalPlaneProfile.ProjectedData>();
		for(BallFlight.DataPoint dp : timeline) {
			double xCor = dp.dX + offsetX;
			double yCor = dp.dY + offsetY;
			double zCor = dp.dAlt + offsetZ;

			double xTru = xCor*Math.cos(realWorldHdg) - yCor*Math.sin(realWorldHdg);
			double yTru = xCor*Math.sin(realWorldHdg) + yCor*Math.cos(realWorldHdg);

			FocalPlaneProfile.ProjectedData pt = fpp.yardSpaceProjectWithYPP(xTru, yTru, zCor);
			pt.t = dp.time;
			retVal.add(pt);
		}

		if(startPt != null) {
			double xOffset = startPt.x - retVal.get(0).pt.x;
			double yOffset = startPt.y - retVal.get(0).pt.y;
			for(FocalPlaneProfile.ProjectedData pd : retVal) {
				pd.pt.x += xOffset;
				pd.pt.y += yOffset;
			}
		}

		if(endPt != null) {
			FocalPlaneProfile.ProjectedData lastPt = retVal.get(retVal.size()-1);
			double endXAdjust = lastPt.pt.x - endPt.x;
			double endYAdjust = lastPt.pt.y - endPt.y;
			for(FocalPlaneProfile.ProjectedData pd : retVal) {
				double progress = pd.t / lastPt.t;
				pd.pt.x -= (int)(progress*endXAdjust);
				pd.pt.y -= (int)(progress*endYAdjust);
			}
		}

		return retVal;
	}

	/**
	 * Plain projection with no offset and no pinning.
	 */
	public List<FocalPlaneProfile.ProjectedData> getProjection(FocalPlaneProfile fpp, double realWorldHdg) {
		return getProjection(fpp, realWorldHdg,
				0, 0, 0, null, null);
	}

    /**
     * Set by the factory and carried over by the copy constructor.
     */
    public double hdgRad;

    public Physics.Vector getCupInLocalCoords() {
        return this.cupInLocalCoords;
    }

    /**
     * Projects the cup alone with the same shift and rotation as getProjection, so
     * cupInLocalCoords must be non-null. With startPt the cup lands exactly on startPt. Its t is
     * 0, so progress is 0/0 = NaN, and the int cast of NaN is 0, so endPt leaves it unchanged.
     */
    public FocalPlaneProfile.ProjectedData getCupProjection(FocalPlaneProfile fpp, double hdgRad,
                                                         double offsetX, double offsetY, double offsetZ,
                                                         Point startPt, Point endPt) {
        List<FocalPlaneProfile.ProjectedData> retVal = new ArrayList<FocalPlaneProfile.ProjectedData>();
        double xCor = cupInLocalCoords.x + offsetX;
        double yCor = cupInLocalCoords.y + offsetY;
        double zCor = cupInLocalCoords.z + offsetZ;

        double xTru = xCor*Math.cos(hdgRad) - yCor*Math.sin(hdgRad);
        double yTru = xCor*Math.sin(hdgRad) + yCor*Math.cos(hdgRad);

        FocalPlaneProfile.ProjectedData pt = fpp.yardSpaceProjectWithYPP(xTru, yTru, zCor);
        pt.t = 0;
        retVal.add(pt);

        if(startPt != null) {
            double xOffset = startPt.x - retVal.get(0).pt.x;
            double yOffset = startPt.y - retVal.get(0).pt.y;
            for(FocalPlaneProfile.ProjectedData pd : retVal) {
                pd.pt.x += xOffset;
                pd.pt.y += yOffset;
            }
        }

        if(endPt != null) {
            FocalPlaneProfile.ProjectedData lastPt = retVal.get(retVal.size()-1);
            double endXAdjust = lastPt.pt.x - endPt.x;
            double endYAdjust = lastPt.pt.y - endPt.y;
            for(FocalPlaneProfile.ProjectedData pd : retVal) {
                double progress = pd.t / lastPt.t;
                pd.pt.x -= (int)(progress*endXAdjust);
                pd.pt.y -= (int)(progress*endYAdjust);
            }
        }
        return retVal.get(0);
    }
}
