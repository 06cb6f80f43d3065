/*
 * Indexes items with 3D bound boxes in an octree that splits each node at the midpoint of its
 * bounds. Unlike a midpoint-only split, a member whose box straddles a split plane goes into every
 * child box it overlaps, so it may sit in up to eight bins. add collects members and cancels any
 * split. optimize builds the bins recursively. Queries gather overlapping members into a set, and
 * getIntersectingSubset packs them into a fresh optimized tree.
 */
package com.jalledor.golfgamealpha.obstructions;

import com.jalledor.golfgamealpha.Physics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OctTree
{
    /**
     * Members supply the box used for both binning and queries.
     */
    public interface OctTreeMember
    {
        public BoundBox getOctTreeBoundBox();
    }
    
    /**
     * Letters give low or high side of the centre in x, y, z order.
     */
    public enum Bin
    {
        LLL,
        LLH,
        LHL,
        LHH,
        HLL,
        HLH,
        HHL,
        HHH
    }
    
    /**
     * Every node keeps its full member list, even when the members are also held in bins.
     */
    protected List<OctTreeMember> members;
    protected BoundBox bounds;
    
    protected boolean optimized;
    /**
     * Set only by optimize on a non-empty tree; unoptimize leaves it, and clear resets it to null.
     */
    protected Physics.Vector center;
    /**
     * All eight bins are either built or null; a null lowLowLowBin marks a leaf.
     */
    protected OctTree lowLowLowBin; // (x, y, z)
    protected OctTree lowLowHighBin; // (x, y, z)
    protected OctTree lowHighLowBin; // (x, y, z)
    protected OctTree lowHighHighBin; // (x, y, z)
    protected OctTree highLowLowBin; // (x, y, z)
    protected OctTree highLowHighBin; // (x, y, z)
    protected OctTree highHighLowBin; // (x, y, z)
    protected OctTree highHighHighBin; // (x, y, z)
    
    public OctTree()
    {
        members = new ArrayList<OctTreeMember>();
        bounds = null;
        
        unoptimize();
    }
    
    public void unoptimize()
    {
        lowLowLowBin = null;
        lowLowHighBin = null;
        lowHighLowBin = null;
        lowHighHighBin = null;
        highLowLowBin = null;
        highLowHighBin = null;
        highHighLowBin = null;
        highHighHighBin = null;
        optimized = false;
    }
    
    public void clear()
    {
        members.clear();
        unoptimize();
        
        bounds = null;
        center = null;
    }
    
    public void add(OctTreeMember child)
    {
        members.add(child);
        
        if (bounds == null) {
            bounds = child.getOctTreeBoundBox();
        } else {
            bounds = bounds.merge(
                    child.getOctTreeBoundBox());
        }
        
        // Dropping the bins makes this node a leaf again, so queries scan its members until the
        // next optimize.
        if (optimized)
        {
            unoptimize();
        }
    }
    
    /**
     * Returns null for any bin that has not been built.
     */
    private OctTree getBin(Bin bin)
    {
        if (bin == Bin.LLL)
        {
            return lowLowLowBin;
        } else if (bin == Bin.LLH)
        {
            return lowLowHighBin;
        } else if (bin == Bin.LHL)
        {
            return lowHighLowBin;
        } else if (bin == Bin.LHH)
        {
            return lowHighHighBin;
        } else if (bin == Bin.HLL)
        {
            return highLowLowBin;
        } else if (bin == Bin.HLH)
        {
            return highLowHighBin;
        } else if (bin == Bin.HHL)
        {
            return highHighLowBin;
        } else if (bin == Bin.HHH)
        {
            return highHighHighBin;
        } else {
            return null;
        }
    }
    
    private void filter(OctTreeMember subset, Bin bin)
    {
        getBin(bin).add(subset);
    }
    
    public int size()
    {
        return members.size();
    }
    
    public boolean intersects(BoundBox boundBox)
    {
        // Checked first because an empty tree has null bounds.
        if (size() == 0)
            return false;
        
        return bounds.intersects(boundBox);
    }
    
    public List<OctTree> getIntersectingBins(BoundBox boundBox)
    {
        // Null until optimize has set a centre.
        if (center == null)
            return null;
                
        // get a list of bins this block intersects...
        List<Bin> whichBins = new ArrayList<Bin>();

        // Low sides take boxes reaching down to the centre, high sides those reaching past it.
        // With centre x = 10, a box spanning x 8..12 falls on both sides, while one spanning
        // 10..10 is low only. A box straddling all three planes lands in all eight bins.
        boolean lowX = boundBox.loX <= center.x;
        boolean lowY = boundBox.loY <= center.y;
        boolean lowZ = boundBox.loZ <= center.z;
        boolean highX = boundBox.hiX > center.x;
        boolean highY = boundBox.hiY > center.y;
        boolean highZ = boundBox.hiZ > center.z;

        if (lowX)
        {
            if (lowY)
            {
                if (lowZ)
                    whichBins.add(Bin.LLL);
                if (highZ)
                    whichBins.add(Bin.LLH);
            }
            if (highY)
            {
                if (lowZ)
                    whichBins.add(Bin.LHL);
                if (highZ)
                    whichBins.add(Bin.LHH);
            }
        }
        if (highX)
        {
            if (lowY)
            {
                if (lowZ)
                    whichBins.add(Bin.HLL);
                if (highZ)
                    whichBins.add(Bin.HLH);
            }
            if (highY)
            {
                if (lowZ)
                    whichBins.add(Bin.HHL);
                if (highZ)
                    whichBins.add(Bin.HHH);
            }
        }
        
        // convert to a list of bins...
        List<OctTree> whichBinTrees = new ArrayList<OctTree>();
        for (Bin bin : whichBins)
        {
            whichBinTrees.add(getBin(bin));
        }
        
        return whichBinTrees;
    }
    
    public void optimize()
    {
        // Unlike the quadtree, there is no early return when already optimized; each call rebuilds
        // the bins.
        optimized = true;
        
        // can't optimize empty OctTrees...
        if (size() == 0)
        {
            return;
        }
        
        center = bounds.getMidPt();
        
        // initialize all the bins...
        lowLowLowBin = new OctTree(); 
        lowLowHighBin = new OctTree(); 
        lowHighLowBin = new OctTree(); 
        lowHighHighBin = new OctTree(); 
        highLowLowBin = new OctTree(); 
        highLowHighBin = new OctTree(); 
        highHighLowBin = new OctTree(); 
        highHighHighBin = new OctTree(); 
        
        // sort members into OctTrees that they intersect...
        for (OctTreeMember member : members)
        {
            List<OctTree> binsToFill = getIntersectingBins(member.getOctTreeBoundBox());
            for (OctTree binToFill : binsToFill)
            {
                binToFill.add(member);
            }
        }
        
        // if any bin got every member, we're stuck!
        // leaf off now and keep this node's own member list...
        int size = size();
        if (lowLowLowBin.size() == size
                || lowLowHighBin.size() == size
                || lowHighLowBin.size() == size
                || lowHighHighBin.size() == size
                || highLowLowBin.size() == size
                || highLowHighBin.size() == size
                || highHighLowBin.size() == size
                || highHighHighBin.size() == size)
        {
            unoptimize();
            // unoptimize cleared the flag, so it is set again to mark this leaf as settled.
            optimized = true;
            return;
        }
        
        // recursively optimize bins...
        lowLowLowBin.optimize(); 
        lowLowHighBin.optimize(); 
        lowHighLowBin.optimize(); 
        lowHighHighBin.optimize(); 
        highLowLowBin.optimize(); 
        highLowHighBin.optimize(); 
        highHighLowBin.optimize(); 
        highHighHighBin.optimize(); 
    }
    
    private boolean isLeaf()
    {
        return lowLowLowBin == null;
    }
    
    public Set<OctTreeMember> getIntersectingSubsetImpl(BoundBox boundBox)
    {
        Set<OctTreeMember> subset = new HashSet<OctTreeMember>(); 
        
        // A node whose bounds miss the box contributes nothing, including its whole subtree.
        if (!intersects(boundBox))
            return subset;
        
        // if we're a leaf, test members for intersections...
        if (isLeaf())
        {
            for (OctTreeMember member : members)
            {
                if (member.getOctTreeBoundBox().intersects(boundBox))
                {
                    subset.add(member);
                } 
            }
        }
        // otherwise, recurse...
        else
        {
            // Only bins the box reaches are searched. The set removes members found in more than
            // one bin.
            List<OctTree> itersectingBins = getIntersectingBins(boundBox);
            for (OctTree bin : itersectingBins)
            {
                subset.addAll(bin.getIntersectingSubsetImpl(boundBox));
            }
        }
        
        return subset;
    }
    
    public OctTree getIntersectingSubset(BoundBox boundBox)
    {
        // The result is a separate tree holding the same member objects, already split for further
        // queries.
        OctTree subset = new OctTree(); 
        
        for (OctTreeMember member : getIntersectingSubsetImpl(boundBox))
        {
            subset.add(member);
        }
        subset.optimize();
        
        return subset;
    }
}
