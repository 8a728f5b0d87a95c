/*
 * Builds a popup for choosing the handwriting pen color and width, and applies each choice at once
 * to a PDFHandWriteView when one is given. Choices are written to the private preferences file
 * "KgPenWidthPref" under "kgwriteWidth" and "kgwriteColor". initPopWindowView reads them back when
 * that view is non-null, so a reopened popup restores the last pen. The six color buttons share
 * one click listener that selects a button, swaps the seek bar thumb, stores the color and updates
 * the pen label's top icon. initPopWindowView must run, through showPopWindow, before any listener
 * or setBtnSelected touches the button and seek bar fields.
 */
package com.almetix.dingzheng;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ebensz.eink.api.PennableLayout;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;

public class PenSettingPop {
	private final static String TAG = "PenSettingPop";
	private Context context;
	private PennableLayout mPennableLayout;
	private View parent;
	private TextView pen;
	
	private ImageButton btnColorBlack;
	private ImageButton btnColorGray;
	private ImageButton btnColorRed;
	private ImageButton btnColorOrange;
	private ImageButton btnColorGreen;
	private ImageButton btnColorBlue;
	
	private SeekBar penWidthSeekBar;
	private int xOffset;
	private int yOffset;
	
	private int mHandwriteMode;
	
	/**
	 * Current pen width, always the seek bar progress plus one. It is read from preferences on
	 * each show when the handwrite view exists; otherwise it keeps the last change made in this
	 * instance.
	 */
	private float changeWidth;
	/**
	 * Current pen color as an ARGB int. It is matched against the six palette colors to decide
	 * which button shows as selected.
	 */
	private int changeColor;
	private SharedPreferences mSharedPreferences;
	
	private PopupWindow mPopWindow;
	private PDFHandWriteView fullHandwriteView;
	
	public PenSettingPop(Context context, PDFHandWriteView fullHandwriteView, PennableLayout mPennableLayout, View parent, TextView pen, int xOffset,
			int yOffset,int pennableLayoutVisibility) {
		this.context = context;
		this.fullHandwriteView = fullHandwriteView;
		// One preferences file holds both the width and the color, and any instance opening the
		// same name reads the same values.
		mSharedPreferences = context.getSharedPreferences("KgPenWidthPref", Activity.MODE_PRIVATE);
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.parent = parent;
		this.pen = pen;
		this.mPennableLayout = mPennableLayout;
	}
	
	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {				
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {				
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Log.i(TAG, "====seekbar progress:"+progress);
			// Progress is zero-based while width starts at one, so progress 0 gives width 1 and
			// progress 2 gives width 3.
			changeWidth = progress+1;
			if(fullHandwriteView != null){
				fullHandwriteView.setPenSize(changeWidth);
			}				
			// 存储当前笔的宽度
			Editor editor = mSharedPreferences.edit();
			editor.putFloat("kgwriteWidth", changeWidth);
			editor.commit();
		}
	};
	
