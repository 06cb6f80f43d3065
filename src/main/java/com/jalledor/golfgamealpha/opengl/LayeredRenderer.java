package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLSurfaceView;

//adds a Z-value for layered sorting, as well as visibility, draw class and other attributes
public abstract class LayeredRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Values for setDrawClass; each renderer starts as DRAW_CLASS_DEFAULT.
	 */
	public final static int DRAW_CLASS_DEFAULT = 0;
	public final static int DRAW_CLASS_BROWSE_SUPPORT = 1;
	public final static int DRAW_CLASS_LOADING = 2;
	public final static int DRAW_CLASS_HELP_DIALOG = 3;
	public final static int DRAW_CLASS_TOURNEY_DIALOG = 4;

	
	//here are all the class variables that might be useful for subclasses in general
	protected float zVal;
	protected boolean visible;
	protected boolean persistsAfterLeavingRound;
	public String debugTag;  //tag for debugging... defaults to null, in which case nothing is logged
	protected int drawClass;
	protected boolean banished;  //whether or not this renderer is "banished"
	
	
	public LayeredRenderer()
	{
		this(0);
	}
	/**
	 * Defaults: visible, not kept after leaving a round, the DEFAULT draw class, not banished, no
	 * debug logging.
	 */
	public LayeredRenderer(float _zVal)
	{
		this.zVal = _zVal;
		this.visible = true;
		this.persistsAfterLeavingRound = false;
		this.debugTag = null;
		this.drawClass = DRAW_CLASS_DEFAULT;
		this.banished = false;
	}
	
	public void setZVal(float newZ)
	{
		this.zVal = newZ;
	}
	public float getZVal()
	{
		return zVal;
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	public void setVisible(boolean _visible)
	{
		this.visible = _visible;
	}
	
	public void setDrawClass(int newDrawClass)
	{
		drawClass = newDrawClass;
	}
	public int getDrawClass()
	{
		return drawClass;
	}
	
	public void setPersistAfterLeaveRound(boolean doesPersist)
	{
		this.persistsAfterLeavingRound = doesPersist;
	}
	public boolean doesPersistAfterLeaveRound()
	{
		return persistsAfterLeavingRound;
	}
	
	public void banish()
	{
		banished = true;
	}
	public void unbanish()
	{
		banished = false;
	}
	public boolean isBanished()
	{
		return banished;
	}
	
	/**
	 * ImageRenderer gives this an empty body, so its subclasses override it only when they need
	 * the index.
	 */
	public abstract void 	onIndexChange(int newIndex);  //lets subclasses know when an index changes
}
