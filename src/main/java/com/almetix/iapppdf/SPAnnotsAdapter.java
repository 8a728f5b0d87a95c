/*
 * Lists the actions offered for an annotation, chosen by its subtype. Free text, text, sound and
 * stamp annotations get only delete. Line, square and circle annotations get border, colour, tips
 * and delete. Each row is a fixed-width white-text TextView built or recycled in getView.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

import java.util.ArrayList;
import java.util.List;

public class SPAnnotsAdapter extends BaseAdapter {

	private final List<String> items = new ArrayList<String>();
	private SPAnnotation annotation;
	private Context context;
	/**
	 * Subtype compared against SPAnnotSubtype ordinals; unlisted subtypes leave items empty, so
	 * getCount is 0.
	 */
	private long annotType;

	public SPAnnotsAdapter(Context context, long annot_type) {
		this.context = context;
		this.annotType = annot_type;
		if (annot_type == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()
				|| annot_type == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()) {
			items.add(SPStringConstant.DELETE);
		} else if (this.annotType == SPAnnotSubtype.SP_ANNOT_LINE.ordinal()
				|| annot_type == SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal()
				|| annot_type == SPAnnotSubtype.SP_ANNOT_CIRCLE.ordinal()) {
			items.add(SPStringConstant.BORDER);
			items.add(SPStringConstant.COLOR);
			items.add(SPStringConstant.TIPS);
			items.add(SPStringConstant.DELETE);
		} else if (this.annotType == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal()
				|| this.annotType == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()) {
			items.add(SPStringConstant.DELETE);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids; the list never changes after construction.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = null;
		// A recycled convertView is assumed to be a TextView created here.
		if (convertView == null) {
			view = new TextView(context);
			convertView = view;
		} else {
			view = (TextView) convertView;
		}
		// Rows are 90dp wide and wrap their content in height, given as AbsListView params so the
		// list accepts them.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				new ViewGroup.LayoutParams(SPLayoutUtil.dip2px(context, 90),
						ViewGroup.LayoutParams.WRAP_CONTENT));
		// Vertical padding is 5dp and horizontal 10dp, both converted to pixels by
		// SPLayoutUtil.dip2px.
		int padding_V = SPLayoutUtil.dip2px(context, 5);
		int padding_H = SPLayoutUtil.dip2px(context, 10);
		view.setLayoutParams(params);
		view.setPadding(padding_H, padding_V, padding_H, padding_V);
		view.setGravity(android.view.Gravity.CENTER_VERTICAL);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		// A background drawable is obtained from SPLayoutUtil on every call, including for
		// recycled rows.
		view.setBackgroundDrawable(SPLayoutUtil.getTextViewBG(context));
		view.setTextColor(Color.WHITE);
		view.setText(items.get(position));
		return convertView;
	}

}
