/*
 * Hosts a handwriting pad on a PennableLayout and returns the drawing to its caller as a PNG file
 * path. onCreate reads three pen widths from the launching intent, and initViews builds the
 * toolbar, restores the last pen width and color from shared preferences, and configures the pad.
 * One shared click listener dispatches every toolbar tap: color and width buttons update the
 * fields, the icons and the saved preferences, while undo, redo, clear and pen/eraser act on the
 * pad. Each pad event calls updateBtnState to refresh the undo/redo buttons. setScreen toggles
 * between a half-height portrait pad and a full landscape pad, and both exit paths restore
 * portrait before finishing.
 */
package com.almetix.dingzheng;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebensz.eink.api.PennableLayout;
import com.ebensz.eink.data.event.Event;
import com.ebensz.eink.data.event.EventListener;
import com.almetix.iapppdf.util.FileUtils;
import com.almetix.iapppdf.util.ToastUtils;

import java.io.File;

public class HandwriteActivity extends Activity {

	private static String TAG = "HandwriteActivity";

	private PennableLayout pennableLayout;

	private LinearLayout rootLayout;
	private LinearLayout penSettingLayout;

	private TextView tvCancel;
	private TextView tvSave;
	private TextView tvUndo;
	private TextView tvRedo;
	private TextView tvPen;
	private TextView tvEraser;
	private TextView tvClear;
	private TextView tvChangeScreen;

	private ImageButton btnColorBlack;
	private ImageButton btnColorRed;
	private ImageButton btnColorGreen;

	private ImageButton btnWidth2;
	private ImageButton btnWidth4;
	private ImageButton btnWidth6;

	/**
	 * True while the pad fills a landscape screen; setScreen flips it, and cancel, save and back
	 * read it to restore portrait first.
	 */
	private boolean isFullScreen = false;
	private int portraitWidth;
	private int landscapeWidth;
	private DisplayMetrics DM;

	/**
	 * Current stroke width and color; handlers set these before calling the setters that push them
	 * to the pad and persist them.
	 */
	private float penWidth;
	private int penColor;
	/**
	 * Width presets parsed from intent string extras; setBtnWidthSelected uses them to choose
	 * which width button to highlight.
	 */
	private float minPenWidth;
	private float mediumPenWidth;
	private float maxPenWidth;

	private SharedPreferences mSharedPreferences;

