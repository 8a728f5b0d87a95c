/*
 * Holds one tile produced by splitting a bitmap: its row-major position index, the cropped Bitmap,
 * and the name and full path of the JPEG file it was saved to.
 */
package com.almetix.iapppdf.util.imagecut;

import android.graphics.Bitmap;

public class ImagePiece {

	private int index = 0;
	private String fileName;
	private String filePath;
	private Bitmap bitmap = null;
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	

}
