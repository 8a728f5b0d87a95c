/*
 * Builds the app's storage paths under the SD card root; the getters create their directory on
 * demand before returning the path.
 */
package com.zx.base;

import com.zx.base.utils.SDCardUtil;

import java.io.File;

public class Config {

	/**
	 * Evaluated once when the class loads; every path constant below is derived from it.
	 */
	private static final String ROOT = SDCardUtil.getSDCardPath();
	

	public static final String TOTALBABY_APP_BASE_PATH = ROOT
			+ File.separator + "iappsinospecssp";

	public static final String DIR_PHOTO_PATH = TOTALBABY_APP_BASE_PATH
			+ File.separator + "photoes";

	public static final String DOWNLOAD_PHOTO_PATH = TOTALBABY_APP_BASE_PATH
			+ File.separator + "download";

	/**
	 * Creates the photo directory and any missing parents on first use, then returns the constant
	 * path unchanged.
	 */
	public final static String getDirPhotoPath() {
		File path = new File(DIR_PHOTO_PATH);

		if (!path.exists()) {
			path.mkdirs();
		}

		return DIR_PHOTO_PATH;
	}

	public final static String getDownloadPhotoPath() {
		File path = new File(DOWNLOAD_PHOTO_PATH);

		if (!path.exists()) {
			path.mkdirs();
		}

		return DOWNLOAD_PHOTO_PATH;
	}
}
