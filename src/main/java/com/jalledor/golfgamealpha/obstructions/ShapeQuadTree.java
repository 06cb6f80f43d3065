package com.jalledor.golfgamealpha.obstructions;

import android.graphics.Point;
import android.graphics.RectF;

import com.jalledor.golfgamealpha.FocalPlaneProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// A quadtree specialized for Obstructions, used in various different contexts
// (notably for one, looking for obstructions that are partly or wholly
//   in a given region, and for another, looking for obstructions that contain
//   a given point)
public class ShapeQuadTree {
	/**
	 * Every obstruction stays in this list at every level. After optimize, each child holds the
	 * subset whose drawn bounds overlap its quadrant, so one obstruction can sit in several
	 * children.
	 */
	private List<Obstruction> members;
	private ShapeQuadTree lowLowChild;
	private ShapeQuadTree lowHighChild;
	private ShapeQuadTree highLowChild;
	private ShapeQuadTree highHighChild;
	
	// The area on the screen covered by this node
	private int xLo, xHi, yLo, yHi;
	
	// True once optimize has run since the last structural reset
	private boolean optimized;
	
	// Get rid of all children so that the tree becomes only a 
	// single node 
	public void unoptimize() {
		lowLowChild = null; lowHighChild = null;
		highLowChild = null; highHighChild = null;
		optimized = false;
	}
	
	// Add to the members list
	public void add(Obstruction o) {
		members.add(o);
		// Any change might change the tree's structure...
		// so the tree lose its children.  Optimization will
		// be needed before using the tree
		if (optimized) {
			// Dropping the children makes this node a leaf, so queries scan its whole list until
			// optimize runs again.
			unoptimize();
		}
	}
	
	public int size() {
		return members.size();
	}
	
	// Does this intersect existingRect?
	// Might this node contain any stuff from that rectangle?
	public boolean intersects(RectF existingRect) {
		return existingRect.intersects(xLo, yLo, xHi, yHi);
	}
	
	// Create child nodes, partition members into said children
	public void optimize() {
		// Integer midpoint with inclusive ranges: xLo 0 and xHi 99 give xMid 49, so the children
		// cover 0..49 and 50..99 with no shared column.
		int xMid = (xLo + xHi) / 2;
		int yMid = (yLo + yHi) / 2;
		lowLowChild = new ShapeQuadTree(xLo, xMid, yLo, yMid);
		lowHighChild = new ShapeQuadTree(xLo, xMid, yMid + 1, yHi);
		highLowChild = new ShapeQuadTree(xMid + 1, xHi, yLo, yMid);
		highHighChild = new ShapeQuadTree(xMid + 1, xHi, yMid + 1, yHi);
		for (Obstruction o : members) {
			if (lowLowChild.intersects(o.getDrawnBounds())) {
				lowLowChild.add(o);
			}
			if (lowHighChild.intersects(o.getDrawnBounds())) {
				lowHighChild.add(o);
			}
			if (highLowChild.intersects(o.getDrawnBounds())) {
				highLowChild.add(o);
			}
			if (highHighChild.intersects(o.getDrawnBounds())) {
				highHighChild.add(o);
			}
		}
		// If any child got all the members,
		// terminate - don't divide further
		if (lowLowChild.size() == size() || 
				lowHighChild.size() == size() ||
				highLowChild.size() == size() ||
				highHighChild.size() == size()) {
			// No child's list would be shorter, so the node stays a leaf. An empty node also stops
			// here, since every child then has size zero.
			unoptimize();
		} else {
			// Otherwise, continue down the tree
			lowLowChild.optimize();
			lowHighChild.optimize();
			highLowChild.optimize();
			highHighChild.optimize();
		}
		// This is set even when the node ended as a leaf, so a later add knows to reset it.
		optimized = true;
	}
	
	// Get all members of this node that contain a given point
	public List<Obstruction> getContainers(Point p) {
		List<Obstruction> toReturn = new ArrayList<Obstruction>();
		if (isLeaf()) {
			for (Obstruction o : members) {
				RectF b = o.getDrawnBounds();
				// The cheap bounds test runs first, so isInShape is called only for points inside
				// the drawn rectangle. Edges count as inside.
				if (p.x >= b.left && 
						p.x <= b.right && 
						p.y >= b.top && 
						p.y <= b.bottom) {
					if (o.isInShape(p)) {
						toReturn.add(o);
					}
				}
			}
			return toReturn;
		}
		// merge the children's results without duplicates
		for (Obstruction i : lowLowChild.getContainers(p)) {
			toReturn.add(i);
		}
		for (Obstruction i : lowHighChild.getContainers(p)) {
			if (!toReturn.contains(i)) {
				toReturn.add(i);
			}
		}
		for (Obstruction i : highLowChild.getContainers(p)) {
			if (!toReturn.contains(i)) {
				toReturn.add(i);
			}
		}
		for (Obstruction i : highHighChild.getContainers(p)) {
			if (!toReturn.contains(i)) {
				toReturn.add(i);
			}
		}
		return toReturn;
	}
	
