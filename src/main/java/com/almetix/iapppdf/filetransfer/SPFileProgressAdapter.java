/*
 * Builds file-transfer progress rows in code and fills them from three lists the owning screen
 * shares by reference: item maps for name, size and speed text, an integer percent per row, and a
 * status flag per row. The screen changes these lists and calls notifyDataSetChanged; this adapter
 * only reads them and accepts progress and status lists shorter than the item list.
 */
package com.almetix.iapppdf.filetransfer;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 传输文件列表: 每行显示文件名、大小、进度条、百分比和速度; 行视图的 tag 是 FileViewHolder,
 * 传输中由发送/接收界面直接更新
 */
public class SPFileProgressAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> items;
	private ArrayList<Integer> progressList;
	private ArrayList<Integer> statusList;

	public SPFileProgressAdapter(Context context, ArrayList<HashMap<String, String>> items,
			ArrayList<Integer> progressList, ArrayList<Integer> statusList) {
		this.context = context;
		this.items = items;
		this.progressList = progressList;
		this.statusList = statusList;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row views carry a FileViewHolder tag, so a recycled view skips building and only refills
		// its five widgets.
		SPFileSendActivity.FileViewHolder holder;
		if (convertView == null) {
			int padding = SPLayoutUtil.dip2px(context, 8);
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			holder = new SPFileSendActivity.FileViewHolder();
			LinearLayout top = new LinearLayout(context);
			holder.nameText = newText(16, Color.BLACK);
			holder.sizeText = newText(14, Color.GRAY);
			// Weight 1 with zero width lets the name take all the space the size text leaves on
			// the same line.
			top.addView(holder.nameText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			top.addView(holder.sizeText);
			holder.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			// A maximum of 100 makes the stored progress value a percent.
			holder.progressBar.setMax(100);
			LinearLayout bottom = new LinearLayout(context);
			holder.percentText = newText(14, Color.GRAY);
			holder.speedText = newText(14, Color.GRAY);
			bottom.addView(holder.percentText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			bottom.addView(holder.speedText);
			row.addView(top);
			row.addView(holder.progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			row.addView(bottom);
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (SPFileSendActivity.FileViewHolder) convertView.getTag();
		}
		HashMap<String, String> item = items.get(position);
		// Missing entries read as 0 percent and not finished. For example, with progressList [40]
		// and an empty statusList, row 0 shows 40% with its speed text and row 1 shows 0%.
		int progress = position < progressList.size() ? progressList.get(position) : 0;
		boolean finished = position < statusList.size() && statusList.get(position) != 0;
		holder.nameText.setText(item.get(SPFileSendActivity.FILENAME_MK));
		holder.sizeText.setText(item.get(SPFileSendActivity.FILESIZE_MK));
		holder.progressBar.setProgress(progress);
		holder.percentText.setText(progress + "%");
		// Any nonzero status replaces the speed text with the finished label.
		holder.speedText.setText(finished ? "已完成" : item.get(SPFileSendActivity.SPEED_MK));
		return convertView;
	}

	/**
	 * The size is in scale-independent pixels, so it follows the user's font size setting.
	 */
	private TextView newText(int sp, int color) {
		TextView text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		text.setTextColor(color);
		return text;
	}
}
