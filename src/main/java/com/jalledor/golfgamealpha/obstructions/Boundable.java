package com.jalledor.golfgamealpha.obstructions;

/**
 * Anything that has a BoundBox
 */
public interface Boundable {

	/**
	 * Gets the bounding box for any object (obstruction or  
	 * other physical item)
	 */
	public BoundBox getBoundBox();

}