	public ShapeQuadTree (int xLo, int xHi, int yLo, int yHi) {
		this.xLo = xLo; this.xHi = xHi; this.yLo = yLo; this.yHi = yHi;
		members = new ArrayList<Obstruction>();
		// A new node starts as an unoptimized leaf.
		unoptimize();
	}
	
	public boolean isLeaf() {
		return lowLowChild == null;
	}
	
	// Get all members of this node and its descendants that contain 
	//   part of, or all of, a given rect
	public Set<Obstruction> getClippers(RectF r) {
		Set<Obstruction> toReturn = new HashSet<Obstruction>();
		// A node whose area misses r is skipped along with all its descendants.
		if (!intersects(r)) {
			return toReturn;
		}
		if (isLeaf()) {
			for (Obstruction o : members) {
				if (RectF.intersects(o.getDrawnBounds(), r)) {
					toReturn.add(o);
				}
			}
		} else {
			toReturn.addAll(lowLowChild.getClippers(r));
			toReturn.addAll(lowHighChild.getClippers(r));
			toReturn.addAll(highLowChild.getClippers(r));
			toReturn.addAll(highHighChild.getClippers(r));
		}
		return toReturn;
	}
	
	// Get all members containing the given point that have a GL implementation
	// and a ypp no greater than the given data's
	public List<Obstruction> getObscurers(FocalPlaneProfile.ProjectedData pd) {
		List<Obstruction> toReturn = new ArrayList<Obstruction>();
		// Keeps only containers that have a GL renderer and an approximate ypp at or below pd.ypp.
		List<Obstruction> relevant = getContainers(pd.pt);
		for (Obstruction o : relevant) {
			if (o.getGLimpl() != null) {
				if (o.getApproximateYPP() <= pd.ypp) {
					toReturn.add(o);
				}
			}
		}
		return toReturn;
	}

	// removes an Obstruction from this node and its descendants
	public void remove(Obstruction hiddenTree) {
		// A child's list is always a subset of its parent's, so an obstruction absent here is
		// absent below and the walk can stop.
		if (!members.contains(hiddenTree)) {
			return;
		}
		members.remove(hiddenTree);
		if (!isLeaf()) {
			lowLowChild.remove(hiddenTree);
			lowHighChild.remove(hiddenTree);
			highLowChild.remove(hiddenTree);
			highHighChild.remove(hiddenTree);
		}
	}

	// collects every obstruction in the rect that obscures any of the given projected points
	public Set<Obstruction> getObscurers(List<FocalPlaneProfile.ProjectedData> pds, RectF visibleRect) {
		// first, build an AdaptiveHalvingTree from the obstructions clipping the rect
		Set<Obstruction> clippers = getClippers(visibleRect);
		// A fresh halving tree is built on every call, over only the obstructions that clip the
		// visible rect.
		AdaptiveHalvingTree myTree = new AdaptiveHalvingTree(new RectF(visibleRect));
		for (Obstruction o : clippers) {
			myTree.add(o);
		}
		myTree.optimize();
		Set<Obstruction> toReturn = new HashSet<Obstruction>();
		// now go through the projected data and build a list of obscurers
		for (FocalPlaneProfile.ProjectedData pd : pds) {
			Set<Obstruction> theseOnes = myTree.getObscurers(pd);
			for (Obstruction o : theseOnes) {
				// A found obscurer is removed so later points skip it and it is reported once.
				myTree.remove(o);
				toReturn.add(o);
			}
		}
		return toReturn;
	}
	
	// Binary partition of obstructions, halving the longer side of the bounds at each level
	public static class AdaptiveHalvingTree {
		private List<Obstruction> members;
		private boolean isHorzCut;
		private AdaptiveHalvingTree lowHalf;
		private AdaptiveHalvingTree highHalf; // both null if leaf
		private boolean optimized;
		private RectF bounds;
		// the min scale point of all members
		// if min scale point of whole tree is bigger than YPP of any focal plane data, 
		// it can't obscure anything pd might care about
		private double minYPP;
		
		public AdaptiveHalvingTree(RectF bounds) {
			this.bounds = bounds;
			members = new ArrayList<Obstruction>();
			lowHalf = null; highHalf = null;
			optimized = true; // an unoptimized tree is a single leaf node - it's "optimized"
			minYPP = Double.MAX_VALUE;
		}
		public AdaptiveHalvingTree() { this(null); }
		
