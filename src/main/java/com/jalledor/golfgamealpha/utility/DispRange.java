/*
 * Holds display limits as a percentage range and a pixel range. It defaults to 0 to 1 and 0 to
 * 1e9. Every setter stores its values as given and returns this, so calls can be chained.
 */
package com.jalledor.golfgamealpha.utility;

public class DispRange {
	public float minPct = 0f;
	public float minPix = 0f;
	public float maxPct = 1f;
	public float maxPix = 1e9f;
	
	/**
	 * Chaining example: new DispRange().setPctRange(0.1f, 0.9f).setMaxPix(300f) gives a range of
	 * 0.1 to 0.9 and 0 to 300.
	 */
	public DispRange setPctRange(float minPct, float maxPct) {
		this.minPct = minPct;
		this.maxPct = maxPct;
		return this;
	}
	
	public DispRange setPixRange(float minPix, float maxPix) {
		this.minPix  = minPix;
		this.maxPix  = maxPix;
		return this;
	}
	
	public DispRange setMinPct(float minPct) {
		this.minPct = minPct;
		return this;
	}
	
	public DispRange setMaxPct(float maxPct) {
		this.maxPct = maxPct;
		return this;
	}
	
	public DispRange setMinPix(float minPix) {
		this.minPix = minPix;
		return this;
	}
	
	public DispRange setMaxPix(float maxPix) {
		this.maxPix = maxPix;
		return this;
	}
}
