/*
 * Builds an octree of visibility members taken from obstructions and uses it to work out which
 * parts of a projected path are hidden. For each segment of the path, getVisibilityMask builds a
 * screen-space query box and fetches the members whose boxes intersect it. It merges each member's
 * mask into a per-segment mask and rescales that mask from the 0..1 segment range to the segment's
 * path times. It then appends the result to one mask for the whole path. Visibility at a segment's
 * end carries over as the start state of the next segment.
 */
package com.jalledor.golfgamealpha.obstructions;

import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Physics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class VisibilityOctTree extends OctTree {

	/**
	 * Orders members by the lower Z bound of their tree boxes, ascending; for example, boxes with
	 * loZ 3 and 1 sort as the 1 box first.
	 */
	public static Comparator<VisibilityOctTreeMember> votmSorter
        = new Comparator<VisibilityOctTreeMember>(){
                public int compare(VisibilityOctTreeMember arg0, VisibilityOctTreeMember arg1) {
                    return Float.compare(arg0.getOctTreeBoundBox().loZ, arg1.getOctTreeBoundBox().loZ);
                }
        };
        
	/**
	 * Turns one path segment, given by world endpoints and their projected data, into a visibility
	 * mask over that segment.
	 */
	public interface VisibilityMasker {
		ObstructionManager.VisibilityMask getVisibilityMask(Physics.Vector start, Physics.Vector end,
				FocalPlaneProfile.ProjectedData startProjData, FocalPlaneProfile.ProjectedData endProjData);
	}
	
	/**
	 * Supplies the box a member is filed under in the tree.
	 */
	public interface VisibilityBounder {
		BoundBox getVisibilityBoundBox();
	}
	
	/**
	 * Every member from every obstruction is added before optimize runs once, so the tree is
	 * complete before any query.
	 */
	public VisibilityOctTree(List<Obstruction> obstructions) {
		for (Obstruction oneObs : obstructions) {
			for (VisibilityOctTreeMember vom : oneObs.getVisibilityOctTreeMembers())
				this.add(vom);
		}
		
		this.optimize();
	}

    /**
     * The cast relies on each intersecting member being a VisibilityOctTreeMember, which holds for
     * everything the constructor adds.
     */
    public List<VisibilityMasker> getDepthOrderedClippers(BoundBox screenRect) {
        Set<OctTreeMember> pseudoSet = this.getIntersectingSubsetImpl(screenRect);
        
        List<VisibilityMasker> sortedSet = new ArrayList<VisibilityMasker>();
        // unsorted for now:
        for (OctTreeMember m : pseudoSet)
        	sortedSet.add((VisibilityOctTreeMember) m);
        
        return sortedSet;
    }
    
    
    
    public ObstructionManager.VisibilityMask getVisibilityMask(VertexPath path,
    		List<FocalPlaneProfile.ProjectedData> data) {
    	ObstructionManager.VisibilityMask totalResult = new ObstructionManager.VisibilityMask();
    	
    	// A named null used as the "no pending masker" marker in the loop below.
    	VisibilityMasker NULL_MASKER = null;
    	BoundBox box = new BoundBox(0,0,0,0,0,0);
    	
    	// Projected points are offset by half the display size, so they use the same coordinates
    	// as the query box; with a width of 1080, a point at x = -40 becomes 500.
    	float xOff = MainActivity.displayWidth/2;
    	float yOff = MainActivity.displayHeight/2;
    	
    	boolean start_wasVis = true;
    	// masker that hid the end of the previous segment; tested first on the next one
    	VisibilityMasker skipper = NULL_MASKER;
    	
    	// The loop starts at 1 and handles segment i-1 to i, so a path with fewer than two points
    	// gives an empty mask.
    	for (int i=1;i<path.size();i++) {
    		
    		double start_t = path.getTime(i-1);
    		double end_t = path.getTime(i);
			
			Physics.Vector start = path.get(i-1);
			Physics.Vector end = path.get(i);

			float x0 = data.get(i-1).pt.x + xOff;
			float x1 = data.get(i).pt.x + xOff;
			
			float y0 = data.get(i-1).pt.y + yOff;
			float y1 = data.get(i).pt.y + yOff;
    		
    		// The box spans the segment's two screen points in X and Y, and reaches in Z from 0 to
    		// the higher world y of the two endpoints.
    		box.loX = Math.min(x0, x1);
    		box.loY = Math.min(y0, y1);
    		box.loZ = 0;
    		box.hiX = Math.max(x0, x1);
    		box.hiY = Math.max(y0, y1);
    		box.hiZ = (float) Math.max(start.y, end.y);
    		
    		ObstructionManager.VisibilityMask currentResult = new ObstructionManager.VisibilityMask();
    		
    		// The segment mask is seeded in the 0..1 parameter range: its start takes the
    		// visibility the previous segment ended with, and its end starts out visible.
    		currentResult.add(0.0,start_wasVis);
    		currentResult.add(1.0,true);
    		
    		// A masker remembered from the previous segment is merged first; it is dropped once
    		// the endpoint tests visible after the merge.
    		if (skipper != NULL_MASKER) {
    			currentResult.mergeIn(skipper.getVisibilityMask(start,end,data.get(i-1),data.get(i)));
    			
    			if (currentResult.endptVisible())
    				skipper = NULL_MASKER;
    		}
    		
    		// A segment already fully hidden by that masker skips the tree query entirely.
    		if (!currentResult.completelyInvisible())
    		    for(VisibilityMasker vm : getDepthOrderedClippers(box)) {
				
				currentResult.mergeIn(vm.getVisibilityMask(start, end, data.get(i-1), data.get(i)));
				
				// Only the first clipper after whose merge the endpoint still tests visible is
				// remembered, and only when none is pending.
				if (skipper == NULL_MASKER && currentResult.endptVisible())
					skipper = vm;
				
				// Once the segment is fully hidden, the remaining clippers can't change it.
				if (currentResult.completelyInvisible())
					break;
			}
    		
    		// This is read before refactorTiming, which turns the 0..1 parameter into times
    		// between start_t and end_t.
    		start_wasVis = currentResult.endptVisible();
    		currentResult.refactorTiming(start_t, end_t);
    		totalResult.append(currentResult);
    	}
    	
    	totalResult.simplify();
    	
    	
		return totalResult;
	}

	/**
	 * Pairs a bounder and a masker so that one object can sit in the tree and answer mask queries;
	 * both interface methods delegate.
	 */
	public static class VisibilityOctTreeMember implements OctTreeMember, VisibilityMasker {

		private VisibilityMasker vm;
		private VisibilityBounder vb;
		
		public VisibilityOctTreeMember(VisibilityBounder bounder, VisibilityMasker masker){
			vb = bounder;
			vm = masker;
		}

		@Override
		public BoundBox getOctTreeBoundBox() {
			return vb.getVisibilityBoundBox();
		}

        /**
         * Merges this member's mask into a mask the caller is building, rather than returning a
         * new one.
         */
        public void contributeToVisibilityMask(ObstructionManager.VisibilityMask vmaskSoFar, Physics.Vector startPt,
                                               Physics.Vector endPt, FocalPlaneProfile.ProjectedData startProjData,
                                               FocalPlaneProfile.ProjectedData endProjData) {
            ObstructionManager.VisibilityMask maskWith_vm = vm.getVisibilityMask(startPt, endPt, startProjData, endProjData);
            
            vmaskSoFar.mergeIn(maskWith_vm);
        }

		@Override
		public ObstructionManager.VisibilityMask getVisibilityMask(Physics.Vector start, Physics.Vector end,
				FocalPlaneProfile.ProjectedData startProjData, FocalPlaneProfile.ProjectedData endProjData) {
			return vm.getVisibilityMask(start, end, startProjData, endProjData);
		}
		
	}
	
}
