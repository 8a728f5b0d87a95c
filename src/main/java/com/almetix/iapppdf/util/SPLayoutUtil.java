/*
 * Builds the drawables and bitmaps used for backgrounds, button states and file icons. It also
 * converts between dp and px and hands out view IDs. Sizes given in dp go through dip2px, so
 * shapes scale with screen density. Selector builders register state-specific entries before an
 * empty-state catch-all, because StateListDrawable uses the first entry whose states match. Image
 * helpers read from the app's assets and return null when an asset can't be opened, so callers
 * must handle a missing image. The only mutable shared state is the atomic ID counter, so
 * generateViewId can be called from several threads.
 */
package com.almetix.iapppdf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class SPLayoutUtil {
    /**
     * Next ID to hand out; it starts at 1, and generateViewId keeps it within 1..0x00ffffff by
     * wrapping.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);
    private static final String logTag = "SPLayoutUtil";

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     *
     * @param context
     * @param dipValue
     * @return
     */
    public static int dip2px(Context context, float dipValue) {
        // The density factor is the px-per-dp ratio of the current display; for example, 2.0 turns
        // 24dp into 48px.
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input; for
        // example, 5dp at density 1.5 gives 7.5+0.5=8.0, so 8px.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 将px值转换为dip或dp值，保证尺寸大小不变
     *
     * @param context
     * @param pxValue
     * @return
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse; for example, 100px at density 1.5 gives 66.67+0.5, which
        // truncates to 67dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 获取最具有唯一性的Id值
     * @return
     */
    public static int generateViewId() {
        // The loop reads the counter, computes its successor and commits only through
        // compareAndSet. If another thread changed the counter in between, the CAS fails and the
        // loop retries, so two callers never receive the same value in one cycle.
        while (true) {
            int result = viewIdCounter.get();
            int newValue = result + 1;
            // Wraps to 1 past 0x00ffffff so returned IDs are never zero or negative; for example,
            // when the counter holds 0x00ffffff, that value is returned and the counter resets to
            // 1.
            if (newValue > 0x00ffffff) {
                newValue = 1;
            }
            if (viewIdCounter.compareAndSet(result, newValue)) {
                // Returns the value that was read, not the new one, so the first call yields 1.
                return result;
            }
        }
    }

    public static GradientDrawable getSeekBarProgress(Context context) {
        GradientDrawable myGrad = new GradientDrawable();
        // A LINE shape draws only its stroke, so the 1dp black stroke is the entire visible track.
        myGrad.setShape(GradientDrawable.LINE);
        myGrad.setStroke(SPLayoutUtil.dip2px(context, 1), Color.BLACK);
        return myGrad;
    }

    public static GradientDrawable getSeekBarThumb(Context context) {
        int circleSize = SPLayoutUtil.dip2px(context, 24);
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setShape(GradientDrawable.OVAL);
        myGrad.setColor(Color.parseColor("#2572AC"));
        // The 24dp size becomes the thumb's intrinsic width and height, which makes the oval a
        // circle.
        myGrad.setSize(circleSize, circleSize);
        return myGrad;
    }

    public static StateListDrawable getRoundBtnSelector(Context context) {
        // One radius, rounded to whole pixels by dip2px, is shared by both state drawables so the
        // corners don't change on press.
        float cornerRadius = dip2px(context, 5);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setColor(Color.parseColor("#BCBCBC"));
        normalDrawable.setCornerRadius(cornerRadius);

        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setShape(GradientDrawable.RECTANGLE);
        selectedDrawable.setColor(Color.parseColor("#F0F0F0"));
        selectedDrawable.setCornerRadius(cornerRadius);

        // The empty state set on the second entry matches every state; registering it first would
        // mean the pressed entry is never reached.
        StateListDrawable sd = new StateListDrawable();
        //注意该两行的先后顺序
        sd.addState(new int[]{
                android.R.attr.state_pressed,
        }, selectedDrawable);

        sd.addState(new int[]{},
                normalDrawable);
        return sd;
    }

    /**
     * flag decides whether both state drawables get the 5dp corner radius; with false, both keep
     * square corners.
     */
    public static StateListDrawable getBlueRectBtnBackground(Context context, boolean flag) {
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setShape(GradientDrawable.RECTANGLE);
        myGrad.setColor(Color.parseColor("#3F51B5"));
        int cornerRadius = dip2px(context, 5);
        if (flag) {
            myGrad.setCornerRadius(cornerRadius);
        }
        GradientDrawable myGradSelected = new GradientDrawable();
        myGradSelected.setShape(GradientDrawable.RECTANGLE);
        myGradSelected.setColor(Color.parseColor("#303F9F"));
        if (flag) {
            myGradSelected.setCornerRadius(cornerRadius);
        }

        // Pressed entry first, catch-all second, for the same first-match reason as in
        // getRoundBtnSelector.
        StateListDrawable sd = new StateListDrawable();
        //注意该两行的先后顺序
        sd.addState(new int[]{
                android.R.attr.state_pressed,
        }, myGradSelected);

        sd.addState(new int[]{},
                myGrad);
        return sd;
    }

    /**
     * Same structure as getBlueRectBtnBackground with its own colours; hasRoundBorder toggles the
     * 5dp corners on both states together.
     */
    public static StateListDrawable getRedRectBtnBackground(Context context, boolean hasRoundBorder) {
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setShape(GradientDrawable.RECTANGLE);
        myGrad.setColor(Color.parseColor("#FF4081"));
        int cornerRadius = dip2px(context, 5);
        if (hasRoundBorder) {
            myGrad.setCornerRadius(cornerRadius);
        }
        GradientDrawable myGradSelected = new GradientDrawable();
        myGradSelected.setShape(GradientDrawable.RECTANGLE);
        myGradSelected.setColor(Color.parseColor("#972149"));
        if (hasRoundBorder) {
            myGradSelected.setCornerRadius(cornerRadius);
        }


        StateListDrawable sd = new StateListDrawable();
        //注意该两行的先后顺序
        sd.addState(new int[]{
                android.R.attr.state_pressed,
        }, myGradSelected);

        sd.addState(new int[]{},
                myGrad);
        return sd;
    }

    public static GradientDrawable getListBoxBG(Context context) {
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setShape(GradientDrawable.RECTANGLE);
        myGrad.setColor(Color.parseColor("#FEFEFE"));
        myGrad.setStroke(SPLayoutUtil.dip2px(context, 1), Color.parseColor("#808080"));
        return myGrad;
    }

    /**
     * Identical to getListBoxBG apart from the 2dp stroke instead of 1dp.
     */
    public static GradientDrawable getTextAnnotBG(Context context) {
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setShape(GradientDrawable.RECTANGLE);
        myGrad.setColor(Color.parseColor("#FEFEFE"));
        myGrad.setStroke(SPLayoutUtil.dip2px(context, 2), Color.parseColor("#808080"));
        return myGrad;
    }

    public static GradientDrawable getTextViewBG(Context context) {
        GradientDrawable myGrad = new GradientDrawable();
        myGrad.setShape(GradientDrawable.RECTANGLE);
        myGrad.setColor(Color.parseColor("#000000"));
        myGrad.setStroke(SPLayoutUtil.dip2px(context, 1), Color.parseColor("#D8D8D8"));
        return myGrad;
    }

    /**
     * The two states differ only in border colour; radius and stroke width are computed once and
     * shared.
     */
    public static StateListDrawable getEditTextBg(Context mContext) {
        int cornerRadius = SPLayoutUtil.dip2px(mContext, 3);
        int borderWidth = SPLayoutUtil.dip2px(mContext, 1);


        GradientDrawable myGradNormal = new GradientDrawable();
        myGradNormal.setColor(Color.parseColor("#FFFFFF"));
        myGradNormal.setCornerRadius(cornerRadius);
        myGradNormal.setStroke(borderWidth, Color.parseColor("#BDC7D8"));

        GradientDrawable myGradFocus = new GradientDrawable();
        myGradFocus.setColor(Color.parseColor("#FFFFFF"));
        myGradFocus.setCornerRadius(cornerRadius);
        myGradFocus.setStroke(borderWidth, Color.parseColor("#728EA3"));

        // state_window_focused matches while the containing window has input focus, not only when
        // this view does, so the focus border follows the window's focus.
        StateListDrawable sd = new StateListDrawable();
        //注意该两行的先后顺序
        sd.addState(new int[]{
                android.R.attr.state_window_focused,
        }, myGradFocus);

        sd.addState(new int[]{},
                myGradNormal);
        return sd;
    }


    /**
     * Pressed and selected share one drawable, so a selected item keeps the pressed shade after
     * release; any other state falls through to the normal colour.
     */
    public static StateListDrawable getFileItemSelector() {
        ColorDrawable fileItemPressDrawable = new ColorDrawable(Color.parseColor("#E8E8E8"));

        ColorDrawable fileItemNormalDrawable = new ColorDrawable(Color.parseColor("#F5F5F5"));

        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{
                android.R.attr.state_pressed,
        }, fileItemPressDrawable);
        sd.addState(new int[]{
                android.R.attr.state_selected,
        }, fileItemPressDrawable);
        sd.addState(new int[]{}, fileItemNormalDrawable);

        return sd;
    }

    public static StateListDrawable getFileEditorSelector(Context mContext) {
        // Both images are loaded as <name>.png from assets through getBitmapDrawable.
        BitmapDrawable fileEditorSelectedDrawable = SPLayoutUtil.getBitmapDrawable(mContext, "ic_edit_selected");
        BitmapDrawable fileEditorNormalDrawable = SPLayoutUtil.getBitmapDrawable(mContext, "ic_edit_normal");

        //为FileEditorBtn创建背景
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{
                android.R.attr.state_pressed,
        }, fileEditorSelectedDrawable);
        sd.addState(new int[]{
                android.R.attr.state_selected,
        }, fileEditorSelectedDrawable);
        sd.addState(new int[]{}, fileEditorNormalDrawable);

        return sd;
    }

    public static StateListDrawable getBackBtnBg(Context mContext) {
        BitmapDrawable fileEditorSelectedDrawable = SPLayoutUtil.getBitmapDrawable(mContext, "ic_back_arrow_selected");
        BitmapDrawable fileEditorNormalDrawable = SPLayoutUtil.getBitmapDrawable(mContext, "ic_back_arrow_normal");

        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{
                android.R.attr.state_pressed,
        }, fileEditorSelectedDrawable);
        // Focus maps to the normal image, the same as the default, so only pressing swaps the
        // arrow.
        sd.addState(new int[]{
                android.R.attr.state_focused,
        }, fileEditorNormalDrawable);
        sd.addState(new int[]{}, fileEditorNormalDrawable);

        return sd;
    }


    /***
     * 设置透明背景色
     */
    public static StateListDrawable getImgBtnSelector() {
        // The default state paints nothing, so the button shows a background only while pressed or
        // focused.
        ColorDrawable annotTextNormalDrawable = new ColorDrawable(Color.parseColor("#00000000"));

        ColorDrawable annotTextSelectedDrawable = new ColorDrawable(Color.parseColor("#FFD8D8D8"));

        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{
                android.R.attr.state_pressed,
        }, annotTextSelectedDrawable);
        sd.addState(new int[]{
                android.R.attr.state_focused,
        }, annotTextSelectedDrawable);
        sd.addState(new int[]{}, annotTextNormalDrawable);

        return sd;
    }


    /**
     * Image names are passed without extension, because getBitmapDrawable appends .png.
     */
    public static StateListDrawable getAnnotShapeBtnBg(Context mContext, String selectedImgName, String normalImgName) {
        BitmapDrawable annotShapeNormalDrawable = SPLayoutUtil.getBitmapDrawable(mContext, normalImgName);
        BitmapDrawable annotShapeSelectedDrawable = SPLayoutUtil.getBitmapDrawable(mContext, selectedImgName);

        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{
                android.R.attr.state_pressed,
        }, annotShapeSelectedDrawable);
        // As in getBackBtnBg, focus shows the normal image; only a press switches to
        // selectedImgName.
        sd.addState(new int[]{
                android.R.attr.state_focused,
        }, annotShapeNormalDrawable);
        sd.addState(new int[]{}, annotShapeNormalDrawable);

        return sd;
    }

    /**
     * Unlike getBitmap, imgName is used as the full asset path, so it must include its extension.
     */
    public static Bitmap getBitmapByStream(Context context, String imgName) {
        Log.i(logTag, "====getBitmapByStream called.");
        Bitmap bitmap = null;
        InputStream inputStream;
        try {
            inputStream = context.getResources().getAssets().open(imgName);
            if (inputStream != null) {
                // available() only estimates the readable byte count; it is logged for diagnostics
                // and does not affect decoding.
                Log.i(logTag, "====getBitmapByStream inputstream size:" + inputStream.available());
            } else {
                Log.i(logTag, "====getBitmapByStream inputstream null");
            }
            // decodeStream returns null for data it cannot decode, so a null bitmap can come back
            // without any exception.
            bitmap = BitmapFactory.decodeStream(inputStream);
            Log.i(logTag, "====getBitmapByStream decodeStreamToBitmap");
            inputStream.close();
        } catch (IOException e) {
            // A failed open or close is logged and swallowed, and the method returns whatever
            // bitmap was set, null if opening failed.
            Log.i(logTag, "====getBitmapByStream IOException");
            e.printStackTrace();
        }
        return bitmap;
    }

    public static BitmapDrawable getBitmapDrawable(Context context, String imageNameNoExt) {
        BitmapDrawable imageDrawable = null;
        try {
            // The .png extension is appended here, so callers pass bare names such as
            // "ic_edit_normal".
            String imageFullName = imageNameNoExt + ".png";
            InputStream assetsImage = context.getAssets().open(imageFullName);
            Bitmap bitmap = BitmapFactory.decodeStream(assetsImage);
            // Passing Resources lets the drawable use the display density for its intrinsic size.
            imageDrawable = new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            // Any exception, not only IOException, is caught, leaving the result null.
            e.printStackTrace();
        }
        return imageDrawable;
    }

    public static Bitmap getBitmap(Context context, String imageNameNoExt) {
        Bitmap bitmap = null;
        try {
            String imageFullName = imageNameNoExt + ".png";
            InputStream assetsImage = context.getAssets().open(imageFullName);
            // Only IOException is caught here, unlike getBitmapDrawable; an undecodable image
            // still returns null through decodeStream.
            bitmap = BitmapFactory.decodeStream(assetsImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /***
     * 根据Icon类型获取文件图标
     *
     * @param iconType
     * @return
     */
    public static BitmapDrawable getFileIconDrawable(Context context, int iconType) {
        BitmapDrawable iconBitmapDrawable = null;
        String iconImgNameNoExt = "";
        // Maps iconType 0 to 12 to an asset name; for example, 9 selects ic_file_pdf. Other values
        // match no case and keep the initial name.
        switch (iconType) {
            case 0:
                iconImgNameNoExt = "ic_folder";
                break;
            case 1:
                iconImgNameNoExt = "ic_folder_picture";
                break;
            case 2:
                iconImgNameNoExt = "ic_folder_video";
                break;
            case 3:
                iconImgNameNoExt = "ic_folder_music";
                break;
            case 4:
                iconImgNameNoExt = "ic_file_text";
                break;
            case 5:
                iconImgNameNoExt = "ic_file_doc";
                break;
            case 6:
                iconImgNameNoExt = "ic_file_ppt";
                break;
            case 7:
                iconImgNameNoExt = "ic_file_xls";
                break;

            case 8:
                iconImgNameNoExt = "ic_file_music";
                break;
            case 9:
                iconImgNameNoExt = "ic_file_pdf";
                break;
            case 10:
                iconImgNameNoExt = "ic_file_html";
                break;
            case 11:
                iconImgNameNoExt = "ic_file_movie";
                break;
            case 12:
                iconImgNameNoExt = "ic_file_unknown";
                break;
        }
        // Loading mirrors getBitmapDrawable: any failure is printed and the method returns null.
        try {
            String iconImgFullName = iconImgNameNoExt + ".png";
            InputStream assetsImage = context.getAssets().open(iconImgFullName);
            Bitmap bitmap = BitmapFactory.decodeStream(assetsImage);
            iconBitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconBitmapDrawable;
    }
}
