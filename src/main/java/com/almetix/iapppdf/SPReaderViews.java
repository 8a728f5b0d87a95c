/*
 * A ViewGroup with one child, rootLayout, sized to fill it; the SPView showing the document sits
 * at the bottom of rootLayout and every overlay is added above it. Callers set the document type,
 * the document and any listeners, then call showDocument, which builds a fresh SPView from them.
 * Touches pass through dispatchTouchEvent. A held annotation drag takes all of them; otherwise,
 * for a PDF with no panel attached, a gesture detector turns taps and long presses into
 * onDocumentTap and onDocumentLongPress. Only one panel is open at a time, through showPanel and
 * closePanel, and every edit of a page ends in refreshAnnotPage.
 */
package com.almetix.iapppdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.annotation.SPAnnotationsView;
import com.almetix.iapppdf.annotation.SPInkView;
import com.almetix.iapppdf.combobox.SPFieldListBoxView;
import com.almetix.iapppdf.edittext.SPFieldFromEditView;
import com.almetix.iapppdf.listener.OnHandwritingSavedListener;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdDocument;

import java.util.Locale;

/**
 * PDF/OFD 阅读视图的宿主：rootLayout 里放打开文档的 SPView（pdfView），
 * 手写、定位、区域等覆盖层都加在它上面。
 */
public class SPReaderViews extends ViewGroup {

    protected Context mContext;
    protected RelativeLayout rootLayout;
    protected SPView pdfView;
    protected SPDocument pdfDoc;
    protected KgOfdDocument ofdDoc;
    /**
     * Chooses which stored document showDocument opens; PDF unless setDocType says otherwise.
     */
    protected SPView.DocType mDocType = SPView.DocType.PDF;
    /**
     * Passed to the SPView each time showDocument runs.
     */
    protected SPView.ReadMode readMode = SPView.ReadMode.SERIAL;
    // 没有授权码时只读；IAppPDFView 打开 PDF 时按授权码设置
    protected boolean isReadOnly = true;

    // 批注用户名，手写视图也读取
    public static String mUserName;
    /**
     * Set as the unique name of every stamp and sound note placed here.
     */
    protected String mUniqueName;
    /**
     * Handed to the SPView only when it is non-null at showDocument time.
     */
    protected String timeLine;
    protected String customType;

    protected PennableLayout mPennableLayout;
    protected OnHandwritingSavedListener mOnHandwritingSavedListener;
    protected float lastSizeScale;
    /**
     * When true, signature stamps are drawn with the Multiply blend mode.
     */
    protected boolean isMultiplyBlendMode = true;
    /**
     * Armed flags: the next tap on a page consumes one of them to place a text note or a sound
     * note.
     */
    protected boolean isAnnotation;
    protected boolean isSound;
    protected boolean isFirstTime;
    protected boolean isHideAnnotToast;
    protected boolean isHideLongPressRect;
    /**
     * When true, a long press on an annotation holds it for dragging instead of opening its menu.
     */
    protected boolean isCanMoveAnnot;

    // pdfView 创建前设置的监听，创建时交给它
    protected OnPageChangeListener onPageChangeListener;
    protected OnPageLoadFinishListener onPageLoadFinishListener;
    protected OnSingleViewSaveListener onSingleViewSaveListener;
    protected OnViewMovedListener onViewMovedListener;

    /**
     * rootLayout is the only direct child, and onMeasure and onLayout give it this view's full
     * size.
     */
    public SPReaderViews(Context context) {
        super(context);
        mContext = context;
        rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(rootLayout);
    }

    /**
     * Stores a PDF document only; nothing shows until showDocument.
     */
    public SPReaderViews(Context context, SPDocument document) {
        this(context);
        setDocType(SPView.DocType.PDF);
        setDocument(document);
    }

    public void setDocType(SPView.DocType docType) {
        mDocType = docType;
    }

    public void setDocument(SPDocument document) {
        pdfDoc = document;
    }

    public void setDocument(KgOfdDocument document) {
        ofdDoc = document;
    }

