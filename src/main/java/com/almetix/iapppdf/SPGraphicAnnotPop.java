/*
 * Builds, entirely in code, the content of a popup for graphic annotation settings and wraps it in
 * a PopupWindow. The constructor calls buildContentView, which stacks three titled sections in a
 * vertical LinearLayout: a colour section with swatch buttons, a width section with a label and a
 * SeekBar, and a fill section with one swatch. The width SeekBar is styled by getSeekBarProgres
 * and getSeekBarThumb, which draw the track and the thumb from GradientDrawables instead of
 * resources. Callers get the window from getPopupWindow and show it themselves; nothing here
 * attaches listeners or reads the chosen values.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;

/**
 * 图形标注设置
 */

public class SPGraphicAnnotPop {
    /**
     * Created once in the constructor and returned as is by getPopupWindow; it wraps content that
     * is built only once.
     */
    private PopupWindow popupWindow;
    /**
     * Must be assigned before buildContentView runs, because every view and every dp conversion in
     * it uses this field.
     */
    private Context context;

    public SPGraphicAnnotPop(Context context) {
        this.context = context;
        // WRAP_CONTENT on both axes lets the window take its size from the content, whose dividers
        // are fixed at 400dp wide.
        popupWindow = new PopupWindow(buildContentView(), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Giving the window a background drawable, here a plain ColorDrawable, is what lets
        // outside touches dismiss it on older Android versions; without it setOutsideTouchable may
        // have no effect.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
    }

    private View buildContentView() {
        // All sizes are given in dp and turned into pixels once here, so the layout keeps the same
        // physical size on any screen density.
        int padding = SPLayoutUtil.dip2px(context,10.0F);
        int imgIconSize= SPLayoutUtil.dip2px(context,24.0F);
        int dividerWidth = SPLayoutUtil.dip2px(context,400.0F);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.BLUE);

        /*标注颜色*/
        {
            /*标题*/
            {
                RelativeLayout relativeLayout = new RelativeLayout(context);
                LinearLayout.LayoutParams linearLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.setMargins(padding,padding,padding,padding);
                relativeLayout.setLayoutParams(linearLayoutParams);

                TextView textView = new TextView(context);
                textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                textView.setText("Color");
                textView.setTextColor(Color.parseColor("#9a9a9a"));

                // A generated id is needed because RelativeLayout rules such as BELOW refer to a
                // sibling by id; a view with no id cannot be used as an anchor.
                int textViewID = SPLayoutUtil.generateViewId();
                textView.setId(textViewID);

                relativeLayout.addView(textView);

                //图标
                {
                    ImageButton imageButton = new ImageButton(context);
                    RelativeLayout.LayoutParams imageButtonLayoutParams=new RelativeLayout.LayoutParams(imgIconSize,imgIconSize);
                    // BELOW the title and then BELOW this button for the second one stacks the two
                    // swatches in a column rather than a row.
                    imageButtonLayoutParams.addRule(RelativeLayout.BELOW,textViewID);
                    imageButton.setLayoutParams(imageButtonLayoutParams);
                    imageButton.setImageDrawable(new ColorDrawable(Color.GREEN));

                    int imageButtonID = SPLayoutUtil.generateViewId();
                    imageButton.setId(imageButtonID);

                    relativeLayout.addView(imageButton);

                    ImageButton imageButton2 = new ImageButton(context);
                    RelativeLayout.LayoutParams imageButtonLayoutParams2=new RelativeLayout.LayoutParams(imgIconSize,imgIconSize);
                    imageButtonLayoutParams2.addRule(RelativeLayout.BELOW,imageButtonID);
                    imageButton2.setLayoutParams(imageButtonLayoutParams2);
                    imageButton2.setImageDrawable(new ColorDrawable(Color.GREEN));

                    relativeLayout.addView(imageButton2);
                }
                linearLayout.addView(relativeLayout);
            }
            /*分割线*/
            {
                View view=new View(context);
                // The divider is 1 pixel tall, not 1dp, so it stays a hairline on every density.
                LinearLayout.LayoutParams linearLayoutParams1=new LinearLayout.LayoutParams(dividerWidth, 1);
                view.setLayoutParams(linearLayoutParams1);
                view.setBackgroundColor(Color.parseColor("#D8D8D8"));

                linearLayout.addView(view);

            }
        }

        /*标注宽度*/
        {
            /*标题*/
            {
                RelativeLayout relativeLayout = new RelativeLayout(context);
                LinearLayout.LayoutParams linearLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.setMargins(padding,padding,padding,padding);
                relativeLayout.setLayoutParams(linearLayoutParams);

                TextView textView = new TextView(context);
                textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                textView.setText("Color");
                textView.setTextAppearance(context,android.R.attr.textAppearanceLarge);
                textView.setTextColor(Color.parseColor("#9a9a9a"));

                int textViewID = SPLayoutUtil.generateViewId();
                textView.setId(textViewID);

                TextView textView2 = new TextView(context);
                RelativeLayout.LayoutParams textVie2LayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The value label sits under the title at the left edge; the SeekBar is then put
                // below the title and to the right of this label, so both share one row.
                textVie2LayoutParams.addRule(RelativeLayout.BELOW,textViewID);
                textView2.setLayoutParams(textVie2LayoutParams);
                // The text is fixed; no listener links it to the SeekBar below, so moving the bar
                // leaves it unchanged.
                textView2.setText("5px");
                textView2.setTextAppearance(context,android.R.attr.textAppearanceSmall);
                textView2.setTextColor(Color.parseColor("#9a9a9a"));

                int textView2ID = SPLayoutUtil.generateViewId();
                textView2.setId(textView2ID);

                SeekBar seekBar=new SeekBar(context);
                RelativeLayout.LayoutParams seekBarLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                seekBarLayoutParams.addRule(RelativeLayout.BELOW,textViewID);
                seekBarLayoutParams.addRule(RelativeLayout.RIGHT_OF,textView2ID);
                seekBar.setLayoutParams(seekBarLayoutParams);
                // With max 20 and progress 2 the bar starts at a tenth of its range, so the
                // clipped blue layer shows about 10% of the track.
                seekBar.setMax(20);
                seekBar.setProgress(2);
                // These helpers take the context as an argument, but getSeekBarThumb also reads
                // the field for its inset, so the field must already be set.
                seekBar.setProgressDrawable(getSeekBarProgres(context));
                seekBar.setThumb(getSeekBarThumb(context));


                relativeLayout.addView(textView);
                relativeLayout.addView(textView2);
                relativeLayout.addView(seekBar);

                linearLayout.addView(relativeLayout);
            }
            /*分割线*/
            {
                View view=new View(context);
                LinearLayout.LayoutParams linearLayoutParams1=new LinearLayout.LayoutParams(dividerWidth, 1);
                view.setLayoutParams(linearLayoutParams1);
                view.setBackgroundColor(Color.parseColor("#D8D8D8"));

                linearLayout.addView(view);

            }
        }


        /*标注填充*/
        {
            /*标题*/
            {
                // Unlike the two sections above, this last one has no divider after it.
                RelativeLayout relativeLayout = new RelativeLayout(context);
                LinearLayout.LayoutParams linearLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.setMargins(padding,padding,padding,padding);
                relativeLayout.setLayoutParams(linearLayoutParams);

                TextView textView = new TextView(context);
                textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                textView.setText("Color");
                textView.setTextColor(Color.parseColor("#9a9a9a"));

                int textViewID = SPLayoutUtil.generateViewId();
                textView.setId(textViewID);

                relativeLayout.addView(textView);

                //图标
                {
                    ImageButton imageButton = new ImageButton(context);
                    RelativeLayout.LayoutParams imageButtonLayoutParams=new RelativeLayout.LayoutParams(imgIconSize,imgIconSize);
                    imageButtonLayoutParams.addRule(RelativeLayout.BELOW,textViewID);
                    imageButton.setLayoutParams(imageButtonLayoutParams);
                    imageButton.setImageDrawable(new ColorDrawable(Color.GREEN));

                    relativeLayout.addView(imageButton);
                }
                linearLayout.addView(relativeLayout);
            }

        }

        // The root is returned without a parent; the PopupWindow constructor receives it as its
        // content view.
        return linearLayout;
    }

