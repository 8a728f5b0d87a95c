/*
 * Holds the front and back image and tint colour of one page; the SIDE_* values are bit flags, so
 * SIDE_BOTH (1|2) updates both sides at once.
 */
package com.almetix.iapppdf.turnpage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 一页的正面和背面: 各有一张纹理 (页面图像) 和一种颜色 (叠加在纹理上, 白色表示不改变)
 */
public class SPCurlPage {
	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;
	public static final int SIDE_BOTH = 3;

	private Bitmap frontTexture;
	private Bitmap backTexture;
	/**
	 * White leaves the image unchanged, because SPCurlView skips the tint for white.
	 */
	private int frontColor = Color.WHITE;
	private int backColor = Color.WHITE;

	/** side 为 SIDE_FRONT、SIDE_BACK 或 SIDE_BOTH */
	public void setTexture(Bitmap texture, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontTexture = texture;
		}
		if ((side & SIDE_BACK) != 0) {
			backTexture = texture;
		}
	}

	public void setColor(int color, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontColor = color;
		}
		if ((side & SIDE_BACK) != 0) {
			backColor = color;
		}
	}

	public Bitmap getTexture(int side) {
		// Any side other than SIDE_BACK, including SIDE_BOTH, reads the front.
		return side == SIDE_BACK ? backTexture : frontTexture;
	}

	public int getColor(int side) {
		return side == SIDE_BACK ? backColor : frontColor;
	}
}
