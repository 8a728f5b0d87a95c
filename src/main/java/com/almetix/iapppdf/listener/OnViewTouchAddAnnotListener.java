/*
 * Single-method callback interface that receives the x and y coordinates of a touch.
 */
package com.almetix.iapppdf.listener;

/**
 * 自定义手势功能
 *
 */
public interface OnViewTouchAddAnnotListener {
	public void onTouch(float x, float y);
}
