/*
 * Loads and stores the list of playable courses as CourseInfo records. parseCoursesFileFromAssets
 * reads a bundled courses.xml with name, file, optional leaderboard and achievement IDs, location
 * and bounds, then sorts the records by name through compareTo. parseCoursesFile and
 * writeCoursesFile read and write an app-private courses.xml that holds only name, file name and
 * location. loadCourseInfo builds one record straight from a course KML. Parsing goes through
 * XmlNode trees queried with path strings, and the list methods log read failures and return the
 * courses parsed before them.
 */
package com.jalledor.golfgamealpha.utility;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.XmlNode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CourseInfo implements Comparable<CourseInfo> {
    /**
     * Filled in by the parse methods; leaderboardID and achvID stay null when a course lists none.
     */
    public String name, filename, leaderboardID, achvID;
    public LatLng loc;
    public LatLngBounds bounds;
    public String topoFilename; 
    public int contextPosition; 
    
    @Override
    public int compareTo(CourseInfo another) {
		return this.name.compareTo(another.name);
	}
    
    public static List<CourseInfo> parseCoursesFileFromAssets(Context ctxt, AssetManager manager)
    {
    	List<CourseInfo> courses = new ArrayList<CourseInfo>();
    	InputStream is = null;
    	try{
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		XmlPullParser xpp = factory.newPullParser();
    		is = manager.open("courses.xml");
    		xpp.setInput(is, null);
    		XmlNode courseNodes = XmlNode.build(xpp);
    		
    		Iterable<XmlNode> courseNode = courseNodes.xpath("root/courses/course");
    		
    		for (XmlNode c : courseNode){
    			CourseInfo ci = new CourseInfo();
    			ci.name = c.xpathSingle("course/name").text;
    			ci.filename = c.xpathSingle("course/filename").text;
    			XmlNode lNode = c.xpathSingle("course/leaderboardID");
    			// Leaderboard and achievement IDs are optional and stored as null when absent.
    			// Lat, lon and both bounds corners are required, and a missing node or non-numeric
    			// text throws out of the method uncaught.
    			if (lNode != null){
    				ci.leaderboardID = lNode.text;
    			} else {
    				ci.leaderboardID = null;
    			}
    			
    			XmlNode aNode = c.xpathSingle("course/achievementID");
    			if (aNode != null){
    				ci.achvID = aNode.text;
    			} else {
    				ci.achvID = null;
    			}
    			ci.loc = new LatLng(
    					Double.parseDouble(c.xpathSingle("course/lat").text),
    					Double.parseDouble(c.xpathSingle("course/lon").text));
                // bounds/lo and bounds/hi become the south-west and north-east corners, in the
                // order the LatLngBounds constructor takes them.
                XmlNode b = c.xpathSingle("course/bounds/lo");
    			LatLng lo = new LatLng(
    					Double.parseDouble(b.xpathSingle("lo/lat").text),
    					Double.parseDouble(b.xpathSingle("lo/lon").text));
                b = c.xpathSingle("course/bounds/hi");
    			LatLng hi = new LatLng(
    					Double.parseDouble(b.xpathSingle("hi/lat").text),
    					Double.parseDouble(b.xpathSingle("hi/lon").text));
                ci.bounds = new LatLngBounds(lo, hi);
    			courses.add(ci);
    		}
    	} catch (FileNotFoundException ex){
    		// not a big deal
    		Tools.logD("courses.xml does not exist yet");
    	} catch (XmlPullParserException ex){
    		// kind of a big deal
    		Tools.logE("xml pull parser exception while attempting to parse courses.xml!");
    		Tools.logE(ex.getMessage());
    		for (StackTraceElement ste : ex.getStackTrace()){
    			Tools.logE(ste.toString());
    		}
    	} catch (IOException ie){
    		// Other I/O errors, caught after the more specific FileNotFoundException, only print a
    		// stack trace.
    		ie.printStackTrace();
    	} finally {
    		if (is != null) try { is.close(); } catch (IOException e) {}
    	}
    	// The list is sorted by name even when parsing stopped early, so a partial list is still
    	// ordered.
    	Collections.sort(courses);
    	return courses;
    } 
    
    public static String getConventionalTopoFlnm(String courseFlnm){
        // Cuts at the first period, e.g. oak.kml gives oak.topo and a.b.kml gives a.topo; a name
        // with no period is kept whole, so oak gives oak.topo.
        int posPrd = courseFlnm.indexOf(".");
	    return courseFlnm.substring(0, posPrd == -1 ? courseFlnm.length() : posPrd) + ".topo"; 
	}
    
	private static List<CourseInfo> parseCoursesFile(Context ctxt)
	{
		List<CourseInfo> courses = new ArrayList<CourseInfo>();
		FileInputStream fis = null;
		try{
			// Reads from the app's private files rather than assets; a missing file yields an
			// empty list.
			fis = ctxt.openFileInput("courses.xml");
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		XmlPullParser xpp = factory.newPullParser();
    		xpp.setInput(fis, null);
    		XmlNode courseNodes = XmlNode.build(xpp);
    		
    		Iterable<XmlNode> courseNode = courseNodes.xpath("root/courses/course");
    		
    		for (XmlNode c : courseNode){
    			CourseInfo ci = new CourseInfo();
    			ci.name = c.xpathSingle("course/name").text;
    			ci.filename = c.xpathSingle("course/filename").text;
    			// Only name, file, derived topo name and location are read, matching what
    			// writeCoursesFile stores; the list keeps file order.
    			ci.topoFilename = getConventionalTopoFlnm(ci.filename);
    			ci.loc = new LatLng(
    					Double.parseDouble(c.xpathSingle("course/lat").text),
    					Double.parseDouble(c.xpathSingle("course/lon").text));
    			courses.add(ci);
    		}
    	} catch (FileNotFoundException ex){
    		// not a big deal
    		Tools.logD("courses.xml does not exist yet");
    	} catch (XmlPullParserException ex){
    		// kind of a big deal
    		Tools.logE("xml pull parser exception while attempting to parse courses.xml!");
    		Tools.logE(ex.getMessage());
    		for (StackTraceElement ste : ex.getStackTrace()){
    			Tools.logE(ste.toString());
    		}
    	} catch (IOException ie){
    		ie.printStackTrace();
    	} finally {
    		if (fis != null) try { fis.close(); } catch (IOException e) {}
    	}
    	return courses; 
	}
    
    // Reads a course KML from assets; its location is the mean of all tee and cup points.
    private static CourseInfo loadCourseInfo(AssetManager am, String postfix) {
    	InputStream ios = null;
    	try {
    		CourseInfo ci = new CourseInfo();
    		ci.filename = postfix;
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		XmlPullParser xpp = factory.newPullParser();
    		ios = am.open(postfix);
    		xpp.setInput(ios, null);
    		XmlNode courseNodes = XmlNode.build(xpp);
    		// The course name comes from the first top-level folder, and its child folders are
    		// taken as holes.
    		XmlNode course = courseNodes.xpathSingle("root/kml/Document/Folder");
    		ci.name = course.xpathSingle("Folder/name").text;
        	
    		Iterable<XmlNode> holeNodes = course.xpath("Folder/Folder");
    		double latSum = 0;
    		double lonSum = 0;
    		double count = 0;
    		for (XmlNode h : holeNodes){
    			Iterable<XmlNode> regionNodes = h.xpath("Folder/Placemark");
    			for (XmlNode r : regionNodes) {
    				String name = r.xpathSingle("Placemark/name").text;
    				// Only tee and cup points count; e.g. a tee at latitude 10 and a cup at 12
    				// give a mean of 11.
    				if (!name.equals("tee") && !name.equals("cup"))
    					continue;
    				String coords = r.xpathSingle("Placemark/Point/coordinates").text;
    				GolfRegion.SimpleCoords p = new GolfRegion.SimpleCoords(coords);
    				latSum += p.lat;
    				lonSum += p.lon;
    				count++;
    			}
    		}
    		// With no tee or cup in any hole, count stays 0 and both means come out NaN.
    		ci.loc = new LatLng(latSum / count, lonSum / count);
    		ios.close();
    		return ci;
    	} catch (IOException e) {
    		Tools.logD("Couldn't close pullparser");
    	} catch (XmlPullParserException e){
    		Tools.logD("parser exception");
    	} finally {
    		if (ios != null) try { ios.close(); } catch (IOException e) {}
    	}
    	// Reached only after an I/O or parser error, so null means the file could not be read.
    	return null;
    }
    
    private static void writeCoursesFile(Context ctxt, List<CourseInfo> courses)
    {
    	String cl = "<courses>";
    	// Builds one course element per record with name, file name, latitude and longitude, the
    	// fields parseCoursesFile reads back.
    	for (CourseInfo ci : courses){
    		cl += "<course>";
    		cl += "<name>" + ci.name + "</name>";
    		cl += "<filename>" + ci.filename + "</filename>";
    		cl += "<lat>" + ci.loc.latitude + "</lat>";
    		cl += "<lon>" + ci.loc.longitude + "</lon>";
    		cl += "</course>";
    	}               
    	cl += "</courses>";
    	Tools.logD("[CourseCache] course file content = " + cl);
    	try {
    		// MODE_PRIVATE replaces any existing courses.xml in the app's private storage.
    		OutputStream fos = ctxt.openFileOutput("courses.xml", Context.MODE_PRIVATE);
    		fos.write(cl.getBytes());
    		fos.close();
    	} catch (FileNotFoundException e){
    		Tools.logE("FNF exception while trying to create courses.xml output stream!?");
    	} catch (IOException e)
    	{
    		Tools.logE("IOException while trying to write courses.xml");
    	} 
    }
    
    public static List<CourseInfo> getAlphaSortedCIs(Map<String,CourseInfo> cisMap){
        List<CourseInfo> cis = new ArrayList<CourseInfo>();
		// Records come out in map-key order, not by the name field; e.g. keys b then a give a's
		// record first.
		List<String> sortedKeys = new ArrayList<String>(cisMap.keySet());
		Collections.sort(sortedKeys);
		for (String ciKey : sortedKeys){
			cis.add(cisMap.get(ciKey));
		}
		return cis;
    }
}
