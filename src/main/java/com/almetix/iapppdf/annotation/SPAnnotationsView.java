/*
 * Shows a dimmed full-screen overlay with a centered panel that holds a comment editor and a row
 * of buttons, used to create or edit a note (Text) or free-text (FreeText) annotation on a PDF
 * page. The constructor builds the widgets through initViews, loads the last font color and size
 * from shared preferences, and opens the soft keyboard. onClick dispatches on the clicked view's
 * id: Save either rewrites the annotation given to setEditAnnotation, when setEditState(true) was
 * also called, or creates a new one at the stored location. Delete removes the edited annotation,
 * and Color and Font size open dialogs that update fields and preferences. Cancel, Delete and Save
 * end by calling the OnFinishedListener, while the two dialog buttons return without it.
 */
package com.almetix.iapppdf.annotation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.SPBorderWidthDialog;
import com.almetix.iapppdf.SPColorPickerDialog;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

/**
 * Acts as its own layout manager for a single child, rootLayout, so onMeasure and onLayout below
 * hold all of the sizing and placement logic.
 */
public class SPAnnotationsView  extends ViewGroup implements View.OnClickListener {
    private LinearLayout rootLayout;
    private Button cancelButton;
    private Button colorButton;
    private Button saveButton;
    private Button deleteButton;
    private Button fontSizeButton;
    private Context context;
    private int saveButtonId;
    private int deleteButtonId;
    private EditText commentInput;
    /**
     * Point in view coordinates where a new annotation is anchored; onClick converts this same
     * object in place to page user coordinates before building the rectangle.
     */
    private PointF location;
    /**
     * These defaults are overwritten in the constructor by the stored preferences, and for
     * FreeText edits by setEditAnnotation.
     */
    private int fontColor = Color.BLACK;
    private int fontSize = 12;
    private OnFinishedListener finishedListener;
    private int pageIndex;
    private SPColorPickerDialog colorPickerDialog;
    private SeekBar fontSizeSeekBar;
    private boolean editMode = false;
    private SPAnnotation annotation;
    /**
     * Set only while editMode is true, so saving an edited annotation rewrites just the font
     * properties the user actually changed; setEditState must therefore come before any dialog
     * use.
     */
    private boolean fontSizeChanged = false;
    private boolean fontColorChanged = false;
    private SPView pdfView;
    private int colorButtonId;
    private int fontSizeButtonId;
    /**
     * Text hides the color and font size controls, while FreeText keeps them and applies font
     * settings on save.
     */
    private CommentsType commentsType;
    private SharedPreferences preferences;

    public interface OnFinishedListener {
        void OnFinished(View v);
    }