		public void add(Obstruction newGuy, boolean growsBounds) {
			members.add(newGuy);
			minYPP = Math.min(minYPP, newGuy.getApproximateYPP());
			optimized = false;
			// Children pass false, so each half keeps its exact bounds instead of widening to its
			// members' full drawn bounds.
			if (!growsBounds) return;
			if (bounds == null) {
				bounds = new RectF(newGuy.getDrawnBounds());
			} else {
				bounds.union(newGuy.getDrawnBounds());
			}
		}
		
		public RectF getBounds() { return bounds; }
		
		public int size() { return members.size(); }
	
		public void add(Obstruction newGuy) {
			add(newGuy, true);
		}
		
		public boolean isLeaf() {
			return lowHalf == null;
		}
		
		// this method recurses down the whole tree
		public void optimize() {
			if (optimized) return;
			// With fewer than two members there is nothing to divide.
			if (members.size() < 2) {
				optimized = true; return;
			}
			// The longer side is halved, and height is halved on a tie. A rect 200 wide by 100
			// tall is cut at its x midpoint into two 100 by 100 halves.
			isHorzCut = bounds.height() >= bounds.width();
			if (isHorzCut) { // cut height
				float middle = (bounds.top + bounds.bottom) / 2;
				RectF bottomRect = new RectF(bounds.left, bounds.top, bounds.right, middle);
				// Both halves include the middle line, so a member or point lying on it reaches
				// both.
				RectF topRect = new RectF(bounds.left, middle, bounds.right, bounds.bottom);
				lowHalf = new AdaptiveHalvingTree(bottomRect);
				highHalf = new AdaptiveHalvingTree(topRect);
			} else {
				float middle = (bounds.left + bounds.right) / 2;
				RectF leftRect = new RectF(bounds.left, bounds.top, middle, bounds.bottom);
				RectF rightRect = new RectF(middle, bounds.top, bounds.right, bounds.bottom);
				lowHalf = new AdaptiveHalvingTree(leftRect);
				highHalf = new AdaptiveHalvingTree(rightRect);
			}
			for (Obstruction o : members) {
				if (RectF.intersects(lowHalf.getBounds(), o.getDrawnBounds())) {
					lowHalf.add(o, false);
				}
				if (RectF.intersects(highHalf.getBounds(), o.getDrawnBounds())) {
					highHalf.add(o, false);
				}
			}
			// if one half gets ALL elems, or if both halves get all elems,
			// then remove the children of this node as they're pointless and
			// do not bother recursing
			if (size() == lowHalf.size() || size() == highHalf.size()) {
				// If one half received every member, the split narrows nothing. Stopping here also
				// ends recursion for members that overlap every cut.
				lowHalf = null; highHalf = null;
			} else {
				lowHalf.optimize(); highHalf.optimize();
			}
			optimized = true;
		}
		
		public void remove(Obstruction hiddenTree) {
			// members.remove returns false when the obstruction is absent. Children hold subsets,
			// so nothing below needs checking.
			if (!members.remove(hiddenTree)) return;
			if (!isLeaf()) {
				lowHalf.remove(hiddenTree);
				highHalf.remove(hiddenTree);
			}
		}
		
		// members whose bounds contain the data's point and whose ypp is no greater than its ypp
		public Set<Obstruction> getObscurers(FocalPlaneProfile.ProjectedData dude) {
			Set<Obstruction> toRet = new HashSet<Obstruction>();
			// if the minimum ypp in the entire tree is worse (bigger)
			// than this dude's ypp, then there's no need to search because
			// NOTHING of mine obscures NOTHING of yours
			if (minYPP > dude.ypp) return toRet;
			// as for myself - leaf or not?
			if (isLeaf()) {
				// super easy - just compare ypp for each
				// guy in my member list
				for (Obstruction me : members) {
					if (me.getApproximateYPP() > dude.ypp) continue;
					if (me.getDrawnBounds().contains(dude.pt.x, dude.pt.y)) {
						toRet.add(me);
					}
				}
			} else {
				// Only halves whose bounds contain the point are searched. A point on the middle
				// line searches both, and the set merges their results.
				if (lowHalf.getBounds().contains(dude.pt.x, dude.pt.y)) {
					toRet.addAll(lowHalf.getObscurers(dude));
				}
				if (highHalf.getBounds().contains(dude.pt.x, dude.pt.y)) {
					toRet.addAll(highHalf.getObscurers(dude));
				}
			}
			return toRet;
		}
	}
}
