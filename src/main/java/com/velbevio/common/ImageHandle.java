/*
 * Static native checks that return an int for a BiImage; the BiImgProc library is loaded once when
 * the class initializes.
 */
package com.velbevio.common;

public class ImageHandle {
	static{
		System.loadLibrary("BiImgProc");
	}
	public native static int checkEncodeStatic(BiImage imgInfo);
	public native static int checkEncode500Static(BiImage imgInfo);
	public native static int checkEncode10Static(BiImage imgInfo);
}
