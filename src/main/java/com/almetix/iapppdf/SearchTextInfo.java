/*
 * Holds one text search hit: its page index, its rectangle and its centre point as float arrays.
 * The arrays are stored and returned as the same objects, so changing an array after passing it in
 * also changes the stored hit.
 */
package com.almetix.iapppdf;

/**
 * 查询到的文字信息：所在页、位置和中心点
 */
public class SearchTextInfo {
	/**文字在PDF所在页*/
	private int pageIndex;
	/**文字的中心点*/
	private float[] textCenterPoint;
	/**文字所在的位置 */
	private float[] textRect;
	
	public float[] getTextCenterPoint() {
		return textCenterPoint;
	}
	public int getTextPageIndex() {
		return pageIndex;
	}
	public float[] getTextRect() {
		return textRect;
	}
	public void setTextCenterPoint(float[] textCenterPoint) {
		this.textCenterPoint = textCenterPoint;
	}
	public void setTextPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public void setTextRect(float[] textRect) {
		this.textRect = textRect;
	}
	public SearchTextInfo(int pageIndex, float[] textRect, float[] textCenterPoint) {
		super();
		this.pageIndex = pageIndex;
		this.textRect = textRect;
		this.textCenterPoint = textCenterPoint;
	}
	
}
