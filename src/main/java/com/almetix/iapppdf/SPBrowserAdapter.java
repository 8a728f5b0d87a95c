/*
 * Lists one directory at a time for a ListView and changes directory through setCurrentDirectory,
 * which rebuilds the whole list and notifies the view. Each row is built and bound by the static
 * bindRow, using an icon code from the static iconType. Both are package-visible and take
 * everything they need as arguments. The adapter starts at the file-system root, where no parent
 * row appears.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almetix.iapppdf.filetransfer.SPFileTransferUtil;
import com.almetix.iapppdf.util.SPLayoutUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 本地文件列表: 当前目录里通过过滤器的子目录和文件 (目录在前, 按名称排序), 不在根目录时第一行是上一级目录
 */
public class SPBrowserAdapter extends BaseAdapter {
	/**
	 * Icon codes handed to SPLayoutUtil.getFileIconDrawable.
	 */
	private static final int ICON_FOLDER = 0;
	private static final int ICON_PDF = 9;
	private static final int ICON_UNKNOWN = 12;
	private Context context;
	private FileFilter filter;
	private File currentDirectory;
	/**
	 * The parent directory, when there is one, is element 0, and the sorted listing follows it.
	 */
	private List<File> files = new ArrayList<File>();

	public SPBrowserAdapter(Context context, FileFilter filter) {
		this.context = context;
		this.filter = filter;
		// The root has no parent, so the first list has no up row.
		setCurrentDirectory(new File("/"));
	}

	public void setCurrentDirectory(File directory) {
		currentDirectory = directory;
		// listFiles gives null for an unreadable path or a non-directory; that becomes an empty
		// list rather than an error.
		File[] listed = directory.listFiles(filter);
		if (listed == null) {
			listed = new File[0];
		}
		// Directories come before files, and each group is sorted by name ignoring case: a
		// directory b, then A.pdf, then c.txt.
		Arrays.sort(listed, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// A fresh list replaces the old one.
		files = new ArrayList<File>();
		if (directory.getParentFile() != null) {
			files.add(directory.getParentFile());
		}
		files.addAll(Arrays.asList(listed));
		// Tells the ListView to rebind with the new contents.
		notifyDataSetChanged();
	}

	public File getCurrentDirectory() {
		return currentDirectory;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public File getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		File file = files.get(position);
		// Only the row at 0 that equals the parent is the up entry, and it is named .. instead of
		// its own name.
		boolean up = position == 0 && file.equals(currentDirectory.getParentFile());
		// Directories get an empty detail line; files show their length in readable form.
		String detail = file.isDirectory() ? "" : SPFileTransferUtil.getHumanReadableSize(file.length());
		return bindRow(context, convertView, file.isDirectory() ? ICON_FOLDER : iconType(file.getName()),
				up ? ".." : file.getName(), detail);
	}

	/** 文件图标类型 (SPLayoutUtil.getFileIconDrawable) */
	static int iconType(String name) {
		// The suffix test ignores case, so REPORT.PDF and a.ofd both get the PDF icon code; every
		// other name gets the unknown code.
		String lower = name.toLowerCase();
		return lower.endsWith(".pdf") || lower.endsWith(".ofd") ? ICON_PDF : ICON_UNKNOWN;
	}

	/** 一行: 图标、名称和说明 */
	static View bindRow(Context context, View convertView, int iconType, String name, String detail) {
		// A recycled row is reused as it is. Its children are found by position (icon at 0, text
		// column at 1 with name at 0 and detail at 1), so the build order must stay.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			int padding = SPLayoutUtil.dip2px(context, 8);
			row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			row.setBackgroundDrawable(SPLayoutUtil.getFileItemSelector());
			// The icon is square, 32 dp on each side.
			int size = SPLayoutUtil.dip2px(context, 32);
			ImageView icon = new ImageView(context);
			row.addView(icon, new LinearLayout.LayoutParams(size, size));
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(padding, 0, 0, 0);
			TextView nameText = new TextView(context);
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			nameText.setTextColor(Color.BLACK);
			TextView detailText = new TextView(context);
			detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			detailText.setTextColor(Color.GRAY);
			texts.addView(nameText);
			texts.addView(detailText);
			row.addView(texts);
		}
		((ImageView) row.getChildAt(0)).setImageDrawable(SPLayoutUtil.getFileIconDrawable(context, iconType));
		LinearLayout texts = (LinearLayout) row.getChildAt(1);
		((TextView) texts.getChildAt(0)).setText(name);
		((TextView) texts.getChildAt(1)).setText(detail);
		return row;
	}
}
