/*
 * Returns the absolute path of the primary external storage directory.
 */
package com.zx.base.utils;

import android.os.Environment;

public class SDCardUtil {

	/**
	 * Root of the external storage.
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
