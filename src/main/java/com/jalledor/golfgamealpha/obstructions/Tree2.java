package com.jalledor.golfgamealpha.obstructions;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.opengl.GLFadingTree;
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;
import com.jalledor.golfgamealpha.opengl.SwappableImageRenderer;

import java.util.ArrayList;

// tree made of a trunk and four stacked canopy cones, drawn with a GLFadingTree
public class Tree2 extends Tree {
	
	// total height of tree, canopy inclusive
	public static final double NOM_HEIGHT_YDS = 23.5;
	
	// z-base, z-top of canopy
	public static final double NOM_CONE1_Z_BASE_YDS  = 18.4286;
	                           // the top cone's z-top is heightYds
	public static final double NOM_CONE1_RADIUS_YDS  = 3.7143;	
	public static final double NOM_CONE2_Z_BASE_YDS  = 13.9286;
	public static final double NOM_CONE2_Z_TOP_YDS   = 22.6786;
	public static final double NOM_CONE2_RADIUS_YDS  = 5.0;	
	public static final double NOM_CONE3_Z_BASE_YDS  = 10.5714;
	public static final double NOM_CONE3_Z_TOP_YDS   = 17.789;
	public static final double NOM_CONE3_RADIUS_YDS  = 6.143;	
	// low cone uses low canopy radius as its radius
	public static final double NOM_CONE4_Z_BASE_YDS  = 6.7143;
	public static final double NOM_CONE4_Z_TOP_YDS   = 14.899;
	public static final double NOM_CONE4_RADIUS_YDS  = 6.2143;
	public static final double NOM_TRUNK_RADIUS_YDS = 1.2857;
	
	// data specific to GLFadingTree
	private LayeredRenderer glImpl = null;
	/**
	 * widthMult scales every radius and heightMult scales every height. Both are 1 for the nominal
	 * tree.
	 */
	private double widthMult;
	private double heightMult;
	@Override
	public void setHighlighted(boolean highlighted) {
		// Needs initGLimpl to have run first. With glImpl null, the cast call below throws
		// NullPointerException.
		this.highlighted = highlighted;
		if (highlighted) {
			((GLFadingTree)glImpl).highlight();
		} else {
			((GLFadingTree)glImpl).unhighlight();
		}
	}
	@Override
	public boolean isHighlighted() { return highlighted; }
	
	@Override
	public void initGLimpl(Context context, boolean force) {
		// An existing renderer is reused unless force is set. New ones are sized to the display.
		if (glImpl == null || force) {
			glImpl = new GLFadingTree(context, MainActivity.displayWidth, MainActivity.displayHeight);
		}
	}

	@Override
	public void releaseGLimpl() {
		glImpl = null;
	}
	
	@Override
	public LayeredRenderer getGLimpl() {
		return glImpl;
	}

	private boolean highlighted;
	
	public Tree2(LatLng center, double widthMult, double heightMult) {
		super(center);
		this.widthMult = widthMult;
		this.heightMult = heightMult;
		// widthMult 2 gives a low canopy radius of 12.4286 yards. heightMult 1 gives the nominal
		// 23.5-yard height.
		double realWidth = widthMult * NOM_CONE4_RADIUS_YDS;
		lowCanopyRadiusYds = realWidth;
		double realHeight = heightMult * NOM_HEIGHT_YDS; 
		heightYds = realHeight;
		// The trunk rises to the base of the lowest cone.
		trunk = new Trunk(this, widthMult * NOM_TRUNK_RADIUS_YDS, heightMult * NOM_CONE4_Z_BASE_YDS);
		canopies = new ArrayList<>();
		// Cones are listed from the top down, and the top cone ends at the full height.
		canopies.add(new Canopy(this, widthMult * NOM_CONE1_RADIUS_YDS, heightMult * NOM_CONE1_Z_BASE_YDS, realHeight));
		canopies.add(new Canopy(this, widthMult * NOM_CONE2_RADIUS_YDS, heightMult * NOM_CONE2_Z_BASE_YDS, heightMult * NOM_CONE2_Z_TOP_YDS));
		canopies.add(new Canopy(this, widthMult * NOM_CONE3_RADIUS_YDS, heightMult * NOM_CONE3_Z_BASE_YDS, heightMult * NOM_CONE3_Z_TOP_YDS));
		canopies.add(new Canopy(this, realWidth, heightMult * NOM_CONE4_Z_BASE_YDS, heightMult * NOM_CONE4_Z_TOP_YDS));
		highlighted = false;
	}
	
	public Tree2(LatLng center, String name) {
		// name is unused; the tree gets the nominal size.
		this(center, 1, 1);
	}
	
	// set up the projection data and position the GL image
	@Override
	public boolean drawPrep(FocalPlaneProfile fpp, double courseRotRads, Projection p, LatLng userLoc)
			throws Obstruction.NullGlimplException {
		// if gl not ready, do nothing
		if (glImpl == null) {
			throw new NullGlimplException();
		}
		
		// set visibility - we will use it, and if we become invisible we'll tell glImpl
		// see getVisibility to just get the currently visible boolean 
		setVisibility(p, userLoc);
		// The renderer learns the visibility before the early return, so a hidden tree stops being
		// drawn.
		glImpl.setVisible(currentlyVisible);

		if (!currentlyVisible) {
			setDrawnBounds(null);
			return false;
		}
		
		// basic stuff
		setProjection(fpp, courseRotRads);		
		setDrawnBounds();
		
		// set the zval to 1/ypp
		glImpl.setZVal(1.0F / (float) refProj.ypp);
		
		// here we compute bottom (trunk bottom) and top points in screen pixels
		// then compute the same in gl coords
		// then convert to (aspect preserving) width and length
		double yds = heightMult * NOM_HEIGHT_YDS;
		PointF bottomPf = Tools.screenCoords2GL(refProj.pt, false);
		// pixel y of the top of the tree
		double topy = refProj.pt.y - (yds / refProj.ypp);
		Point topPt = new Point(refProj.pt.x, (int)topy);
		PointF topPf = Tools.screenCoords2GL(topPt, false);	
		// Returns false without placing the image when the top does not land above the bottom in
		// GL coordinates.
		if (topPf.y <= bottomPf.y) {
			return false;
		}
		// maintain aspect ratio of scaled tree image
		float len = topPf.y - bottomPf.y;
		// A len of 0.9591 becomes 1.0.
		len = len / 0.9591F;
		// determined by eyeballing.
		float heightFracToMoveTreeYpx = 0.4737f;
		// With len 1.0, the location is set 0.4737 GL units above the ground point.
		float heightYpx = len * heightFracToMoveTreeYpx;
		// tree raised from the bottom 
		((SwappableImageRenderer)glImpl).setHeightPreserveRatio(len);
		// move the image so the trunk bottom sits on the ground point
		((SwappableImageRenderer)glImpl).setLocation(bottomPf.x, bottomPf.y + heightYpx);
		
		// pass the distance from the focal plane to the tree to the renderer
		Physics.Vector focal = fpp.getFocalPointYdsFromBall();
		// This is the signed y difference between rotCoords and the focal point.
		double fpToTree = rotCoords.y - focal.y;
		((GLFadingTree)glImpl).updateDistFromFocalPlane(fpToTree);
		
		return true;
	}
	
}
