/*
 * Feeds a list with two fixed text entries, SIGN_V then SIGN_D, each drawn as a white-text
 * TextView 90 units wide from SPLayoutUtil.dip2px.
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

import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

import java.util.ArrayList;
import java.util.List;

public class SPSignAdapter extends BaseAdapter{

	private final List<String> signItems = new ArrayList<String>();
	
	private Context context;
	
	/**
	 * The order of the adds sets the positions: 0 is SIGN_V and 1 is SIGN_D.
	 */
	public SPSignAdapter(Context context){
		this.context = context;
		signItems.add(SPStringConstant.SIGN_V);
		signItems.add(SPStringConstant.SIGN_D);
	}
	
	@Override
	public int getCount() {
		return signItems.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; every position gives null and id 0, so the entries are
		// reached only as the text getView renders.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * 设置并显示弹出项
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		View v;
		
		// A recycled view can be cast straight to TextView because this method only ever creates
		// TextViews.
		if (convertView == null) {
			tv = new TextView(context);
			v = tv;
		} else {
			tv = (TextView) convertView;
			v = convertView;
		}

		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				new ViewGroup.LayoutParams(SPLayoutUtil.dip2px(context, 90),
						ViewGroup.LayoutParams.WRAP_CONTENT));
		int paddingV = SPLayoutUtil.dip2px(context, 5);
		int paddingH = SPLayoutUtil.dip2px(context, 10);
		tv.setLayoutParams(param);
		tv.setPadding(paddingH, paddingV, paddingH, paddingV);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setBackgroundDrawable(SPLayoutUtil.getTextViewBG(context));
		tv.setText(SPStringConstant.SIGN_V);
		tv.setTextColor(Color.WHITE);
		// The final text comes from the position's entry; layout, padding and colours are set
		// again on every call, because recycled views are reused.
		tv.setText(signItems.get(position));
		return v;
	}

}
