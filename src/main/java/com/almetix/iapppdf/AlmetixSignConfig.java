/*
 * Keeps three pen settings (width, colour and type) in one private preferences file, under keys
 * chosen by the caller, and edits them through a popup built entirely in code. The getters read a
 * stored value or a default. showSettingWindow reads them once to preselect its controls, and each
 * later control change goes through a save method. That method commits the new value and, only
 * when the target view is an AlmeTixView, applies it to that view straight away; any other view
 * still gets the stored value but no live update. Only one window is tracked, and opening a new
 * one dismisses the old.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almetix.kinggridsign.AlmeTixView;

/**
 * Pen settings of a handwriting view: the values live in the "pen_info" preferences under the
 * keys the view names, and showSettingWindow opens a window that changes them (colour, width,
 * pen type) and applies each change to the view at once.
 */
public class AlmetixSignConfig {

    /**
     * Public so other classes can open the same preferences file; all three keys live in it.
     */
    public static final String PREFS_NAME = "pen_info";
    /** Width used while nothing is stored, the same default PDFHandWriteView reads. */
    private static final float DEFAULT_PEN_SIZE = 10f;
    /**
     * Top of the width bar; the bar runs from 0 up to this value, and a 0 is stored as 1.
     */
    private static final int MAX_PEN_SIZE = 50;

    /**
     * Swatch colours, matched index for index with COLOR_NAMES; the stored colour is the int
     * itself, not its index.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.BLUE, Color.GREEN};
    private static final String[] COLOR_NAMES = {"黑", "红", "蓝", "绿"};
    /**
     * Pen type labels; a type is stored as its index here, 0 to 3.
     */
    private static final String[] TYPE_NAMES = {"圆珠笔", "毛笔", "铅笔", "水彩笔"};

    private final Context context;
    private final View view;
    private final String sizeKey;
    private final String colorKey;
    private final String typeKey;
    /**
     * Fallback popup size, used for each dimension that showSettingWindow receives as 0.
     */
    private final int width;
    private final int height;
    /**
     * The last popup opened, kept so that a repeat call can close it first.
     */
    private PopupWindow window;

    public AlmetixSignConfig(Context context, View view, String sizeKey, String colorKey, String typeKey,
                             int width, int height) {
        this.context = context;
        this.view = view;
        this.sizeKey = sizeKey;
        this.colorKey = colorKey;
        this.typeKey = typeKey;
        this.width = width;
        this.height = height;
    }

    /**
     * Looked up on each call rather than held; every read and write goes through the same file in
     * MODE_PRIVATE.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads whatever key is passed, not only sizeKey, and gives 10 when nothing is stored.
     */
    public float getPenMaxSizeFromXML(String key) {
        return prefs().getFloat(key, DEFAULT_PEN_SIZE);
    }

    /**
     * Black when unset, which is also the first swatch, so a fresh install opens with black
     * checked.
     */
    public int getPenColorFromXML(String key) {
        return prefs().getInt(key, Color.BLACK);
    }

    /**
     * 0 when unset, which is the first type label.
     */
    public int getPenTypeFromXML(String key) {
        return prefs().getInt(key, 0);
    }

    /**
     * Opens the settings window in the middle of the view, sized w x h (the view's own sizes when
     * either is 0).
     */
    public void showSettingWindow(int w, int h) {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        // Layout is built in code as a vertical stack: colour label, colour group, width label,
        // bar, type label, type group.
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // 12 dp in pixels: at density 2.0 the padding is 24 px on each side.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);

        TextView colorLabel = new TextView(context);
        colorLabel.setText("颜色");
        content.addView(colorLabel);
        RadioGroup colors = new RadioGroup(context);
        colors.setOrientation(RadioGroup.HORIZONTAL);
        int color = getPenColorFromXML(colorKey);
        for (int i = 0; i < COLORS.length; i++) {
            RadioButton b = new RadioButton(context);
            // RadioGroup tracks its checked child by id and the listener looks the button up with
            // findViewById, so each button needs a unique generated id.
            b.setId(View.generateViewId());
            b.setText(COLOR_NAMES[i]);
            b.setTextColor(COLORS[i]);
            // The tag carries the colour that the listener will save.
            b.setTag(COLORS[i]);
            colors.addView(b);
            // This is an exact int match, so a stored colour that is not in COLORS leaves no
            // button checked; the value stays stored until the user picks one.
            if (COLORS[i] == color) {
                // Checked before the listener is attached, so preselecting does not write back to
                // preferences.
                b.setChecked(true);
            }
        }
        colors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id that matches no child, as when the check is cleared, finds nothing
                // and saves nothing.
                View b = group.findViewById(checkedId);
                if (b != null) {
                    savePenColor((Integer) b.getTag());
                }
            }
        });
        content.addView(colors);

        final TextView sizeLabel = new TextView(context);
        float size = getPenMaxSizeFromXML(sizeKey);
        // The stored float is cut to an int for display, so 10.7 shows as 10.
        sizeLabel.setText("粗细:" + (int) size);
        content.addView(sizeLabel);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(MAX_PEN_SIZE);
        // Set before the listener is attached, so opening the window does not save; the fractional
        // part of a stored width is dropped from the bar.
        seekBar.setProgress((int) size);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // A width under 1 would draw nothing, so the bar stops at 1.
                int value = Math.max(progress, 1);
                sizeLabel.setText("粗细:" + value);
                // Each progress change commits at once, not only when the drag ends; the start and
                // stop callbacks do nothing.
                savePenSize(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        content.addView(seekBar);

        TextView typeLabel = new TextView(context);
        typeLabel.setText("笔型");
        content.addView(typeLabel);
        RadioGroup types = new RadioGroup(context);
        types.setOrientation(RadioGroup.HORIZONTAL);
        int type = getPenTypeFromXML(typeKey);
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            RadioButton b = new RadioButton(context);
            b.setId(View.generateViewId());
            b.setText(TYPE_NAMES[i]);
            // The tag is the index, which is what gets stored and passed to setPenType.
            b.setTag(i);
            types.addView(b);
            // A stored type outside 0 to 3 leaves every button unchecked.
            if (i == type) {
                b.setChecked(true);
            }
        }
        types.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View b = group.findViewById(checkedId);
                if (b != null) {
                    savePenType((Integer) b.getTag());
                }
            }
        });
        content.addView(types);

        // A 0 argument falls back to the size given to the constructor, per dimension:
        // showSettingWindow(0, 400) gives the constructor width by 400. The true flag makes the
        // popup focusable.
        window = new PopupWindow(content, w != 0 ? w : width, h != 0 ? h : height, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        // Centred in the window that holds view, with no offset.
        window.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void savePenColor(int color) {
        // commit writes before returning, so the value is saved before the view changes; the
        // preference is saved whatever kind of view this is.
        prefs().edit().putInt(colorKey, color).commit();
        if (view instanceof AlmeTixView) {
            ((AlmeTixView) view).setPenColor(color);
        }
    }

    /**
     * Takes the bar's int as a float, the type that both the preferences and the view use.
     */
    private void savePenSize(float size) {
        prefs().edit().putFloat(sizeKey, size).commit();
        if (view instanceof AlmeTixView) {
            ((AlmeTixView) view).setPenSize(size);
        }
    }

    private void savePenType(int type) {
        prefs().edit().putInt(typeKey, type).commit();
        if (view instanceof AlmeTixView) {
            ((AlmeTixView) view).setPenType(type);
        }
    }
}
