/*
 * Builds an AlertDialog.Builder whose content is a centred label above a themed seek bar, for
 * choosing a value such as a border width. Everything is built once in the constructor. Callers
 * take the builder to add buttons and show it, and read the chosen value from getSeekBar(). The
 * overridden create lets the same builder produce dialogs repeatedly while sharing one content
 * layout.
 */
package com.almetix.iapppdf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;

public class SPBorderWidthDialog {

    private SeekBar seekBar;
    private AlertDialog.Builder builder;
    private Context context;
    private int max;
    private int progress;
    private String text;
    private TextView textView;
    private String tittle;


    /**
     * max and progress go to the seek bar, text is the label above it, and tittle becomes the
     * dialog title.
     */
    public SPBorderWidthDialog(Context context, int max, int progress, String text, String tittle) {

        this.context = context;
        this.max = max;
        this.progress = progress;
        this.text = text;
        this.tittle = tittle;
        buildDialog();
    }

    private void buildDialog() {
        final RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.parseColor("#AAAAAA"));

        textView = new TextView(context);

        // The generated id lets the seek bar be placed BELOW the label in the RelativeLayout.
        int textViewID = SPLayoutUtil.generateViewId();
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textViewParams.topMargin = SPLayoutUtil.dip2px(context, 20);
        textView.setLayoutParams(textViewParams);
        textView.setId(textViewID);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setText(text);


        seekBar = new SeekBar(context);
        RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekBarParams.addRule(RelativeLayout.BELOW, textViewID);
        seekBarParams.leftMargin = SPLayoutUtil.dip2px(context, 20);
        seekBarParams.rightMargin = SPLayoutUtil.dip2px(context, 20);
        int seekBarID = SPLayoutUtil.generateViewId();
        seekBar.setId(seekBarID);
        seekBar.setLayoutParams(seekBarParams);

        // Setting max before progress matters, because SeekBar clamps progress to the current max,
        // which defaults to 100. With max 200 and progress 150, the reverse order would leave 100.
        seekBar.setMax(max);
        seekBar.setProgress(progress);

        seekBar.setProgressDrawable(SPLayoutUtil.getSeekBarProgress(context));
        seekBar.setThumb(SPLayoutUtil.getSeekBarThumb(context));

        layout.addView(textView);
        layout.addView(seekBar);


        builder = new AlertDialog.Builder(context) {
            @Override
            public AlertDialog create() {
                // The layout is shared, so take it out of any earlier dialog before reuse.
                if (layout.getParent() instanceof ViewGroup) {
                    ((ViewGroup) layout.getParent()).removeView(layout);
                }
                // A View can have only one parent, so without the detach above, a later dialog
                // that attaches the layout would throw IllegalStateException.
                return super.create();
            }
        };
        builder.setTitle(tittle);
        builder.setView(layout);

    }

    /**
     * Returns the builder, not a dialog; the caller adds buttons and calls create or show itself.
     */
    public AlertDialog.Builder getDialog() {
        return builder;
    }

    /**
     * Its progress, from 0 to max, is the value the user picked.
     */
    public SeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getTextView() {
        return textView;
    }




}
