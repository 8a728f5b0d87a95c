/*
 * Holds one finished annotation's shape kind and its start and end points, keeping the given
 * PointF objects. For rectangles and ovals, SPGraphicAnnotView passes them already sorted into
 * top-left and bottom-right.
 */
package com.almetix.iapppdf.graphicannotview;

import android.graphics.PointF;

import com.almetix.iapppdf.SPGraphicAnnotViews;

public class SPShape {

	private SPGraphicAnnotViews.DrawShape shapeType;
	private PointF startPoint;
	private PointF endPoint;

	public SPShape(SPGraphicAnnotViews.DrawShape shapeType, PointF startPoint2, PointF endPoint2) {
		this.shapeType = shapeType;
		this.startPoint = startPoint2;
		this.endPoint = endPoint2;
	}

	public SPGraphicAnnotViews.DrawShape getDrawShape() {
		return shapeType;
	}

	public PointF getEndPointF() {
		return endPoint;
	}

	public PointF getStartPointF() {
		return startPoint;
	}
}