    public enum CommentsType {
        Text, FreeText
    }
    public SPAnnotationsView(Context context, SPView pdfView, CommentsType commentsType, int pageIndex, PointF location) {
        super(context);
        this.context = context;
        this.pdfView = pdfView;
        this.location = location;
        this.pageIndex = pageIndex;
        this.commentsType = commentsType;
        // Translucent black (alpha 100 of 255) dims the page behind the panel.
        setBackgroundColor(Color.argb(100, 0, 0, 0));
        initViews();
        addView(rootLayout);

        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        fontSizeButton.setOnClickListener(this);
        // Save starts disabled; the TextWatcher below enables it once the input holds at least one
        // character, and setEditAnnotation enables it directly for Text notes.
        saveButton.setEnabled(false);
        // The same "FontColor" and "FontSize" keys are written by the color and size dialogs in
        // onClick, so the last choice carries over to the next instance of this view.
        preferences = this.context.getSharedPreferences("com.almetix.iapppdf", Context.MODE_PRIVATE);
        fontColor = preferences.getInt("FontColor",Color.BLACK);
        fontSize =preferences.getInt("FontSize", 12);
        if(commentsType == CommentsType.Text) {
            // INVISIBLE rather than GONE keeps the buttons' space, so the other toolbar positions
            // stay unchanged.
            colorButton.setVisibility(INVISIBLE);
            fontSizeButton.setVisibility(INVISIBLE);
        }
        commentInput.requestFocus();
		InputMethodManager imm = (InputMethodManager)commentInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Brings up the soft keyboard for the focused input; onClick hides it again on any button
		// press.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		commentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // toString never yields null here, so in practice only the empty check decides the
                // Save state.
                if(content!=null && !content.equals(""))
                    saveButton.setEnabled(true);
                else
                    saveButton.setEnabled(false);

            }
        });
    }

    /**
     * Builds the panel as a vertical rootLayout holding a RelativeLayout toolbar on top and a
     * ten-line EditText below it.
     */
    private void initViews() {
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                   LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundDrawable(SPLayoutUtil.getTextAnnotBG(context));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout rl = new RelativeLayout(context);
        
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
        		LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(lp);
        
        int padding = SPLayoutUtil.dip2px(context, 5);
		int interval = SPLayoutUtil.dip2px(context, 10);
		
        RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Cancel and Delete share this params object and therefore the same top-left spot; in the
        // shown code only one of them is visible at a time, since setEditAnnotation reveals Delete
        // and hides Cancel together.
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonLp.leftMargin = interval;
        buttonLp.topMargin = padding;
        cancelButton = new Button(context);
        cancelButton.setLayoutParams(buttonLp);
        cancelButton.setTextColor(Color.WHITE);
		cancelButton.setPadding(interval, padding, interval, padding);
		cancelButton.setBackgroundDrawable(SPLayoutUtil.getRoundBtnSelector(context));
		cancelButton.setText(SPStringConstant.CANCEL);

        
        deleteButton = new Button(context);
        deleteButtonId = SPLayoutUtil.generateViewId();
        deleteButton.setId(deleteButtonId);
        deleteButton.setLayoutParams(buttonLp);
        deleteButton.setTextColor(Color.WHITE);
		deleteButton.setPadding(interval, padding, interval, padding);
		deleteButton.setBackgroundDrawable(SPLayoutUtil.getRoundBtnSelector(context));
		deleteButton.setText(SPStringConstant.DELETE);
		deleteButton.setVisibility(INVISIBLE);

		saveButton = new Button(context);
		
		// A fresh params object is needed because the previous one is still attached to Cancel and
		// Delete.
		buttonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLp.rightMargin=interval;
        buttonLp.topMargin=padding;
        saveButtonId = SPLayoutUtil.generateViewId();
        saveButton.setId(saveButtonId);
        saveButton.setLayoutParams(buttonLp);
        saveButton.setTextColor(Color.WHITE);
		saveButton.setPadding(interval, padding, interval, padding);
		saveButton.setBackgroundDrawable(SPLayoutUtil.getRoundBtnSelector(context));
		saveButton.setText(SPStringConstant.SAVE);
		saveButton.setClickable(false);
		
		colorButton = new Button(context);
        buttonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Color sits left of Save and Font size left of Color, all baseline-aligned, so the three
        // chain leftward from the top-right corner.
        buttonLp.addRule(RelativeLayout.ALIGN_BASELINE, saveButtonId);
        buttonLp.rightMargin=interval;
        buttonLp.addRule(RelativeLayout.LEFT_OF, saveButtonId);
        colorButtonId = SPLayoutUtil.generateViewId();
        colorButton.setId(colorButtonId);
        colorButton.setLayoutParams(buttonLp);
        colorButton.setTextColor(Color.WHITE);
        colorButton.setPadding(interval, padding, interval, padding);
        colorButton.setBackgroundDrawable(SPLayoutUtil.getRoundBtnSelector(context));
        colorButton.setText(SPStringConstant.COLOR);
        
        fontSizeButton = new Button(context);
        fontSizeButtonId = SPLayoutUtil.generateViewId();
        fontSizeButton.setId(fontSizeButtonId);
        buttonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLp.addRule(RelativeLayout.ALIGN_BASELINE, colorButtonId);
        buttonLp.rightMargin = interval;
        buttonLp.addRule(RelativeLayout.LEFT_OF, colorButtonId);
        fontSizeButton.setLayoutParams(buttonLp);
        fontSizeButton.setTextColor(Color.WHITE);
        fontSizeButton.setPadding(interval, padding, interval, padding);
        fontSizeButton.setBackgroundDrawable(SPLayoutUtil.getRoundBtnSelector(context));
        fontSizeButton.setText(SPStringConstant.FONTSIZE);
        
        commentInput = new EditText(context);
        LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        linearLp.bottomMargin = interval;
        linearLp.leftMargin = padding;
        linearLp.rightMargin = padding;
        linearLp.topMargin = interval;
        commentInput.setLayoutParams(linearLp);
        commentInput.setEms(10);
        commentInput.setGravity(Gravity.CENTER_VERTICAL);
        // This second call replaces CENTER_VERTICAL, so typed text starts at the top of the box.
        commentInput.setGravity(Gravity.TOP);
        commentInput.setHint(SPStringConstant.COMMENTSTIP);
        commentInput.setIncludeFontPadding(false);
        commentInput.setInputType(EditorInfo.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        commentInput.setLines(10);
        commentInput.setBackgroundDrawable(SPLayoutUtil.getEditTextBg(context));
        commentInput.setHorizontallyScrolling(false);
        commentInput.setSingleLine(false);

        rl.addView(cancelButton);
        rl.addView(deleteButton);
        rl.addView(saveButton);
        rl.addView(colorButton);
        rl.addView(fontSizeButton);
        rootLayout.addView(rl);
        rootLayout.addView(commentInput);
    }


    /**
     * Centers rootLayout inside this view; e.g. bounds 0..1080 with a 540-wide panel gives left =
     * 0 + (1080 - 540) / 2 = 270. Placement is redone only when the bounds changed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(changed){
            int rootWidth = rootLayout.getMeasuredWidth();
            int rootHeight = rootLayout.getMeasuredHeight();
            int rootL = l+ (r -l- rootWidth)/2;
            int rootT = t+(b-t-rootHeight)/2;
            rootLayout.layout(rootL,rootT, rootL+rootWidth, rootT+rootHeight);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Caps the panel at half the width and a third of the height; e.g. 1080 x 1920 allows at
        // most 540 x 640. The overlay itself takes the full size given.
        rootLayout.measure(MeasureSpec.makeMeasureSpec(w/2,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(h/3,MeasureSpec.AT_MOST));
        setMeasuredDimension(w,h);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every button, including those that only open a dialog.
        InputMethodManager imm = (InputMethodManager)commentInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);

        int id = v.getId();
        SPAnnotation annot = null;
        if(id == deleteButtonId){
            // With no annotation set, Delete does nothing here but still reaches the finished
            // listener below.
            if(annotation!=null){
                int pageIndex = annotation.getPageIndex();
                annotation.delete();
                // The document page is refreshed before the view redraws it, so the redraw shows
                // the change.
                pdfView.getDocument().refreshPage(pageIndex, false);
                pdfView.refresh(pageIndex);
            }
        }
        else if(id == saveButtonId){

            String text = commentInput.getText().toString();
            // The update path needs both setEditState(true) and a prior setEditAnnotation;
            // otherwise Save falls through and creates a new annotation.
            if(editMode && annotation !=null){
            	if(fontColorChanged){
	            	// Channels are scaled from 0–255 to the 0–1 floats the annotation API takes;
	            	// e.g. 255 becomes 1.0 and 128 about 0.502.
	            	float red = Color.red(fontColor)/255.0f;
	            	float green = Color.green(fontColor)/255.0f;
	            	float blue = Color.blue(fontColor)/255.0f;
	            	annotation.setFontColor(red, green, blue);
            	}
            	if(fontSizeChanged){
            		annotation.setFontSize(fontSize);
            	}
            	
                annotation.setContents(text);
                annotation.updateAppearance();
                int pageIndex = annotation.getPageIndex();
                pdfView.getDocument().refreshPage(pageIndex, false);
                pdfView.refresh(pageIndex);
                if(finishedListener!=null)
                    finishedListener.OnFinished(this);
                // Returns early because the listener was just called, which skips the shared call
                // at the end.
                return;
            }
            
            // Converts the anchor point in place from view coordinates to the page's user space.
            pdfView.coordinateViewToUser(pageIndex, location);
            // FreeText uses a 12-by-12 box cornered at the point; e.g. (100, 200) gives {100, 200,
            // 112, 212}.
            float[] rect = {location.x, location.y, location.x + 12, location.y + 12};
            float red = Color.red(fontColor)/255.0f;
        	float green = Color.green(fontColor)/255.0f;
        	float blue = Color.blue(fontColor)/255.0f;
        	SPPage page = pdfView.getDocument().getPages().getPage(pageIndex);
        	if(commentsType == CommentsType.FreeText){
        		annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
        		annot.setFontColor(red, green, blue);
        		annot.setFontSize(fontSize);
        	}
        	else {
        		annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
        		// A Text note instead gets a 20-by-18 box centered on the point; e.g. (100, 200)
        		// gives {90, 191, 110, 209}.
        		rect[0] = location.x - 10;
        		rect[1] = location.y - 9;
        		rect[2] = location.x + 10;
        		rect[3] = location.y + 9;
        	}
        	
            // Matches the annotation's rotation to the page's rotation.
            annot.setRotation(page.getRotation());
            annot.setContents(text);
            annot.setRect(rect);
            // The annotation color is fixed yellow (1, 1, 0), independent of the chosen font
            // color.
            annot.setColor(new float[]{1,1,0});
            annot.setBorderWidth(0);
            annot.updateAppearance();
            // Releases the page handle once every annotation call is done, before the document
            // refresh.
            page.free();
            pdfView.getDocument().refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        }
        else if(id == colorButtonId){

            // The picker starts at the current color; its callback saves the choice right away and
            // marks a change only in edit mode.
            colorPickerDialog = new SPColorPickerDialog(context, fontColor,
                    new SPColorPickerDialog.OnColorChangedListener() {
                        public void colorChanged(int color) {
                            fontColor = color;
                            SharedPreferences.Editor editor = preferences.edit();
           				    editor.putInt("FontColor", fontColor);
           				    editor.commit();
           				    if(editMode)
           				    	fontColorChanged = true;
                        }
                    });
            colorPickerDialog.show();
            // Returns so the panel stays open while the dialog is up.
            return;
        }
        else if(id == fontSizeButtonId){

        	// Seek bar progress holds the font size minus 6 and is read back as progress + 6 in
        	// the listeners below; e.g. size 12 starts at progress 6.
        	SPBorderWidthDialog spBorderWidthDialog = new SPBorderWidthDialog(context, 36,fontSize-6,String.valueOf(fontSize),SPStringConstant.SET_FONT_SIZE);

        	android.app.AlertDialog.Builder builder = spBorderWidthDialog.getDialog();
            fontSizeSeekBar = spBorderWidthDialog.getSeekBar();
            final TextView textView = spBorderWidthDialog.getTextView();


            fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					textView.setText(String.valueOf(seekBar.getProgress()+6));
				}
			});
            
            builder.setPositiveButton(SPStringConstant.OKAY, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Only OK commits the size; the negative button leaves fontSize and the
					// preferences unchanged.
					fontSize = fontSizeSeekBar.getProgress()+6;
                    SharedPreferences.Editor editor = preferences.edit();
   				    editor.putInt("FontSize", fontSize);
   				    editor.commit();
   				    if(editMode)
				    	fontSizeChanged = true;
				}
			});

            builder.setNegativeButton(SPStringConstant.CANCEL, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {

				}
			});
            builder.show();
            return;

        }
        // Reached by Cancel, by Delete, and by Save when it creates a new annotation.
        if(finishedListener!=null)
            finishedListener.OnFinished(this);
    }

    /**
     * Consuming every event keeps touches on the dimmed area from reaching views beneath;
     * performClick is called for each event, whether down, move or up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        performClick();
        event.getAction();

        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
    /**
     * Loads the annotation's text into the editor. For Text notes the toolbar switches to Delete
     * and Save. For FreeText the annotation's own font color and size replace the preference
     * values, with the size truncated to int, so 10.7 becomes 10.
     */
    public void setEditAnnotation(SPAnnotation annotation){
        this.annotation = annotation;
        commentInput.setText(annotation.getContents());
        if(commentsType == CommentsType.Text){
            deleteButton.setVisibility(VISIBLE);
            cancelButton.setVisibility(INVISIBLE);
            fontSizeButton.setVisibility(INVISIBLE);
            colorButton.setVisibility(INVISIBLE);
            saveButton.setEnabled(true);
        }
        else if(commentsType == CommentsType.FreeText){
        	fontColor = annotation.getFontColor();
        	fontSize = (int) annotation.getFontSize();
        }
        
    }
    public void setEditState(boolean editMode){
    	this.editMode = editMode;
    }
    public void setOnFinishedListener(OnFinishedListener listener) {
        this.finishedListener = listener;
    }
}
