/*
 * Lets the user drag a course's regions around a Google map and save the result as KML. The
 * constructor wraps each distinct region of every hole in an EditableGolfRegion. The wrappers are
 * listed flat in polys for drawing and hit testing, and grouped in orgPolys by hole and type for
 * writing. onSwapIn draws all wrappers and onSwapOut removes them; while swapped in, onTouch picks
 * the region under a touch-down and shifts it on each move. Touching the help button calls
 * writeKML, which rebuilds the course KML from the shifted outlines, and then hands touch handling
 * back to the previous listener.
 */
package com.jalledor.golfgamealpha.utility;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.jalledor.golfgamealpha.Course;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.GraphicLayer;
import com.jalledor.golfgamealpha.Hole;
import com.jalledor.golfgamealpha.SwappableOnTouchListener;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.opengl.HelpButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CourseEditor implements SwappableOnTouchListener {
	
	protected GoogleMap map;
	// Course being edited and the file name it was loaded from
	protected Course course;
    protected String courseFlnm;
	
	/**
	 * Pairs a region with its on-map outline: the region itself is never moved, while opts holds
	 * the shifted outline and latShift/lonShift hold the total offset applied so far.
	 */
	public static class EditableGolfRegion {
		public GolfRegion reg;
		/**
		 * Zero-based hole index, while orgPolys keys its hole catalogs from 1.
		 */
		public int holeIdx;
		public double latShift;
		public double lonShift;
		public PolygonOptions opts;
		/**
		 * Set by addToMap; shift removes and replaces it, so a region must be on the map before it
		 * is shifted.
		 */
		public Polygon curPoly;
		public EditableGolfRegion(GolfRegion reg, int holeIdx){
			this.reg = reg;
		    this.holeIdx = holeIdx;
			latShift = 0.0;
			lonShift = 0.0;
			// The outline starts from the region's own bounds, drawn black with no fill.
			opts = reg.getBounds();
			opts = opts.strokeColor(Color.BLACK)
                       .fillColor(Color.TRANSPARENT);
			curPoly = null; 
		}
		/**
		 * Hit testing goes through reg, which shift never changes, so the point is first moved
		 * back by the total shift.
		 */
		public boolean pip(LatLng loc){
			return reg.pip(new LatLng(loc.latitude - latShift, loc.longitude - lonShift));
		}
		public void addToMap(GoogleMap map){
			curPoly = map.addPolygon(opts);
		}
		public void removeFromMap(){
			if (curPoly != null){
				curPoly.remove();	
			}
		}
		// Moves the region by the given offset, accumulating the total shift,
		// and redraws it on the map.
		public void shift(GoogleMap map, double latShift, double lonShift){
			// The fields keep the running total for pip and writeKML, but the loops below read
			// opts, which already carries earlier shifts, so they add only this call's increment;
			// e.g. two drags of 0.001 latitude leave latShift at 0.002, with the points moved
			// 0.001 by each call.
			this.latShift += latShift;
			this.lonShift += lonShift;
			PolygonOptions newOpts = new PolygonOptions();
			for (LatLng pt : opts.getPoints()){
				newOpts = newOpts.add(new LatLng(pt.latitude + latShift, pt.longitude + lonShift));
			}
			// Inner rings are shifted the same way so cut-outs stay aligned with the outer
			// boundary.
			for (List<LatLng> hole : opts.getHoles()){
				List<LatLng> newHole = new ArrayList<LatLng>();
				for (LatLng pt : hole){
					newHole.add(new LatLng(pt.latitude + latShift, pt.longitude + lonShift));
				}
				newOpts.addHole(newHole);
			}
			newOpts = newOpts.strokeColor(Color.BLACK)
                             .fillColor(Color.TRANSPARENT)
                             .geodesic(true).strokeWidth(opts.getStrokeWidth());
			// The old polygon is removed before the new one is added, so the region is drawn only
			// once.
			curPoly.remove();
			curPoly = map.addPolygon(newOpts);
			opts = newOpts;
		}
	}
	protected EditableGolfRegion curEGR;
	protected EditableGolfRegion pendingEGR;

	/**
	 * Keys are "global" or a one-based hole number as a string, then a region type name; every
	 * wrapper in these lists is also in polys.
	 */
	protected Map<String,Map<String,List<EditableGolfRegion>>> orgPolys;
	/**
	 * Every wrapper once; hit testing walks this list in order, so the earliest match wins where
	 * outlines overlap.
	 */
	protected List<EditableGolfRegion> polys;
	
	/**
	 * Map position of the previous touch event during a drag; each move shifts the region by the
	 * difference from it.
	 */
	protected LatLng touchLL;
    private GraphicLayer ctxt;
    private SwappableOnTouchListener prevUIMode;
    protected HelpButton helpButton;
	// constructor builds the editable regions but doesn't add them to the map.
	public CourseEditor(GoogleMap map, Course course, String courseFlnm,
    		                                GraphicLayer ctxt, SwappableOnTouchListener prevUIMode){
		this.map = map;
		this.course = course;
		this.courseFlnm = courseFlnm;
    	this.ctxt = ctxt;
    	this.prevUIMode = prevUIMode;	
    	this.curEGR = null; 
    	this.pendingEGR = null;
		polys = new ArrayList<EditableGolfRegion>();
		orgPolys = new HashMap<String,Map<String,List<EditableGolfRegion>>>();	
		// global holds water and asphalt regions
		orgPolys.put("global", new HashMap<String,List<EditableGolfRegion>>());
        // A region object reached from several holes is wrapped only once, under the first hole
        // that lists it.
        Set<GolfRegion> seen = new HashSet<GolfRegion>();
		for (int i = 0; i < course.length(); i++){
			int holeIdx = i + 1;
			// Every hole gets its own catalog, even if it ends up with no per-hole regions.
			orgPolys.put(holeIdx + "", new HashMap<String,List<EditableGolfRegion>>());
			// A set per hole drops a region listed twice in the same hole, and its iteration order
			// decides the order of polys.
			Set<GolfRegion> courseRegs = new HashSet<GolfRegion>();
			// First the hole's regions
			//    regions shared between holes are skipped via seen
			courseRegs.addAll(course.getHole(holeIdx).getAsphalts());
			courseRegs.addAll(course.getHole(holeIdx).getBunkers());
			courseRegs.addAll(course.getHole(holeIdx).getFairways());
			courseRegs.addAll(course.getHole(holeIdx).getWaters());
			courseRegs.add(course.getHole(holeIdx).getGreen());
			courseRegs.add(course.getHole(holeIdx).getTeebox());
			// Then the hole's cameos
			courseRegs.addAll(course.getHole(holeIdx).getWaterCameos());
			courseRegs.addAll(course.getHole(holeIdx).getAsphaltCameos());
			// Catalog each region by type name; water and asphalt go to global, the rest per hole
			for (GolfRegion reg : courseRegs){
				if (!seen.contains(reg)){
					seen.add(reg);
					EditableGolfRegion egr = new EditableGolfRegion(reg, i);
					polys.add(egr);
					String orgPolsKey = reg.getType().name;
					Map<String,List<EditableGolfRegion>> catalog = orgPolys.get(holeIdx + "");
	                if (orgPolsKey.equals("water")){
	                	catalog = orgPolys.get("global");
	                } else if (orgPolsKey.equals("asphalt")){
	                	catalog = orgPolys.get("global");
	               	}   
	                if (!catalog.containsKey(orgPolsKey)){
						catalog.put(orgPolsKey, new ArrayList<EditableGolfRegion>());
					}
					catalog.get(orgPolsKey).add(egr);
				}
			}
		}  
		helpButton = null;  // expect setter to be called shortly
	}
	
	public void setHelpButton(HelpButton helpButton){
		this.helpButton = helpButton;
	}
	
	@Override
	public void onSwapIn() {
		// Draws every wrapper's current outline, including any shift made before an earlier
		// swap-out.
		for (EditableGolfRegion egr : polys){
			egr.addToMap(map);
		}		
	}

	@Override
	public void onSwapOut() {
		for (EditableGolfRegion egr : polys){
			egr.removeFromMap();
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// After saving and swapping out, this same event does not go through the drag logic
		// below.
		if (helpButton.isInside(motionEvent)){
			// help button saves the edited course and returns to the previous mode
            writeKML();
			// Clearing the selection means the editor holds no region if it is swapped in again.
			ctxt.setSwappableOnTouchListener(prevUIMode);
			curEGR = null;
			return true;
		}
		// With no region held, only a touch-down can start a drag, by converting the screen point
		// to a map position and taking the first wrapper in polys that contains it.
		if (curEGR == null){
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				LatLng loc = map.getProjection().fromScreenLocation(new Point((int)motionEvent.getX(),(int)motionEvent.getY()));
				for (EditableGolfRegion egr : polys){
					if (egr.pip(loc)){
						curEGR = egr;
						break;
					}
				}
				if (curEGR != null){
					touchLL = map.getProjection().fromScreenLocation(new Point((int)motionEvent.getX(),(int)motionEvent.getY()));
					// Returning true marks the touch handled; a touch-down outside every region
					// returns false.
					return true;
				}
			}
			return false;
		} else { 
			// While a region is held, lifting the finger releases it, and any action other than up
			// or move is passed on unhandled.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				curEGR = null;
				return false;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE){
				LatLng newLL = map.getProjection().fromScreenLocation(new Point((int)motionEvent.getX(),(int)motionEvent.getY()));
                // Shifting by the change since the previous event keeps the total offset equal to
                // the finger's travel; e.g. latitudes 10.0000, 10.0003, 10.0005 shift by 0.0003
                // then 0.0002, 0.0005 in all.
                curEGR.shift(map, newLL.latitude - touchLL.latitude,
                		          newLL.longitude - touchLL.longitude);
				touchLL = newLL;
			    return true;
			} else {
				return false;
			}
		}
	}
	
	// Serializes a polygon as a KML Placemark; with onlyDrawHoles, its holes
	// become separate Placemarks instead of inner boundaries.
	public static String serializeRegion(int ntabs, String label, String styleTag, PolygonOptions obj, boolean onlyDrawHoles) {
		// Each indent level is two spaces, so ntabs 4 gives eight, matching the Placemarks that
		// writeKML puts inside a hole folder.
		String tabs = "";
		for (int i = 0; i < ntabs; i++){
			tabs += "  ";
		}
		String kml = "";
		kml += tabs + "<Placemark>\n";
		kml += tabs + "  <name>" + label + "</name>\n";
		kml += tabs + "  <styleUrl>" + styleTag + "</styleUrl>\n";
		kml += tabs + "  <Polygon>\n";
		kml += tabs + "    <tessellate>1</tessellate>\n";
		kml += tabs + "    <outerBoundaryIs>\n";
		kml += tabs + "      <LinearRing>\n";
		kml += tabs + "        <coordinates>";
		
		for (LatLng pt : obj.getPoints()) {
			// KML lists each point as longitude,latitude,altitude; the space after the last point
			// is trimmed once the list ends.
			kml += pt.longitude + "," + pt.latitude + ",0 ";
		}
		kml = kml.substring(0, kml.length() - 1) + "</coordinates>\n";
		kml += tabs + "      </LinearRing>\n";
		kml += tabs + "    </outerBoundaryIs>\n";
		if (!onlyDrawHoles){
			for (List<LatLng> hole : obj.getHoles()){
				kml += tabs + "    <innerBoundaryIs>\n";
				kml += tabs + "      <LinearRing>\n";
				kml += tabs + "        <coordinates>";
				for (LatLng pt : hole) {
					kml += pt.longitude + "," + pt.latitude + ",0 ";
				}
				kml = kml.substring(0, kml.length() - 1) + "</coordinates>\n";
				kml += tabs + "      </LinearRing>\n";
			    kml += tabs + "    </innerBoundaryIs>\n";
			}
		}
		kml += tabs + "  </Polygon>\n";
		kml += tabs + "</Placemark>\n";
		if (onlyDrawHoles){
			// Each hole is written as its own Placemark without a style, named after the label
			// with _hole added.
			for (List<LatLng> hole : obj.getHoles()){
				kml += tabs + "<Placemark>\n";
				kml += tabs + "  <name>" + label + "_hole</name>\n";
				kml += tabs + "  <Polygon>\n";
		        kml += tabs + "    <tessellate>1</tessellate>\n";
		        kml += tabs + "    <outerBoundaryIs>\n";
		        kml += tabs + "      <LinearRing>\n";
		        kml += tabs + "        <coordinates>";
				for (LatLng pt : hole) {
					kml += pt.longitude + "," + pt.latitude + ",0 ";
				}
				kml = kml.substring(0, kml.length() - 1) + "</coordinates>\n";
				kml += tabs + "      </LinearRing>\n";
				kml += tabs + "    </outerBoundaryIs>\n";
				kml += tabs + "  </Polygon>\n";
				kml += tabs + "</Placemark>\n";
			}
		}
		return kml;
	}
	
	public void writeKML()
	{
		FileOutputStream outputStream = null;
		try
		{
			// The output goes to the external storage root under the course file name plus .FIXED,
			// e.g. course.kml becomes course.kml.FIXED.
			String fileName = courseFlnm + ".FIXED";
	        File sdFile = Environment.getExternalStorageDirectory();
	        Tools.logD("External file system root: "+sdFile);

	        
	        File f = new File(sdFile.getAbsolutePath(),fileName);
	        Tools.logD("writing " + f.getAbsolutePath());
	        
			String xml="";

	        //write the header
	        xml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	        xml += "<kml xmlns:kml='http://www.opengis.net/kml/2.2' "+
	               "xmlns='http://www.opengis.net/kml/2.2' "+
	               "xmlns:gx='http://www.google.com/kml/ext/2.2' "+
	               "xmlns:atom='http://www.w3.org/2005/Atom'>\n";
	        xml += "  <Document>\n";
	        xml += "    <name>" + courseFlnm + "</name>\n";

	        // write style tags
	        String[] styleIDs = {"styleFwy"   , "styleGrn"   , "styleWtr"   , "styleBnk"   , "styleOB", "styleAsp"};
	        // The three arrays run in parallel by index; KML colors are hex aabbggrr, so the first
	        // two digits give opacity.
	        String[] colors   = {"3366ee66"   , "3366ff66"   , "33ff0000"   , "33d2dcee"   , "ffffffff", "33777777"};
	        boolean[] isFilled ={true         , true         , true         , true         , false     , true      };
	        for(int i = 0; i < 5; i++) // excluding asphalt
	        {
	        	xml += "    <Style id='" + styleIDs[i] + "'>\n";
	        	xml += "      <PolyStyle>\n";
	        	xml += "        <color>" + colors[i] + "</color>\n";
	        	xml += "        <colorMode>normal</colorMode>\n";
	        	xml += "        <fill>" + (isFilled[i] ? 1 : 0) + "</fill>\n";
	        	xml += "        <outline>1</outline>\n";
	        	xml += "      </PolyStyle>\n";
	            xml += "    </Style>\n";
	        }
	        
			// folder containing the whole course
			xml += "    <Folder>\n";
			// par
			xml += "      <ExtendedData>\n";
			xml += "        <Data name='par'>\n";
			// Par comes from a fresh scorecard's course total.
			xml += "          <value>" + course.newScorecard().getCoursePar() + "</value>\n";
			xml += "        </Data>\n";
			xml += "      </ExtendedData>\n";
		    // the course's name
			xml += "      <name>" + course.getName() + "</name>\n";
			xml += "      <visibility>1</visibility>\n";
			xml += "      <open>1</open>\n";
			// raw trees are gathered from every hole but not written
			Set<Object> rawTrees = new HashSet<Object>();
			// loop over holes
			for (int i = 0; i < course.length(); i++)
			{
				Hole hole = course.getHole(i + 1);
				xml += "      <Folder>\n";
				xml += "        <name>" + (i + 1) + "</name>\n";
				xml += "        <open>0</open>\n";
				xml += "        <description>par " + hole.getPar() + "</description>\n";
				// The out-of-bounds area is taken from the hole unedited, since the constructor
				// never wraps it.
				xml += serializeRegion(4, "OB", "#styleOB", hole.getOB().getBounds(), true); 
                Map<String,List<EditableGolfRegion>> catalog = orgPolys.get(i + 1 + "");
             
				// tee and cup are moved along with their teebox and green
				EditableGolfRegion egr;
				LatLng tmpLL;
				// Only the first teebox and the first green in this hole's catalog are written,
				// and each lookup needs that list to exist under this hole.
				egr = catalog.get("teebox").get(0);
				xml += serializeRegion(4, "teebox", "#styleFwy", egr.opts, true);
				
				tmpLL = new LatLng(hole.getTee().latitude + egr.latShift, hole.getTee().longitude + egr.lonShift);
				xml += "        <Placemark>\n";
			    xml += "          <name>tee</name>\n";
			    xml += "          <Point>\n";
			    xml += "            <coordinates>" + tmpLL.longitude + "," + tmpLL.latitude + ",0</coordinates>\n";
			    xml += "          </Point>\n";
			    xml += "        </Placemark>\n";

				egr = catalog.get("green").get(0);
			    xml += serializeRegion(4, "green", "#styleGrn", egr.opts, true);
				
			    tmpLL = new LatLng(hole.getCup().latitude + egr.latShift, hole.getCup().longitude + egr.lonShift);
			    xml += "        <Placemark>\n";
			    xml += "          <name>cup</name>\n";
			    xml += "          <Point>\n";
			    xml += "            <coordinates>" + tmpLL.longitude + "," + tmpLL.latitude + ",0</coordinates>\n";
			    xml += "          </Point>\n";
			    xml += "        </Placemark>\n";

			    // Fairways and bunkers are optional per hole, so their lists are checked before
			    // use.
			    if ( catalog.containsKey("fairway") ) {	
					for (EditableGolfRegion egr0 : catalog.get("fairway")){
						xml += serializeRegion(4, "fairway", "#styleFwy", egr0.opts, true);
					}
				}
	            	
	            if ( catalog.containsKey("bunker") ){
	            	for (EditableGolfRegion egr0 : catalog.get("bunker")){
	            		xml += serializeRegion(4, "bunker", "#styleBnk", egr0.opts, true);
	            	}
	            }
	            
	            xml += "      </Folder>\n";
                rawTrees.addAll(hole.getRawTrees());
			} // end of hole loop
			xml += "      <Folder>\n"; // global
			xml += "        <name>global</name>\n";
			// Water and asphalt were cataloged globally, so they are written once, in their own
			// folder after all holes.
			Map<String,List<EditableGolfRegion>> catalog = orgPolys.get("global");
            if ( catalog.containsKey("water") ){
            	for (EditableGolfRegion egr0 : catalog.get("water")){
    				xml += serializeRegion(4, "water", "#styleWtr", egr0.opts, true);
            	}
			}
            if ( catalog.containsKey("asphalt") ){
            	for (EditableGolfRegion egr0 : catalog.get("asphalt")){
    				xml += serializeRegion(4, "asphalt", "#styleAsp", egr0.opts, true);
            	}
			}
			xml += "      </Folder>\n"; // for global
	        xml += "    </Folder>\n"; // for full set
			xml += "  </Document>\n";
			xml += "</kml>\n";
			
			// Opened (and truncated) only once the document is built, so a failure while building
			// it leaves the file as it was.
			outputStream = new FileOutputStream(f);
			outputStream.write(xml.getBytes());
		} catch (Exception ex) {
			// Failures while building or writing are logged with their stack trace and not
			// rethrown.
			Tools.logD(ex.toString());
			for (StackTraceElement ste : ex.getStackTrace()){
				Tools.logD(ste.toString());
			}
		} finally {
			// The stream is null if the failure came before the file was opened, so only an opened
			// stream is closed.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					Tools.logD(e.toString());
				}
			}
		}		
	} // end of write kml    
} // end of Course Editor
