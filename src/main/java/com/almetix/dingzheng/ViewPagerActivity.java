package com.almetix.dingzheng;

import android.app.Activity;

import java.io.File;

/**
 * Host of the handwriting screens; HandwriteActivity saves its PNGs under CACHE_BITMAP_PATH.
 */
public class ViewPagerActivity extends Activity {

	/**
	 * Cache directory for handwriting images: "handwrite" in the temporary directory, which
	 * Android points at the app's cache directory. A host may set another one.
	 */
	public static String CACHE_BITMAP_PATH = new File(System.getProperty("java.io.tmpdir"), "handwrite").getPath();
}
