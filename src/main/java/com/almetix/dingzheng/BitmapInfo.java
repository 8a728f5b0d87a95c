/*
 * Pairs an image path with its Bitmap, decoded on the first getBitmap call and then kept.
 */
package com.almetix.dingzheng;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A saved handwriting image: its file, decoded on first use.
 */
public class BitmapInfo {

	private final String bitmapPath;
	private Bitmap bitmap;

	public BitmapInfo(String bitmapPath) {
		this.bitmapPath = bitmapPath;
	}

	public String getBitmapPath() {
		return bitmapPath;
	}

	/**
	 * Null when the file is missing or not an image.
	 */
	public Bitmap getBitmap() {
		// A failed decode leaves the field null, so every later call tries the file again.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(bitmapPath);
		}
		return bitmap;
	}
}