    /**
     * 为当前文档新建 SPView 并放到 rootLayout 最底层，替换之前的 SPView。
     */
    public void showDocument() {
        // The old SPView is removed so that rootLayout never holds two.
        if (pdfView != null) {
            rootLayout.removeView(pdfView);
        }
        if (mDocType == SPView.DocType.OFD) {
            // mUserName is read now, so changing it later does not reach this SPView.
            pdfView = new SPView(mContext, ofdDoc, mUserName);
        } else {
            pdfView = new SPView(mContext, pdfDoc, mUserName);
        }
        // Listeners set before any SPView existed are handed over here, and again to every later
        // SPView.
        if (onPageChangeListener != null) {
            pdfView.setOnPageChangeListener(onPageChangeListener);
        }
        if (onPageLoadFinishListener != null) {
            pdfView.setOnPageLoadFinishListener(onPageLoadFinishListener);
        }
        if (onSingleViewSaveListener != null) {
            pdfView.setOnSingleViewSaveListener(onSingleViewSaveListener);
        }
        if (onViewMovedListener != null) {
            pdfView.setOnViewMovedListener(onViewMovedListener);
        }
        if (timeLine != null) {
            pdfView.setTimeLine(timeLine);
        }
        // The document is opened before the view is attached. The view goes in at index 0, so it
        // stays under any overlay already present.
        pdfView.showDocument(readMode, mDocType);
        rootLayout.addView(pdfView, 0, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        // Kept for later SPViews and passed to the current one at once.
        this.onPageChangeListener = onPageChangeListener;
        if (pdfView != null) {
            pdfView.setOnPageChangeListener(onPageChangeListener);
        }
    }

    /**
     * 退出当前的操作模式：移除 pdfView 上的覆盖层（手写、定位、区域、电磁笔画板等），
     * 结束文字/语音批注和手写状态。
     */
    public void onBackPressed() {
        // closePanel runs first, so the panel field is cleared and any recording is stopped before
        // the sweep removes the same view.
        closePanel();
        // Walks backwards so that a removal does not shift the children still to be visited; only
        // the SPView stays.
        for (int i = rootLayout.getChildCount() - 1; i >= 0; i--) {
            View child = rootLayout.getChildAt(i);
            if (child != pdfView) {
                rootLayout.removeView(child);
            }
        }
        mPennableLayout = null;
        isAnnotation = false;
        isSound = false;
        // Null before the first showDocument.
        if (pdfView != null) {
            pdfView.setHandwritingStatus(false);
        }
    }

    /**
     * 签名面板（SPSignDocViews）确定后的回调：关闭面板，把签名的矢量数据（SignResult，
     * 大小 FormWidth x FormHeight）作为图章注释放到当前页可见部分的中间。
     */
    public void onExecuteSignResult(int requestCode, int resultCode, Intent data) {
        // The panel is cleared even when the result is empty; requestCode and resultCode are not
        // looked at.
        onBackPressed();
        String signResult = data == null ? null : data.getStringExtra("SignResult");
        // Nothing is placed while read-only, without a result, before showDocument, or for OFD.
        if (isReadOnly || TextUtils.isEmpty(signResult) || pdfView == null || mDocType != SPView.DocType.PDF) {
            return;
        }
        float width = data.getFloatExtra("FormWidth", 0);
        float height = data.getFloatExtra("FormHeight", 0);
        int pageIndex = pdfView.getCurrentPage();
        // The current page's bounds in view coordinates, clipped to this view; a page with no
        // visible part gets no stamp.
        RectF page = new RectF(pdfView.getPageViewBounds(pageIndex));
        if (!page.intersect(0, 0, getWidth(), getHeight())) {
            return;
        }
        // The box is centred on the visible part of the page. A centre of (500, 800) with a 200 by
        // 100 form gives start (400, 850), the lower-left corner on screen, and stop (600, 750),
        // the upper-right.
        PointF start = new PointF(page.centerX() - width / 2, page.centerY() + height / 2);
        PointF stop = new PointF(page.centerX() + width / 2, page.centerY() - height / 2);
        // Both corners are converted in place into page units before they go into the rect.
        pdfView.coordinateViewToUser(pageIndex, start);
        pdfView.coordinateViewToUser(pageIndex, stop);
        SPAnnotation annot = pdfDoc.getPages().getPage(pageIndex).addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
        if (isMultiplyBlendMode) {
            annot.setBlendMode("Multiply");
        }
        annot.setTitle(mUserName);
        annot.setUniqueName(mUniqueName);
        annot.setRect(new float[]{start.x, start.y, stop.x, stop.y});
        // The pad's ink is in view pixels (width x height): scaled onto the box in page units.
        String scale = String.format(Locale.US, "q %.4f 0 0 %.4f 0 0 cm\n", (stop.x - start.x) / width,
                (stop.y - start.y) / height);
        // q and Q wrap the ink so that the scale applies to it alone. Locale.US keeps a dot as the
        // decimal separator on every device. For example, a form 200 pixels wide on a box 100
        // units wide gives an x scale of 0.5000.
        annot.setVertorData(start.x, start.y, stop.x, stop.y, scale + signResult + "\nQ");
        pdfDoc.refreshPage(pageIndex, false);
        // The document page is refreshed first, and then the view redraws it.
        pdfView.refresh(pageIndex);
    }

    // ---- The SDK's panels on the document, and the touches that open them. Editing panels are
    // refused while the document is read-only (no copyright key); search, bookmarks, signature
    // verification and sound playback only read.

    private GestureDetector gestureDetector;
    /**
     * The annotation held by a long press while setCanMoveAnnot is on, until the finger lifts.
     */
    private SPAnnotation moving;
    /**
     * Where the long press happened, in this view's coordinates; the drop measures the drag from
     * here.
     */
    private PointF movingFrom;
    /**
     * Frame of the long-pressed annotation in this view's coordinates, painted by dispatchDraw. It
     * is cleared when its menu closes or a drag ends.
     */
    private RectF pressedRect;
    /**
     * The one open overlay, or null.
     */
    private View panel;
    private RecordSound recordSound;

    /**
     * Taps and long presses on the document reach the joins below only while no panel covers it.
     * An open field editor is closed once a touch has taken its focus away.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While an annotation is held, every event is swallowed and never reaches the SPView, so
        // the page does not scroll under the drag. A lift drops the annotation; a cancel lets it
        // go unmoved.
        if (moving != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                dropAnnotation(ev.getX(), ev.getY());
            } else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                moving = null;
            }
            return true;
        }
        // Gestures count only on a PDF with no attached panel; a panel whose view has left the
        // layout counts as none.
        if (pdfView != null && mDocType == SPView.DocType.PDF && (panel == null || panel.getParent() == null)) {
            if (gestureDetector == null) {
                // Made once, on the first touch that qualifies.
                gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return onDocumentTap(e.getX(), e.getY());
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        onDocumentLongPress(e.getX(), e.getY());
                    }
                });
            }
            // The detector only watches. The same event still goes to the children below, so the
            // SPView scrolls and zooms as usual.
            gestureDetector.onTouchEvent(ev);
        }
        boolean handled = super.dispatchTouchEvent(ev);
        // Checked after the children have had the event, so a touch elsewhere that took focus from
        // a field editor closes the editor.
        if (panel instanceof SPFieldFromEditView && !panel.hasFocus()) {
            closePanel();
        }
        return handled;
    }

    /**
     * A tap places a text note or a sound note after openTextAnnotation / openSoundAnnotation,
     * opens the editor of the form field under it (a check box toggles), opens a text or free-text
     * note for editing, or plays a sound note; an annotation's contents show in a toast unless
     * hideAnnotToast(true).
     */
    protected boolean onDocumentTap(float x, float y) {
        PointF point = new PointF(x, y);
        int pageIndex = pdfView.pageIndexFromPoint(point);
        // An armed mode wins over everything else. A tap outside any page shows an error and
        // leaves the mode armed for the next tap.
        if (!isReadOnly && (isAnnotation || isSound)) {
            if (pageIndex < 0) {
                ToastUtils.showToast(mContext, SPStringConstant.ADD_COMMENT_ERROR);
            } else if (isAnnotation) {
                // Cleared before the panel opens, so the mode fires only once.
                isAnnotation = false;
                showAnnotationsView(SPAnnotationsView.CommentsType.Text, pageIndex, point, null);
            } else {
                isSound = false;
                recordSoundAnnotation(pageIndex, point);
            }
            return true;
        }
        if (pageIndex < 0) {
            return false;
        }
        // The contents toast shows even on a read-only document.
        SPAnnotation annot = pdfView.annotationOnTouch(new PointF(x, y));
        if (annot != null && !isHideAnnotToast && !TextUtils.isEmpty(annot.getContents())) {
            ToastUtils.showToast(mContext, annot.getContents());
        }
        // Sound notes play even when read-only. The tap counts as handled only if there is sound
        // and it plays.
        if (annot != null && annot.getType() == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal()) {
            byte[] sound = annot.getAnnotSound();
            return sound != null && new PlaySound().play(sound);
        }
        // Everything below edits the document, so a read-only document stops here.
        if (isReadOnly) {
            return false;
        }
        if (annot != null && (annot.getType() == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()
                || annot.getType() == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal())) {
            // Opens the note under the finger for editing, as a Text or FreeText comment according
            // to its own type.
            showAnnotationsView(annot.getType() == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()
                    ? SPAnnotationsView.CommentsType.Text : SPAnnotationsView.CommentsType.FreeText,
                    annot.getPageIndex(), point, annot);
            return true;
        }
        SPField field = pdfView.fieldOnTouch(new PointF(x, y));
        // Read-only fields are left alone.
        if (field == null || field.isReadOnly()) {
            return false;
        }
        if (field.getType() == SPFields.FieldType.TEXT.ordinal()) {
            showPanel(new SPFieldFromEditView(mContext, pdfView, pdfDoc, field));
        } else if (field.getType() == SPFields.FieldType.COMBOX.ordinal()
                || field.getType() == SPFields.FieldType.LISTBOX.ordinal()) {
            SPFieldListBoxView listBox = new SPFieldListBoxView(mContext, pdfView, pdfDoc, field);
            listBox.setCloseListBoxListener(new SPFieldListBoxView.ListBoxCloseListener() {
                @Override
                public void closeListBox() {
                    closePanel();
                }
            });
            showPanel(listBox);
        } else if (field.getType() == SPFields.FieldType.CHECK_BTN.ordinal()) {
            // A check box changes in place, with no panel.
            field.checkButtonState();
            refreshAnnotPage(field.getPageIndex());
        } else {
            // Other field types, such as signatures, are left to the long press.
            return false;
        }
        return true;
    }

    /**
     * A long press on a signed signature field offers verify and delete; on an annotation (not
     * while read-only or locked) frames it and offers the actions of its type, or, after
     * setCanMoveAnnot(true), holds it to be dragged (dropped where it was, the menu opens).
     */
    protected void onDocumentLongPress(float x, float y) {
        // Signature menus open even on a read-only document; the menu itself allows delete only on
        // a writable one.
        SPField field = pdfView.fieldOnTouch(new PointF(x, y));
        if (field != null && field.getType() == SPFields.FieldType.SIGNATURE.ordinal()
                && field.getSignature() != null) {
            showSignatureMenu(field, x, y);
            return;
        }
        // No annotation work is done while read-only or while the view's annotations are locked.
        if (isReadOnly || pdfView.getAnnotLock()) {
            return;
        }
        SPAnnotation annot = pdfView.annotationOnTouch(new PointF(x, y));
        if (annot == null) {
            return;
        }
        SPRect r = annot.getRect();
        float[] a = {r.llx, r.lly};
        float[] b = {r.urx, r.ury};
        pdfView.coordinateUserToView(annot.getPageIndex(), a);
        pdfView.coordinateUserToView(annot.getPageIndex(), b);
        // The corners can come back with top and bottom swapped, and sort fixes that: corners at y
        // 700 and 600 give top 600 and bottom 700.
        pressedRect = new RectF(a[0], a[1], b[0], b[1]);
        pressedRect.sort();
        // Moves the frame from the SPView's scrolled content into this view's coordinates, where
        // dispatchDraw paints.
        pressedRect.offset(-pdfView.getScrollX(), -pdfView.getScrollY());
        invalidate();
        if (isCanMoveAnnot) {
            moving = annot;
            movingFrom = new PointF(x, y);
        } else {
            showAnnotationMenu(annot, x, y);
        }
    }

    /** Moves the held annotation by the drag from movingFrom to (x, y). */
    private void dropAnnotation(float x, float y) {
        SPAnnotation annot = moving;
        moving = null;
        // Less than one pixel of movement on both axes counts as a plain long press: the menu
        // opens and the annotation stays put.
        if (Math.abs(x - movingFrom.x) < 1 && Math.abs(y - movingFrom.y) < 1) {
            showAnnotationMenu(annot, x, y);
            return;
        }
        int pageIndex = annot.getPageIndex();
        PointF to = new PointF(x, y);
        // Both points go into page units of the annotation's page. movingFrom is converted in
        // place, which is fine because it is not used again.
        pdfView.coordinateViewToUser(pageIndex, movingFrom);
        pdfView.coordinateViewToUser(pageIndex, to);
        // The same offset goes on both corners, so the size stays the same: a 30-pixel drag at two
        // pixels per page unit moves the rect 15 units.
        float dx = to.x - movingFrom.x;
        float dy = to.y - movingFrom.y;
        SPRect r = annot.getRect();
        annot.setRect(new float[]{r.llx + dx, r.lly + dy, r.urx + dx, r.ury + dy});
        // The appearance is rebuilt for the new rect before the page is refreshed.
        annot.updateAppearance();
        pressedRect = null;
        refreshAnnotPage(pageIndex);
    }

    /** The frame round the long-pressed annotation, unless hideLongPressRect(true). */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the frame sits on top of the document.
        super.dispatchDraw(canvas);
        if (pressedRect != null && !isHideLongPressRect) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.BLUE);
            canvas.drawRect(pressedRect, paint);
        }
    }

    public void setOnHandwritingSavedListener(OnHandwritingSavedListener listener) {
        mOnHandwritingSavedListener = listener;
    }

    /**
     * Shared menu: a 90-dp list popup at (x, y). Closing it any way clears the frame. Picking an
     * item closes the popup before running the action, so dialogs the action opens are not under
     * it.
     */
    private PopupWindow showMenu(BaseAdapter adapter, float x, float y,
                                 final AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(mContext);
        list.setAdapter(adapter);
        final PopupWindow popup = new PopupWindow(list, SPLayoutUtil.dip2px(mContext, 90),
                LayoutParams.WRAP_CONTENT, true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                pressedRect = null;
                invalidate();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        popup.showAtLocation(this, Gravity.NO_GRAVITY, (int) x, (int) y);
        return popup;
    }

    /** Delete, border width, colour and note of an annotation, as SPAnnotsAdapter lists them. */
    private void showAnnotationMenu(final SPAnnotation annot, float x, float y) {
        final SPAnnotsAdapter adapter = new SPAnnotsAdapter(mContext, annot.getType());
        // No menu appears for an annotation type the adapter offers nothing for.
        if (adapter.getCount() == 0) {
            return;
        }
        final int pageIndex = annot.getPageIndex();
        showMenu(adapter, x, y, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Actions are matched by label, not by position, because the items differ by
                // annotation type.
                String item = adapter.getItem(position);
                if (SPStringConstant.DELETE.equals(item)) {
                    annot.delete();
                    refreshAnnotPage(pageIndex);
                } else if (SPStringConstant.BORDER.equals(item)) {
                    // Seeded with the current width, cut to an int.
                    final SPBorderWidthDialog dialog = new SPBorderWidthDialog(mContext, 10,
                            (int) annot.getBorderWidth(), String.valueOf((int) annot.getBorderWidth()),
                            SPStringConstant.SWITCH_FONT);
                    dialog.getDialog().setPositiveButton(SPStringConstant.OKAY, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // The bar's position becomes the new border width, applied only on OK.
                            annot.setBorderWidth(dialog.getSeekBar().getProgress());
                            annot.updateAppearance();
                            refreshAnnotPage(pageIndex);
                        }
                    }).setNegativeButton(SPStringConstant.CANCEL, null).show();
                } else if (SPStringConstant.COLOR.equals(item)) {
                    // The OR sets the alpha byte to ff, so the current colour can match an opaque
                    // swatch.
                    new SPColorPickerDialog(mContext, (int) annot.getColor() | 0xff000000, new SPColorPickerDialog.OnColorChangedListener() {
                        @Override
                        public void colorChanged(int color) {
                            // Converts ARGB to 0..1 RGB floats: orange (255, 128, 0) becomes (1.0,
                            // 0.502, 0.0), and alpha is dropped.
                            annot.setColor(new float[]{Color.red(color) / 255f,
                                    Color.green(color) / 255f, Color.blue(color) / 255f});
                            annot.updateAppearance();
                            refreshAnnotPage(pageIndex);
                        }
                    }).show();
                } else if (SPStringConstant.TIPS.equals(item)) {
                    // Opens the note text with no point, because it belongs to an existing
                    // annotation.
                    showAnnotationsView(SPAnnotationsView.CommentsType.FreeText, pageIndex, null, annot);
                }
            }
        });
    }

    /** Verify shows who signed and whether the document changed since; delete clears the signature. */
    private void showSignatureMenu(final SPField field, float x, float y) {
        showMenu(new SPSignAdapter(mContext), x, y, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item 0 runs verification. Any other item deletes, and only on a writable
                // document.
                if (position == 0) {
                    SPSignature signature = field.getSignature();
                    // Verification runs before the invalid flag and the certificate name are read.
                    signature.signVerifyNew();
                    String message = signature.getSignatureInvalid() ? SPStringConstant.SIGN_VERIFY_5
                            : SPStringConstant.SIGN_VERIFY_3 + signature.getVerifiedCertCN() + SPStringConstant.SIGN_VERIFY_4;
                    new AlertDialog.Builder(mContext).setTitle(SPStringConstant.SIGN_VERIFY_INFO)
                            .setMessage(message).setPositiveButton(SPStringConstant.OKAY, null).show();
                } else if (!isReadOnly) {
                    field.clearSignature();
                    refreshAnnotPage(field.getPageIndex());
                }
            }
        });
    }

    /**
     * The comment panel: a new text note at point on pageIndex, or, with annot, that annotation's
     * contents for editing.
     */
    private void showAnnotationsView(SPAnnotationsView.CommentsType type, int pageIndex, PointF point,
                                     SPAnnotation annot) {
        // point is null when editing from the menu.
        SPAnnotationsView view = new SPAnnotationsView(mContext, pdfView, type, pageIndex, point);
        if (annot != null) {
            view.setEditAnnotation(annot);
            view.setEditState(true);
        }
        // The panel closes itself when the user finishes.
        view.setOnFinishedListener(new SPAnnotationsView.OnFinishedListener() {
            @Override
            public void OnFinished(View v) {
                closePanel();
            }
        });
        showPanel(view);
    }

    /**
     * Records from the microphone until the save button is pressed, then puts the recording as a
     * sound note at point.
     */
    private void recordSoundAnnotation(final int pageIndex, final PointF point) {
        // Converted once into page units, here at tap time; the copy leaves the caller's view
        // point unchanged.
        final PointF userPoint = new PointF(point.x, point.y);
        pdfView.coordinateViewToUser(pageIndex, userPoint);
        recordSound = new RecordSound(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Taken before closePanel, which stops the recorder and clears the field.
                RecordSound recorder = recordSound;
                closePanel();
                // Any other message code, or no recorded data, ends in an error toast and no note.
                if (msg.what != 8 || recorder == null || recorder.getRawData() == null) {
                    ToastUtils.showToast(mContext, SPStringConstant.ADD_COMMENT_ERROR);
                    return;
                }
                SPPage page = pdfDoc.getPages().getPage(pageIndex);
                SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_SOUND);
                // The icon is 20 x 18 on a 595-wide page, like the SDK's other sound notes.
                float ratio = 595.0F / page.getWidth();
                annot.setRect(new float[]{userPoint.x, userPoint.y, userPoint.x + Math.round(20.0F / ratio),
                        userPoint.y + Math.round(18.0F / ratio)});
                // Brings the rotation into the range 0 to 359: 450 becomes 90.
                annot.setRotation(page.getRotation() % 360L);
                annot.setAnnotSound(recorder.getRawData(), RecordSound.sampleRateInHz, RecordSound.channels,
                        RecordSound.bitSample);
                annot.setTitle(mUserName);
                annot.setUniqueName(mUniqueName);
                annot.setBorderWidth(0.0F);
                annot.updateAppearance();
                // The page handle is freed before the refresh, which goes through the document.
                page.free();
                refreshAnnotPage(pageIndex);
            }
        });
        Button save = new Button(mContext);
        save.setText(SPStringConstant.SAVE);
        // The button only stops recording; the note is written in the handler.
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordSound != null) {
                    recordSound.stopRecord();
                }
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // As the panel, the button blocks taps and long presses on the document, and closePanel
        // removes it.
        panel = save;
        rootLayout.addView(save, lp);
        recordSound.startRecord(null);
    }

    /** The text search bar across the top of the document. */
    public SPSearchTextView showSearchTextView() {
        // Search works only on a PDF. The bar is not the panel, so closePanel leaves it, taps
        // still reach the document, and only onBackPressed removes it.
        if (pdfView == null || mDocType != SPView.DocType.PDF) {
            return null;
        }
        SPSearchTextView view = new SPSearchTextView(mContext, pdfView, pdfDoc);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                SPLayoutUtil.dip2px(mContext, 46));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(view, lp);
        return view;
    }

    /** The bookmark tree over the document; choosing a bookmark goes there and closes it. */
    public boolean showBookMarkView() {
        if (pdfView == null || mDocType != SPView.DocType.PDF) {
            return false;
        }
        // A document without bookmarks gets a toast and no view.
        if (pdfDoc.getBookmarks() == null) {
            ToastUtils.showToast(mContext, SPStringConstant.DOC_NO_BOOKMARK);
            return false;
        }
        SPBookMarkView view = new SPBookMarkView(mContext, pdfDoc, pdfView);
        view.setOnFinishedListener(new SPBookMarkView.OnFinishedListener() {
            @Override
            public void OnFinished(View v) {
                closePanel();
            }
        });
        showPanel(view);
        return true;
    }

    /** Finger ink over the document, saved by saveInkAnnotation. */
    public boolean openInkAnnotation() {
        // Ink needs a writable PDF.
        if (isReadOnly || pdfView == null || mDocType != SPView.DocType.PDF) {
            return false;
        }
        showPanel(new SPInkView(mContext, pdfView));
        return true;
    }

    /** Saves the ink drawn since openInkAnnotation as an ink annotation and closes the ink layer. */
    public boolean saveInkAnnotation() {
        // Works only when the ink layer is the open panel.
        if (!(panel instanceof SPInkView)) {
            return false;
        }
        // Saved before closePanel removes the layer.
        boolean saved = ((SPInkView) panel).saveInk();
        closePanel();
        return saved;
    }

    /** Line, rectangle, oval and arrow annotations drawn by finger; saving closes the layer. */
    public boolean openGraphicAnnotation() {
        if (isReadOnly || pdfView == null || mDocType != SPView.DocType.PDF) {
            return false;
        }
        SPGraphicAnnotViews view = new SPGraphicAnnotViews(mContext, pdfView);
        view.setOnClickListener(new SPGraphicAnnotViews.OnClickConfirmListener() {
            @Override
            public void onClickConofirm() {
                closePanel();
            }
        });
        showPanel(view);
        return true;
    }

    private void showPanel(View view) {
        // Whatever was open closes first, which stops any recording.
        closePanel();
        panel = view;
        rootLayout.addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    private void closePanel() {
        if (panel != null) {
            // no new layout pass: SPView's onLayout would stop a scroll the panel has just started
            rootLayout.removeViewInLayout(panel);
            // Redraws without asking for a layout.
            rootLayout.invalidate();
            panel = null;
        }
        // Any recording stops whenever a panel closes or another one opens.
        if (recordSound != null) {
            recordSound.stopRecord();
            recordSound = null;
        }
    }

    private void refreshAnnotPage(int pageIndex) {
        // The document page is refreshed first, then its view; every edit here uses this order.
        pdfDoc.refreshPage(pageIndex, false);
        pdfView.refresh(pageIndex);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        rootLayout.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever their mode, and rootLayout is forced to exactly that
        // size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        rootLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }
}
