/*
 * Renders each tree node as a list row built in code instead of from a layout resource: a title on
 * the left, an expand/collapse button on the right and a thin divider just left of the button.
 * Rows are recycled through a ViewHolder kept in the row's tag. Tapping the button passes the row
 * position to the inherited expandOrCollapse. Whether the button and divider show depends only on
 * whether the node carries an icon.
 */
package com.almetix.iapppdf.bookmarkview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPLayoutUtil;

import java.util.List;

/**
 * 
 * @ClassName: SPSimpleTreeAdapter
 * @Description: TreeView的Adapter类
 * 
 */
public class SPSimpleTreeAdapter<T> extends SPTreeListViewAdapter<T>
{

	private SPTreeListViewAdapter.OnTreeNodeClickListener clickListener;

	public SPSimpleTreeAdapter(ListView mTree, Context context,
			List<SPFileBean> datas, int defaultExpandLevel,SPView m_SPView)
	{
		super(mTree, context, datas, defaultExpandLevel,m_SPView);
	}

	@Override
	public View getConvertView(SPNode node, final int position, View convertView,
			ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		RelativeLayout re = null;
		// A new row is assembled only when the ListView has no view to recycle; the ids, sizes and
		// layout rules set below stay with that view for every later binding.
		if(convertView == null){
			SPLayoutUtil.dip2px(mContext, 5);
			int leftValue = SPLayoutUtil.dip2px(mContext, 10);
			int rightValue = SPLayoutUtil.dip2px(mContext, 16);
			int dividerWidth = SPLayoutUtil.dip2px(mContext, 1);
			int dividerHeight = SPLayoutUtil.dip2px(mContext, 40);
			RelativeLayout.LayoutParams params;
			re = new RelativeLayout(mContext);
			ImageView e = new ImageView(mContext);
			// The button needs a generated id so the divider can be placed LEFT_OF it inside the
			// RelativeLayout.
			int ecId = SPLayoutUtil.generateViewId();
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			e.setLayoutParams(params);
			e.setId(ecId);
			e.setPadding(rightValue, rightValue, rightValue, rightValue);
			e.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
			e.setImageDrawable(SPLayoutUtil.getBitmapDrawable(mContext, "tree_ec"));
			re.addView(e);
			
			View view = new View(mContext);
			params = new RelativeLayout.LayoutParams(dividerWidth, dividerHeight);
			params.addRule(RelativeLayout.LEFT_OF, ecId);
			view.setLayoutParams(params);
			view.setBackgroundColor(Color.parseColor("#787878"));
			re.addView(view);
			
			TextView tv = new TextView(mContext);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tv.setLayoutParams(params);
			tv.setPadding(leftValue, 0, 0, 0);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			re.addView(tv);
			
			viewHolder = new ViewHolder();
			viewHolder.expandIcon = e;
			viewHolder.titleView = tv;
			viewHolder.divider = view;
			re.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
			re = (RelativeLayout)convertView;
		}

		// The listener is replaced on every bind because a recycled row may now show a different
		// position; the final position captured here is what expandOrCollapse receives.
		viewHolder.expandIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				expandOrCollapse(position);
			}});
		// SPTreeHelper.updateIcon gives a null icon to nodes without children, so leaf rows show
		// neither the button nor its divider.
		if(node.getIcon() == null){
			viewHolder.expandIcon.setVisibility(View.INVISIBLE);
			viewHolder.divider.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.expandIcon.setVisibility(View.VISIBLE);
			viewHolder.divider.setVisibility(View.VISIBLE);
			viewHolder.expandIcon.setImageDrawable(node.getIcon());
		}
		viewHolder.titleView.setText(node.getName());
			
		return re;
	}

	class ViewHolder
	{
		TextView titleView;
		ImageView expandIcon;
		View divider;
	}

}
