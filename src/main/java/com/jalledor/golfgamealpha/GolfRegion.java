/*
 * Models course areas as map polygons with playing properties, and tests whether a point lies
 * inside one. RegionType holds per-surface values: fill colour, layer, friction, hardness and lie
 * art. A static table looks up a RegionType by placemark name. parsePolygonPlacemark reads a
 * placemark into SimpleCoords rings and matching PolygonOptions, then styles them with
 * finalizePolygon. Each region keeps two copies of its shape: the PolygonOptions drawn on the map,
 * and the rings plus bounding box that pip tests against. shift moves both copies together, and
 * addToMap must run before setVisible.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * GolfRegions are the strips of land on a golf course, which include things like fairways,
 * roughs, bunkers.
 * 
 * They are simple polygons, optionally with holes.
 * 
 */
public class GolfRegion implements MapObject {
	/**
	 * A plain latitude/longitude pair used for point-in-polygon maths, kept apart from the map's
	 * LatLng.
	 */
	public static class SimpleCoords {
		public double lat, lon;
		public SimpleCoords(double latitude, double longitude) {
			lat = latitude;
			lon = longitude;
		}

		/**
		 * Parses a "lon,lat[,alt]" token with longitude first, so "-122.1,37.4,0" gives lat 37.4
		 * and lon -122.1. Any altitude part is ignored.
		 */
		public SimpleCoords(String str) {
			String[] parts = str.split(",");
			this.lat = Double.parseDouble(parts[1]);
			this.lon = Double.parseDouble(parts[0]);
		}
		public LatLng toLL() {
			return new LatLng(this.lat, this.lon);
		}
		/**
		 * Splits on single spaces and silently drops any token that fails to parse, so an empty
		 * token from a double space is skipped. The result can be shorter than the token count, or
		 * empty.
		 */
		public static ArrayList<SimpleCoords> parseCoordsList(String str) {
			ArrayList<SimpleCoords> list = new ArrayList<SimpleCoords>();
			String[] subs = str.split(" ");
			for (int i = 0; i < subs.length; i++) {
				try {
					list.add(new SimpleCoords(subs[i]));
				} catch (Exception ignored) {
				}
			}
			return list;
		}
	}
	/**
	 * Shared, immutable-by-convention profile for one kind of surface. The static instances below
	 * are shared by every region of that kind.
	 */
	public static class RegionType {
		public String name;
		public int color;
		public float zLayer;
		public double friction, hardness; //0 is totally grippy (finesse), 10000 totally slippery (hard to play)
		public int lieArtId;
		private Bitmap lieArt;
		private boolean restable;
		private Bitmap lieNameArt;
		/**
		 * Constructor for surfaces with lie art. Such surfaces are marked restable.
		 */
		public RegionType(String name, int color, float zLayer, double friction, double hardness, int artId) {
			this.name = name;
			this.color = color;
			this.zLayer = zLayer;
			this.friction = friction;
			this.hardness = hardness;
			this.lieArtId = artId;
			this.restable = true;
			this.lieArt = null;
		}
		/**
		 * Constructor for surfaces without lie art. These are not restable, and lieArtId keeps its
		 * default of 0.
		 */
		public RegionType(String name, int color, float zLayer, double friction, double hardness) {
			this.name = name;
			this.color = color;
			this.zLayer = zLayer;
			this.friction = friction;
			this.hardness = hardness;
			this.restable = false;
		}
		public boolean getRestable() {
			return this.restable;
		}
	}
	public static final int COORD_PRECISION_DIGITS = 8; //for lat/lons
	public static final double MAX_FRICTION = 10000.0;

	public static final RegionType rough = new RegionType("rough", 0, 0.0f, 10.0, 0.25, R.drawable.lie_rough_full);
	public static final RegionType ob = new RegionType("OB", 0, 0.0f, MAX_FRICTION, 0.00);
	public static final RegionType teebox = new RegionType("teebox", Color.argb(110, 0, 162, 0), 1.0f, 1.3, 0.36, R.drawable.lie_teebox_full);
	public static final RegionType fairway = new RegionType("fairway", Color.argb(75, 0, 155, 0), 2.0f, 1.6, 0.36, R.drawable.lie_fairway_full);
	public static RegionType green = new RegionType("green", Color.argb(110, 0, 255, 0), 3.0f, 0.9, 0.36, R.drawable.lie_green_full);
	public static final RegionType water = new RegionType("water", Color.argb(100, 0, 0, 255), 4.0f, MAX_FRICTION, 0.00); 
	public static final RegionType bunker = new RegionType("bunker", Color.argb(125, 255, 240, 190), 5.0f, 30.0, 0.05, R.drawable.lie_sand_full);
	public static final RegionType asphalt = new RegionType("asphalt", 0, 6.0f, 0.40, 0.90, R.drawable.lie_asphalt_full);
	public static final RegionType trees = new RegionType("trees", Color.argb(125, 0, 60, 0), 6.0f, MAX_FRICTION, 0.00);
	public static final RegionType testCup = new RegionType("TestCup", Color.BLACK, 50.0f, MAX_FRICTION, 0.00);
	public static final RegionType viewExtent = new RegionType("view_box", Color.argb(75, 255, 0, 0), 0.5f, MAX_FRICTION, 0.00);

