/*
 * Gathers the points of one pen stroke in order, along with its pen type, width, colour, zoom and
 * the rectangle it covers. The point list and the rectangle belong to the stroke, and their
 * getters return them directly, so a caller that changes them changes the stroke.
 */
package com.almetix.sdk.handwriting;

import android.graphics.RectF;

import java.util.LinkedList;

/**
 * 
 * 笔画，笔画类代表用笔在手写板可以书写的一笔所构成的书写信息．在笔画中，用户可以设置笔画
 * 的笔宽、颜色、以及笔的类型等，还包含有笔画数据点链表，用于存储笔尖经过的点的信息以及点
 * 的相关信息。
 */
public class KGHandwritingStroke {
	
	private LinkedList<KGHandwritingPoint> mPoints = new LinkedList<KGHandwritingPoint>();
	   // 笔画脏矩形（笔迹轨迹所占的矩形范围）
	private RectF mDirtyStrokeRect = new RectF();

	private int mPenType; // 笔形类型
	private float mPenWidth; // 笔宽
	private int mStrokeColor; // 笔画颜色
	private float mStrokeZoom; // 缩放率

	// 向笔画中添加一点
	public boolean add(KGHandwritingPoint point) {
		return mPoints.add(point);
	}

	// 清空笔画
	public void clear() {
		// Only the points are removed; the pen settings and the dirty rectangle keep their values.
		mPoints.clear();
	}

	// 获取笔画脏矩形
	public RectF getDirtyRect() {
		return mDirtyStrokeRect;
	}

	public int getPenType() {
		return mPenType;
	}

	public float getPenWidth() {
		return mPenWidth;
	}

	public LinkedList<KGHandwritingPoint> getPoints() {
		return mPoints;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}
	
	public float getStrokeZoom() {
	    return mStrokeZoom;
	}

	public void setDirtyRect(RectF dirtyRect) {
		// Copies the coordinates into the stroke's own rectangle, so later changes to dirtyRect do
		// not affect the stroke.
		this.mDirtyStrokeRect.set(dirtyRect);
	}
	
	public void setPenType(int mPentype) {
	    this.mPenType = mPentype;
	}
	
	public void setPenWidth(float penwidth) {
	    this.mPenWidth = penwidth;
	}
	
	public void setStrokeColor(int strokecolor) {
	    this.mStrokeColor = strokecolor;
	}
	
	public void setStrokeZoom(float zoom) {
	    this.mStrokeZoom = zoom;
	}
}