    /**
     * Returns the same window on each call, so showing or dismissing it from outside affects the
     * one instance built in the constructor.
     */
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Returns a two-layer track drawable: a grey full-length line below and a blue line clipped to
     * the current progress above.
     */
    public LayerDrawable getSeekBarProgres(Context context){
        GradientDrawable progressGy1 = new GradientDrawable();
        progressGy1.setShape(GradientDrawable.LINE);
        // GradientDrawable.LINE draws a horizontal line across the middle of its bounds, and the
        // stroke width sets how thick it is, here 3dp.
        int SeekBarProgressGrageHeither = SPLayoutUtil.dip2px(context,3.0F);
        progressGy1.setStroke(SeekBarProgressGrageHeither, Color.parseColor("#c9c9c9"));

        GradientDrawable progressGy2 = new GradientDrawable();
        progressGy2.setShape(GradientDrawable.LINE);
        progressGy2.setStroke(SeekBarProgressGrageHeither, Color.parseColor("#179cd8"));

        // ClipDrawable shows only a share of its child set by its level (0 to 10000), growing from
        // the left; at progress 2 of 20 the level is 1000 and one tenth is shown.
        ClipDrawable progressDrawable = new ClipDrawable(progressGy2, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable progressLD = new LayerDrawable(new Drawable[]{progressGy1, progressDrawable});
        // SeekBar finds its layers by these ids: it sets the level of the android.R.id.progress
        // layer as the progress changes and leaves the background layer whole.
        progressLD.setId(0, android.R.id.background);
        progressLD.setId(1, android.R.id.progress);

        return progressLD;
    }

    /**
     * Builds the thumb from two 18dp ovals, a darker one below and a lighter one on top.
     */
    public LayerDrawable getSeekBarThumb(Context context){
        GradientDrawable seekbarThumbNormal = new GradientDrawable();
        seekbarThumbNormal.setShape(GradientDrawable.OVAL);
        seekbarThumbNormal.setColor(Color.parseColor("#cecece"));
        int SeekBarThumbNormalHeight = SPLayoutUtil.dip2px(context,18.0F);
        seekbarThumbNormal.setSize(SeekBarThumbNormalHeight, SeekBarThumbNormalHeight);

        GradientDrawable pressedRect = new GradientDrawable();
        pressedRect.setShape(GradientDrawable.OVAL);
        pressedRect.setColor(Color.parseColor("#f1f1f1"));
        pressedRect.setSize(SeekBarThumbNormalHeight, SeekBarThumbNormalHeight);

        // Later layers draw over earlier ones, so the lighter oval covers the darker one wherever
        // the two overlap.
        LayerDrawable thumbLD = new LayerDrawable(new Drawable[]{seekbarThumbNormal, pressedRect});
        // Insetting only the bottom of the top layer by 2dp makes it shorter, so a 2dp edge of the
        // darker oval stays visible below it.
        thumbLD.setLayerInset(1, 0, 0, 0,SPLayoutUtil.dip2px(this.context,2.0F));
        return thumbLD;
    }
}
