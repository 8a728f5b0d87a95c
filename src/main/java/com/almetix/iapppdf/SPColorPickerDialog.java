/*
 * Builds its content in onCreate from a four-column GridLayout of plain Views, each filled with
 * one of twelve fixed colours by a GradientDrawable. The colour given to the constructor only
 * decides which swatch gets the thick frame. Every swatch's click handler captures its own colour,
 * passes it to the listener if there is one, and then closes the dialog.
 */
package com.almetix.iapppdf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

/**
 * Colour chooser for pen and font colours: a grid of colour swatches with the current colour
 * outlined. Tapping a swatch reports its colour to the listener and closes the dialog.
 */
public class SPColorPickerDialog extends Dialog {

    /**
     * Receives the chosen colour as an ARGB int. It is called at most once per dialog, because the
     * dialog closes on the first pick.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Twelve colours fill three rows of four.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
            Color.RED, Color.rgb(255, 128, 0), Color.YELLOW, Color.GREEN,
            Color.rgb(0, 128, 0), Color.CYAN, Color.BLUE, Color.MAGENTA
    };

    private final OnColorChangedListener listener;
    /**
     * Compared with == against each swatch, alpha included, so a colour that is not in the list
     * frames no swatch.
     */
    private final int initColor;

    public SPColorPickerDialog(Context context, int initColor, OnColorChangedListener listener) {
        super(context);
        this.initColor = initColor;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(SPStringConstant.COLOR);
        Context context = getContext();
        int size = SPLayoutUtil.dip2px(context, 40);
        // The gap between swatches; half of it is also the width of the frame round the current
        // colour.
        int margin = SPLayoutUtil.dip2px(context, 6);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin, margin, margin, margin);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        // Declared final so that each click handler keeps its own colour.
        for (final int color : COLORS) {
            View swatch = new View(context);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(color);
            // The current colour gets a thick frame so the user sees what is chosen now.
            bg.setStroke(color == initColor ? margin / 2 : 1, Color.parseColor("#787878"));
            swatch.setBackgroundDrawable(bg);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(lp);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener is allowed, and the dialog still closes.
                    if (listener != null) {
                        listener.colorChanged(color);
                    }
                    dismiss();
                }
            });
            grid.addView(swatch);
        }
        root.addView(grid);
        setContentView(root);
    }
}
