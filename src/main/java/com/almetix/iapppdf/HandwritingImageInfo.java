package com.almetix.iapppdf;

import android.graphics.RectF;

/**
 * 手写图片对象
 */
public class HandwritingImageInfo {

	private String imagePath; // 图片的路径
	private RectF imageRect;  // 图片所在的位置
	
	/**
	 * 构造函数
	 */
	public HandwritingImageInfo() {
		
	}
	/**
	 * 构造函数
	 * 
	 * @param imagePath 图片路径
	 * @param imageRect 图片位置
	 */
	public HandwritingImageInfo(String imagePath, RectF imageRect) {
		this.imagePath = imagePath;
		this.imageRect = imageRect;
	}
	
	/**
	 * 返回图片路径
	 * 
	 * @return {@link String}
	 */
	public String getImagePath() {
		return imagePath;
	}
	/**
	 * 返回图片的位置
	 * 
	 * @return {@link RectF}
	 */
	public RectF getImageRect() {
		return imageRect;
	}
	/**
	 * 设置图片路径
	 * 
	 * @param imagePath
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	/**
	 * 设置图片位置
	 * 
	 * @param imageRect
	 */
	public void setImageRect(RectF imageRect) {
		this.imageRect = imageRect;
	}
}
