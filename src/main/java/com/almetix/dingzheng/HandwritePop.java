/*
 * Shows a drawing panel as a popup along the bottom of the screen and turns what is drawn into a
 * bitmap. Save crops the drawn strokes to their bounding box, adds the bitmap to the caller's list
 * and calls the save listener. Pen colour and width are read from shared preferences when the view
 * is built and written back each time the user changes them. Undo and redo buttons are enabled or
 * greyed from the drawing layout's history after each pen event. showPopWindow must run first,
 * because initPopWindowView assigns the view fields that every other method uses. dismiss drops
 * the window.
 */
package com.almetix.dingzheng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ebensz.eink.api.PennableLayout;
import com.ebensz.eink.data.event.Event;
import com.ebensz.eink.data.event.EventListener;

import java.util.ArrayList;

public class HandwritePop {
	private static final String TAG = "HandwritePop";

	/**
	 * Called after a successful save, and the shown code only ever passes true. Cancel, and a save
	 * with nothing drawn, close or return without calling it.
	 */
	interface SaveListener {
		void onSaveListener(boolean saved);
	}
	
	private Context context; 
	private PopupWindow mPopWindow;
	/**
	 * List owned by the caller that receives each exported drawing. If it is null, save still
	 * calls the listener and dismisses, but the bitmap is not kept.
	 */
	private ArrayList<Bitmap> bitmaps;
	
	private ImageButton btnColorBlack, btnColorRed, btnColorGreen;
	private ImageButton btnWidth2, btnWidth4, btnWidth6;
	private TextView tvUndo, tvRedo, tvPen, tvClear, tvFullScreen;
	private TextView tvCancel, tvSave;
	
	private PennableLayout pennableLayout;
	/**
	 * Stroke width: 3, 5 or 7 from the width buttons, otherwise the saved value, with 4 used when
	 * nothing is saved.
	 */
	private float penWidth;
	/**
	 * ARGB stroke colour, matched against colour resources in setBtnPenIcon to pick the icon.
	 */
	private int penColor;
	private SharedPreferences mSharedPreferences;
	
	public HandwritePop(Context context, ArrayList<Bitmap> bitmaps) {
		this.context = context;
		this.bitmaps = bitmaps;
	}
	
