/*
 * Builds one golf hole from a KML-style placemark tree and answers questions about what lies at a
 * given position. The parsing constructor sorts each named placemark into region lists, single
 * polygons or pinpoints. It then picks one cup from the candidates and loads the trees and the
 * flagstick into an obstruction quad tree anchored at the tee. Lie, region and playability queries
 * test a position against one ordered region list, and cameo regions join that list only when
 * byZLayer is set. Drawing goes two ways: map objects are added to a GoogleMap, and obstruction
 * graphics are prepared each frame and then drawn on a Canvas.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.jalledor.golfgamealpha.GolfRegion.SimpleCoords;
import com.jalledor.golfgamealpha.obstructions.Flagstick;
import com.jalledor.golfgamealpha.obstructions.Obstruction;
import com.jalledor.golfgamealpha.obstructions.ObstructionQuadTree;
import com.jalledor.golfgamealpha.obstructions.Tree;
import com.jalledor.golfgamealpha.obstructions.Tree2;
import com.jalledor.golfgamealpha.opengl.GLFlagstick;
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;
import com.jalledor.golfgamealpha.utility.GreenOnlyTopo;
import com.jalledor.golfgamealpha.utility.Topography;
import com.jalledor.golfgamealpha.utility.TreeGrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class Hole {
	
	/**
	 * Lies inside the test hole's square green, which spans -0.5 to 0.5 in both coordinates, 0.2
	 * degrees south of that hole's cup at the origin.
	 */
	public static final LatLng PUTT_TEST_SPOT = new LatLng(-0.2, 0.0);
	
	/**
	 * Filled only from "trees" line strings; single "tree" placemarks and trees in a nested folder
	 * go into the obstruction tree but not here. Stays null when the no-argument constructor is
	 * used.
	 */
	protected List<LatLng> rawTrees;
	private Obstruction flagstick = null;
	
	private int number;
	private int par;

	private LatLng tee;
	private LatLng cup;
	/**
	 * Stays null unless the placemarks include one named "drop".
	 */
	private LatLng drop = null;

	private GolfRegion.HoleRegion cupReg;

	private PolygonIcon.FlagPolygon flagIcon;

	/**
	 * Holds the polygon named "OB" or "ob". getLie returns its type for any point outside it, and
	 * getRegion returns null for such points.
	 */
	private GolfRegion inPlay;
	/**
	 * Has no polygon; only its type is used, as the lie for in-bounds points that fall in no
	 * listed region.
	 */
	private GolfRegion rough;
	private GolfRegion green;


	/**
	 * Stays flat until setGreenTopo is given a non-null topography.
	 */
	private ElevationProfile ep;

	private GolfRegion teebox;
	
	private ArrayList<GolfRegion> trees;
	private ArrayList<GolfRegion> fairways;
	private ArrayList<GolfRegion> bunkers;
	private ArrayList<GolfRegion>  asphalts;
	
	/**
	 * Filled only through the add*Cameo methods, and merged into getOrderedRegions only when
	 * byZLayer is true.
	 */
	private List<GolfRegion> fairwayCameos;
	private List<GolfRegion> bunkerCameos;
	private List<GolfRegion> waterCameos;
	private List<GolfRegion> teeboxCameos;
	private List<GolfRegion> greenCameos;
	private List<GolfRegion> asphaltCameos;
	
	/**
	 * Sized to the display and refilled with tree obstructions on each drawGraphicsPrep.
	 */
	private TreeGrid treeObscurationManager;
	
	private ObstructionQuadTree obstructions;
	
	protected Topography greenTopo = null;
	
	private GolfRegion viewBox;
	
	
	private ArrayList<GolfRegion> waters;
	private int cupIdx;

	public enum PLAYABILITY {
		PLAYABLE, FREE_RELIEF, UNPLAYABLE
	};

	public Hole() {
		initRegions();
	}
	
	public Hole(XmlNode node, boolean preferTaggedCup) {
		this(node, preferTaggedCup, 0);
	}

	public Hole(XmlNode node, boolean preferTaggedCup, long seed) {
		
		rawTrees = new ArrayList<LatLng>();
		
		// The folder name must be a plain integer, or parseInt throws NumberFormatException.
		number = Integer.parseInt(node.xpathSingle("Folder/name").text);
		String parDetailsString = node.xpathSingle("Folder/description").text;
		// Only the last character of the description is read, so "Par 4" gives 4. A two-digit par
		// would keep only its last digit.
		par = Integer.parseInt(parDetailsString.substring(parDetailsString.length() - 1));

		initRegions();

		List<Obstruction> foundTrees = new ArrayList<Obstruction>();
		
		List<XmlNode> cupRefs = new ArrayList<XmlNode>();
		
		// Later placemarks for the single-valued kinds (green, teebox, OB, tee, drop) overwrite
		// earlier ones, while the list kinds accumulate.
		for (XmlNode x : node.xpath("Folder/Placemark")) {
			
			String polygonName = x.xpathSingle("Placemark/name").text;

			if (polygonName.equals("fairway"))
				fairways.add(GolfRegion.parsePolygonPlacemark(x));
			else if (polygonName.equals("bunker"))
				bunkers.add(GolfRegion.parsePolygonPlacemark(x));
			else if (polygonName.equals("water"))
				waters.add(GolfRegion.parsePolygonPlacemark(x));
			else if (polygonName.equals("asphalt"))
				asphalts.add(GolfRegion.parsePolygonPlacemark(x));
			else if (polygonName.equals("green"))
				green = GolfRegion.parsePolygonPlacemark(x);
			else if (polygonName.equals("teebox"))
				teebox = GolfRegion.parsePolygonPlacemark(x);
			else if (polygonName.equals("OB") || polygonName.equals("ob"))
				inPlay = GolfRegion.parsePolygonPlacemark(x);
			else if (polygonName.equals("tee"))
				tee = parsePinpoint(x);
			else if (polygonName.equals("cup")) {
				// Cup candidates are only collected here, because the choice needs every candidate
				// and the preferTaggedCup rule.
				cupRefs.add(x);
			} else if (polygonName.equals("tree")) {
				LatLng pos = parsePinpoint(x);
				foundTrees.add(new Tree2(pos, ""));
				
			} else if (polygonName.equals("trees")) {
				XmlNode thisNode = x.xpathSingle("Placemark/LineString/coordinates");
				if (thisNode != null && thisNode.text != null) {
					// Coordinates are space-separated tuples, and the blank pieces left by
					// repeated spaces are skipped.
					String[] coords = thisNode.text.split(" ");
					for (String e : coords) {
						if (e.trim().length() != 0) {
							SimpleCoords t = new SimpleCoords(e);
							LatLng pos = new LatLng(t.lat, t.lon);
							rawTrees.add(pos);
							foundTrees.add(new Tree2(pos,""));
						}
					}
				}
			} else if (polygonName.equals("drop"))
				drop = parsePinpoint(x);
			else {
				Tools.logD("Unrecognized placemark: '" + polygonName + "'!");
			}

		}
		
		XmlNode chosenCupPlacemark = null;
		
		// When preferred, the first candidate whose description ends in "T" wins, and the random
		// pick is skipped.
		if (preferTaggedCup)
			for (XmlNode x : cupRefs) {
				XmlNode rich = x.xpathSingle("Placemark/description");
				if (rich != null && rich.text.endsWith("T")) {
					chosenCupPlacemark = x;
					break;
				}
			}
		
		if (chosenCupPlacemark == null) {
			// Sorts candidates by the integer in each node's text, with one trailing "T" stripped
			// first; text that fails to parse scores 0. The sort is stable, so equal scores keep
			// their document order.
			Collections.sort(cupRefs, new Comparator<XmlNode>() {
				@Override
				public int compare(XmlNode arg0, XmlNode arg1) {
					
					int score = 0;
					try {
						String t = arg0.text;
						score = Integer.parseInt(
								t.endsWith("T") ? t.substring(0, t.length() - 1) : t
								);
					} catch (Exception e) {
					}
					
					int score2 = 0;
					
					try {
						String t = arg1.text;
						score2 = Integer.parseInt(
								t.endsWith("T") ? t.substring(0, t.length() - 1) : t
								);
					} catch (Exception e) {
					}
					
					return score - score2;
				}
			});
						
			// A seed of 0 means unseeded. Any other seed makes the same seed and candidate list
			// yield the same cup.
			Random r = (seed == 0) ? new Random() : new Random(seed);
			// With no cup placemark at all, nextInt(0) throws IllegalArgumentException.
			int cupIndex = r.nextInt(cupRefs.size());
			chosenCupPlacemark = cupRefs.get(cupIndex);
		}
		
		this.cup = parsePinpoint(chosenCupPlacemark);
		
		this.cupReg = new GolfRegion.HoleRegion(cup.latitude, cup.longitude);
		// The flagstick is added to the obstructions below, so getPlayability also consults it at
		// the cup.
		flagstick = new Flagstick(new LatLng(cup.latitude, cup.longitude));
		
		foundTrees.add(flagstick);
		
		
		// Only the first nested folder is examined, and its placemarks are read as trees only when
		// the folder is named "trees".
		XmlNode folder = node.xpathSingle("Folder/Folder");
		if (folder != null) {
			
			Tools.logD("found folder '" + folder.xpathSingle("Folder/name").text + "'");
			
			if (folder.xpathSingle("Folder/name").text.equals("trees")) {
				
				for (XmlNode treeNode : folder.xpath("Folder/Placemark")) {
					Tools.logD("found a sub-placemark");
					foundTrees.add(new Tree2(parsePinpoint(treeNode),  ""));
				}
				
			}
		}

		rough = new GolfRegion(null, null, "rough");
		
		obstructions = new ObstructionQuadTree(tee, 0.0f);
		
		
		// Reads the display size from MainActivity, which must already be set when a hole is
		// parsed.
		treeObscurationManager = new TreeGrid(new RectF(0.0f, 0.0f, MainActivity.displayWidth, MainActivity.displayHeight));
		
		for (Obstruction e : foundTrees) {
			obstructions.add(e);
		}
		
		// Runs once after every obstruction, including the flagstick, has been added.
		obstructions.optimize();
		
		
		ep = ElevationProfileFactory.getFlatness();
		flagIcon = null;

	}

	/**
	 * Both constructors call this before anything is added. Calling it later discards all regions
	 * and cameos.
	 */
	public void initRegions() {
		fairways = new ArrayList<GolfRegion>();
		bunkers = new ArrayList<GolfRegion>();
		trees = new ArrayList<GolfRegion>();
		waters = new ArrayList<GolfRegion>();
		asphalts = new ArrayList<GolfRegion>();
		fairwayCameos = new ArrayList<GolfRegion>();
		bunkerCameos = new ArrayList<GolfRegion>();
		waterCameos = new ArrayList<GolfRegion>();
		teeboxCameos = new ArrayList<GolfRegion>();
		greenCameos = new ArrayList<GolfRegion>();
		asphaltCameos = new ArrayList<GolfRegion>();
	}
	
	public void setViewBox(GolfRegion viewBox) {
		this.viewBox = viewBox;
	}
	
	/**
	 * Order matters: the GreenOnlyTopo wraps the topography with the green polygon, then the
	 * splines are built over the green, then the cup is passed to reduceEvilness. A non-null topo
	 * therefore needs green and cup already set. Null restores the flat profile.
	 */
	public void setGreenTopo(Topography topo) {
		greenTopo = topo;
		if (greenTopo != null) {
			ep = new GreenOnlyTopo(greenTopo, green);
			greenTopo.reticulateSplines(green);
			greenTopo.reduceEvilness(cup);
		} else {
			ep = ElevationProfileFactory.getFlatness();
		}
		
	}
	
	/**
	 * With getEmptyTopography set and no stored topography, returns a new, uncached Topography
	 * over the green's bounding box. The green must then have at least one exterior point.
	 */
	public Topography getGreenTopo(boolean getEmptyTopography) {
		if (getEmptyTopography && greenTopo == null) {
			
			List<LatLng> llgreencoords = this.green.getExteriorCoordList();
			
			double minLat = llgreencoords.get(0).latitude;
			double maxLat = llgreencoords.get(0).latitude;
			double minLng = llgreencoords.get(0).longitude;
			double maxLng = llgreencoords.get(0).longitude;
			
			// Example: the points (1,5), (3,2) and (2,8) give the corners (1,2) and (3,8).
			for (int i = 1; i < llgreencoords.size(); i ++) {
				minLat = Math.min(minLat, llgreencoords.get(i).latitude);
				maxLat = Math.max(maxLat, llgreencoords.get(i).latitude);
				minLng = Math.min(minLng, llgreencoords.get(i).longitude);
				maxLng = Math.max(maxLng, llgreencoords.get(i).longitude);
			}
			
			return new Topography(new LatLng(minLat,minLng), new LatLng(maxLat,maxLng));
		}
		
		return greenTopo;
		
	}

	public int getNumber() {
		return number;
	}

	public int getPar() {
		return par;
	}

	public LatLng getTee() {
		return tee;
	}

	public LatLng getCup() {
		return cup;
	}
	
	public ElevationProfile getElevationProfile() {
		return ep;
	}

	public GolfRegion getTeebox() {
		return teebox;
	}

	public GolfRegion getGreen() {
		return green;
	}

	public List<GolfRegion> getFairways() {
		return fairways;
	}

	public List<GolfRegion> getBunkers() {
		return bunkers;
	}

	public List<GolfRegion> getWaters() {
		return waters;
	}

	public List<GolfRegion> getAsphalts() {
		return asphalts;
	}

	public GolfRegion getOB() {
		return inPlay;
	}

	public LatLng getDrop() {
		return drop;
	}
	
	public List<LatLng> getRawTrees() {
		return rawTrees;
		
	}
	
	/**
	 * Returns null for the test hole, whose flagstick is never created.
	 */
	public Flagstick getFlagstick() {
		return (Flagstick)flagstick;
	}
	
	public void addFairwayCameo(GolfRegion reg) {
		fairwayCameos.add(reg);
	}
	
	public void addBunkerCameo(GolfRegion reg) {
		bunkerCameos.add(reg);
	}
	
	public void addWaterCameo(GolfRegion reg) {
		waterCameos.add(reg);
	}
	
	public void addTeeboxCameo(GolfRegion reg) {
		teeboxCameos.add(reg);
	}
	
	public void addGreenCameo(GolfRegion reg) {
		greenCameos.add(reg);
	}
	
	public void addAsphaltCameo(GolfRegion reg) {
		asphaltCameos.add(reg);
	}

	/**
	 * Builds the list in a fixed layer order, then stably sorts it by descending zLayer. Regions
	 * on the same zLayer therefore keep this order, and the first of them wins in getLie and
	 * getRegion.
	 */
	public ArrayList<GolfRegion> getOrderedRegions(boolean byZLayer) {
		ArrayList<GolfRegion> combined = new ArrayList<GolfRegion>();
		
		if (byZLayer) {
			
			for (GolfRegion x : fairwayCameos) {
				combined.add(x);
			}
			
		}
		
		for (GolfRegion x : fairways) {
			combined.add(x);
		}
		
		if (byZLayer) {
			
			for (GolfRegion x : bunkerCameos) {
				combined.add(x);
			}
			
		}
		
		for (GolfRegion x : bunkers) {
			combined.add(x);
		}
		
		if (byZLayer) {
			
			for (GolfRegion x : waterCameos) {
				combined.add(x);
			}
			
		}
		
		for (GolfRegion x : waters) {
			combined.add(x);
		}
		
		if (byZLayer) {
			
			for (GolfRegion x : asphaltCameos) {
				combined.add(x);
			}
			
		}
		
		for (GolfRegion x : asphalts) {
			combined.add(x);
		}
		
		
		for (GolfRegion x : trees) {
			combined.add(x);
		}
		
		if (byZLayer) {
			
			for (GolfRegion x : greenCameos) {
				combined.add(x);
			}
			
		}
		
		
		combined.add(green);
		
		if (byZLayer) {
			
			for (GolfRegion x : teeboxCameos) {
				combined.add(x);
			}
			
		}
		

		combined.add(teebox);

		// Casting each zLayer to int before subtracting gives the descending order, so a region
		// with zLayer 5 precedes one with zLayer 2.
		Collections.sort(combined, new Comparator<GolfRegion>() {

			@Override
			public int compare(GolfRegion lhs, GolfRegion rhs) {
				return (int) rhs.getType().zLayer - (int) lhs.getType().zLayer;
			}
			
		});
		

		return combined;
	}

	/**
	 * Checks bounds first, then returns the type of the first ordered region containing pos.
	 * Example: a point in both a bunker and a fairway returns whichever region sorts first by
	 * zLayer.
	 */
	public GolfRegion.RegionType getLie(LatLng pos, boolean byZLayer) {

		if (!inPlay.pip(pos)) {
			return inPlay.getType();
		}
		for (GolfRegion reg : getOrderedRegions(byZLayer)) {
			if (reg.pip(pos)) {
				return reg.getType();
			}
		}
		return rough.getType();

	}

	/**
	 * Unlike getLie, returns null both out of bounds and in the rough.
	 */
	public GolfRegion getRegion(LatLng pos, boolean byZLayer) {
		if (!inPlay.pip(pos))
			return null;

		for (GolfRegion reg : getOrderedRegions(byZLayer)) {
			if (reg.pip(pos)) {
				return reg;
			}
		}
		return null;
	}

	/**
	 * The lie test comes first, so a position that cannot be rested on is UNPLAYABLE even when an
	 * obstruction is also there.
	 */
	public PLAYABILITY getPlayability(LatLng pos, boolean byZLayer) {

		GolfRegion.RegionType lie = getLie(pos, byZLayer);
		if (!lie.getRestable()) {
			return PLAYABILITY.UNPLAYABLE;
		}
		
		if (!obstructions.isPosPlayable(pos)) {
			return PLAYABILITY.FREE_RELIEF;
		}
		
		return PLAYABILITY.PLAYABLE;
	}

	/**
	 * Fairway, teebox, green and asphalt cameos and the asphalt regions are not included here. The
	 * cup marker and the view box are.
	 */
	public List<MapObject> getMapObjectsToDraw() {
		
		List<MapObject> output = new ArrayList<MapObject>();
		
		output.addAll(fairways);
		output.addAll(bunkers);
		output.addAll(bunkerCameos);
		output.addAll(waters);
		output.addAll(waterCameos);
		output.addAll(trees);
		
		output.add(green);
		output.add(teebox);
		
		output.add(cupReg);
		output.add(viewBox);

		return output;
	}
	
	public List<MapObject> getSubstantialPolygons() {
		
		List<MapObject> output = new ArrayList<MapObject>();
		
		output.addAll(fairways);
		output.addAll(waters);
		output.add(green);
		output.add(teebox);

		return output;
	}
	
	public List<GolfRegion> getWaterCameos() {
		return waterCameos;
	}
	
	public List<GolfRegion> getAsphaltCameos() {
		return asphaltCameos;
	}
	
	/**
	 * getSubstantialPolygons returns a fresh list, so adding bunkers and asphalts to it leaves the
	 * hole's lists untouched. Each region becomes a black, unfilled geodesic outline with the
	 * region's stroke width.
	 */
	public List<MapObject> getCourseEditPolygons() {
		
		List<MapObject> tmp = getSubstantialPolygons();
		
		tmp.addAll(bunkers);
		tmp.addAll(asphalts);
		
		List<MapObject> output = new ArrayList<MapObject>();
		
		for (MapObject x : tmp) {
			
			if (!(x instanceof GolfRegion)) continue;
			
			GolfRegion reg = (GolfRegion)x;
			
			PolygonOptions opts = new PolygonOptions()
			.geodesic(true)
			.strokeWidth(reg.getBounds().getStrokeWidth())
			.strokeColor(0xFF000000)
			.fillColor(0x00000000);
			
			for (LatLng d : reg.getBounds().getPoints()) {
				opts = opts.add(new LatLng(d.latitude, d.longitude));
			}
			
			output.add(new MapObject.MapPolygon(opts));
		}
		
		return output;
	}
	
	
	
	
	/**
	 * Shifts fairways, waters, green and teebox only.
	 */
	public void shiftSubstantialPolygons(GoogleMap googleMap, double latShift, double lngShift) {
		for (MapObject x : getSubstantialPolygons()) {
			x.shift(googleMap, latShift, lngShift);
		}
	}
	
	
	public TreeGrid getTreeObscurationManager() {
		return treeObscurationManager;
	}

	/**
	 * Clears the map first, so any other map content is removed too.
	 */
	public void draw(GoogleMap instance) {
		instance.clear();
		
		for (MapObject mo : getMapObjectsToDraw()) {
			mo.addToMap(instance);
		}
	}
	
	public LayeredGraphicsManager.LayeredGraphicTrack getObstructionTrack() {
		return obstructions.getObstructionTrack();
	}
	
	/**
	 * Prepares obstruction graphics for the given camera profile, orientation and projection, then
	 * rebuilds the tree grid from the updated obstructions. Call it before drawGraphics on each
	 * frame.
	 */
	public void drawGraphicsPrep(FocalPlaneProfile profile, double orientation, Projection p, LatLng yardageRef) throws Obstruction.NullGlimplException {
		obstructions.drawPrep(profile, orientation, p, yardageRef);
		
		/*
		 * re-feed tree graphics to obscuration manager
		 */
		treeObscurationManager.clear();
		
		for (Obstruction obs : obstructions.getAll()) {
			
			Tree tree;
			// Any obstruction that is not a Tree fails the cast and is left out of the grid.
			try {
				tree = (Tree)obs;
			} catch (Exception e) {
				continue;
			}
			treeObscurationManager.add(tree);
			
		}
		
	}
	
	public void drawGraphics(Canvas canvas, int state) {
		// Obstructions are drawn only in the pre-swing and swinging states.
		if (state == GraphicLayer.STATE_PRE_SWING || state == GraphicLayer.STATE_SWINGING) {
			obstructions.draw(canvas);
		}
	}
	
	/**
	 * Reads the Point coordinates text of a placemark and converts it through SimpleCoords into a
	 * LatLng.
	 */
	public static LatLng parsePinpoint(XmlNode node) {
		String t = node.xpathSingle("Placemark/Point/coordinates").text;
		SimpleCoords xx = new SimpleCoords(t);
		LatLng pos = new LatLng(xx.lat,xx.lon);
		
		
		return pos;
	}

	/**
	 * Builds a minimal hole with no tee, obstructions or trees: a unit-square green centred on the
	 * origin, a small teebox to its south, and the cup at the origin.
	 */
	public static Hole getTestHole() {
		Hole out = new Hole();
		
		ArrayList<SimpleCoords> coords = new ArrayList<SimpleCoords>();
		
		coords.add(new SimpleCoords(-0.5, -0.5));
		coords.add(new SimpleCoords(-0.5,  0.5));
		coords.add(new SimpleCoords( 0.5,  0.5));
		coords.add(new SimpleCoords( 0.5, -0.5));
		
		
		PolygonOptions greenOptions = new PolygonOptions();
		
		for (SimpleCoords e : coords) {
			greenOptions = greenOptions.add(e.toLL());
		}
		
		greenOptions.geodesic(true);
				
		out.green = (new GolfRegion(greenOptions, coords, "green")).finalizePolygon();
		// Bounds reuse the green's square, so any point off the green is out of bounds.
		out.inPlay = (new GolfRegion(greenOptions, coords, "OB")).finalizePolygon();
		
		ArrayList<SimpleCoords> teeboxCoords = new ArrayList<SimpleCoords>();
		
		teeboxCoords.add(new SimpleCoords(-1.1, -0.1));
		teeboxCoords.add(new SimpleCoords(-1.1,  0.1));
		teeboxCoords.add(new SimpleCoords(-0.9,  0.1));
		teeboxCoords.add(new SimpleCoords(-0.9, -0.1));
		
		
		PolygonOptions teeboxOptions = new PolygonOptions();
		
		for (SimpleCoords e : teeboxCoords) {
			teeboxOptions = teeboxOptions.add(e.toLL());
		}
		
		teeboxOptions.geodesic(true);
				
		out.teebox = (new GolfRegion(teeboxOptions, teeboxCoords, "teebox")).finalizePolygon();
		
		
		
		out.cup = new LatLng(0.0,0.0);
		out.ep = ElevationProfileFactory.getFlatness();
		
		
		
		
		return out;
		
		
	}
	
	public void updatePolygonIcons(int flagAlpha) {
		
		// The flagstick's GL implementation must be a GLFlagstick, and camera updating is switched
		// off on it.
		if (flagstick != null) {
			((GLFlagstick)flagstick.getGLimpl()).setCamUpdating(false);
		}
				
	}

	public ObstructionQuadTree getObstructions() {
		return obstructions;
	}

	/**
	 * GL implementations are created first, and each renderer is then posted to the activity's GL
	 * layer.
	 */
	public void registerObstructionGLs(MainActivity activity) {
		obstructions.initGLimpls(activity, true);
		for (LayeredRenderer lr : obstructions.getGLimpls()) {
			activity.getGLLayer().postAddDelegateRenderer(lr);
		}
		
	}

	/**
	 * Renderers are removed from the GL layer before each obstruction releases its GL
	 * implementation.
	 */
	public void unregisterObstructionGLs(MainActivity activity) {
		
		for (LayeredRenderer lr : obstructions.getGLimpls()) {
			activity.getGLLayer().removeDelegate(lr);
		}
		
		for (Obstruction obs : obstructions.getAll()) {
			obs.releaseGLimpl();
		}
	}

}
