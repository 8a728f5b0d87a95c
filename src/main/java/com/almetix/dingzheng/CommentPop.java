/*
 * Shows a full-width popup below an anchor view that lists saved handwriting signatures in a grid,
 * with an add tile for starting a new signature and a manage mode for deleting existing ones. The
 * caller passes in the signature list, should call setPenWidth, then calls showPopWindow; that
 * inflates the content and shows either the grid or a plain add prompt, depending on whether the
 * list is empty. The isManage flag is shared by the header toggle and GridViewAdapter, and it
 * changes both the tile count and how positions map to signatures. The add actions cast the
 * context to Activity and start HandwriteActivity for a result with request code 1, so the context
 * must be an Activity.
 */
package com.almetix.dingzheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class CommentPop {
	
	private static final String TAG = "CommentPop";
	private LinearLayout addCommentLayout;
	private TextView addComment, tvManage;
	private LinearLayout showCommentLayout;
	private GridView gridView;
	private Context context;
	private View parent;
	private PopupWindow mPopWindow;
	private int xOffset, yOffset;
	private float minPenWidth, mediumPenWidth, maxPenWidth;
	/**
	 * When false, the grid has an extra add tile at position 0 and the signatures follow it
	 * shifted by one; when true, only signatures are shown, each with a delete button.
	 */
	private boolean isManage = false;
	private GridViewAdapter adapter;
	/**
	 * Held by reference, not copied: deleteImg removes entries from this same list, so the
	 * caller's list shrinks too.
	 */
	private ArrayList<BitmapInfo> signatures;
	private OnChooseHandwriteListener onChooseHandwriteListener;
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Toggling manage mode changes getCount and the tile layout, so the whole grid is
			// rebound; with 3 signatures it goes from 4 tiles to 3.
			case R.id.tv_manage_img:
				if (isManage) {
					setIsManage(false);
				} else {
					setIsManage(true);
				}
				adapter.notifyDataSetChanged();
				break;
			case R.id.add_comment:
				// The pen widths travel as strings under keys equal to ContantsValue's
				// KEY_MIN/MEDIUM/MAX_PEN_WIDTH values; the result comes back to the hosting
				// Activity's onActivityResult with request code 1.
				Intent intent = new Intent(context, HandwriteActivity.class);
				intent.putExtra("minPenWidth", String.valueOf(minPenWidth));
				intent.putExtra("mediumPenWidth", String.valueOf(mediumPenWidth));
				intent.putExtra("maxPenWidth", String.valueOf(maxPenWidth));
				((Activity)context).startActivityForResult(intent, 1);
				break;
			default:
				break;
			}
		}
	};
	
	public CommentPop(Context context, View parent, int xOffset, int yOffset, 
			ArrayList<BitmapInfo> signatures) {
		this.context = context;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.parent = parent;
		this.signatures = signatures;
	}
	
	/**
	 * The position is used as a direct index into signatures, which matches the tiles only in
	 * manage mode, the only mode that shows delete buttons. The backing file is removed from disk
	 * first, then the list entry.
	 */
	private void deleteImg(int position) {
		BitmapInfo info = signatures.get(position);
		File file = new File(info.getBitmapPath());
		if (file.exists())
			file.delete();
		signatures.remove(position);
	}
	
	/**
	 * Swaps the grid for the add prompt and hides the manage toggle; this is the layout used
	 * whenever there are no signatures.
	 */
	private void hideGridView() {
		addCommentLayout.setVisibility(View.VISIBLE);
		showCommentLayout.setVisibility(View.GONE);
		tvManage.setVisibility(View.GONE);
	}
	
	private View initPopWindowView() {
		View view = LayoutInflater.from(context).inflate(R.layout.comment_pop, null);
		tvManage = (TextView) view.findViewById(R.id.tv_manage_img);
		tvManage.setOnClickListener(btnClickListener);
		
		addCommentLayout = (LinearLayout) view.findViewById(R.id.add_comment_layout);
		addComment = (TextView) view.findViewById(R.id.add_comment);
		addComment.setOnClickListener(btnClickListener);
		
		showCommentLayout = (LinearLayout) view.findViewById(R.id.show_comment_layout);
		gridView = (GridView) view.findViewById(R.id.comment_gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		});

		// With an empty or null list no adapter is created, so adapter stays null until
		// showGridView builds one.
		if (signatures != null && signatures.size() > 0) {
			adapter = new GridViewAdapter();
			gridView.setAdapter(adapter);
		} else {
			hideGridView();
		}
		return view;
	}
	
	/**
	 * The toggle's label shows what the next tap will do: the first text while managing, the
	 * second otherwise.
	 */
	private void setIsManage(boolean b) {
		isManage = b;
		if (b) {
			tvManage.setText("完成");
		} else {
			tvManage.setText("管理");
		}
	}
	
	private void showGridView() {
		addCommentLayout.setVisibility(View.GONE);
		showCommentLayout.setVisibility(View.VISIBLE);
		tvManage.setVisibility(View.VISIBLE);
		// A new adapter is built when none exists yet (for example, the popup opened with an empty
		// list); otherwise the existing one is refreshed.
		if (adapter == null || signatures == null || signatures.size() <= 0) {
			adapter = new GridViewAdapter();
			gridView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Multiplies by screen density and adds 0.5 before truncating, which rounds positive results
	 * to the nearest pixel: 15dp at density 1.5 gives 22.5 + 0.5 = 23.
	 */
	public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
	
	/**
	 * The reference is cleared after dismissing, so isShowing then reports false, getPopWindow
	 * returns null, and a second call does nothing.
	 */
	public void dismiss(){
		if(null != mPopWindow){
			mPopWindow.dismiss();
			mPopWindow = null;
		}
	}

	public PopupWindow getPopWindow() {
		return mPopWindow;
	}
	
	public boolean isShowing() {
		if (mPopWindow != null) {
			return mPopWindow.isShowing();
		}
		return false;
	}

	public void setOnChooseHandwriteListener(OnChooseHandwriteListener listener) {
		onChooseHandwriteListener = listener;
	}
	
	/**
	 * These values are read only when an add action fires; if this was never called, each width is
	 * sent as "0.0".
	 */
	public void setPenWidth(float min, float medium, float max) {
		minPenWidth = min;
		mediumPenWidth = medium;
		maxPenWidth = max;
	}
	
	public void showPopWindow(){
		View content = initPopWindowView();
		// Measuring with 0, 0 means UNSPECIFIED in both dimensions, so the measured height is the
		// content's natural height, and that becomes the popup's height.
		content.measure(0, 0);
		context.getResources().getDisplayMetrics();
		mPopWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,content.getMeasuredHeight());
		// A transparent background drawable, together with the outside-touchable and focusable
		// flags, lets a touch outside the popup or a back press close it.
		mPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setTouchable(true);
		mPopWindow.setFocusable(true);
		Log.i("PenSettingPop", "====x & yoffset:" + xOffset + ", " + yOffset);
		mPopWindow.showAsDropDown(parent, 0, 0);
	}
	
	/**
	 * In normal mode, position 0 is the add tile and position i shows signatures[i-1]; in manage
	 * mode, position i shows signatures[i]. With 2 signatures, normal mode has 3 tiles and manage
	 * mode has 2.
	 */
	private class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (signatures != null && signatures.size() > 0) {
				if (isManage) {
					return signatures.size();
				} else {
					return signatures.size() + 1;
				}
			} else {
				return 0;
			}
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Tiles are recycled, so every visibility and listener below is reset on each bind;
			// otherwise a reused view would keep the previous tile's state.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, null);
				holder = new ViewHolder();
				holder.commentImg = (ImageView) convertView.findViewById(R.id.comment_img);
				holder.addComment = (TextView) convertView.findViewById(R.id.add_comment);
				holder.deleteBtn = (ImageButton) convertView.findViewById(R.id.delete_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (isManage) {
				holder.deleteBtn.setVisibility(View.VISIBLE);
			} else {
				holder.deleteBtn.setVisibility(View.GONE);
			}
			if (isManage) {
				holder.addComment.setVisibility(View.GONE);
				holder.commentImg.setVisibility(View.VISIBLE);
				holder.commentImg.setImageBitmap(signatures.get(position).getBitmap());
			} else {
				if (position == 0) {
					holder.addComment.setVisibility(View.VISIBLE);
					holder.commentImg.setVisibility(View.GONE);
				} else {
					holder.addComment.setVisibility(View.GONE);
					holder.commentImg.setVisibility(View.VISIBLE);
					holder.commentImg.setImageBitmap(signatures.get(position - 1).getBitmap());
				}
			}
			holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// If the last signature was just deleted, manage mode is turned off and the
					// empty add prompt is shown; otherwise the grid is rebound with the shorter
					// list.
					deleteImg(position);
					if (signatures.size() <= 0) {
						setIsManage(false);
						hideGridView();
					} else {
						notifyDataSetChanged();
					}
				}
			});
			holder.addComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, HandwriteActivity.class);
					intent.putExtra("minPenWidth", String.valueOf(minPenWidth));
					intent.putExtra("mediumPenWidth", String.valueOf(mediumPenWidth));
					intent.putExtra("maxPenWidth", String.valueOf(maxPenWidth));
					((Activity)context).startActivityForResult(intent, 1);
				}
			});
			holder.commentImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Taps are ignored in manage mode. In normal mode, image tiles start at
					// position 1, so position - 1 is a valid index. The popup closes right after
					// the listener gets the chosen signature.
					if (onChooseHandwriteListener != null && !isManage) {
						onChooseHandwriteListener.onChooseHandwrite(signatures.get(position - 1));
						dismiss();
					}
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Caches the three child views of a tile so that a recycled view skips findViewById.
	 */
	class ViewHolder {
		ImageView commentImg;
		ImageButton deleteBtn;
		TextView addComment;
	}
	
	/**
	 * Receives the BitmapInfo the user picked; it is called only outside manage mode.
	 */
	interface OnChooseHandwriteListener {
		void onChooseHandwrite(BitmapInfo info);
	}
}
