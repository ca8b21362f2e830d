package com.jalvedex.cross.utils;

/**
 * A size or position in pixels that can be scaled in place.
 */
public final class PointF {
	public float x;
	public float y;
	
	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Both coordinates are scaled by one factor in place: (100, 50) by 1.5 gives (150, 75).
	 */
	public final void scale(float f) {
		this.x *= f;
		this.y *= f;
	}
}
