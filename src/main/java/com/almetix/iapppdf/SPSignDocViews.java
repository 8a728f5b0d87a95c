/*
 * Shows a signature pad: a white toolbar (confirm, pen colour, pen width, clear) above a white
 * drawing frame that hosts an SPSlate. Pen colour is kept in SharedPreferences file "istylepdf"
 * under key "Color". It is read when the slate is built and written each time the colour icon is
 * repainted. Confirm stores the slate's vector data and used size in the caller's Intent, removes
 * this view from its parent and hands the Intent to SPReaderViews.onExecuteSignResult. saveDrawing
 * can also write the slate as a PNG under the public Pictures folder.
 */
package com.almetix.iapppdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydanor.pdf.brushes.SPSlate;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SPSignDocViews extends ViewGroup {
	public static final String LOG_TAG = "SPSignDocViews";
	
	private Context context;
	private SPView spView;
	private SPReaderViews readerViews;
	/**
	 * Intent supplied by the caller; confirm writes the signature extras into it and reads "arg0"
	 * from it.
	 */
	private Intent intent;
	private SPColorPickerDialog colorPickerDialog;
	
	private RelativeLayout rootLayout;
	private ImageButton confirmButton;
	private ImageView colorIcon;
	private ImageButton deleteButton;
	private ImageButton fontButton;
	private FrameLayout drawingArea;
	
	/**
	 * Created in initDrawing, so any code using the slate must run after that call in the
	 * constructor.
	 */
	private SPSlate slate;
	/**
	 * Seek-bar value from the width dialog, not the slate's stroke size; the slate receives this
	 * value times 6 when the dialog's OK button is pressed.
	 */
	private int penWidth = 1;
	/**
	 * Overwritten in initDrawing by the colour saved in preferences, with black as the fallback.
	 */
	private int penColor = Color.BLACK;
	
	private SeekBar seekBar;
	private TextView sizeLabel;
	
    /**
     * Used both as the SharedPreferences file name and as the name of the picture subfolder in
     * saveDrawing.
     */
    private final String prefsName = "istylepdf";

	/**
	 * Builds the view tree first, then calls initDrawing, which needs drawingArea, and only after
	 * that wires listeners that use slate.
	 */
	public SPSignDocViews(Context context, SPView spView, SPReaderViews readerViews, Intent signIntent) {
        super(context);
        
        this.context = context;
        this.spView = spView;
        this.readerViews = readerViews;
        this.intent = signIntent;
        
        rootLayout = new RelativeLayout(this.context);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 
        		LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.parseColor("#AAAAAA"));
        
		LinearLayout toolButtonsLayout = new LinearLayout(this.context);
		toolButtonsLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		toolButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		toolButtonsLayout.setBackgroundColor(Color.WHITE);
		
		int btnSize = SPLayoutUtil.dip2px(this.context, 48);
		
		// 确定按钮
		confirmButton = new ImageButton(this.context);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				btnSize, btnSize);
		params1.weight = 1;
		confirmButton.setLayoutParams(params1);
		confirmButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
		confirmButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(
				this.context, "icon_confirm"));
	
        // 颜色选取
        int imgSize = SPLayoutUtil.dip2px(this.context, 24);
        colorIcon = new ImageButton(this.context);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(imgSize, imgSize);
        params2.weight = 1;
        params2.gravity = Gravity.CENTER_VERTICAL;
        colorIcon.setLayoutParams(params2);
        colorIcon.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
        
        // 绘制宽度选取
        fontButton = new ImageButton(this.context);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
        		btnSize, btnSize);
        params3.weight = 1;
        fontButton.setLayoutParams(params3);
        fontButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
        fontButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(
        		this.context, "icon_font"));
        
        // 清除按钮
        deleteButton = new ImageButton(this.context);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
        		btnSize, btnSize);
        params4.weight = 1;
        deleteButton.setLayoutParams(params4);
        deleteButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
        deleteButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(
        		this.context, "icon_delete"));
        
        RelativeLayout slateLayout = new RelativeLayout(this.context);
        slateLayout.setLayoutParams(new ViewGroup.LayoutParams(
        		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        // 绘制区域View
        int vertSplitId = SPLayoutUtil.generateViewId();

        drawingArea = new FrameLayout(this.context);
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT, SPLayoutUtil.dip2px(this.context, 300));
        // The drawing frame is 300 units high (via dip2px) and centred vertically in slateLayout;
        // the prompt is placed below it by id.
        params5.addRule(RelativeLayout.CENTER_VERTICAL);
        drawingArea.setLayoutParams(params5);
        drawingArea.setId(vertSplitId);
        drawingArea.setBackgroundColor(Color.WHITE);
        
        TextView prompt = new TextView(this.context);
        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params6.addRule(RelativeLayout.BELOW, vertSplitId);
        params6.addRule(RelativeLayout.CENTER_HORIZONTAL);
        prompt.setLayoutParams(params6);
        
        prompt.setTextColor(Color.BLACK);
        prompt.setText(SPStringConstant.SIGN_RECT_TIP);
        
        toolButtonsLayout.addView(confirmButton);
        toolButtonsLayout.addView(colorIcon);
        toolButtonsLayout.addView(fontButton);
        toolButtonsLayout.addView(deleteButton);
        
        slateLayout.addView(drawingArea);
        slateLayout.addView(prompt);
        
        rootLayout.addView(toolButtonsLayout);
        rootLayout.addView(slateLayout);
        
        addView(rootLayout);
        
        // initialization
        initDrawing();
        
        // image button click listeners
        confirmButton.setOnClickListener(confirmClickListener);
        colorIcon.setOnClickListener(colorClickListener);
        // Paints the icon with the colour initDrawing loaded and writes that same colour back to
        // preferences.
        setPenViewColor(penColor);
        fontButton.setOnClickListener(sizeClickListener);
        slate.setPenColor(penColor);
        deleteButton.setOnClickListener(clearClickListener);
    }
    
    /**
     * Reads the saved pen colour before the slate gets it; with no saved value the pen is black.
     */
    private void initDrawing() {
    	//Create slate
    	SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    	slate = new SPSlate(context);
    	// Starting size is 10, which matches seek-bar progress of about 1.7 under the ×6 rule used
    	// by the width dialog.
    	slate.setPenSize(1.0f, 10);
    	penColor = prefs.getInt("Color", Color.BLACK);
        slate.setPenColor(penColor);
        slate.setBackgroundColor(Color.WHITE);
    	drawingArea.addView(slate);
    }
    
    /**
	 * 确定按钮点击事件
	 */
	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
    	// Refuses an empty slate with a toast. Otherwise it stores the signature, detaches this
    	// view and reports the result code 0 to readerViews with the request code taken from
    	// "arg0".
    	@Override
    	public void onClick(View v) {
    		
    		// 判断是否是签名内容，不是就提示，是就将签名返回
    		boolean isEmpty = slate.isEmpty();
    		if(isEmpty){
    			ToastUtils.showToast(context, SPStringConstant.NOT_DO_SIGN);
    			return;
    		}

			// The button is disabled only while the vector data and used range are read, then
			// enabled again.
			v.setEnabled(false);
    		String signResult = slate.getPDFVectorData();

			RectF usedRange = slate.getUsedRange();
			v.setEnabled(true);

			// Width and height come from the slate's used range, so they describe the drawn area
			// rather than the 300-unit frame.
			intent.putExtra("FormWidth", usedRange.width());
			intent.putExtra("FormHeight", usedRange.height());
			intent.putExtra("SignResult", signResult);
    		// A missing "arg0" extra falls back to request code 1000.
    		int arg0 = intent.getIntExtra("arg0", 1000);
			// The pad closes wherever the host put it.
			if (getParent() instanceof ViewGroup) {
				((ViewGroup) getParent()).removeView(SPSignDocViews.this);
			}
        	readerViews.onExecuteSignResult(arg0, 0, intent);
    	}
	};
	
	/**
	 * 颜色按钮点击事件
	 */
	private View.OnClickListener colorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each click builds a new dialog seeded with the current colour. A chosen colour
			// updates the field, the icon (and with it the saved preference) and the slate, in
			// that order.
			colorPickerDialog = new SPColorPickerDialog(context, penColor, new SPColorPickerDialog.OnColorChangedListener() {
				@Override public void colorChanged(int color) {
					penColor = color;
					setPenViewColor(penColor);
					slate.setPenColor(penColor);
				}
	        });

			colorPickerDialog.show();
		}
	};
	
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Releasing the thumb at 0 pushes it back to 1, so OK never gives the slate a size of
			// 0 after a drag.
			if (seekBar.getProgress()==0) {
				seekBar.setProgress(1);
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Acts only for the seek bar taken from the dialog that is currently open.
			if (seekBar.getId()==SPSignDocViews.this.seekBar.getId()) {
				sizeLabel.setText(SPStringConstant.SELECT_FONT + ":"
						+ String.valueOf(seekBar.getProgress()));
				// penWidth follows the thumb while dragging, even if the dialog is then cancelled,
				// and it seeds the next dialog's position.
				penWidth = seekBar.getProgress();
			}
		}
	};
	
	/**
	 * 字体按钮点击事件
	 */
	private View.OnClickListener sizeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes 10 and the current penWidth to the dialog, plus a label built from penWidth;
			// the dialog's seek bar and label are kept in fields for seekBarListener.
			SPBorderWidthDialog sizeDialog = new SPBorderWidthDialog(context, 10, penWidth, SPStringConstant.SELECT_FONT + ":" + penWidth, SPStringConstant.SWITCH_FONT);
			AlertDialog.Builder dialog = sizeDialog.getDialog();
			seekBar = sizeDialog.getSeekBar();
			sizeLabel = sizeDialog.getTextView();
			seekBar.setOnSeekBarChangeListener(seekBarListener);
			dialog.setPositiveButton(SPStringConstant.OKAY, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The stroke size is the progress times 6; for example, progress 3 gives size
					// 18. Cancel leaves the slate unchanged.
					slate.setPenSize(1.0f, seekBar.getProgress()*6);
				}});
			dialog.setNegativeButton(SPStringConstant.CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}});
			dialog.show();
		}
    };
	
	/**
	 * 清除按钮点击事件
	 */
	private View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the slate is cleared; pen colour and size stay as they are.
			slate.clear();
		}
	};
	
    /**
     * 获取图片存储路径
     */
	public File getPicturesDirectory() {
		File dir;
        // From Froyo onward the shared public Pictures directory is used; older systems get a
        // fixed path on the SD card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
        } else {
            dir = new File("/sdcard/Pictures");
        }
        return dir;
    }

    /**
     * Copies the "icon_color" bitmap into a mutable ARGB_8888 bitmap and fills it edge to edge
     * with the colour, turning the icon into a plain swatch. It then saves the colour at once with
     * commit.
     */
    private void setPenViewColor(int color) {
        Bitmap srcBmp = SPLayoutUtil.getBitmap(context, "icon_color");
		Bitmap descBmp = srcBmp.copy(Bitmap.Config.ARGB_8888, true);  
		descBmp = Bitmap.createBitmap(descBmp);    
		Canvas localCanvas = new Canvas(descBmp);  
		Paint localPaint = new Paint();  
		int width = srcBmp.getWidth();  
		int height = srcBmp.getHeight();  
		localPaint.setColor(color);  
		localCanvas.drawRect(0, 0, width, height, localPaint);  
		localCanvas.save(Canvas.CLIP_SAVE_FLAG);  
		localCanvas.restore();  
		colorIcon.setImageBitmap(descBmp);
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		editor.putInt("Color", color);
		editor.commit();
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// rootLayout is the only child and is given the bounds this view receives.
		rootLayout.layout(l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// rootLayout may take up to this view's full size (AT_MOST), and this view reports the
		// full spec size as its own.
		rootLayout.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

		setMeasuredDimension(width, height);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    /**
     * 保存签名图片
     * @param fileName
     * @return
     */
    public String saveDrawing(String fileName)
    {
    	// Same as the two-argument form with makePublic false.
    	return saveDrawing(fileName, false);
    }

    /**
     * 保存签名图片
     * @param fileName
     * @param makePublic
     * @return
     */
    public String saveDrawing(String fileName,boolean makePublic)
    {
    	// The white, crop and penTrials flags are all passed as false.
    	return saveDrawing(fileName,makePublic, false, false, false);
    }

    /**
     * 保存签名图片，失败时返回null
     * @param fileName
     *        文件名
     * @return 保存的文件路径
     */
    public String saveDrawing(String fileName,boolean makePublic, boolean white, boolean crop, boolean penTrials)
    {
        // The slate is asked for a copy using the inverse of makePublic; a null copy ends the save
        // with null.
        Bitmap bitmap = slate.copyBitmap(!makePublic);
        String path = null;
    	if (bitmap == null) {
        	return null;
        }
        try {
            File pictures = getPicturesDirectory();
            File dir = new File(pictures, prefsName);
            // The folder is <Pictures>/istylepdf; if it cannot be created, the IOException path
            // returns null.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new IOException("cannot create dirs: " + dir);
                }
                // .nomedia is written only when the folder is first created by a non-public save;
                // a later public save does not remove it.
                if (!makePublic) {
                    // Create a .nomedia file so the Gallery app
                    // ignores it.
                    File nomedia = new File(dir, ".nomedia");
                    if (!nomedia.exists()) {
                        new FileOutputStream(nomedia).write('\n');
                    }
                }
            }
            File file = new File(dir, fileName);
            OutputStream os = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 0 does not lower image quality.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
            bitmap.recycle();
            os.close();
            // For fileName "sign.png" this is the full path ending in istylepdf/sign.png; it stays
            // null if any step above throws.
            path = file.toString();
            slate.clearAnimation();
        } catch (IOException e) {
        	Log.e("saveDrawing:", "save: error: " + e);
        }
        return path;
    }
}
