package com.jalledor.golfgamealpha.utility;

import android.graphics.RectF;

import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.obstructions.Tree;
import com.jalledor.golfgamealpha.opengl.GLFadingTree;

import java.util.ArrayList;
import java.util.List;

/*
* 2D spatial-partitioned grid of TreeGridMembers
* Each grid has a fixed number of rows and columns;
* a separate list references all Tree objects added.
*/

public class TreeGrid extends SpatialGrid {

    public static final int DEFAULT_ROWS = 15, DEFAULT_COLS = 11;
    private List<TreeGridMember> allTrees;

    public TreeGrid(RectF setBounds, int targRowCnt, int targColCnt) {
        super(setBounds, targRowCnt, targColCnt);
        allTrees = new ArrayList<TreeGridMember>();
    }

    public TreeGrid(RectF setBounds) {
        this(setBounds, DEFAULT_ROWS, DEFAULT_COLS);
    }

    public void add(final Tree t) {
        // Trees without drawn bounds are never added, neither to the grid nor to allTrees.
        if (t.getDrawnBounds() == null)
            return;
        TreeGridMember tgm = new TreeGridMember(t);
        add(tgm);
        allTrees.add(tgm);
    }


    @Override
    public void clear() {
        allTrees.clear();
        super.clear();
    }


    // mark all fully and partially obscured trees.
    // `allPts` must be in front->back order (for now simplist impl)
    // Assume uniformly shaped trees for now, and also that
    // each FocalPlane point describes a specific tree

    public void update(List<FocalPlaneProfile.ProjectedData> allPts) {
        // Every tree is reset to NON_OBSCURING first, so each call rebuilds the marks from
        // scratch.
        for (TreeGridMember tgm : allTrees) {
            if (tgm == null)
                continue;

            tgm.setStatus(TreeGridMember.OBSCURER_STATUS.NON_OBSCURING);
        }

        // Projected points are centred on the middle of the screen. Adding half the display size
        // moves them into the grid's coordinates.
        int xMargin = MainActivity.displayWidth / 2;
        int yMargin = MainActivity.displayHeight / 2;

        // list goes front->back, so we want to start at the end
        for (int i = allPts.size() - 1; i >= 0; i--) {
            FocalPlaneProfile.ProjectedData treeData = allPts.get(i);
            // translate x and y back to game coords
            float x = treeData.pt.x + xMargin;
            float y = treeData.pt.y + yMargin;

            // now set any non-self-obscured trees in the front to be fully obscured
            Cell cell = getIntersecter(x, y);
            if (cell == null)
                continue;
            // A tree is marked OBSCURING when its footprint contains the point and its approximate
            // YPP is not greater than the point's ypp. Once marked, it is skipped.
            for (GridMember tgmIface : cell.members) {
                TreeGridMember tgm = (TreeGridMember) tgmIface;
                if (tgm == null || tgm.status == TreeGridMember.OBSCURER_STATUS.OBSCURING)
                    continue;
                if (tgm.tree.getApproximateYPP() > treeData.ypp)
                    continue;
                if (!tgm.getFootprint().contains(x, y))
                    continue;
                tgm.setStatus(TreeGridMember.OBSCURER_STATUS.OBSCURING);
            }
        }

        for (TreeGridMember tgm : allTrees) {
            // Highlighted trees keep their current fade. Other trees are fully opaque unless
            // marked OBSCURING, which fades them to half.
            if (tgm == null || tgm.tree.isHighlighted())
                continue;

            double alphaVal = tgm.status == TreeGridMember.OBSCURER_STATUS.NON_OBSCURING ? 1 : 0.5;
            try {
                ((GLFadingTree) tgm.tree.getGLimpl()).setFadeVal(alphaVal);
            } catch (Exception e) {
            } // sometimes our activity is over before we're notified of our state

        }
    }

    public static class TreeGridMember implements SpatialGrid.GridMember {
        public enum OBSCURER_STATUS {UNKNOWN, OBSCURING, NON_OBSCURING};

        public Tree tree;
        protected OBSCURER_STATUS status;

        public TreeGridMember(Tree setTree) {
            tree = setTree;
            status = OBSCURER_STATUS.NON_OBSCURING;
        }

        public synchronized void setStatus(OBSCURER_STATUS setStatus) {
            status = setStatus;
        }

        @Override
        public RectF getFootprint() {
            return tree.getDrawnBounds();
        }
    }
}
