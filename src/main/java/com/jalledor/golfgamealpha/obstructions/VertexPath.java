/*
 * Holds an ordered list of 3D vertices along a ball's flight, a parallel list of times, and an
 * offset. Constructors fill both lists from a BallFlightCurve, and one of them reshapes each point
 * first. split cuts a path into two pieces whose offsets keep vertex indices aligned with the
 * parent, getBoundBox gives the box used for Boundable checks, and interpTime maps a fractional
 * vertex index to a time.
 */
package com.jalledor.golfgamealpha.obstructions;

import com.jalledor.golfgamealpha.Physics;

import java.util.ArrayList;

public class VertexPath implements Boundable {
	
	private ArrayList<Physics.Vector> path;
    private ArrayList<Double> timeTrack;
	/**
	 * Index in the parent path of this path's first vertex; split passes it on so sub-paths keep
	 * parent indexing.
	 */
	private int offset;
    
    public VertexPath() {
    	path = new ArrayList<Physics.Vector>();
    	timeTrack = new ArrayList<Double>();
    	offset = 0;
    }
    
    public VertexPath(int offset) { this(); this.offset = offset; }
    
    public VertexPath(Physics.BallFlightCurve bfc) {
    	this();
        for (Physics.CurveDataPoint cdp : bfc.data) {
            path.add(new Physics.Vector(cdp.pos));
            timeTrack.add(cdp.t);
        }
    }
    
    public VertexPath(Physics.BallFlightCurve bfc, double rot, boolean yIsNegated, Physics.Vector translation) {
        this();
        for (Physics.CurveDataPoint cdp : bfc.data) {
            // Translation is added before rotateZEoN, so the rotation acts on the already shifted
            // point; M2Y is applied last.
            Physics.Vector toAdd = cdp.pos.add(translation).rotateZEoN(rot);
            if (yIsNegated) {
                toAdd = toAdd.M2Y();
            }
            path.add(toAdd);
            timeTrack.add(cdp.t);
        }
    }
    
    public int getOffset( ) { return offset; }
    public void setOffset(int c) { offset = c; }
    
    public int size() { return path.size(); }
    
    public void clear() { path.clear(); timeTrack.clear(); }
    
    // it's likely that each one corresponds to the array index minus its offset,
    // but don't count on it
    public void add(Physics.Vector v) {
    	path.add(v);
    }
    public void addTime(double secs) { timeTrack.add(secs); }
    
    public Physics.Vector get(int i) { return path.get(i); }
    public double getTime(int i) { return timeTrack.get(i); };
    public double interpTime(double i) {
        // Example: i = 2.25 gives lowi 2, highi 3, frac 0.25, so the result is 0.75 * t2 + 0.25 *
        // t3.
        int lowi = (int) Math.floor(i);
        int highi = (int) Math.ceil(i);
        // A whole-number index needs no interpolation.
        if (lowi == highi) return getTime(lowi);
        if (lowi < 0) return getTime(0);
        // An index past the last time clamps to the last recorded time.
        if (highi == timeTrack.size()) return getTime(timeTrack.size() - 1);
        double lowT = getTime(lowi);
        double highT = getTime(highi);
        double frac = i - Math.floor(i);
        // frac is a value between 0 and 1 representing the fractional distance from lo to hi
        // 0 gives lowT, 1 gives hiT, etc.
        return (1 - frac) * lowT + frac * highT;
    }
    
    // returns true if successful
    public boolean split(VertexPath newVp1, VertexPath newVp2) {
    	// Both outputs are cleared even when the split fails, so on false they come back empty.
    	newVp1.clear();
    	newVp2.clear();
        if (size() <= 2) {
            return false;
        }
        // Example: size 5 gives toMove 2; newVp1 gets vertices 0..2 at this offset and newVp2 gets
        // 2..4 at offset + 2, so the middle vertex is in both halves.
        int toMove = size() / 2;
        newVp1.setOffset(offset);
        for (int i = 0; i <= toMove; i++) {
        	newVp1.add(path.get(i));
            // When the time list is shorter than the vertex list, getTime throws and that time is
            // skipped, so a half can end up with fewer times than vertices.
            try {
            	newVp1.addTime(getTime(i));
            } catch (Exception e) { }
        }
        newVp2.setOffset(offset + toMove);
        for (int i = toMove; i < size(); i++) {
        	newVp2.add(path.get(i));
            try {
            	newVp2.addTime(getTime(i));
            } catch (Exception e) { }
        }
        return true;
    }
    
    // axis-aligned box around all vertices; null with fewer than two vertices
    @Override
    public BoundBox getBoundBox() {
    	if (size () < 2) return null;
        double lox, loy, loz, hix, hiy, hiz;
        // Each axis's low and high start at the first vertex, and the loop widens them with every
        // later vertex.
        Physics.Vector v0 = path.get(0);
        lox = v0.x; hix = v0.x;
        loy = v0.y; hiy = v0.y;
        loz = v0.z; hiz = v0.z;
        for (int i = 1; i < size(); i++) {
        	Physics.Vector inspect = path.get(i);
            if (inspect.x < lox) lox = inspect.x;
            else if (inspect.x > hix) hix = inspect.x;
            if (inspect.y < loy) loy = inspect.y;
            else if (inspect.y > hiy) hiy = inspect.y;
            if (inspect.z < loz) loz = inspect.z;
            else if (inspect.z > hiz) hiz = inspect.z;
        }
        return new BoundBox((float)lox, (float)loy, (float)loz,
                           (float)hix, (float)hiy, (float)hiz);
    }
    
    @Override
    public String toString() {
    	String ret = "";
        for (Physics.Vector v : path) {
            ret = ret + v.toString() + " -> ";
        }
        return ret;
    }
}
