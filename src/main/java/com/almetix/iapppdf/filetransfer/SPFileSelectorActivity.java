/*
 * Lets the user walk the external storage tree from its root and pick files or the current
 * directory. showDirectory rebuilds entries and the list adapter together, so row positions index
 * entries. selectedPaths lasts across directory changes and restores check marks each time a
 * directory is shown. Results leave only through returnSelection, as RESULT_OK with the path list,
 * or as RESULT_CANCELED from the cancel button or from back at the root.
 */
package com.almetix.iapppdf.filetransfer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 文件选择界面: 浏览存储目录, 选一个或多个文件 (或选当前目录), 以路径列表 keyFilePaths 返回;
 * 取消或返回键时结果为 RESULT_CANCELED, 不带数据
 */
public class SPFileSelectorActivity extends Activity {
	/** 调用者的类名 */
	public static final String keyClassName = "className";
	/** true 选文件, false 选目录 */
	public static final String keyIsSelectFile = "isSelectFile";
	/** true 只选一个, 点击即返回 */
	public static final String keyIsSingleSelector = "isSingleSelector";
	/** 返回的路径列表 (ArrayList<String>) */
	public static final String keyFilePaths = "filePaths";
	public static final int requestCodeSingleFile = 1;

	private boolean selectFile;
	private boolean singleSelector;
	private File root;
	private File currentDir;
	private File[] entries = new File[0];
	/**
	 * Holds paths, not positions, so selections made in other directories survive navigation.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private TextView pathText;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both options default to true, so with no extras a tap on a file returns it at once.
		selectFile = getIntent().getBooleanExtra(keyIsSelectFile, true);
		singleSelector = getIntent().getBooleanExtra(keyIsSingleSelector, true);
		root = Environment.getExternalStorageDirectory();
		setContentView(buildContentView());
		showDirectory(root);
	}

	private LinearLayout buildContentView() {
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		pathText = new TextView(this);
		pathText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int padding = SPLayoutUtil.dip2px(this, 8);
		pathText.setPadding(padding, padding, padding, padding);
		listView = new ListView(this);
		// In multiple-choice mode the ListView itself toggles a row's check before onItemClick
		// runs, and onEntryClick keeps selectedPaths in step with it.
		listView.setChoiceMode(singleSelector ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onEntryClick(position);
			}
		});
		LinearLayout actionLayout = new LinearLayout(this);
		Button cancelButton = newButton("取消");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button okButton = newButton("确定");
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In directory mode the current directory replaces any selection; in file mode
				// whatever is selected, possibly nothing, is returned.
				if (!selectFile) {
					selectedPaths.clear();
					selectedPaths.add(currentDir.getPath());
				}
				returnSelection();
			}
		});
		actionLayout.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		actionLayout.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		rootLayout.addView(pathText);
		rootLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		rootLayout.addView(actionLayout);
		return rootLayout;
	}

	private Button newButton(String text) {
		Button button = new Button(this);
		button.setBackgroundDrawable(SPLayoutUtil.getRedRectBtnBackground(this, false));
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		return button;
	}

	/** 列出目录: 先子目录后文件, 各按名称排序; 不在根目录时第一行是上一级 */
	private void showDirectory(File dir) {
		currentDir = dir;
		// listFiles gives null for an unreadable or non-directory path; treating that as empty
		// shows just the parent row.
		File[] files = dir.listFiles();
		if (files == null) {
			files = new File[0];
		}
		// Directories sort before files, then names compare ignoring case: {b.txt, A/, a.txt}
		// becomes A/, a.txt, b.txt.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// There is no parent row at the root, so the user cannot browse above it.
		boolean hasParent = !dir.equals(root) && dir.getParentFile() != null;
		entries = new File[files.length + (hasParent ? 1 : 0)];
		ArrayList<String> names = new ArrayList<String>();
		if (hasParent) {
			entries[0] = dir.getParentFile();
			names.add("..");
		}
		for (File file : files) {
			// names.size() is the next free slot and already counts the parent row at index 0,
			// which keeps entries and names aligned.
			entries[names.size()] = file;
			// File rows show their size in brackets, and directory rows get a trailing slash.
			names.add(file.isDirectory() ? file.getName() + "/" : file.getName() + "  (" + SPFileTransferUtil.getHumanReadableSize(file.length()) + ")");
		}
		pathText.setText(dir.getPath());
		listView.setAdapter(new ArrayAdapter<String>(this, singleSelector
				? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice, names));
		// Rows are checked from selectedPaths after the new adapter is set, so returning to a
		// directory shows its earlier picks.
		for (int i = 0; i < entries.length; i++) {
			listView.setItemChecked(i, selectedPaths.contains(entries[i].getPath()));
		}
	}

	private void onEntryClick(int position) {
		File entry = entries[position];
		if (entry.isDirectory()) {
			showDirectory(entry);
		} else if (!selectFile) {
			// In directory mode files cannot be picked, so the check the ListView just added is
			// undone.
			listView.setItemChecked(position, false);
		} else if (singleSelector) {
			selectedPaths.clear();
			selectedPaths.add(entry.getPath());
			returnSelection();
		} else if (selectedPaths.contains(entry.getPath())) {
			selectedPaths.remove(entry.getPath());
		} else {
			selectedPaths.add(entry.getPath());
		}
	}

	private void returnSelection() {
		Intent data = new Intent();
		data.putStringArrayListExtra(keyFilePaths, selectedPaths);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back climbs one level at a time until the root, where it cancels like the cancel button.
		if (!currentDir.equals(root) && currentDir.getParentFile() != null) {
			showDirectory(currentDir.getParentFile());
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
