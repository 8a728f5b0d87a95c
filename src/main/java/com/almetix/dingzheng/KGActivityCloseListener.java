/*
 * Callback that receives a map of PDF file paths when an activity closes.
 */
package com.almetix.dingzheng;

import java.util.Map;

public interface KGActivityCloseListener {
	void onKGActivityClosed(Map<String, String> filePdfPaths);
}