	/**
	 * Builds a fresh list on each call. getRegionType and getTypeNames scan it in this order.
	 * Names are unique, so each name matches at most one entry.
	 */
	public static ArrayList<RegionType> getLayeredRegions() {
		ArrayList<RegionType> layeredRegions = new ArrayList<RegionType>();
		layeredRegions.add(trees);
		layeredRegions.add(asphalt);
		layeredRegions.add(bunker);
		layeredRegions.add(water);
		layeredRegions.add(green);
		layeredRegions.add(fairway);
		layeredRegions.add(teebox);
		layeredRegions.add(ob);
		layeredRegions.add(rough);
		layeredRegions.add(testCup);
		layeredRegions.add(viewExtent);
		return layeredRegions;
	}

	public static ArrayList<String> getTypeNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (RegionType rt : getLayeredRegions()) {
			names.add(rt.name);
		}
		return names;
	}

	public static boolean isRegion(String nodeText) {
		return getTypeNames().contains(nodeText);
	}
	
	/**
	 * Returns null, after logging, for a name not in the table, so a placemark with an unknown
	 * name yields a region with no type.
	 */
	public static RegionType getRegionType(String nodeText) {
		for (RegionType rt : getLayeredRegions()) {
			if (rt.name.equals(nodeText))
				return rt;
		}
		Tools.logD("Unrecognized region type '" + nodeText + "'!");
		return null;
	}
	
	private PolygonOptions bounds; //the object defining physical bounds of polygon
	/**
	 * Axis-aligned box around the outer ring. pip uses it to reject far points before the full
	 * ring test, and skips the check while either corner is null.
	 */
	private SimpleCoords lowBound, highBound; //for PIP optimization
	private ArrayList<SimpleCoords> coordList;
	private ArrayList<ArrayList<SimpleCoords>> holes;
	private RegionType regType;
	private Polygon polyObj;
	/**
	 * Integer ids added from a placemark's cameo entries. The set drops duplicates.
	 */
	private Set<Integer> cameos; //ephemeral map object ids

	/**
	 * Builds a region from drawing options only. coordList is empty, so pip returns false for
	 * every point on regions made this way.
	 */
	public GolfRegion(PolygonOptions bounds, int color, int zLayer, double friction, double hardness) {
		this.bounds = bounds;
		this.coordList = new ArrayList<SimpleCoords>(); //dummy for right now
		this.regType = new RegionType("anonymous region", color, zLayer, friction, hardness);
		this.holes = new ArrayList<ArrayList<SimpleCoords>>();
		this.cameos = new HashSet<Integer>();
		this.lowBound = null; //none for manual mode
		this.highBound = null; //none for manual mode
	}

	/**
	 * coordList must be non-null and non-empty here, because the scan is seeded from element 0.
	 * The bounding box is computed once from the outer ring, and holes are not included.
	 */
	public GolfRegion(PolygonOptions bounds, ArrayList<SimpleCoords> coordList, String nodeText) {
		this.bounds = bounds;
		this.coordList = coordList;
		this.regType = getRegionType(nodeText);
		this.holes = new ArrayList<ArrayList<SimpleCoords>>();
		this.cameos = new HashSet<Integer>();
		if (this.coordList != null) {
			double lowLat = this.coordList.get(0).lat;
			double lowLon = this.coordList.get(0).lon;
			double hiLat = this.coordList.get(0).lat;
			double hiLon = this.coordList.get(0).lon;
			for (SimpleCoords coords : this.coordList) {
				lowLat = Math.min(lowLat, coords.lat);
				lowLon = Math.min(lowLon, coords.lon);
				hiLat = Math.max(hiLat, coords.lat);
				hiLon = Math.max(hiLon, coords.lon);
			}
			this.lowBound = new SimpleCoords(lowLat, lowLon);
			this.highBound = new SimpleCoords(hiLat, hiLon);
		}
		else {
			this.lowBound = null;
			this.highBound = null;
		}
	}

	/**
	 * Only affects pip, not the drawn polygon. Compare discount, which does the reverse.
	 */
	public void addHole(ArrayList<SimpleCoords> hole) {
		this.holes.add(hole);
	}

	public RegionType getType() {
		return this.regType;
	}

	public void addCameo(Integer id) {
		this.cameos.add(id);
	}

	public Set<Integer> getCameos() {
		return this.cameos;
	}

	/**
	 * The stroke is the fill colour's RGB scaled by 0.75 and made fully opaque. For example, the
	 * fairway fill argb(75,0,155,0) gives a stroke of argb(255,0,116,0). Returns this so it can be
	 * chained after construction.
	 */
	public GolfRegion finalizePolygon() {
		this.bounds = this.bounds.fillColor(this.regType.color).strokeColor(Color.argb(255, (int)(Color.red(this.regType.color)*0.75), (int)(Color.green(this.regType.color)*0.75), (int)(Color.blue(this.regType.color)*0.75))).strokeWidth(2.0f).zIndex(this.regType.zLayer);
		return this;
	}

	public GolfRegion finalizePolygon(int color, float weight, float zLayer) {
		this.bounds = this.bounds.fillColor(color).strokeColor(Color.argb(255, (int)(Color.red(color)*0.75), (int)(Color.green(color)*0.75), (int)(Color.blue(color)*0.75))).strokeWidth(weight).zIndex(zLayer);
		return this;
	}

	public List<LatLng> getExteriorCoordList() {
		return this.bounds.getPoints();
	}

	/**
	 * Cuts a hole only in the drawn options, leaving the holes list used by pip unchanged. It
	 * shows on the map only after the next addToMap.
	 */
	public void discount(List<LatLng> coords) {
		this.bounds.addHole(coords);
	}

	private void register(GoogleMap gMap) {
		this.polyObj = gMap.addPolygon(this.bounds);
	}

	public PolygonOptions getBounds() {
		return this.bounds;
	}

	/**
	 * Each call adds a new map polygon and keeps only the latest handle in polyObj.
	 */
	@Override
	public void addToMap(GoogleMap gMap) {
		this.register(gMap);
	}
	
	@Override
	public void removeFromMap(GoogleMap gMap) {
		// No-op for a region never added to a map.
		if (this.polyObj == null)
			return;
		this.polyObj.remove();
	}
	
	/**
	 * Updates both the live polygon and the stored options, so a polygon re-created later from the
	 * options (as in shift) keeps the same visibility.
	 */
	@Override
	public void setVisible(boolean visible) {
		this.polyObj.setVisible(visible);
		this.bounds = this.bounds.visible(visible);
	}

	/**
	 * Map polygons here are rebuilt rather than edited. New options are made with every vertex
	 * offset, and the old polygon is removed and the new one added. The pip data (ring, holes and
	 * bounding box) is then offset by the same deltas so hit tests match the drawing.
	 */
	@Override
	public void shift(GoogleMap gMap, double deltaLat, double deltalon) {
		PolygonOptions dummy = new PolygonOptions().geodesic(true).strokeWidth(this.bounds.getStrokeWidth()).strokeColor(this.bounds.getStrokeColor()).fillColor(this.bounds.getFillColor()).visible(this.bounds.isVisible());
		for (LatLng coord : this.bounds.getPoints()) {
			dummy = dummy.add(new LatLng(coord.latitude + deltaLat, coord.longitude + deltalon));
		}
		this.removeFromMap(gMap);
		this.bounds = dummy;
		this.addToMap(gMap);
		// Each ring is replaced by a new list rather than edited in place, because
		// getViewBoxForHole shares a course's ring with the view box.
		if (this.coordList != null)
			this.coordList = shiftedCoords(this.coordList, deltaLat, deltalon);
		ArrayList<ArrayList<SimpleCoords>> shiftedHoles = new ArrayList<ArrayList<SimpleCoords>>();
		for (ArrayList<SimpleCoords> hole : this.holes)
			shiftedHoles.add(shiftedCoords(hole, deltaLat, deltalon));
		this.holes = shiftedHoles;
		if (this.lowBound != null)
			this.lowBound = new SimpleCoords(this.lowBound.lat + deltaLat, this.lowBound.lon + deltalon);
		if (this.highBound != null)
			this.highBound = new SimpleCoords(this.highBound.lat + deltaLat, this.highBound.lon + deltalon);
	}

	// Returns a new list so that rings shared with other regions are left as they are.
	private static ArrayList<SimpleCoords> shiftedCoords(List<SimpleCoords> ring, double deltaLat, double deltalon) {
		ArrayList<SimpleCoords> shifted = new ArrayList<SimpleCoords>();
		for (SimpleCoords c : ring)
			shifted.add(new SimpleCoords(c.lat + deltaLat, c.lon + deltalon));
		return shifted;
	}

	/**
	 * Performs point-in-polygon (PIP) test for whether passed point lands
	 * inside polygon
	 *
	 * @param location
	 *            - LatLng point of interest
	 * @return true if the point is inside the outer ring and outside every hole
	 */
	public boolean pip(LatLng location) {
		// Quick rejection: for example, with a box from lat 10 to 11, a point at lat 9 returns
		// false without walking any ring.
		if (this.lowBound != null && this.highBound != null) {
			if (location.latitude < this.lowBound.lat)
				return false;
			if (location.latitude > this.highBound.lat)
				return false;
			if (location.longitude < this.lowBound.lon)
				return false;
			if (location.longitude > this.highBound.lon)
				return false;
		}
		if (!pip(location, this.coordList))
			return false;
		// A point inside the outer ring but inside any hole counts as outside.
		for (ArrayList<SimpleCoords> hole : this.holes) {
			if (pip(location, hole))
				return false;
				}
		return true;
	}

    /**
     * Even-odd ray casting, treating longitude as x and latitude as y on a flat plane. A ray runs
     * east from the point, and each ring edge it crosses flips c. An empty ring gives false.
     */
    public static boolean pip(LatLng point, List<SimpleCoords> rings) {
    	int i;
    	int j;
    	int nvert = rings.size();
    	boolean c = false;
    	double testx = point.longitude;
    	double testy = point.latitude;

    	// j trails i, so the first pass tests the edge from the last vertex to the first. This
    	// closes the ring without a repeated end point. A repeated end point forms a zero-length
    	// edge that never counts.
    	for (i = 0, j = nvert-1; i < nvert; j=i++) {
    		double vertxi = rings.get(i).lon;
    		double vertyi = rings.get(i).lat;
    		double vertxj = rings.get(j).lon;
    		double vertyj = rings.get(j).lat;

    		// The first clause admits only edges that straddle the point's latitude, so vertyj -
    		// vertyi is never zero in the division. The second clause checks that the crossing
    		// lies east of the point. Example: for the square (0,0),(1,0),(1,1),(0,1) and point
    		// (0.5,0.5), only the edge at lon 1 lies east, so c ends true.
    		if ( ((vertyi>testy) != (vertyj>testy)) &&  (testx < (vertxj-vertxi) * (testy-vertyi) / (vertyj-vertyi) + vertxi) )
    			c = !c;
    	}

    	return c;
    }
    
	/**
	 * Compares squared degree differences on a flat plane, which orders candidates the same way as
	 * true degree distance without a square root. Returns null if the drawn polygon has no points.
	 */
	public LatLng getClosestVertex(LatLng pt) {
		LatLng bestPt = null;
		// Starts above any possible squared lat/lon difference, so the first vertex always becomes
		// the best point.
		double minDist = 9.9999999999E09;
		for (LatLng coord : this.getBounds().getPoints()) {
			double dist = (pt.latitude - coord.latitude) * (pt.latitude - coord.latitude) + (pt.longitude - coord.longitude) * (pt.longitude - coord.longitude);
			if (dist < minDist) {
				minDist = dist;
				bestPt = coord;
			}
		}
		return bestPt;
	}
	
	/**
	 * Keeps each ring twice: as SimpleCoords for pip and as LatLng for drawing. The region type
	 * comes from the placemark's name. Cameo texts must be integers, or Integer.parseInt throws.
	 */
	public static GolfRegion parsePolygonPlacemark(XmlNode pm) {
		ArrayList<SimpleCoords> coordsList = SimpleCoords.parseCoordsList(pm.xpathSingle("Placemark/Polygon/outerBoundaryIs/LinearRing/coordinates").text);
		PolygonOptions po = new PolygonOptions();
		for (SimpleCoords coords : coordsList) {
			po = po.add(coords.toLL());
		}
		ArrayList<ArrayList<SimpleCoords>> holes = new ArrayList<ArrayList<SimpleCoords>>();
		for (XmlNode innerBoundary : pm.xpath("Placemark/Polygon/innerBoundaryIs")) {
			for (XmlNode n : innerBoundary.xpath("innerBoundaryIs/LinearRing")) { //could be more than one LinearRing in an innerBoundaryIs
				ArrayList<SimpleCoords> hole = SimpleCoords.parseCoordsList(n.xpathSingle("LinearRing/coordinates").text);
				holes.add(hole);
				ArrayList<LatLng> holeLatLngs = new ArrayList<LatLng>();
				for (SimpleCoords coords : hole) {
					holeLatLngs.add(coords.toLL());
				}
				po = po.addHole(holeLatLngs);
			}
		}
		po = po.geodesic(true); //interpolate along surface of Earth
		GolfRegion feature = new GolfRegion(po, coordsList, pm.xpathSingle("Placemark/name").text);
		for (ArrayList<SimpleCoords> hole : holes)
			feature.addHole(hole);
		for (XmlNode cam : pm.xpath("Placemark/cameos/cameo")) {
			feature.addCameo(Integer.parseInt(cam.text));
		}
		feature.finalizePolygon();
		return feature;
	}
	
	/**
	 * Builds a shade over the whole course with the hole's outer ring cut out, so everything but
	 * the current hole is dimmed. The course's ring and the hole's ring are shared by reference,
	 * not copied.
	 */
	public static GolfRegion getViewBoxForHole(GolfRegion course, GolfRegion hole) {
		PolygonOptions po = new PolygonOptions();
		for (SimpleCoords coords : course.coordList) {
			po = po.add(coords.toLL());
		}
		ArrayList<SimpleCoords> holeCoords = hole.coordList;
		ArrayList<LatLng> holePts = new ArrayList<LatLng>();
		for (SimpleCoords coords : holeCoords) {
			holePts.add(coords.toLL());
		}
		po = po.addHole(holePts);
		po = po.geodesic(true); //interpolate along surface of Earth
		GolfRegion feature = new GolfRegion(po, course.coordList, course.regType.name);
		feature.addHole(hole.coordList);
		// Translucent black with z 1.5, which draws above the teebox layer (1.0) and below the
		// fairway layer (2.0).
		feature.finalizePolygon(Color.argb(55, 0, 0, 0), 0.1f, 1.5f);
		return feature;
	}
	
	/**
	 * Approximates a circle with 16 vertices. The bearing steps by PI/8, so 16 steps cover 2*PI.
	 * The distance 0.18 matches HoleRegion's radius. The "TestCup" type puts it at layer 50, above
	 * every other region.
	 */
	public static GolfRegion makeTestCup(double lat, double lon) {
		LatLng ll = new LatLng(lat, lon);
		double bearing = 0.0;
		ArrayList<SimpleCoords> cupRingList = new ArrayList<SimpleCoords>();
		for (int i = 0; i < 16; i++) {
			LatLng end = Tools.getEnd(ll, (float) bearing, 0.18f);
			SimpleCoords c = new SimpleCoords(end.latitude, end.longitude);
			cupRingList.add(c);
			bearing += Math.PI/8.0;
		}
		PolygonOptions po = new PolygonOptions();
		for (SimpleCoords c : cupRingList) {
			po = po.add(c.toLL());
		}
		po = po.geodesic(true); //interpolate along surface of Earth
		GolfRegion cup = new GolfRegion(po, cupRingList, "TestCup");
		cup.finalizePolygon();
		return cup;
	}
	
	/**
	 * Draws a hole as a filled circle rather than a polygon. It holds no ring, so it takes no part
	 * in pip tests.
	 */
	public static class HoleRegion implements MapObject {

		private CircleOptions co;
		private Circle circleObj;

		public HoleRegion(double lat, double lon) {
			// CircleOptions radius is in metres, so this is a black disc 0.18 m across its radius,
			// with no outline, drawn at the test cup's layer.
			this.co = new CircleOptions().center(new LatLng(lat, lon)).radius(0.18).strokeWidth(0.0f).fillColor(Color.BLACK).zIndex(testCup.zLayer);
		}
		
		@Override
		public void addToMap(GoogleMap gMap) {
			this.circleObj = gMap.addCircle(this.co);
		}

		@Override
		public void removeFromMap(GoogleMap gMap) {
			this.circleObj.remove();
		}

		@Override
		public void shift(GoogleMap gMap, double deltaLat, double deltalon) {
			//TODO: hole region shift
		}

		@Override
		public void setVisible(boolean visible) {
			this.circleObj.setVisible(visible);
			this.co = this.co.visible(visible);
		}
		
	}
}
