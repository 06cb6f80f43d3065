/*
 * Loads a golf course from a KML asset into a list of holes sorted by hole number, and records its
 * name, view box, leaderboard ID and achievement ID. Features that are shared between holes are
 * linked to each other as cameos. The static loaders open the asset, attach a pull parser to it
 * and let the constructor do all of the parsing. The topography variants then feed a companion
 * asset to the holes in list order. The nested drawer task polls on a worker thread for a
 * requested course, loads it there, and posts removal and addition of map polygons to the UI
 * thread.
 */
package com.jalledor.golfgamealpha;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.utility.CourseInfo;
import com.jalledor.golfgamealpha.utility.KmlShifter;
import com.jalledor.golfgamealpha.utility.Topography;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Course
{
    /**
     * Sorted by hole number at the end of readKML, so list index is number minus one.
     */
    private ArrayList<Hole> holes;
    private String          name;
    /**
     * Polygon from the placemark named view_box; each hole gets its own view box derived from this
     * one and its OB region.
     */
    private GolfRegion      viewBox;
    /**
     * Both IDs stay null unless the outer folder's ExtendedData holds Data entries named
     * leaderboard or achievement.
     */
    private String          leaderboardID;
    private String          achievementID;

    /**
     * Parse errors are only logged, so a partly read course can still be returned, for example
     * with no holes and a null name. Runtime exceptions raised while parsing are not caught here.
     */
    public
    Course(XmlPullParser parser, boolean preferTaggedCup, long randoSeed)
    {
        holes = new ArrayList<Hole>();
        leaderboardID = null;
        achievementID = null;
        try
        {
            readKML(parser, preferTaggedCup, randoSeed);
        }
        catch (XmlPullParserException e)
        {
            Tools.logD("pull parser exc: " + e.getMessage());
        }
        catch (IOException e)
        {
            Tools.logD("io exc: " + e.getMessage());
        }
    }

    public
    Course(XmlPullParser parser)
    {
        // Defaults to no tagged-cup preference and seed 0, which builds the holes without per-hole
        // random values.
        this(parser, false, 0);
    }

    public static Course
    loadCourse(Context c, String filename)
    {
        return loadCourse(c, filename, false);
    }

    public static Course
    loadCourse(Context c, String filename, boolean preferTaggedCup)
    {
        return loadCourse(c, filename, preferTaggedCup, 0);
    }

    /**
     * Setup failures are printed and the parser is still handed to the constructor, which logs any
     * parse error it then hits.
     */
    public static Course
    loadCourse(Context c, String filename, boolean preferTaggedCup, long randoSeed)
    {
        InputStream in = null;
        XmlPullParser parser = null;
        try
        {
            in = c.getAssets().open(filename);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
            parser.setInput(in, null);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            // The stream must stay open until the constructor returns, because all reading happens
            // inside it; the finally block closes it afterwards.
            return new Course(parser, preferTaggedCup, randoSeed);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Course
    loadCourseWithTopo(Context c, String filename)
    {
        return loadCourseWithTopo(c, filename, false);
    }

    public static Course
    loadCourseWithTopo(Context c, String filename, boolean preferTaggedCup)
    {
        return loadCourseWithTopo(c, filename, preferTaggedCup, 0);
    }

    public static Course
    loadCourseWithTopo(Context c, String filename, boolean preferTaggedCup, long randoSeed)
    {
        // The course is built first; any failure while finding or reading topography leaves it
        // without topography but still returned.
        Course ret = loadCourse(c, filename, preferTaggedCup, randoSeed);

        String topoFName = CourseInfo.getConventionalTopoFlnm(filename);
        InputStream toponsIn = null;
        try {
            toponsIn = c.getAssets().open(topoFName);
            // Reading only runs when the companion asset opened, and the stream is closed
            // afterwards in the finally block.
            ret.loadTopography(toponsIn);
        }
        catch (Exception e) {
            // a missing or broken topography file is ignored
        }
        finally {
            if (toponsIn != null) {
                try {
                    toponsIn.close();
                }
                catch (IOException e) {
                    // nothing more to do once reading has finished
                }
            }
        }

        return ret;
    }

    public int
    length()
    {
        return holes.size();
    }

    public Hole
    getHole(int holeNumber)
    {
        // Hole numbers are 1-based: getHole(1) returns index 0, and a number outside 1..length()
        // throws IndexOutOfBoundsException.
        return holes.get(holeNumber - 1);
    }

    public String
    getName()
    {
        return name;
    }

    public String
    getLeaderboardID()
    {
        return leaderboardID;
    }

    public String
    getAchievementID()
    {
        return achievementID;
    }

    /**
     * Unlike getHole, nh is a zero-based list index. Clearing the map first leaves only this hole
     * drawn.
     */
    public void
    draw(GoogleMap map, int nh)
    {
        map.clear();
        holes.get(nh).draw(map);
    }

    /**
     * Clears holes first, so a second call replaces the course rather than appending to it. Holes
     * are sub-folders of the first Document folder; a sub-folder named global (any case) holds
     * shared features instead of a hole.
     */
    public void
    readKML(XmlPullParser parser, boolean preferTaggedCup, long randoSeed) throws XmlPullParserException, IOException
    {
        holes.clear();
        XmlNode root = XmlNode.build(parser);
        Tools.logD("read xml successfully");
        XmlNode xndFolders = root.xpathSingle("root/kml/Document/Folder");

        name = xndFolders.xpathSingle("Folder/name").text;

        // GolfRegion.green is static, so each course load changes the green tint for everything
        // drawn afterwards. These two courses get a green channel of 190 instead of 230.
        if (name.equals("Hoarder's Park") || name.equals("Nassau Hills"))
        {
            GolfRegion.green.color = Color.argb(110, 0, 190, 0);
        }
        else
        {
            GolfRegion.green.color = Color.argb(110, 0, 230, 0);
        }

        // leaderboard and achievement data
        XmlNode xndExtData = xndFolders.xpathSingle("Folder/ExtendedData");
        if (xndExtData != null)
        {
            Tools.logD("found ExtendedData");

            for (XmlNode dataNode : xndExtData.xpath("ExtendedData/Data"))
            {
                Tools.logD("extData name = " + dataNode.attrs.get("name"));

                // A later Data entry with the same name overwrites an earlier one.
                if (dataNode.attrs.get("name").equals("leaderboard"))
                {
                    leaderboardID = dataNode.xpathSingle("Data/value").text;
                }
                else if (dataNode.attrs.get("name").equals("achievement"))
                {
                    achievementID = dataNode.xpathSingle("Data/value").text;
                    Tools.logD("found and parsed course-complete achievementID " + achievementID);
                }
            }
        }
        Tools.logD("course-complete achievementID = " + achievementID);

        XmlNode xndView = null;
        // The first placemark whose lower-cased name is view_box wins; if none exists, null is
        // passed to parsePolygonPlacemark.
        for (XmlNode xn : xndFolders.xpath("Folder/Placemark"))
        {
            String sname = xn.xpathSingle("Placemark/name").text.toLowerCase();
            if (sname.equals("view_box"))
            {
                xndView = xn;
                break;
            }
        }
        viewBox = GolfRegion.parsePolygonPlacemark(xndView);

        XmlNode xndGlobal = null;

        // One generator is seeded once here and then passed to the per-hole reseeding below.
        Random rand = new Random(randoSeed);

        // Read in hole nodes.
        for (XmlNode xn : xndFolders.xpath("Folder/Folder"))
        {
            String curHoleName = xn.xpathSingle("Folder/name").text.toLowerCase();
            if (curHoleName.equals("global"))
            {
                xndGlobal = xn;
                continue;
            }

            // Seed 0 means no per-hole random value. Any other seed needs each hole folder name to
            // parse as an integer, such as "7"; otherwise the NumberFormatException escapes the
            // constructor.
            if (randoSeed == 0)
            {
                Hole curHole = new Hole(xn, preferTaggedCup);
                holes.add(curHole);
            }
            else
            {
                // The shared Random is passed along with the seed and the hole number just before
                // nextLong draws this hole's value.
                Tools.recursiveRandoSeed(rand, randoSeed, Integer.parseInt(curHoleName));
                long thisHoleRando = rand.nextLong();
                Hole curHole = new Hole(xn, preferTaggedCup, thisHoleRando);
                holes.add(curHole);
            }
        }

        for (Hole h : holes)
        {
            // This can run before sorting because each view box depends only on the course view
            // box and that hole's OB.
            h.setViewBox(GolfRegion.getViewBoxForHole(viewBox, h.getOB()));
        }

        // Sorting by number makes getHole, loadTopography and newScorecard follow hole numbers
        // rather than folder order in the KML.
        Collections.sort(holes, new Comparator<Hole>() {

          @Override public int compare(Hole h1, Hole h2){
              return h1.getNumber() - h2.getNumber();
          }

        });

        // Read in global nodes.
        List<GolfRegion> globalWaters = new ArrayList<GolfRegion>();
        List<GolfRegion> globalBunkers = new ArrayList<GolfRegion>();
        List<GolfRegion> globalAsphalts = new ArrayList<GolfRegion>();

        // Global placemarks are matched by lower-cased name; anything other than water, bunker or
        // asphalt is ignored.
        if(xndGlobal != null){
            for (XmlNode feature : xndGlobal.xpath("Folder/Placemark")){
                String featureType = feature.xpathSingle("Placemark/name").text.toLowerCase();

                if(featureType.equals("water")){
                    GolfRegion water = GolfRegion.parsePolygonPlacemark(feature);
                    globalWaters.add(water);
                }
                if(featureType.equals("bunker")){
                    GolfRegion bunker = GolfRegion.parsePolygonPlacemark(feature);
                    globalBunkers.add(bunker);
                }
                if(featureType.equals("asphalt")){
                    GolfRegion asphalt = GolfRegion.parsePolygonPlacemark(feature);
                    globalAsphalts.add(asphalt);
                }
            }
        }

        // Looks up a hole by number so that cameo numbers can be resolved to holes.
        Map<Integer, Hole> randoHoleLkup = new HashMap<Integer, Hole>();
        for (Hole h : holes)
        {
            randoHoleLkup.put(h.getNumber(), h);
        }

        // Add each feature as a cameo to the holes it appears in.
        for (Hole h0 : holes)
        {
            for (GolfRegion feature : h0.getFairways())
            {
                for (int cameo : feature.getCameos())
                {
                    Hole h1 = randoHoleLkup.get(cameo);
                    h1.addFairwayCameo(feature);
                }
            }
            for (GolfRegion feature : h0.getBunkers())
            {
                for (int cameo : feature.getCameos())
                {
                    Hole h1 = randoHoleLkup.get(cameo);
                    h1.addBunkerCameo(feature);
                }
            }
            for (GolfRegion feature : h0.getWaters())
            {
                for (int cameo : feature.getCameos())
                {
                    Hole h1 = randoHoleLkup.get(cameo);
                    h1.addWaterCameo(feature);
                }
            }
            for (GolfRegion feature : h0.getAsphalts())
            {
                for (int cameo : feature.getCameos())
                {
                    Hole h1 = randoHoleLkup.get(cameo);
                    h1.addAsphaltCameo(feature);
                }
            }
            for (int cameo : h0.getTeebox().getCameos())
            {
                Hole h1 = randoHoleLkup.get(cameo);
                h1.addTeeboxCameo(h0.getTeebox());
            }
            for (int cameo : h0.getGreen().getCameos())
            {
                Hole h1 = randoHoleLkup.get(cameo);
                h1.addGreenCameo(h0.getGreen());
            }
        }
        // Global features belong to no hole, so they are shown only through their cameos.
        for (GolfRegion wc : globalBunkers)
            for (int cameo : wc.getCameos())
                randoHoleLkup.get(cameo).addBunkerCameo(wc);

        for (GolfRegion wc : globalWaters)
            for (int cameo : wc.getCameos())
                randoHoleLkup.get(cameo).addWaterCameo(wc);

        for (GolfRegion ac : globalAsphalts)
            for (int cameo : ac.getCameos())
                randoHoleLkup.get(cameo).addAsphaltCameo(ac);
    }

    /**
     * Builds one Topography per hole from the same stream, in sorted hole order, so each one is
     * read from where the previous one stopped. A failure in setGreenTopo is logged and the loop
     * moves on to the next hole. Only the fifth hole's topography gets its debug call.
     */
    public void
    loadTopography(InputStream in)
    {
        for (int i = 0; i < length(); i++)
        {
            Topography t = new Topography(in);
            Tools.logW("setting topo for green idx " + i);
            try {
                holes.get(i).setGreenTopo(t);
            }
            catch (Exception e) {
                Tools.logE("WHOAH setGreenTopo caused an error!!!\n" + e.getMessage());
                StackTraceElement[] trace = e.getStackTrace();
                for (StackTraceElement ste : trace) {
                    Tools.logE(ste.toString());
                }
            }
            Tools.logW("set topo for green idx " + i);
            if (i == 4)
            {
                t.debug();
            }
        }
    }

    /**
     * One scorecard entry per hole, in hole-number order, each carrying that hole's par.
     */
    public Scorecard
    newScorecard()
    {
        Scorecard res = new Scorecard();
        for (Hole h : holes)
        {
            res.addHole(h.getPar());
        }
        return res;
    }

    public void
    drawAllSubstantialPolygons(GoogleMap map)
    {
        for (Hole h : holes)
        {
            for(MapObject mo : h.getSubstantialPolygons()){
                mo.addToMap(map);
            }
        }
    }

    public void
    shiftAllSubstantialPolygons(GoogleMap map, double dlat, double dlng)
    {
        for (Hole h : holes)
        {
            h.shiftSubstantialPolygons(map, dlat, dlng);
        }
    }

    /**
     * Water cameos are added alongside each hole's substantial polygons; the HashSet keeps one
     * copy of any object that several holes return.
     */
    public Set<MapObject>
    getAllSubstantialPolygons()
    {
        Set<MapObject> res = new HashSet<MapObject>();
        for (Hole h : holes)
        {
            res.addAll(h.getSubstantialPolygons());
            res.addAll(h.getWaterCameos());
        }
        return res;
    }

    /**
     * Collects the edit polygons of all holes into one set, which the drawer swaps in when a
     * course is edited.
     */
    public Set<MapObject>
    getCourseEditPolygons()
    {
        Set<MapObject> res = new HashSet<MapObject>();
        for (Hole h : holes)
        {
            res.addAll(h.getCourseEditPolygons());
        }
        return res;
    }

    /**
     * Intended use: construct, call setMap and requestCourse, then start. The loop picks up
     * changes to the request, and requestStop ends it. As an AsyncTask it can be executed only
     * once; it can also run directly as a Runnable.
     */
    public static class CourseDrawerThread
        extends AsyncTask<Void, Void, Void>
        implements Runnable
    {
        private Activity actv;
        private Context  ctxt;
        private GoogleMap map;

        private CourseInfo currentCourseInfo;
        private CourseInfo courseRequestPending;
        private Course     curCourse;

        /**
         * Written from other threads and read by the loop, hence volatile. unfinishedUIPosts
         * counts removal and add posts that are queued but not yet finished on the UI thread.
         */
        private volatile boolean            killFlag;
        /**
         * currentMapObjects belong to the displayed course; defunctMapObjects are waiting for the
         * UI thread to remove them.
         */
        private List<MapObject>           currentMapObjects;
        private List<MapObject>           defunctMapObjects;
        private volatile int                unfinishedUIPosts;
        private Marker                      activeMarker;

        private int id;

        public
        CourseDrawerThread(Context c, Activity a)
        {
            ctxt = c;
            actv = a;

            map = null;
            currentCourseInfo = null;
            courseRequestPending = null;
            curCourse = null;

            killFlag = false;
            currentMapObjects = new ArrayList<MapObject>();
            defunctMapObjects = new ArrayList<MapObject>();
            unfinishedUIPosts = 0;
            activeMarker = null;
            // Random ID used only to tell instances apart in log lines.
            id = (new Random()).nextInt();
        }

        public void
        setMap(GoogleMap gmap)
        {
            map = gmap;
        }

        public void
        setActiveMarker(Marker m)
        {
            activeMarker = m;
            Tools.logD("[CDT] CDT " + id + " active marker has been updated to " + activeMarker);
        }

        public void
        requestStop()
        {
            killFlag = true;
            Tools.logD("[CDT] CDT " + id + " stop has been requested!");
        }

        public Course
        getCurrentCourse()
        {
            return curCourse;
        }

        public CourseInfo
        getCurrentCourseInfo()
        {
            return currentCourseInfo;
        }

        public boolean
        isKilled()
        {
            return killFlag;
        }

        /**
         * A task that was already told to stop never starts. The thread-pool executor lets this
         * long-running loop run in parallel with other AsyncTasks.
         */
        public void
        start()
        {
            if (killFlag)
                return;

            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Removes the objects from the map but keeps the list; editCourse replaces the list right
         * after calling this.
         */
        public void
        removeCurrentPolygons()
        {
            for (MapObject mo : currentMapObjects)
            {
                mo.removeFromMap(map);
            }
        }

        /**
         * Called only from a UI-thread post. Clearing afterwards empties the snapshot handed over
         * by the worker loop.
         */
        private void
        removeDefunctPolygons()
        {
            for (MapObject mo : defunctMapObjects)
            {
                mo.removeFromMap(map);
            }

            defunctMapObjects.clear();
        }

        /**
         * The decrement comes after removal, so the loop takes no new request while removal is
         * still queued.
         */
        public void
        postDefunctRemoval()
        {
            actv.runOnUiThread( new Runnable() { public void run() {
                removeDefunctPolygons();
                synchronized (CourseDrawerThread.this) { unfinishedUIPosts--; }
            } } );
        }

        private void
        loadCurrentCourse()
        {
            curCourse = Course.loadCourse(ctxt, currentCourseInfo.filename);
        }

        /**
         * Stops partway if a stop is requested, leaving only some objects on the map.
         */
        private void
        addCourse()
        {
            for (MapObject mo : currentMapObjects)
            {
                if (killFlag)
                    return;
                mo.addToMap(map);
            }
        }

        /**
         * Like postDefunctRemoval, the decrement comes after adding, which releases the loop for
         * the next request.
         */
        public void
        postAddCourse()
        {
            actv.runOnUiThread( new Runnable() { public void run() {
                addCourse();
                synchronized (CourseDrawerThread.this) { unfinishedUIPosts--; }
            } } );
        }

        /**
         * Shift posts are not counted in unfinishedUIPosts, so they do not hold back course
         * changes.
         */
        private void
        shiftCourse(double dlat, double dlng)
        {
            for (MapObject mo : currentMapObjects)
            {
                if (killFlag)
                    return;
                mo.shift(map, dlat, dlng);
            }
        }

        public void
        postShiftCourse(final double dlat, final double dlng)
        {
            actv.runOnUiThread( new Runnable() { public void run() {
                shiftCourse(dlat, dlng);
            } } );
        }

        /**
         * Writes next to the source name with .FIXED appended, e.g. holes.kml becomes
         * holes.kml.FIXED. It needs a current course: a null currentCourseInfo throws.
         */
        public void
        writeShiftedCourse(Context c, double dlat, double dlng)
        {
            String targetFlnm = currentCourseInfo.filename + ".FIXED";
            KmlShifter.shift(
                c,
                currentCourseInfo.filename,
                targetFlnm,
                dlat,
                dlng
            );
        }

        /**
         * Runs on the UI thread. It replaces the displayed polygons with the course's edit
         * polygons, and later removals and shifts act on that new list.
         */
        private void
        editCourse()
        {
            removeCurrentPolygons();
            currentMapObjects = new ArrayList<MapObject>(curCourse.getCourseEditPolygons());
            addCourse();
        }

        public void
        postEditCourse()
        {
            actv.runOnUiThread( new Runnable() { public void run() {
                editCourse();
            } } );
        }

        /* re-opens the active marker's info window whenever it is found
         * closed
         */
        public void
        postMarkerInfoAssurance()
        {
          actv.runOnUiThread( new Runnable() { public void run() {
            if (activeMarker != null && !activeMarker.isInfoWindowShown())
            {
              Tools.logD("[CDT] CDT " + id + " is forcing marker " + activeMarker + " to show its window");
              activeMarker.showInfoWindow();
            }
          } } );
        }

        /**
         * Requests are compared by reference in the loop, so passing the same object again does
         * nothing and passing null clears the map.
         */
        public void
        requestCourse(CourseInfo cinfo)
        {
            courseRequestPending = cinfo;
        }

        /**
         * Polls every 100 ms until stopped. A course change runs only once a map is set, the
         * request differs from the current one, and no earlier UI post is still outstanding.
         */
        protected void
        doThreadWork()
        {

            Tools.logD("[CDT] CDT " + id + " starts");
            while (!killFlag)
            {
                if (activeMarker != null)
                {
                    postMarkerInfoAssurance();
                }

                if (map != null && courseRequestPending != currentCourseInfo && unfinishedUIPosts == 0)
                {
                    currentCourseInfo = courseRequestPending;
                    // The current objects are copied before the list is cleared, because the UI
                    // thread removes from the copy while this thread goes on to fill a new current
                    // list.
                    defunctMapObjects = new ArrayList<MapObject>(currentMapObjects);
                    currentMapObjects.clear();
                    // Incrementing before posting means the counter cannot read zero while the
                    // post is still queued.
                    synchronized (this) { unfinishedUIPosts++; }
                    postDefunctRemoval();
                    if (currentCourseInfo != null)
                    {
                        // The course is parsed here on the worker thread; only map changes go to
                        // the UI thread.
                        loadCurrentCourse();
                        // A fresh list is assigned rather than filled in place, and addCourse
                        // later walks it on the UI thread.
                        currentMapObjects = new ArrayList<MapObject>(curCourse.getAllSubstantialPolygons());
                        synchronized (this) { unfinishedUIPosts++; }
                        postAddCourse();
                    }
                }

                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    Tools.logE("Couldn't sleep on the course-drawer thread!?");
                }
            }
            Tools.logD("[CDT] CDT " + id + " ends");
        }

        /**
         * The AsyncTask and Runnable entry points both run the same polling loop.
         */
        @Override
        protected Void
        doInBackground(Void... params)
        {
            doThreadWork();
            return null;
        }

        @Override
        public void
        run()
        {
            doThreadWork();
        }
    }
}
