package com.almetix.dingzheng;

import android.graphics.Bitmap;

/**
 * Holds one PDF page's bitmap, its page index and a checked flag. The no-argument constructor
 * leaves the bitmap null and the index 0.
 */
public class PDFPagesInfo {

	/**
	 * Starts unchecked with either constructor.
	 */
	private boolean isChecked = false;
	private int mPageIndex;
	private Bitmap mBitmap;
	
	public PDFPagesInfo(Bitmap bitmap, int pageIndex) {
		mBitmap = bitmap;
		mPageIndex = pageIndex;
	}
	
	public PDFPagesInfo() {
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	public int getPageIndex() {
		return mPageIndex;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public void setPageIndex(int mPageIndex) {
		this.mPageIndex = mPageIndex;
	}
	
}
