/*
 * Stores the recent-documents list as one newline-joined string under a single SharedPreferences
 * key; getRecent parses it back, and addRecent rewrites the whole string each time.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读器的偏好设置: 最近打开的文档 (最新的在前)
 */
public class SPViewerPreferences {
	private static final String PREFS_NAME = "SPViewerPreferences";
	private static final String KEY_RECENT = "recent";
	private static final int MAX_RECENT = 20;
	private SharedPreferences preferences;

	public SPViewerPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** 最近打开的文档 */
	public List<Uri> getRecent() {
		List<Uri> recent = new ArrayList<Uri>();
		// An empty or missing value splits into one empty string, which the length check skips,
		// giving an empty list.
		for (String uri : preferences.getString(KEY_RECENT, "").split("\n")) {
			if (uri.length() > 0) {
				recent.add(Uri.parse(uri));
			}
		}
		return recent;
	}

	/** 把文档记为最近打开 (移到最前, 最多保留 MAX_RECENT 个) */
	public void addRecent(Uri uri) {
		List<Uri> recent = getRecent();
		// Removing by Uri equality first means reopening a document moves it to the front instead
		// of duplicating it; with 20 stored, a new entry makes 21 and the write loop drops the
		// oldest.
		recent.remove(uri);
		recent.add(0, uri);
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < recent.size() && i < MAX_RECENT; i++) {
			value.append(recent.get(i).toString()).append('\n');
		}
		preferences.edit().putString(KEY_RECENT, value.toString()).apply();
	}
}
