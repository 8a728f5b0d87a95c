/*
 * Holds one pen sample: position, pressure and an action value. update overwrites all four fields,
 * so an existing object can be reused.
 */
package com.almetix.sdk.handwriting;

public class KGHandwritingPoint {

	public float x; //坐标点 X
	public float y; //坐标点 Y
	public float p; //压感值 P
	public float action;
	
	// constructor
	public KGHandwritingPoint(float x, float y, float p, float action) {
		this.x = x;
		this.y = y;
		this.p = p;
		this.action = action;
	}

	public void update(float x, float y, float p, float action) {
		this.x = x;
		this.y = y;
		this.p = p;
		this.action = action;
	}
}