	private OnClickListener btnClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			int id = v.getId();
			Drawable drawable;
			// Each branch follows the same order: mark the button, recolor the thumb, set and
			// persist the color, then update the pen label. A null label ends the branch after the
			// color is already applied and stored.
			if (id == R.id.btn_color_black) {
				setBtnSelected(0);
				drawable = context.getResources().getDrawable(R.drawable.black_thumb);
				penWidthSeekBar.setThumb(drawable);
				// Black uses the platform constant, while the other colors come from resources;
				// initPopWindowView matches stored colors against the same values.
				changeColor = Color.BLACK;
				setColorToHandwriteView();
				if(pen == null){
					return;
				}
				// Only the label's top drawable is set; the left, right and bottom drawables are
				// cleared to null.
				pen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_black), null, null);
			}else if(id == R.id.btn_color_gray){
				setBtnSelected(1);
				drawable = context.getResources().getDrawable(R.drawable.gray_thumb);
				penWidthSeekBar.setThumb(drawable);
				changeColor = context.getResources().getColor(R.color.pen_color_gray);
				setColorToHandwriteView();
				if(pen == null){
					return;
				}
				pen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_gray), null, null);
			}else if(id == R.id.btn_color_red){
				setBtnSelected(2);
				drawable = context.getResources().getDrawable(R.drawable.red_thumb);
				penWidthSeekBar.setThumb(drawable);
				changeColor = context.getResources().getColor(R.color.pen_color_red);
				setColorToHandwriteView();
				if(pen == null){
					return;
				}
				pen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_red), null, null);
			}else if(id == R.id.btn_color_orange){
				setBtnSelected(3);
				drawable = context.getResources().getDrawable(R.drawable.orange_thumb);
				penWidthSeekBar.setThumb(drawable);
				changeColor = context.getResources().getColor(R.color.pen_color_orange);
				setColorToHandwriteView();
				if(pen == null){
					return;
				}
				pen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_orange), null, null);
			}else if(id == R.id.btn_color_green){
				setBtnSelected(4);
				drawable = context.getResources().getDrawable(R.drawable.green_thumb);
				penWidthSeekBar.setThumb(drawable);
				changeColor = context.getResources().getColor(R.color.pen_color_green);
				setColorToHandwriteView();
				if(pen == null){
					return;
				}
				pen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_green), null, null);
			}else if(id == R.id.btn_color_blue){
				setBtnSelected(5);
				drawable = context.getResources().getDrawable(R.drawable.blue_thumb);
				penWidthSeekBar.setThumb(drawable);
				changeColor = context.getResources().getColor(R.color.pen_color_blue);
				setColorToHandwriteView();
				if(pen == null){
					return;
				}
				pen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_blue), null, null);
			}
		}
		
	};

	/**
	 * Inflates the layout and binds the six color buttons and the seek bar to the shared
	 * listeners. It then restores the saved width and color into the controls.
	 */
	private View initPopWindowView() {
		LinearLayout menuView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pen_setting_pop, null);
		btnColorBlack = (ImageButton) menuView.findViewById(R.id.btn_color_black);
		btnColorBlack.setOnClickListener(btnClickListener);
		btnColorGray = (ImageButton) menuView.findViewById(R.id.btn_color_gray);
		btnColorGray.setOnClickListener(btnClickListener);
		btnColorRed = (ImageButton) menuView.findViewById(R.id.btn_color_red);
		btnColorRed.setOnClickListener(btnClickListener);
		btnColorOrange = (ImageButton) menuView.findViewById(R.id.btn_color_orange);
		btnColorOrange.setOnClickListener(btnClickListener);
		btnColorGreen = (ImageButton) menuView.findViewById(R.id.btn_color_green);
		btnColorGreen.setOnClickListener(btnClickListener);
		btnColorBlue = (ImageButton) menuView.findViewById(R.id.btn_color_blue);
		btnColorBlue.setOnClickListener(btnClickListener);
		penWidthSeekBar = (SeekBar) menuView.findViewById(R.id.pen_width_seekbar);
		// The listener is attached before setProgress below. Restoring the saved width may
		// therefore run onProgressChanged, which pushes the width to the handwrite view and writes
		// it back.
		penWidthSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		
		if(fullHandwriteView != null){
			// Defaults apply on first use: width 3 and black.
			changeWidth = mSharedPreferences.getFloat("kgwriteWidth", 3);
			changeColor = mSharedPreferences.getInt("kgwriteColor", Color.BLACK);
		}
		Drawable drawable;
		// Width 3 gives progress 2. With no handwrite view on a first show the width is still 0,
		// which gives -1, and the seek bar clamps that to its minimum.
		penWidthSeekBar.setProgress((int)changeWidth-1);
		// A stored color that equals none of the six leaves every button unselected and keeps the
		// layout's own thumb.
		if(changeColor == Color.BLACK){
			setBtnSelected(0);
			drawable = context.getResources().getDrawable(R.drawable.black_thumb);
			penWidthSeekBar.setThumb(drawable);
		}else if(changeColor == context.getResources().getColor(R.color.pen_color_gray)){
			setBtnSelected(1);
			drawable = context.getResources().getDrawable(R.drawable.gray_thumb);
			penWidthSeekBar.setThumb(drawable);
		}else if(changeColor == context.getResources().getColor(R.color.pen_color_red)){
			setBtnSelected(2);
			drawable = context.getResources().getDrawable(R.drawable.red_thumb);
			penWidthSeekBar.setThumb(drawable);
		}else if(changeColor == context.getResources().getColor(R.color.pen_color_orange)){
			setBtnSelected(3);
			drawable = context.getResources().getDrawable(R.drawable.orange_thumb);
			penWidthSeekBar.setThumb(drawable);
		}else if(changeColor == context.getResources().getColor(R.color.pen_color_green)){
			setBtnSelected(4);
			drawable = context.getResources().getDrawable(R.drawable.green_thumb);
			penWidthSeekBar.setThumb(drawable);
		}else if(changeColor == context.getResources().getColor(R.color.pen_color_blue)){
			setBtnSelected(5);
			drawable = context.getResources().getDrawable(R.drawable.blue_thumb);
			penWidthSeekBar.setThumb(drawable);
		}
		return menuView;
	}

	/**
	 * Marks exactly one of the six buttons as selected, in the order black, gray, red, orange,
	 * green, blue for 0 to 5. Any other index changes nothing.
	 */
	private void setBtnSelected(int index){
		switch (index) {
		case 0:			
			btnColorBlack.setSelected(true);
			btnColorGray.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorOrange.setSelected(false);
			btnColorGreen.setSelected(false);
			btnColorBlue.setSelected(false);
			break;
		case 1:
			btnColorBlack.setSelected(false);
			btnColorGray.setSelected(true);
			btnColorRed.setSelected(false);
			btnColorOrange.setSelected(false);
			btnColorGreen.setSelected(false);
			btnColorBlue.setSelected(false);
			break;
		case 2:
			btnColorBlack.setSelected(false);
			btnColorGray.setSelected(false);
			btnColorRed.setSelected(true);
			btnColorOrange.setSelected(false);
			btnColorGreen.setSelected(false);
			btnColorBlue.setSelected(false);
			break;
		case 3:
			btnColorBlack.setSelected(false);
			btnColorGray.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorOrange.setSelected(true);
			btnColorGreen.setSelected(false);
			btnColorBlue.setSelected(false);
			break;
		case 4:
			btnColorBlack.setSelected(false);
			btnColorGray.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorOrange.setSelected(false);
			btnColorGreen.setSelected(true);
			btnColorBlue.setSelected(false);
			break;
		case 5:
			btnColorBlack.setSelected(false);
			btnColorGray.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorOrange.setSelected(false);
			btnColorGreen.setSelected(false);
			btnColorBlue.setSelected(true);
			break;
		}
	}

	/**
	 * Applies changeColor to the handwrite view if there is one, and persists it even when there
	 * is no view.
	 */
	private void setColorToHandwriteView() {
		if(fullHandwriteView != null){
			fullHandwriteView.setPenColor(changeColor);
		}
		Editor editor = mSharedPreferences.edit();
		editor.putInt("kgwriteColor", changeColor);
		editor.commit();
	}
	
	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest value. At density
	 * 1.5, 10 dp is 15.0 + 0.5, truncated to 15, and 3 dp is 4.5 + 0.5 = 5.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Closes the popup and drops the reference, so isShowing then reports false and a later
	 * showPopWindow builds a new popup.
	 */
	public void dismiss() {
		if (mPopWindow != null) {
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

	/**
	 * Rebuilds the view on each call, so the controls reflect the stored or last chosen pen. The
	 * popup takes the full parent width and the layout's natural height, and drops directly below
	 * parent.
	 */
	public void showPopWindow() {
		View menuView = initPopWindowView();
		menuView.measure(0, 0);
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		mPopWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, menuView.getMeasuredHeight());
		mPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setTouchable(true);
		mPopWindow.setFocusable(true);
		Log.i(TAG, "====x & yoffset:"+xOffset+", "+yOffset);
		// The stored offsets appear only in the log line above; the popup is anchored at 0, 0.
		mPopWindow.showAsDropDown(parent, 0, 0);
	}
	
}
