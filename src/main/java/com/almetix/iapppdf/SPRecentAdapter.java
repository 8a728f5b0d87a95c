/*
 * Shows document Uris as browser-style rows. Each row's title, icon type and subtitle come from
 * the Uri and are handed to SPBrowserAdapter.bindRow, which returns the row view.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近打开的文档列表
 */
public class SPRecentAdapter extends BaseAdapter {
	private Context context;
	private List<Uri> uris = new ArrayList<Uri>();

	public SPRecentAdapter(Context context) {
		this.context = context;
	}

	public void setUris(List<Uri> uris) {
		// Keeps the caller's list itself, not a copy, so it must not be null; the refresh makes
		// the list view re-read getCount and getView.
		this.uris = uris;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return uris.size();
	}

	@Override
	public Uri getItem(int position) {
		return uris.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Uri uri = uris.get(position);
		String name = uri.getLastPathSegment() == null ? uri.toString() : uri.getLastPathSegment();
		return SPBrowserAdapter.bindRow(context, convertView, SPBrowserAdapter.iconType(name), name,
				uri.getPath() == null ? uri.toString() : uri.getPath());
	}
}
