/*
 * Binds OutlineLink entries to list rows built in code, each a horizontal LinearLayout with a
 * weighted title TextView and a page TextView. Rows are recycled, and every bind re-reads the
 * viewer's current page, so the bold mark follows the page only when the list is redrawn.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.util.SPLayoutUtil;

import java.util.List;

/**
 * 目录列表: 标题按层级缩进, 右边是页码; 当前页所在的条目加粗显示
 */
public class OutlineAdapter extends BaseAdapter {
	private Context context;
	private IAppPDFView pdfView;
	private List<OutlineLink> outlines;

	public OutlineAdapter(Context context, IAppPDFView pdfView, List<OutlineLink> outlines) {
		this.context = context;
		this.pdfView = pdfView;
		this.outlines = outlines;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
		return outlines == null ? 0 : outlines.size();
	}

	@Override
	public OutlineLink getItem(int position) {
		return outlines.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its children, and getView finds them by position (0 is the title, 1
		// the page), so the build order below must stay.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(context);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			TextView title = new TextView(context);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			title.setTextColor(Color.BLACK);
			TextView page = new TextView(context);
			page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			page.setTextColor(Color.GRAY);
			// Zero width with weight 1 lets the title take all the space the page number leaves.
			row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			row.addView(page);
		}
		OutlineLink link = outlines.get(position);
		int padding = SPLayoutUtil.dip2px(context, 8);
		// Base padding plus one 16-dp step per level: level 0 gets the base alone, level 2 the
		// base plus two steps.
		row.setPadding(padding + link.level * SPLayoutUtil.dip2px(context, 16), padding, padding, padding);
		TextView title = (TextView) row.getChildAt(0);
		TextView page = (TextView) row.getChildAt(1);
		title.setText(link.title);
		// A negative targetPage means no page, so such an entry is never bold.
		title.getPaint().setFakeBoldText(link.targetPage >= 0 && link.targetPage == pdfView.getCurrentPageNo());
		// Pages are zero-based inside and one-based on screen, so targetPage 0 shows as 1; an
		// entry with no page shows nothing.
		page.setText(link.targetPage >= 0 ? String.valueOf(link.targetPage + 1) : "");
		return row;
	}
}
