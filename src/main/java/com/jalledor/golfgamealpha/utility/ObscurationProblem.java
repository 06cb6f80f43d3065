package com.jalledor.golfgamealpha.utility;

import android.graphics.RectF;

import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.obstructions.Obstruction;

import java.util.List;
import java.util.Set;

// features that are important for an obstruction problem:
// - set of obstructions that a ray may conflict with
// - list of points that remain to be checked for a ray crossing
// - bounds that these points are inside of
public class ObscurationProblem {
	private List<FocalPlaneProfile.ProjectedData> pts;
	private Set<Obstruction> obstructions;
	private RectF ptsBounds;
	
	/**
	 * Keeps the caller's list, set and bounds as given, so later changes by the caller show
	 * through.
	 */
	public ObscurationProblem(List<FocalPlaneProfile.ProjectedData> projectedExterior, Set<Obstruction> obstructions, RectF bounds) {
		pts = projectedExterior;
		
		this.obstructions = obstructions;
		this.ptsBounds = bounds;
	}
}