	/**
	 * One listener serves every control in the popup and branches on the view id.
	 */
	private View.OnClickListener btnClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			// Cancel and save share the dismiss at the end of this branch. Save reaches it only
			// when there are strokes to export.
			if (vid == R.id.tv_cancel || vid == R.id.tv_save) {
				if (vid == R.id.tv_save) {
					if (pennableLayout == null) {
						return;
					}
					// Missing or empty bounds mean nothing has been drawn, so the popup stays open
					// and no listener is called.
					Rect bounds = pennableLayout.computeBounds(null);
					if (bounds == null || bounds.isEmpty()) {
						return;
					}
					// Exports only the drawn region at its own size: bounds from 100,50 to 300,130
					// give a 200×80 bitmap.
					Bitmap bitmap = pennableLayout.export(bounds, bounds.width(), bounds.height());
					
					long currentTimeMillis = System.currentTimeMillis();
					
					if (bitmaps != null) {
						bitmaps.add(bitmap);
					}
					if (saveListener != null) {
						saveListener.onSaveListener(true);
					}
				}
				dismiss();
	    	} else if (vid == R.id.btn_color_black) {
				// Each colour button follows the same order: set the colour, update the icon and
				// button highlight, then apply it to the layout and save it.
				penColor = Color.BLACK;
				setBtnPenIcon();
				setColorToHandwriteView();
			} else if (vid == R.id.btn_color_red) {
				penColor = context.getResources().getColor(R.color.pen_color_red);
				setBtnPenIcon();
				setColorToHandwriteView();
			} else if (vid == R.id.btn_color_green) {
				penColor = context.getResources().getColor(R.color.pen_color_green);
				setBtnPenIcon();
				setColorToHandwriteView();
			} else if (vid == R.id.width2) {
				// The width applied is 3, 5 or 7, and the same number goes to setBtnWidthSelected
				// so the matching button is highlighted.
				penWidth = 3.0f;
				setBtnWidthSelected(3);
				setWidthToHandwriteView();
			} else if (vid == R.id.width4) {
				penWidth = 5.0f;
				setBtnWidthSelected(5);
				setWidthToHandwriteView();
			} else if (vid == R.id.width6) {
				penWidth = 7.0f;
				setBtnWidthSelected(7);
				setWidthToHandwriteView();
			} else if (vid == R.id.undo) {
				if (pennableLayout != null) {
					pennableLayout.undo();
				}
			} else if (vid == R.id.redo) {
				if (pennableLayout != null) {
					pennableLayout.redo();
				}
			} else if (vid == R.id.pen) {
			} else if (vid == R.id.clear) {
				if (pennableLayout != null) {
					// After clearing, the buttons are refreshed at once and the layout's event
					// listener is replaced, so later strokes still update undo and redo.
					pennableLayout.clear();
					updateBtnState();
					pennableLayout.setEventListener(new EventListener() {
						@Override
						public void handleEvent(Event event) {
							updateBtnState();
						}
					});
				}
			} else if (vid == R.id.full_screen) {
				// Opens the full-screen drawing activity and passes the three widths as strings,
				// not floats.
				Intent intent = new Intent(context, HandwriteActivity.class);
				intent.putExtra("minPenWidth", "3.0");
				intent.putExtra("mediumPenWidth", "5.0");
				intent.putExtra("maxPenWidth", "7.0");
				context.startActivity(intent);
			}
		}
	};
	
	/**
	 * Adding 0.5 before the cast rounds positive values: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
	 * px.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
		
	/**
	 * Inflates the layout, attaches the shared click listener to each control, restores the saved
	 * pen settings and sets up the drawing layout. No click handling or updateBtnState can run
	 * before this.
	 */
	private View initPopWindowView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.handwrite_pop, null);
		
		tvCancel = (TextView) layout.findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(btnClickedListener);
		tvSave = (TextView) layout.findViewById(R.id.tv_save);
		tvSave.setOnClickListener(btnClickedListener);
		
		btnColorBlack = (ImageButton) layout.findViewById(R.id.btn_color_black);
		btnColorBlack.setOnClickListener(btnClickedListener);
		btnColorRed = (ImageButton) layout.findViewById(R.id.btn_color_red);
		btnColorRed.setOnClickListener(btnClickedListener);
		btnColorGreen = (ImageButton) layout.findViewById(R.id.btn_color_green);
		btnColorGreen.setOnClickListener(btnClickedListener);
		
		btnWidth2 = (ImageButton) layout.findViewById(R.id.width2);
		btnWidth2.setOnClickListener(btnClickedListener);
		btnWidth4 = (ImageButton) layout.findViewById(R.id.width4);
		btnWidth4.setOnClickListener(btnClickedListener);
		btnWidth6 = (ImageButton) layout.findViewById(R.id.width6);
		btnWidth6.setOnClickListener(btnClickedListener);
		
		tvUndo = (TextView) layout.findViewById(R.id.undo);
		tvUndo.setOnClickListener(btnClickedListener);
		tvRedo = (TextView) layout.findViewById(R.id.redo);
		tvRedo.setOnClickListener(btnClickedListener);
		
		tvPen = (TextView) layout.findViewById(R.id.pen);
		tvPen.setOnClickListener(btnClickedListener);
		tvClear = (TextView) layout.findViewById(R.id.clear);
		tvClear.setOnClickListener(btnClickedListener);
		tvFullScreen = (TextView) layout.findViewById(R.id.full_screen);
		tvFullScreen.setOnClickListener(btnClickedListener);
		
		pennableLayout = (PennableLayout) layout.findViewById(R.id.pennable);
		// The same preferences file is written by setWidthToHandwriteView and
		// setColorToHandwriteView, so the last pen choice carries over to the next popup.
		mSharedPreferences = context.getSharedPreferences("KgPenWidthPref", Context.MODE_PRIVATE);
		
		penWidth = mSharedPreferences.getFloat("kgwriteWidth", 4);
		penColor = mSharedPreferences.getInt("kgwriteColor", Color.BLACK);
		
		setBtnPenIcon();
		// The cast truncates the saved width, for example 5.0 becomes 5, so it matches the int
		// cases in setBtnWidthSelected.
		setBtnWidthSelected((int) penWidth);
		initPennable();
		
		// The pen tool is shown as the active tool.
		tvPen.setSelected(true);
		return layout;
	}
	
	/**
	 * Applies the restored width and colour to the layout and registers a listener. That listener
	 * refreshes undo and redo on every pen event.
	 */
	private void initPennable() {
		pennableLayout.setStrokeWidth(penWidth);
		pennableLayout.setStrokeColor(penColor);
		pennableLayout.setScrawlAccept(3);
		pennableLayout.setEventListener(new EventListener() {
			@Override
			public void handleEvent(Event event) {
				Log.i(TAG, "====pennableLayout event called");
				updateBtnState();
			}
		});
	}
	
	/**
	 * Flags come from setBtnPenIcon. Flags 1, 3 and 5 have no button, so all three colour buttons
	 * are cleared for them.
	 */
	private void setBtnColorSelected(int penColorFlag) {
		switch (penColorFlag) {
		case 0: // black 黑色
			btnColorBlack.setSelected(true);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(false);
			break;
		case 1: // gray 灰色
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(false);
			break;
		case 2: // red 红色
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(true);
			btnColorGreen.setSelected(false);
			break;
		case 3: // orange 桔黄色
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(false);
			break;
		case 4: // green 绿色
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(true);
			break;
		case 5: // blue 蓝色
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The flag is the width as an int. Cases 8 and 10 clear all three buttons, and any value not
	 * listed leaves the current highlight as it is.
	 */
	private void setBtnWidthSelected(int penWidthFlag) {
		switch (penWidthFlag) {
		case 3:
			btnWidth2.setSelected(true);
			btnWidth4.setSelected(false);
			btnWidth6.setSelected(false);
			break;
		case 5:
			btnWidth2.setSelected(false);
			btnWidth4.setSelected(true);
			btnWidth6.setSelected(false);
			break;
		case 7:
			btnWidth2.setSelected(false);
			btnWidth4.setSelected(false);
			btnWidth6.setSelected(true);
			break;
		case 8:
		case 10:
			btnWidth2.setSelected(false);
			btnWidth4.setSelected(false);
			btnWidth6.setSelected(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the layout if it exists, then saves the width. commit writes synchronously before
	 * returning.
	 */
	private void setWidthToHandwriteView() {
		if (pennableLayout != null) {
			pennableLayout.setStrokeWidth(penWidth);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();  
		editor.putFloat("kgwriteWidth", penWidth);  
		editor.commit();  
	}
	
	/**
	 * Same order as for the width: apply the colour to the layout, then save it under its own key.
	 */
	private void setColorToHandwriteView() {
		if (pennableLayout != null) { 
			pennableLayout.setStrokeColor(penColor);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();  
		editor.putInt("kgwriteColor", penColor);  
		editor.commit();  
	}
	
	/**
	 * Compares penColor with black and then with each colour resource in turn, sets the matching
	 * pen icon and highlights the matching button. A colour that matches none returns early and
	 * leaves both icon and buttons unchanged.
	 */
	private void setBtnPenIcon() {
		int penFlag = 0;
		if (penColor == Color.BLACK) {
			penFlag = 0;
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_black), null, null);
		} else if (penColor == context.getResources().getColor(R.color.pen_color_gray)) {
			penFlag = 1;
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_gray), null, null);
		} else if (penColor == context.getResources().getColor(R.color.pen_color_red)) {
			penFlag = 2;
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_red), null, null);
		} else if (penColor == context.getResources().getColor(R.color.pen_color_orange)) {
			penFlag = 3;
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_orange), null, null);
		} else if (penColor == context.getResources().getColor(R.color.pen_color_green)) {
			penFlag = 4;
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_green), null, null);
		} else if (penColor == context.getResources().getColor(R.color.pen_color_blue)) {
			penFlag = 5;
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.pen_blue), null, null);
		} else {
			return;
		}
		setBtnColorSelected(penFlag);
	}
	
	/**
	 * Nulling the window makes a second call do nothing and makes isShowing return false.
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
	
	private SaveListener saveListener;
	public void setSaveListener(SaveListener saveLis){
		this.saveListener = saveLis;
	}
	
	/**
	 * Builds a new view and window on every call. The window is full width and 40% of the display
	 * height, so a 1920 px display gives 768 px. It is anchored to the bottom edge.
	 */
	public void showPopWindow() {
        int displayHeight = context.getResources().getDisplayMetrics().heightPixels;
        
		View popWindowView = initPopWindowView();
		popWindowView.measure(0, 0);
		int height = 0;
		
		height = (int) (displayHeight * 0.4);
		mPopWindow = new PopupWindow(popWindowView, ViewGroup.LayoutParams.MATCH_PARENT, height);
		// A transparent background is set along with outside-touchable and focusable, so taps
		// outside the popup can close it.
		mPopWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setTouchable(true);
		mPopWindow.setFocusable(true);
		
		mPopWindow.showAtLocation(popWindowView, Gravity.BOTTOM, 0, 0);
	}
	
    /**
     * Requires pennableLayout to be set, so it is only valid after initPopWindowView. Each button
     * gets the black drawable and black text when the action is available, and the grey drawable
     * and grey pen colour with the button disabled when it is not.
     */
    private void updateBtnState() {
          if ( pennableLayout.canRedo() ) {
				Log.i(TAG, "====canRedo true");
				tvRedo.setEnabled(true);
				tvRedo.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.redo_blk_normal), null, null);
				tvRedo.setTextColor(Color.BLACK);
          } else {
				Log.i(TAG, "====canRedo false");
				tvRedo.setEnabled(false);
				tvRedo.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.redo_gray_disabled), null, null);
				tvRedo.setTextColor(context.getResources().getColor(R.color.pen_color_gray));
          }
          
          if ( pennableLayout.canUndo() ) {
				Log.i(TAG, "====canUndo true");
				tvUndo.setEnabled(true);
				tvUndo.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.undo_blk_normal), null, null);
				tvUndo.setTextColor(Color.BLACK);
        		
          } else {
				Log.i(TAG, "====canUndo false");
				tvUndo.setEnabled(false);
				tvUndo.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.undo_gray_disabled), null, null);
				tvUndo.setTextColor(context.getResources().getColor(R.color.pen_color_gray));
        	  
          }
      }
}
