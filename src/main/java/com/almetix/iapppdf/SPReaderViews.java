package com.almetix.iapppdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.listener.OnHandwritingSavedListener;
import com.almetix.ireader.core.KgOfdDocument;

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
    protected SPView.DocType mDocType = SPView.DocType.PDF;
    protected SPView.ReadMode readMode = SPView.ReadMode.SERIAL;
    // 无授权时只读，由子类打开文档时设置
    protected boolean isReadOnly = true;

    // 批注用户名，手写视图也读取
    public static String mUserName;
    protected String mUniqueName;
    protected String timeLine;
    protected String customType;

    protected PennableLayout mPennableLayout;
    protected OnHandwritingSavedListener mOnHandwritingSavedListener;
    protected float lastSizeScale;
    protected boolean isMultiplyBlendMode = true;
    protected boolean isAnnotation;
    protected boolean isSound;
    protected boolean isFirstTime;
    protected boolean isHideAnnotToast;
    protected boolean isHideLongPressRect;
    protected boolean isCanMoveAnnot;

    // pdfView 创建前设置的监听，创建时交给它
    protected OnPageChangeListener onPageChangeListener;
    protected OnPageLoadFinishListener onPageLoadFinishListener;
    protected OnSingleViewSaveListener onSingleViewSaveListener;
    protected OnViewMovedListener onViewMovedListener;

    public SPReaderViews(Context context) {
        super(context);
        mContext = context;
        rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(rootLayout);
    }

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
        if (pdfView != null) {
            rootLayout.removeView(pdfView);
        }
        if (mDocType == SPView.DocType.OFD) {
            pdfView = new SPView(mContext, ofdDoc, mUserName);
        } else {
            pdfView = new SPView(mContext, pdfDoc, mUserName);
        }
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
        pdfView.showDocument(readMode, mDocType);
        rootLayout.addView(pdfView, 0, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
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
        for (int i = rootLayout.getChildCount() - 1; i >= 0; i--) {
            View child = rootLayout.getChildAt(i);
            if (child != pdfView) {
                rootLayout.removeView(child);
            }
        }
        mPennableLayout = null;
        isAnnotation = false;
        isSound = false;
        if (pdfView != null) {
            pdfView.setHandwritingStatus(false);
        }
    }

    /**
     * 签名面板（SPSignDocViews）确定后的回调：关闭面板，把签名的矢量数据（SignResult，
     * 大小 FormWidth x FormHeight）作为图章注释放到当前页可见部分的中间。
     */
    public void onExecuteSignResult(int requestCode, int resultCode, Intent data) {
        onBackPressed();
        String signResult = data == null ? null : data.getStringExtra("SignResult");
        if (isReadOnly || TextUtils.isEmpty(signResult) || pdfView == null || mDocType != SPView.DocType.PDF) {
            return;
        }
        float width = data.getFloatExtra("FormWidth", 0);
        float height = data.getFloatExtra("FormHeight", 0);
        int pageIndex = pdfView.getCurrentPage();
        RectF page = new RectF(pdfView.getPageViewBounds(pageIndex));
        if (!page.intersect(0, 0, getWidth(), getHeight())) {
            return;
        }
        PointF start = new PointF(page.centerX() - width / 2, page.centerY() + height / 2);
        PointF stop = new PointF(page.centerX() + width / 2, page.centerY() - height / 2);
        pdfView.coordinateViewToUser(pageIndex, start);
        pdfView.coordinateViewToUser(pageIndex, stop);
        SPAnnotation annot = pdfDoc.getPages().getPage(pageIndex).addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
        if (isMultiplyBlendMode) {
            annot.setBlendMode("Multiply");
        }
        annot.setTitle(mUserName);
        annot.setUniqueName(mUniqueName);
        annot.setRect(new float[]{start.x, start.y, stop.x, stop.y});
        annot.setVertorData(start.x, start.y, stop.x, stop.y, signResult);
        pdfDoc.refreshPage(pageIndex, false);
        pdfView.refresh(pageIndex);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        rootLayout.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        rootLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }
}