	/**
	 * Single dispatcher for every toolbar button, chosen by view id; an unknown id does nothing.
	 */
	private View.OnClickListener btnClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.tv_cancel) {
				Intent intent = new Intent();
				intent.putExtra("isDismiss", false);
				// Result code 2 is used both here and on save; callers tell them apart by the
				// isDismiss extra.
				setResult(2, intent);
				if (isFullScreen) {
					setScreen();
				}
				finish();
			} else if (id == R.id.tv_save) {
				// With no strokes, the else branch shows a toast and returns without finishing, so
				// the pad stays open.
				if (pennableLayout != null && pennableLayout.getData().length > 0) {
					// Bounds of the drawn strokes, so the exported bitmap is cropped to the ink
					// rather than the whole pad.
					Rect rect = pennableLayout.computeBounds(null);
					Bitmap bitmap = pennableLayout.export(rect, rect.width(), rect.height());
					// Names the file by the current time down to the second; the path carries no
					// extension even though it is written as PNG.
					String timestamp = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString();
					String imgPath = ViewPagerActivity.CACHE_BITMAP_PATH + File.separator + timestamp;
					FileUtils.saveImage(bitmap, imgPath, Bitmap.CompressFormat.PNG, null);
					Intent intent = new Intent();
					intent.putExtra("isDismiss", true);
					intent.putExtra("bitmapPath", imgPath);
					setResult(2, intent);
					// Orientation is restored before finish so the caller is not left in
					// landscape.
					if (isFullScreen) {
						setScreen();
					}
				} else {
					ToastUtils.showToast(HandwriteActivity.this, "没有手写内容！");
					return;
				}
				finish();
			} else if (id == R.id.btn_color_red) {
				penColor = getResources().getColor(R.color.pen_color_red);
				// penColor must already hold the new value, since setBtnPenIcon picks the icon and
				// highlighted color button by comparing it.
				setBtnPenIcon();
				setColorToHandwriteView();
			} else if (id == R.id.btn_color_green) {
				penColor = getResources().getColor(R.color.pen_color_green);
				setBtnPenIcon();
				setColorToHandwriteView();
			} else if (id == R.id.btn_color_black) {
				penColor = Color.BLACK;
				setBtnPenIcon();
				setColorToHandwriteView();
			} else if (id == R.id.width2) {
				penWidth = minPenWidth;
				setBtnWidthSelected(1);
				setWidthToHandwriteView();
			} else if (id == R.id.width4) {
				penWidth = mediumPenWidth;
				setBtnWidthSelected(2);
				setWidthToHandwriteView();
			} else if (id == R.id.width6) {
				penWidth = maxPenWidth;
				setBtnWidthSelected(3);
				setWidthToHandwriteView();
			} else if (id == R.id.undo) {
				if (pennableLayout != null) {
					pennableLayout.undo();
				}
			} else if (id == R.id.redo) {
				if (pennableLayout != null) {
					pennableLayout.redo();
				}
			} else if (id == R.id.pen) {
				// The pen button shows the color and width row again and leaves eraser mode,
				// turning the pad back to drawing.
				penSettingLayout.setVisibility(View.VISIBLE);
				tvEraser.setSelected(false);
				tvPen.setSelected(true);
				if (pennableLayout != null) {
					if (pennableLayout.isEraserMode()) {
						pennableLayout.setEraserMode(false);
					}
				}
			} else if (id == R.id.eraser) {
				// INVISIBLE rather than GONE keeps the settings row's space, so the pad does not
				// shift while erasing.
				penSettingLayout.setVisibility(View.INVISIBLE);
				tvEraser.setSelected(true);
				tvPen.setSelected(false);
				if (pennableLayout != null) {
					pennableLayout.setEraserMode(true);
				}
			} else if (id == R.id.clear) {
				if (pennableLayout != null) {
					// After clearing, the undo/redo buttons are refreshed at once and a listener
					// is registered to keep them current on later pad events.
					pennableLayout.clear();
					updateBtnState();
					pennableLayout.setEventListener(new EventListener() {
						public void handleEvent(Event event) {
							updateBtnState();
						}
					});
				}
			} else if (id == R.id.change_screen) {
				setScreen();
			}
		}
	};

	/**
	 * In full screen, back first returns to the half-height portrait pad; only a second press
	 * leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (isFullScreen) {
			setScreen();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "====HandwriteActivity onCreate");
		super.onCreate(savedInstanceState);
		// Display metrics are captured once here, before initViews uses the height to size the
		// pad.
		DM = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(DM);
		setContentView(R.layout.activity_handwrite);
		Intent intent = getIntent();
		// Float.valueOf throws if an extra is missing or not a number, so the caller must pass all
		// three widths as strings.
		String szWriteWidth = intent.getStringExtra("minPenWidth");
		minPenWidth = Float.valueOf(szWriteWidth);
		szWriteWidth = intent.getStringExtra("mediumPenWidth");
		mediumPenWidth = Float.valueOf(szWriteWidth);
		szWriteWidth = intent.getStringExtra("maxPenWidth");
		maxPenWidth = Float.valueOf(szWriteWidth);
		initViews();
	}

	/**
	 * Toggles between modes: full screen is landscape with the root layout matching its parent,
	 * and half screen is portrait at half the display height captured in onCreate.
	 */
	private void setScreen() {
		if (isFullScreen) {
			isFullScreen = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DM.heightPixels / 2);
			rootLayout.setLayoutParams(llParams);
			// Refreshes undo/redo at once and registers a listener so later pad events keep them
			// in sync.
			updateBtnState();
			pennableLayout.setEventListener(new EventListener() {
				public void handleEvent(Event event) {
					updateBtnState();
				}
			});
			// The label and icon name the mode a tap will switch to, not the current one.
			tvChangeScreen.setText(getResources().getString(R.string.full_screen));
			tvChangeScreen.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.fullscreen_icon), null, null);
		} else {
			isFullScreen = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			rootLayout.setLayoutParams(llParams);
			Log.i(TAG, "====test test test");
			updateBtnState();
			pennableLayout.setEventListener(new EventListener() {
				public void handleEvent(Event event) {
					updateBtnState();
				}
			});
			tvChangeScreen.setText(getResources().getString(R.string.half_screen));
			tvChangeScreen.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.halfscreen_icon), null, null);
		}
	}

	/**
	 * Finds and wires every toolbar view, sizes the pad and applies saved pen settings;
	 * initPennable and updateBtnState need pennableLayout found first.
	 */
	private void initViews() {
		rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);
		penSettingLayout = (LinearLayout) this.findViewById(R.id.pensetting_layout);

		tvCancel = (TextView) findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(btnClickedListener);
		tvSave = (TextView) findViewById(R.id.tv_save);
		tvSave.setOnClickListener(btnClickedListener);

		btnColorBlack = (ImageButton) findViewById(R.id.btn_color_black);
		btnColorBlack.setOnClickListener(btnClickedListener);
		btnColorRed = (ImageButton) findViewById(R.id.btn_color_red);
		btnColorRed.setOnClickListener(btnClickedListener);
		btnColorGreen = (ImageButton) findViewById(R.id.btn_color_green);
		btnColorGreen.setOnClickListener(btnClickedListener);

		btnWidth2 = (ImageButton) findViewById(R.id.width2);
		btnWidth2.setOnClickListener(btnClickedListener);
		btnWidth4 = (ImageButton) findViewById(R.id.width4);
		btnWidth4.setOnClickListener(btnClickedListener);
		btnWidth6 = (ImageButton) findViewById(R.id.width6);
		btnWidth6.setOnClickListener(btnClickedListener);

		tvUndo = (TextView) findViewById(R.id.undo);
		tvUndo.setOnClickListener(btnClickedListener);

		tvRedo = (TextView) findViewById(R.id.redo);
		tvRedo.setOnClickListener(btnClickedListener);

		tvPen = (TextView) findViewById(R.id.pen);
		tvPen.setOnClickListener(btnClickedListener);
		tvEraser = (TextView) findViewById(R.id.eraser);
		tvEraser.setOnClickListener(btnClickedListener);
		tvClear = (TextView) findViewById(R.id.clear);
		tvClear.setOnClickListener(btnClickedListener);
		tvChangeScreen = (TextView) findViewById(R.id.change_screen);
		tvChangeScreen.setOnClickListener(btnClickedListener);
		pennableLayout = (PennableLayout) findViewById(R.id.pennable);
		// Starts at half the display height; for example, a 1920-pixel-tall display gives a
		// 960-pixel pad.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DM.heightPixels / 2);
		rootLayout.setLayoutParams(llParams);
		landscapeWidth = DM.widthPixels;
		Log.i(TAG, "====HandwriteActivity onCreate landscapeWidth:" + landscapeWidth);
		if (portraitWidth == 0) {
			portraitWidth = DM.heightPixels;
		}
		mSharedPreferences = getSharedPreferences("KgPenWidthPref", MODE_PRIVATE);
		// Width falls back to 4 and color to black on first run; these keys are written by
		// setWidthToHandwriteView and setColorToHandwriteView.
		penWidth = mSharedPreferences.getFloat("kgwriteWidth", 4);
		penColor = mSharedPreferences.getInt("kgwriteColor", Color.BLACK);
		setBtnPenIcon();

		// Maps the saved width to a button index by exact float equality; for example, if
		// mediumPenWidth is 4 and nothing was saved, index 2 highlights the middle button, while a
		// width matching no preset leaves index 0, which changes no selection.
		int index3 = 0;
		if (penWidth == minPenWidth) {
			index3 = 1;
		} else if (penWidth == mediumPenWidth) {
			index3 = 2;
		} else if (penWidth == maxPenWidth) {
			index3 = 3;
		}

		setBtnWidthSelected(index3);
		initPennable();
		updateBtnState();
		tvPen.setSelected(true);
	}

	/**
	 * Enables or disables undo and redo from the pad's own history, switching each button's icon
	 * and text color between black and gray.
	 */
	private void updateBtnState() {
		if (pennableLayout.canRedo()) {
			Log.i(TAG, "====canRedo true");
			tvRedo.setEnabled(true);
			tvRedo.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.redo_blk_normal), null, null);
			tvRedo.setTextColor(Color.BLACK);
		} else {
			Log.i(TAG, "====canRedo false");
			tvRedo.setEnabled(false);
			tvRedo.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.redo_gray_disabled), null, null);
			tvRedo.setTextColor(getResources().getColor(R.color.pen_color_gray));
		}

		if (pennableLayout.canUndo()) {
			Log.i(TAG, "====canUndo true");
			tvUndo.setEnabled(true);
			tvUndo.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.undo_blk_normal), null, null);
			tvUndo.setTextColor(Color.BLACK);
		} else {
			Log.i(TAG, "====canUndo false");
			tvUndo.setEnabled(false);
			tvUndo.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.undo_gray_disabled), null, null);
			tvUndo.setTextColor(getResources().getColor(R.color.pen_color_gray));
		}
	}

	/**
	 * Applies the current width and color to the pad and registers a listener so each pad event
	 * refreshes undo/redo.
	 */
	private void initPennable() {
		pennableLayout.setStrokeWidth(penWidth);
		pennableLayout.setStrokeColor(penColor);
		pennableLayout.setCacheEnable(false);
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
	 * Pushes the width to the pad and writes it with commit, so the next launch restores it in
	 * initViews.
	 */
	private void setWidthToHandwriteView() {
		if (pennableLayout != null) {
			pennableLayout.setStrokeWidth(penWidth);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putFloat("kgwriteWidth", penWidth);
		editor.commit();
	}

	private void setColorToHandwriteView() {
		if (pennableLayout != null) {
			pennableLayout.setStrokeColor(penColor);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("kgwriteColor", penColor);
		editor.commit();
	}

	/**
	 * Highlights one width button for indexes 1 to 3; 8 and 10 clear all three, and any other
	 * index leaves them unchanged.
	 */
	private void setBtnWidthSelected(int index) {
		switch (index) {
		case 1:
			btnWidth2.setSelected(true);
			btnWidth4.setSelected(false);
			btnWidth6.setSelected(false);
			break;
		case 2:
			btnWidth2.setSelected(false);
			btnWidth4.setSelected(true);
			btnWidth6.setSelected(false);
			break;
		case 3:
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
		}
	}

	/**
	 * Indexes follow setBtnPenIcon's mapping; 1, 3 and 5 are gray, orange and blue, which have no
	 * button here, so they clear all three.
	 */
	private void setBtnColorSelected(int index) {
		switch (index) {
		case 0:
			btnColorBlack.setSelected(true);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(false);
			break;
		case 1:
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(false);
			break;
		case 2:
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(true);
			btnColorGreen.setSelected(false);
			break;
		case 3:
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(false);
			break;
		case 4:
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(true);
			break;
		case 5:
			btnColorBlack.setSelected(false);
			btnColorRed.setSelected(false);
			btnColorGreen.setSelected(false);
			break;
		}
	}

	/**
	 * Chooses the pen icon by matching penColor against black and five color resources, then syncs
	 * the color buttons; a color matching none returns early, leaving both the icon and the button
	 * states unchanged.
	 */
	private void setBtnPenIcon() {
		int index5 = 0;
		if (penColor == Color.BLACK) {
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pen_black), null, null);
			index5 = 0;
		} else if (penColor == getResources().getColor(R.color.pen_color_gray)) {
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pen_gray), null, null);
			index5 = 1;
		} else if (penColor == getResources().getColor(R.color.pen_color_red)) {
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pen_red), null, null);
			index5 = 2;
		} else if (penColor == getResources().getColor(R.color.pen_color_orange)) {
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pen_orange), null, null);
			index5 = 3;
		} else if (penColor == getResources().getColor(R.color.pen_color_green)) {
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pen_green), null, null);
			index5 = 4;
		} else if (penColor == getResources().getColor(R.color.pen_color_blue)) {
			tvPen.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pen_blue), null, null);
			index5 = 5;
		} else {
			return;
		}

		setBtnColorSelected(index5);
	}
}
