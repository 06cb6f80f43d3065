/*
 * Indexes golf-course obstructions in a local 3D space set by one shared transform, and splits
 * them recursively into x/y quadrants so that box queries can skip whole groups. A ball flight
 * curve is cut at its earliest hit, found among the members whose boxes overlap the curve. A
 * bounce curve is then solved from that point and appended, recursing for further hits. drawPrep
 * must run before draw, isVisible, getObstructionTrack and getObscurers. It builds the
 * depth-sorted member list and the screen-space shape tree that those methods read.
 */
package com.jalledor.golfgamealpha.obstructions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.LayeredGraphicsManager;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;
import com.jalledor.golfgamealpha.utility.CustomExceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObstructionQuadTree
        implements
        CollisionManager,
        Boundable,
        ObstructionManager
{
    /**
     * Nodes whose box has its biggest dimension below twice this value (15) are never split.
     */
    public static final float MIN_LEAF_SIZE_YARDS = 7.5f;
    
    /**
     * Every member and every child node gets this same transform, because member bound boxes are
     * computed through it.
     */
    private Obstruction.Transform transform;
    
    // contents and structural data...
    private BoundBox                    boundBox;
    /**
     * Every node keeps its full member list, even once the members are also spread over children.
     */
    private List<Obstruction>           allMembers;
    
    /**
     * The four children are either all set or all null; a null lowLowQuad is what marks a leaf.
     */
    private ObstructionQuadTree         lowLowQuad;
    private ObstructionQuadTree         lowHighQuad;
    private ObstructionQuadTree         highLowQuad;
    private ObstructionQuadTree         highHighQuad;

    /**
     * Starts true because an empty tree has nothing to split; add and setTransform clear it.
     */
    private boolean                     optimized;
    
    // prepping for drawing...
    private List<Obstruction>   preppedSortedMembers;
    /**
     * Screen-space index of the prepped members, null until drawPrep builds it.
     */
    private ShapeQuadTree       shapeQT;
    
    /**
     * Ascending by the bottom edge of the drawn bounds, compared as floats.
     */
    public static Comparator<Obstruction> obsSorter = new Comparator<Obstruction>()
    {
        @Override
        public int compare(Obstruction arg0, Obstruction arg1) {
            return Float.compare(arg0.getDrawnBounds().bottom, arg1.getDrawnBounds().bottom);
        }
    };
    
    public ObstructionQuadTree(LatLng objPosLatLng,
            float northCompassHeadingRad)
    {
        transform = new Obstruction.Transform(objPosLatLng, northCompassHeadingRad);
        init();
    }
    public ObstructionQuadTree(Obstruction.Transform transform)
    {
        this.transform = transform;
        init();
    }
    private void init() {
        boundBox = null;
        allMembers = new ArrayList<Obstruction>();
        optimized = true;
        shapeQT = null;
    }

    @Override
    public List<Obstruction> getAll() {
        return allMembers;
    }
    public Obstruction.Transform getTransform() {
        return transform;
    }
    /**
     * Each member's box depends on the transform, so the node box is rebuilt from scratch; an
     * empty tree ends with a null box.
     */
    public void setTransform(Obstruction.Transform transform)
    {
        this.transform = transform;
        boundBox = null;
        for (Obstruction obs : allMembers)
        {
            obs.setTransform(this.transform);

            if (boundBox == null) {
                boundBox = obs.getBoundBox();
            } else {
                boundBox = boundBox.merge(obs.getBoundBox());
            }
        }
        unoptimize();
    }
    
    public Physics.Vector latLng2threespace(LatLng latLng)
    {
        return this.transform.latLng2threespace(latLng);
    }
    
    public boolean isPosPlayable(LatLng latLng)
    {
        // Builds a cube ten units wide centred on the converted point and asks only the members
        // overlapping it. If no member is near, the position counts as playable.
        Physics.Vector pos = this.latLng2threespace(latLng);
        BoundBox small = new BoundBox(
                (float) (pos.x - 5), (float) (pos.y - 5), (float) (pos.z - 5),
                (float) (pos.x + 5), (float) (pos.y + 5), (float) (pos.z + 5));
        Set<Obstruction> poss = getPossibleCollisions(small);
        
        for (Obstruction p : poss)
        {
            if (!p.isPosPlayable(latLng))
                return false;
        }
        
        return true;
    }
    
    public void add(Obstruction boundable)
    {
        // The transform is set before the box is read, since the box is computed through it.
        boundable.setTransform(transform);
        allMembers.add(boundable);
        
        if (boundBox == null) {
            boundBox = boundable.getBoundBox();
        } else {
            boundBox = boundBox.merge(boundable.getBoundBox());
        }
        
        // Any existing split is stale once a member is added, so children are dropped until the
        // next optimize.
        unoptimize();
    }
    
    public int size() {
        return allMembers.size();
    }
    
    public boolean isLeaf()
    {
        return
                lowLowQuad == null;
    }
    
    public boolean isOptimized() {
        return optimized;
    }
    
    public void optimize()
    {
        // already optimized...
        if (optimized) {
            return;
        }
        // Set before the early returns, so repeated calls are no-ops until the next add or
        // setTransform.
        optimized = true;
        
        // too few members to split...
        if (allMembers.size() < 2) {
            return;
        }
        
        // can't split further...
        if (boundBox.getBiggestDim() < (2 * MIN_LEAF_SIZE_YARDS))
        {
            return;
        }

        // create quadtree bins...
        lowLowQuad = new ObstructionQuadTree(transform);
        lowHighQuad = new ObstructionQuadTree(transform);
        highLowQuad = new ObstructionQuadTree(transform);
        highHighQuad = new ObstructionQuadTree(transform);
        
        // Members are placed by their box midpoint, not their extent, so sibling boxes may
        // overlap; queries therefore visit all four children.
        Physics.Vector boxMid = boundBox.getMidPt();
        
        // sort members into the quadrant holding their midpoint...
        for (Obstruction member : allMembers)
        {
            BoundBox memberBox = member.getBoundBox();
            
            // Exactly one of the four quadrants receives each member, and ties go low. With the
            // node midpoint at x = 50, a member centred at x = 50 goes to a low-x quadrant.
            boolean inLowX = memberBox.getMidPt().x <= boxMid.x;
            boolean inHighX = !inLowX;
            boolean inLowY = memberBox.getMidPt().y <= boxMid.y;
            boolean inHighY = !inLowY;
            
            if (inLowX)
            {
                if (inLowY) {
                    lowLowQuad.add(member);
                }
                if (inHighY) {
                    lowHighQuad.add(member);
                }
            }
            
            if (inHighX)
            {
                if (inLowY) {
                    highLowQuad.add(member);
                }
                if (inHighY) {
                    highHighQuad.add(member);
                }
            }
        }
        
        // stop if we can't split the original member list among the new lists.
        if (lowLowQuad.size() == size()
                || lowHighQuad.size() == size()
                || highLowQuad.size() == size()
                || highHighQuad.size() == size())
        {
            lowLowQuad = null;
            lowHighQuad = null;
            highLowQuad = null;
            highHighQuad = null;
            return;
        }
        
        // successfully split into good chunks?  optimize the chunks as well...
        lowLowQuad.optimize();
        lowHighQuad.optimize();
        highLowQuad.optimize();
        highHighQuad.optimize();
    }
    
    public void unoptimize()
    {
        lowLowQuad = null;
        lowHighQuad = null;
        highLowQuad = null;
        highHighQuad = null;
        optimized = false;
    }
    
    public void getPossibleCollisions(Set<Obstruction> ret,
            BoundBox path)
    {
        // if we ain't got nothin, why say we got something?!
        if (allMembers.isEmpty()) {
            return;
        }

        // this quadtree has nothin' to do with ye, sonny...
        if (!path.intersects(boundBox)) {
            return;
        }

        // if we're a leaf, add leafy members...
        if (isLeaf())
        {
            for (Obstruction member : allMembers)
            {
                if (path.intersects(member.getBoundBox())) {
                    ret.add(member);
                }
            }
        }
        // non-leafs, recursively ask children...
        else
        {
            lowLowQuad.getPossibleCollisions(ret, path);
            lowHighQuad.getPossibleCollisions(ret, path);
            highLowQuad.getPossibleCollisions(ret, path);
            highHighQuad.getPossibleCollisions(ret, path);
        }
    }

    public Set<Obstruction> getPossibleCollisions(BoundBox path)
    {
        Set<Obstruction> ret = new HashSet<Obstruction>();
        getPossibleCollisions(ret, path);
        return ret;
    }
    
    public Set<Obstruction> getPossibleCollisions(Boundable boundable) {
        return getPossibleCollisions(boundable.getBoundBox());
    }

    public Obstruction.Collision getIntersection(
            VertexPath path,
            boolean lookForOcclusion
            )
    {
        // Keeps the hit with the smallest t, i.e. earliest along the path; null when no candidate
        // hits.
        Obstruction.Collision minCol = null;
        
        // The VertexPath is queried through its bound box.
        Set<Obstruction> poss = getPossibleCollisions(path);

        for (Obstruction p : poss)
        {
            Obstruction.Collision potential =
                    p.getIntersection(path, lookForOcclusion);
            
            if (potential != null
                    && (minCol == null || potential.t < minCol.t))
            {
                minCol = potential;
            }
        }
        
        return minCol;
    }
    
    @Override
    public BoundBox getBoundBox() {
        return boundBox;
    }

    private String toString(int treeDepth)
    {
        // Each leaf member is indented by one tab per depth level. Each node then appends its own
        // box on a line.
        String ret = "";
        
        if (isLeaf())
        {
            for (Obstruction olb : allMembers)
            {
                for (int i = 0; i < treeDepth; ++i) {
                    ret += "\t";
                }
                ret += olb.toString() + "\n";
            }
        } else {
            String treeStr = "";
            
            // low x, low y
            for (int i = 0; i < treeDepth; ++i) {
                treeStr += "\t";
            }
            treeStr +=
                    "low-x, low-y quad\n"
                    +lowLowQuad.toString(treeDepth + 1);
            
            // low x, high y
            for (int i = 0; i < treeDepth; ++i) {
                treeStr += "\t";
            }
            treeStr +=
                    "low-x, high-y quad\n"
                    +lowHighQuad.toString(treeDepth + 1);

            // high x, low y
            for (int i = 0; i < treeDepth; ++i) {
                treeStr += "\t";
            }
            treeStr +=
                    "high-x, low-y quad\n" 
                    +highLowQuad.toString(treeDepth + 1);

            // high x, high y
            for (int i = 0; i < treeDepth; ++i) {
                treeStr += "\t";
            }
            ret += treeStr
                    + "high-x, high-y quad\n"
                    +highHighQuad.toString(treeDepth + 1);
        }

        if (boundBox != null)
            ret += boundBox.toString(transform, true) + "\n";
        
        return ret;
    }
    
    @Override
    public String toString()
    {
        return
                this.size() + " total obstructions" + "\n"
                + toString(0);
    }
    
    @Override
    public Obstruction shortenToCollision(
            Physics.BallFlightCurve path,
            double northCompassHeadingRad,
            boolean lookForOcclusions,
            Physics.Vector pinLoc
            )
    {
        // get intersection data, if there is any...
        VertexPath vPath = new VertexPath(
                path, northCompassHeadingRad, true, pinLoc);
        Obstruction.Collision col = getIntersection(vPath, lookForOcclusions);
        if (col == null)
        {
            Tools.logD("Collision Manager detects no collisions");
            return null;
        } 
        // The collision is stored on the hit obstruction, where applyCollision reads it back.
        col.ctxt.cachedCollision = col;

        Tools.logD("Found collision: " + col.toString());

        // throw out curve points past the end of the collision...
        int collisionIndex = (int)Math.ceil(col.t);
        while (path.data.size()-1 > collisionIndex) {
            path.data.remove(path.data.size()-1);
        }
        // don't bother if it's spot on to a "proper" collision point.
        if (Math.floor(col.t) == Math.ceil(col.t))
        {                              
            return col.ctxt;
        }
        
        double collisionT = col.t - Math.floor(col.t);

        // replace the last curve point with one interpolated at the collision time...
        if (collisionIndex >= 1 && path.data.size() > collisionIndex)
        {
            Physics.CurveDataPoint finalPt =
                    path.data.get(collisionIndex-1).interp(
                            path.data.get(collisionIndex),
                            collisionT);
            
            path.data.remove(path.data.get(collisionIndex));
            path.data.add(finalPt);
            
            return col.ctxt;
        }
        
        // Reached when the curve has too few points to interpolate, or when the index is below 1;
        // then no obstruction is returned.
        return null;
    }
    
    @Override
    public boolean applyCollision(
            Physics.BallFlightCurve path,
            double northCompassHeadingRad,
            Physics.Vector pinLoc)
    {
        // A depth of 10 allows up to eleven chained bounces.
        return applyCollision(path, northCompassHeadingRad, pinLoc, 10);
    }
    
    /** A curve that drops the ball (approximately) from just below pos. */
    private static Physics.BallFlightCurve dropBallFrom(Physics.Vector pos) {
        // Starts 0.1 below the point with a slight downward velocity, giving a near-vertical fall.
        return new Physics.BallFlightCurve(
                pos.add(new Physics.Vector(0, 0, -0.1)),
                new Physics.Vector(0,0,-0.01),
                new Physics.Vector(0.1, 0, 0.0));
    }

    private boolean applyCollision(
            Physics.BallFlightCurve path,
            double northCompassHeadingRad,
            Physics.Vector pinLoc,
            int recurstionDepth)
    {
        // After this call the path ends at the hit point and obs.cachedCollision holds the hit.
        Obstruction obs = shortenToCollision(path,
                northCompassHeadingRad, true, pinLoc);
        if (obs == null) {
            return false;
        }
        
        // create a new path starting at the last point of the current...
        Physics.Vector collDir;
        Physics.Vector postPos = new Physics.Vector(
                path.data.get(path.data.size()-1).pos);
        Physics.BallFlightCurve evasiveAction = null;
        
        // try to use the outgoing velocity from the obstruction's data...
        if (obs.cachedCollision.outgoingVel != null)
        {
            Tools.logD("using the outgoing velocity from the collision data...");
            
            // The outgoing velocity is rotated by the negative heading before use. The start is
            // pushed 0.1 along the unit direction, so the bounce curve does not begin on the
            // surface it just struck.
            collDir = obs.cachedCollision.outgoingVel.rotateZEoN(-northCompassHeadingRad).Y2M().normalizeGet();
            postPos = postPos.add(collDir.scalarMult(0.1));
            evasiveAction =
                    new Physics.BallFlightCurve(
                            postPos,
                            obs.cachedCollision.outgoingVel.rotateZEoN(-northCompassHeadingRad).Y2M(),
                            new Physics.Vector(0.1, 0, 0));
        }
        // drop the ball out of the sky (approximately!!!) if we have no
        // outgoing velocity data.  warn / handle this better later!!!
        else
        {
            Tools.logD("no outgoing velocity in the collision data.  dropping ball...");
            evasiveAction = dropBallFrom(postPos);
        }

        try
        {
            Tools.logD("solving post-collision path...");
            evasiveAction.solve2(0.5 * 0.1);
        } catch (CustomExceptions.NanValues e) {
            // If the fallback fails too, false is returned; the path stays cut at the hit with no
            // bounce appended.
            Tools.logD("solving the post-collision path produced NaNs!!!  dropping ball...");
            // The unsolved bounce curve is not used; the ball drops from the hit instead.
            evasiveAction = dropBallFrom(path.data.get(path.data.size()-1).pos);
            try { evasiveAction.solve2(0.5 * 0.1); }
            catch (CustomExceptions.NanValues e2) { Tools.logD("dropping the ball produced NaNs too!!!"); return false; }
        }
        
        // Only the struck obstruction is checked for hiding the bounce curve.
        Obstruction.OcclusionWindow occPostBounce =
                obs.getOcclusion(
                        new VertexPath(evasiveAction,
                                northCompassHeadingRad, true, pinLoc));
        if (occPostBounce != null)
        {
            evasiveAction.addVisibleOcclusion(occPostBounce);
            Tools.logD("Found occlusion: ["
                    +occPostBounce.tStart
                    +","+occPostBounce.tEnd+"]");
        } else {
            Tools.logD("Found occlusion: null");
        }
        
        // add in original ball's time values to evasive action TimedCollisions
        // and Occlusions since TimedCollision and Occlusion times are relative
        // to the start of that curve...
        Obstruction.Collision occPreBounce = obs.cachedCollision;
        
        // The recursion runs before merging. Later bounces, their timed collisions and their
        // occlusions are appended to evasiveAction first, so the whole chain is carried into path
        // below.
        if (recurstionDepth > 0) {
            applyCollision(evasiveAction,
                    northCompassHeadingRad, pinLoc, recurstionDepth-1);
        }
        
        // Bounce curve times start at zero, so everything from it is shifted by this end time. If
        // path ends at t = 2.0, bounce points at 0.05 and 0.1 land at 2.05 and 2.1.
        double origEndT = path.data.get(path.data.size()-1).t;
        
        // add new points to the current path...
        for (int i = 1; i < evasiveAction.data.size(); ++i)
        {
            Physics.CurveDataPoint cur = evasiveAction.data.get(i);
            cur.t += origEndT;
            path.data.add(cur);
        }
        
        // add to the current path:
        //  -- our time...
        Obstruction.TimedCollision tCollision =
                new Obstruction.TimedCollision(origEndT, occPreBounce);
        path.addTimedCollision(tCollision);
        //  -- any collisions from the new path...
        List<Obstruction.TimedCollision> colls = evasiveAction.getTimedCollisions();
        for (Obstruction.TimedCollision newColl : colls)
        {
            newColl.contextTime += origEndT;
            path.addTimedCollision(newColl);
        }
        //  -- any visibility from the new path...
        List<Obstruction.OcclusionWindow> occs = evasiveAction.getOcclusionWindows();
        for (Obstruction.OcclusionWindow newOcc : occs)
        {
            // Windows are copied with shifted times, while timed collisions above are shifted in
            // place.
            path.addVisibleOcclusion(new Obstruction.OcclusionWindow(
                    newOcc.tStart + origEndT,
                    newOcc.tEnd + origEndT));
        }
                
        return true;
    }
    
    @Override
    public ObstructionManager.VisibilityMask getVisibilityMask(
            VertexPath vPath,
            List<FocalPlaneProfile.ProjectedData> projCorners)
    {
        return null;
    }
    
    @Override
    public void drawPrep(
            FocalPlaneProfile planeData, 
            double objHeadingRad,
            Projection mMap,
            LatLng mapCenterLL)
            throws Obstruction.NullGlimplException
    {
        // sort and prep obstructions for drawing...
        preppedSortedMembers = new ArrayList<Obstruction>();
        for (Obstruction o : allMembers)
        {
            if (o.drawPrep(planeData, objHeadingRad, mMap, mapCenterLL))
            {
                if (o.getGLimpl() == null)
                {
                    Tools.logD("added " + o + " to PSM");
                    preppedSortedMembers.add(o);
                }
            }
        }
        Tools.logD("prepped "+allMembers.size()+" obstructions");
        Collections.sort(preppedSortedMembers, obsSorter);

        // The shape tree spans the full display in pixels and receives members in sorted order.
        shapeQT = new ShapeQuadTree(
                0, MainActivity.displayWidth,
                0, MainActivity.displayHeight);
        for (Obstruction obs : preppedSortedMembers)
        {
            shapeQT.add(obs);
        }
        shapeQT.optimize();
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        for (Obstruction obs : preppedSortedMembers)
        {
            // Re-checked because initGLimpls may attach a renderer after drawPrep.
            if (obs.getGLimpl() == null) {
                obs.draw(canvas);
            }
        }
    }

    public boolean isVisible(
            Physics.Vector ballPos,
            FocalPlaneProfile.ProjectedData focalPtVecs)
    {
        // figure out what obstruction(s) the ball is behind...
        Point correctedCoords = 
                new Point(focalPtVecs.pt.x + MainActivity.displayWidth/2,
                        focalPtVecs.pt.y + MainActivity.displayHeight/2);
        List<Obstruction> possibleObscurers =
                shapeQT.getContainers(correctedCoords);
        
        // compare the distance from the point focal plane to the obstruction's
        // surface to the point focal plane to the ball's location...
        for (Obstruction obs : possibleObscurers)
        {
            // The ball is hidden if any obstruction covering that pixel lies in front of it.
            if (obs.inFrontOf(ballPos)) {
                return false;
            }
        }
        
        return true;
    }
    
    public LayeredGraphicsManager.LayeredGraphicTrack getObstructionTrack()
    {
        LayeredGraphicsManager.LayeredGraphicTrack ret = new LayeredGraphicsManager.LayeredGraphicTrack();
        // Keeps the depth order from drawPrep.
        for (Obstruction obs : preppedSortedMembers) {
            ret.add(obs);
        }
        return ret;
    }
    
    public void initGLimpls(Context context, boolean overwrite)
    {
        // Covers all members, whether or not drawPrep kept them.
        for (Obstruction obs : allMembers)
        {
            obs.initGLimpl(context, overwrite);
        }
    }
    
    public List<LayeredRenderer> getGLimpls()
    {
        List<LayeredRenderer> ret = new ArrayList<LayeredRenderer>();
        
        for (Obstruction obs : allMembers)
        {
            LayeredRenderer gl = obs.getGLimpl();
            if (gl != null) {
                ret.add(gl);
            }
        }
        
        return ret;
    }
    
    public Set<Obstruction> getObscurers(List<FocalPlaneProfile.ProjectedData> data, RectF spaceToFit)
    {
        return shapeQT.getObscurers(data, spaceToFit);
    }
}
