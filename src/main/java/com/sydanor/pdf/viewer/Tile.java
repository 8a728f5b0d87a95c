/*
 * Holds one rendered bitmap with its rectangle and a level value. The edge getters read straight
 * from bounds, so a null bounds makes them throw, and setBounds replaces the rectangle object
 * without copying it.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Tile {
	private Bitmap bitmap;
	private Rect bounds;
	private int level;

	public Tile(Rect bounds,Bitmap bitmap,int level){
		this.bounds = bounds;
		this.bitmap = bitmap;
		this.level = level;
	}

	public int getLeft(){
		return bounds.left;
	}

	public void setLevel(int level){
		this.level = level;
	}

	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}

	public void setBounds(Rect bounds){
		this.bounds = bounds;
	}

	public int getTop(){
		return bounds.top;
	}

	public int getRight(){
		return bounds.right;
	}

	public int getBottom(){
		return bounds.bottom;
	}

	public Bitmap getBitmap(){
		return bitmap;
	}

	public Rect getBounds(){
		return this.bounds;
	}

	public int getLevel(){
		return this.level;
	}
}
