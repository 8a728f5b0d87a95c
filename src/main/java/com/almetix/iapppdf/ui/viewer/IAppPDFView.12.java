package com.almetix.iapppdf.ui.viewer;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.ireader.core.KgOfdDocument;
import java.util.ArrayList;

/**
 * Viewer that opens a PDF or OFD document and adds saving, search, annotation visibility and
 * locking, form filling, handwriting and the signature-locating popup. Most editing calls return
 * without effect while isReadOnly is set.
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private String licenseKey; // 用户sdk授权
    AppRegister appRegister;
    private boolean autoSave = true; // 是否保存相对矢量
    private String ofdFontPath = OFD_FONT_PATH; // OFD文档转成图片字体路径
    /**
     * 设置是否显示签章待签的红叉，默认不显示。
     */
    private boolean showRedCross = false;


    /**
     * 判断是否开启电磁笔连续插手写，默认 false.
     */
    private boolean batchInsertEnabled;
    /**
     * 判断是否开启电磁笔连续插章，默认 false.
     */
    private boolean batchSignEnabled;
    /**
     * 本地文件路径
     */
    private String documentPath;
    private LocateSignatureView locateSignatureView;
    private ImageView imageView;
    private PopupWindow popWindow;
    private OnClickLocateViewOkBtnListener locateViewListener;

    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";


    /**
     * 保存文档
     */
    public int saveDocument() {
        // A read-only view never saves and reports -1.
        if (isReadOnly) {
            return -1;
        }
        Log.d("IAppPDFView", "saveDocument(): called");
        int ret = -1;
        Intent intent = null;
        String fileName;
        if (mDocType == SPView.DocType.PDF) {
            // 0 means success. The broadcast is sent only then, with the saved file name and user.
            ret = (int) pdfDoc.save();
            if (ret == 0) {
                intent = new Intent(SAVE_PDF_ACTION);
                intent.putExtra("success", "TRUE");
                intent.putExtra("userName", mUserName);
                fileName = pdfDoc.getFileName();
                intent.putExtra("fileName", fileName);
                // Lets receivers in packages that are in the stopped state get the save notice
                // too.
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                mContext.sendBroadcast(intent);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            // OFD saving follows the same success code and broadcast as PDF.
            ret = ofdDoc.saveDocument();
            Log.i("IAppPDFView", "====saveDocument: " + ret);
            if (ret == 0) {
                intent = new Intent(SAVE_PDF_ACTION);
                intent.putExtra("success", "TRUE");
                intent.putExtra("userName", mUserName);
                fileName = ofdDoc.getFileName();
                intent.putExtra("fileName", fileName);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                mContext.sendBroadcast(intent);
            }
        }
        Log.d("IAppPDFView", "saveDocument(): return " + ret);
        // Stays -1 for document types other than PDF and OFD.
        return ret;
    }

    /**
     * 搜索某页的文字
     *
     * @param keyWord
     * @param pageIndex
     */
    public ArrayList<RectF> searchText(String keyWord, int pageIndex) {
        // Both formats are searched through pdfView. Any other type returns null rather than an
        // empty list.
        if (mDocType == SPView.DocType.PDF || mDocType == SPView.DocType.OFD) {
            return pdfView.searchText(keyWord, pageIndex);
        }
        return null;

    }

    /**
     * 搜索下一个
     */
    public int searchTextNext(boolean isFirst) {
        return pdfView.searchTextNext(isFirst);
    }

    /**
     * 搜索上一个
     */
    public int searchTextPrevious(boolean isFirst) {
        return pdfView.searchTextPrevious(isFirst);
    }

    /**
     * 设置所有注释只读
     *
     * @param enable true:注释只读,false:注释不只读
     */
    public void setAllAnnotationsOnlyRead(boolean enable) {
        Log.d("IAppPDFView", "setAllAnnotationsOnlyRead(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            // Only PDF is handled; for OFD this does nothing.
            int pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                // Each page's annotations form a linked list walked through getNext until null.
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    annot.setReadOnly(enable);
                    annot = annot.getNext();
                }
            }
        }
    }

    /**
     * 设置某种类型的所有注释是否显示
     *
     * @param enable true:注释显示,false:注释隐藏.
     * @param type   注释的类型.
     */
    public void setAllAnnotationsVisible(boolean enable, int type) {
        Log.d("IAppPDFView", "setAllAnnotationsVisible(): called");
        if (isReadOnly) {
            return;
        }
        // The flag is flipped because setInvisible takes "hidden", so a caller's true (show)
        // becomes setInvisible(false).
        enable = !enable;
        // Type values other than 1, 2 and 4 leave annotType at -1. The loop then compares every
        // annotation's type against -1.
        int annotType = -1;
        if (type == 1) {
            annotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
        } else if (type == 2) {
            annotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
        } else if (type == 3) {
        } else if (type == 4) {
            annotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
        }
        int pageCount = (int) pdfDoc.getPages().getCount();
        for (int i = 0; i < pageCount; ++i) {
            SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
            while (annot != null) {
                // Matching uses the subtype ordinal, not the caller's 1..4 code.
                if (annot.getType() == annotType) {
                    annot.setInvisible(enable);
                }
                annot = annot.getNext();
            }
            // Each page is re-rendered after its flags change, even when nothing on it matched.
            pdfDoc.refreshPage(i,false);
        }
    }

    /**
     * 锁定注释的位置
     *
     * @param enable true:不可以移动位置,false:可以移动位置.
     */
    public void setAnnotLocked(boolean enable) {
        if (pdfView != null) {
            pdfView.setAnnotLock(enable);
        }
    }

    /**
     * 设置某种类型注释只读
     *
     * @param enable true:注释只读,false:注释不只读
     */
    public void setAnnotationsOnlyRead(boolean enable, int type) {
        Log.d("IAppPDFView", "setAnnotationsOnlyRead(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    // Here type is compared directly against getType, with no mapping from 1..4 as
                    // in the visibility methods.
                    if (annot.getType() == type) {
                        annot.setReadOnly(enable);
                    }
                    annot = annot.getNext();
                }

            }
        }
    }


    /**
     * 设置所有同一个标题的注释是否显示
     *
     * @param enable   true:注释显示,false:注释隐藏.
     * @param zhushiBt 注释的标题.
     */
    public void setAnnotationsVisible(boolean enable, String zhushiBt) {
        Log.d("IAppPDFView", "setAnnotationsVisible(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageCount;
            // Inverted for setInvisible, as in setAllAnnotationsVisible.
            enable = !enable;
            pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    // Exact, case-sensitive title match. Every matching annotation on every page
                    // is changed.
                    if (annot.getTitle().equals(zhushiBt)) {
                        annot.setInvisible(enable);
                    }
                    annot = annot.getNext();
                }
                pdfDoc.refreshPage(i,false);
            }
        }
    }

    /**
     * 设置所有同一个标题和类型的注释是否显示
     *
     * @param enable   true:注释显示,false:注释隐藏.
     * @param zhushiBt 注释的标题.
     * @param type     注释的类型.
     */
    public void setAnnotationsVisible(boolean enable, String zhushiBt, int type) {
        Log.d("IAppPDFView", "setAnnotationsVisible(): called");
        if (isReadOnly) {
            return;
        }
        enable = !enable;
        int pageCount;
        int intAnnotType = -1;
        if (type == 1) {
            intAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
        } else if (type == 2) {
            intAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
        } else if (type == 3) {
        } else if (type == 4) {
            intAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
        }
        pageCount = (int) pdfDoc.getPages().getCount();
        for (int i = 0; i < pageCount; ++i) {
            SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
            while (annot != null) {
                // Both title and mapped subtype must match.
                if (annot.getTitle().equals(zhushiBt) && annot.getType() == intAnnotType) {
                    annot.setInvisible(enable);
                }
                annot = annot.getNext();
            }
            pdfDoc.refreshPage(i,false);
        }
    }

    /**
     * 按唯一标识设置注释是否显示
     *
     * @param enable   true:注释显示,false:注释隐藏.
     * @param uniqueID 注释的唯一标识.
     */
    public void setAnnotationsVisibleByUnique(boolean enable, String uniqueID) {
        Log.d("IAppPDFView", "setAnnotationsVisibleByUnique(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageCount;
            enable = !enable;
            pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    // Every annotation with this unique name is changed, not only the first.
                    if (annot.getUniqueName().equals(uniqueID)) {
                        annot.setInvisible(enable);
                    }
                    annot = annot.getNext();
                }
                pdfDoc.refreshPage(i,false);
            }
        }
    }

    /**
     * 设置是否可以擦除注释
     *
     * @param enable true:可以删除，false:不可删除
     */
    public void setCanEraseAnnot(boolean enable) {
        Log.d("IAppPDFView", "setCanEraseAnnot(): called");
        if (isReadOnly) {
            return;
        }
        if (pdfView != null) {
            pdfView.setCanEraser(enable);
        }
    }

    /**
     * 设置是否可以移动注释位置
     *
     * @param isCanMoveAnnot
     */
    public void setCanMoveAnnot(boolean isCanMoveAnnot) {
        this.isCanMoveAnnot = isCanMoveAnnot;
    }


    /**
     * 设置licenseKey
     *
     * @param licenseKey
     */
    public void setCopyRight(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * 设置客户自定义的标记
     *
     * @param customType
     */
    public void setCustomType(String customType) {
        this.customType = customType;
    }

    /**
     * 设置文档的缩放比例
     *
     * @param scale
     */
    public void setDocumentZoom(float scale) {
        Log.d("IAppPDFView", "setDocumentZoom(): called");
        if (isReadOnly) {
            return;
        }
        // Sets the zoom without commitZoom; compare setPageZoom.
        pdfView.setZoom(scale);
    }

    /**
     * 开启电磁笔擦除注释
     */
    private boolean ebPenDeleteAnnot = false;

    /**
     * The no-argument form can only switch this on.
     */
    public void setEBPenDeleteAnnot() {
        Log.d("IAppPDFView", "setEBPenDeleteAnnot(): called");
        if (isReadOnly) {
            return;
        }
        ebPenDeleteAnnot = true;
    }
    /**
     * 开启电磁笔擦除注释
     */
    public void setEBPenDeleteAnnot(boolean isEPDeleteAnnot) {
        if (isReadOnly) {
            return;
        }
        ebPenDeleteAnnot = isEPDeleteAnnot;
    }
    //电磁笔书写区域
    private RectF ebWriteArea = null;

    public void setEBWriteArea(RectF rectF) {
        ebWriteArea = rectF;
    }

    /**
     * 设置表单域的value值
     *
     * @param fieldName 表单域的名称
     * @param value
     */
    public void setFieldContent(String fieldName, String value) {
        Log.d("IAppPDFView", "setFieldContent(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            if (fieldName == null) {
                return;
            }
            SPField field = pdfDoc.getFields().getRootField();
            while (field != null) {
                // Only the first field with this name in the root field chain is set, and only its
                // page is refreshed.
                if (field.getName().equals(fieldName)) {
                    field.setValue(value);
                    int pageIndex = field.getPageIndex();
                    pdfDoc.refreshPage(pageIndex,false);
                    break;
                }
                field = field.getNext();
            }
        }
    }

    //签章是否显示红叉，默认不显示
    public void setIsShowRedCross(boolean isShowRedCross) {
        this.showRedCross = isShowRedCross;
    }


    /**
     * 设置手写板，处于橡皮模式时用于擦除注释
     *
     * @param writeView
     */
    public void setKgHandwriteViewEraserAnnot(final PDFHandWriteView writeView) {
        Log.d("IAppPDFView", "setKgHandwriteViewEraserAnnot(): called");
        if (isReadOnly) {
            return;
        }
        if (writeView != null) {
            writeView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Erasing is forwarded only while the handwriting view is in eraser mode.
                    // Returning false leaves the event to the handwriting view's own handling.
                    if (((PDFHandWriteView) v).getEarseState()) {
                        // 如果是橡皮模式
                        pdfView.eraserEvent(event);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 各页面最大缩放比率
     *
     * @param scale
     */
    public void setMaxPageZoom(float scale) {
        Log.d("IAppPDFView", "setMaxPageZoom(): called");
        if (isReadOnly) {
            return;
        }
        if (pdfView != null) {
            pdfView.setMaxZoom(scale);
        }
    }

    /**
     * 设置OFD文档转图片使用的字体
     *
     * @param ofdFontPath
     */
    public void setOfdFontPath(String ofdFontPath) {
        // A null or empty path keeps the current font path.
        if (!TextUtils.isEmpty(ofdFontPath)) {
            this.ofdFontPath = ofdFontPath;
        }

    }

    /**
     * 设置文档路径
     *
     * @param filePath
     */
    public void setOfflineUrl(String filePath) {
        this.documentPath = filePath;
    }

    public void setOnClickLocateViewOkBtnListener(OnClickLocateViewOkBtnListener locateViewListener) {
        this.locateViewListener = locateViewListener;
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        // Before pdfView exists the listener is stored on this object instead of being forwarded.
        if (pdfView != null) {
            pdfView.setOnPageChangeListener(onPageChangeListener);
        } else {
            this.onPageChangeListener = onPageChangeListener;
        }
    }

    public void setOnPageLoadFinishListener(OnPageLoadFinishListener onPageLoadFinishListener) {
        // Same deferral as setOnPageChangeListener.
        if (pdfView != null) {
            pdfView.setOnPageLoadFinishListener(onPageLoadFinishListener);
        } else {
            this.onPageLoadFinishListener = onPageLoadFinishListener;
        }
    }

    public void setOnSingleViewSaveListener(OnSingleViewSaveListener onSingleViewSaveListener) {
        // Same deferral as setOnPageChangeListener.
        if (pdfView != null) {
            pdfView.setOnSingleViewSaveListener(onSingleViewSaveListener);
        } else {
            this.onSingleViewSaveListener = onSingleViewSaveListener;
        }
    }

    public void setOnViewMovedListener(OnViewMovedListener onViewMovedListener) {
        // Same deferral as setOnPageChangeListener.
        if (null != pdfView) {
            pdfView.setOnViewMovedListener(onViewMovedListener);
        } else {
            this.onViewMovedListener = onViewMovedListener;
        }
    }


    /**
     * 设置文档的缩放比例，立即应用新的缩放比例
     *
     * @param scale
     */
    public void setPageZoom(float scale) {
        Log.d("IAppPDFView", "setPageZoom(): called");
        if (isReadOnly) {
            return;
        }
        // The zoom is applied and committed at once. setDocumentZoom only sets it.
        pdfView.setZoom(scale);
        pdfView.commitZoom();
    }

    /**
     * 手写输入颜色
     *
     * @param color
     */
    public void setPenColor(int color) {
        Log.d("IAppPDFView", "setPenColor(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.setPenColor(color);
    }

    /**
     * 手写输入线条粗细度
     *
     * @param width
     */
    public void setPenWidth(float width) {
        Log.d("IAppPDFView", "setPenWidth(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.setPenWidth(width);
    }

    /**
     * 设置翻页模式(连续阅读和单页阅读)
     *
     * @param readMode
     */
    public void setReadMode(int readMode) {
        // Values that match neither SERIAL nor SINGLE leave the current mode unchanged.
        if (readMode == SPView.ReadMode.SERIAL.ordinal()) {
            this.readMode = SPView.ReadMode.SERIAL;
        } else if (readMode == SPView.ReadMode.SINGLE.ordinal()) {
            this.readMode = SPView.ReadMode.SINGLE;
        }
    }


    public void setSaveRelativeVector(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /**
     * 判断是否开启电磁笔连续插手写，默认 false.
     */
    public void setSupportEbenT7Mode(boolean isSupportEbenT7Mode) {
        // Stored in batchInsertEnabled, the continuous handwriting switch.
        this.batchInsertEnabled = isSupportEbenT7Mode;
    }

    /**
     * 设置时间线
     *
     * @param timeLine
     */
    public void setTimeLine(String timeLine) {
        Log.d("IAppPDFView", "setTimeLine(): called");
        if (isReadOnly) {
            return;
        }
        // An empty timeline is ignored and the previous one is kept.
        if (TextUtils.isEmpty(timeLine)) {
            return;
        }
        this.timeLine = timeLine;
        // Forwarded only if the view exists; otherwise it is kept on this object.
        if (pdfView != null) {
            pdfView.setTimeLine(this.timeLine);
        }
    }

    /**
     * 设置整个文件的唯一标识
     *
     * @param uniqueName
     */
    public void setUniqueName(String uniqueName) {
        mUniqueName = uniqueName;
    }


    /**
     * 设置签章或签名等注释时留痕用户
     *
     * @param userName
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * 触摸电磁笔连续盖章，默认 false.
     */
    public void setVectorSign(boolean isVectorSign) {
        // Stored in batchSignEnabled, the continuous stamping switch.
        this.batchSignEnabled = isVectorSign;
    }
    /**
     * 显示对手写签名进行定位提示的菜单，包括保存和取消
     *
     * @param anchorView      显示菜单位置
     * @param floatScreenRect 手写签名在屏幕中的位置
     * @param xOff            横向偏移
     * @param yOff            纵向偏移
     */
    public void showBtnPopup(View anchorView, RectF floatScreenRect, int xOff, int yOff) {
        Log.d("IAppPDFView", "showBtnPopup(): called");
        if (isReadOnly) {
            return;
        }
        // The popup is built once and reused. Later calls only recompute its position, so the
        // buttons and their listeners stay bound to the first build.
        if (popWindow != null) {
            // Menu offsets are relative to this view, so its on-screen origin is added below.
            int[] resultOffsets = computeMenuPosition(floatScreenRect, popWindow.getContentView());
            int[] location = new int[2];
            getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            if (anchorView == null) {
                // With no anchor, imageView supplies the window token. Gravity 0 means x and y are
                // taken as absolute screen coordinates.
                popWindow.showAtLocation(imageView, 0, resultOffsets[0] + x, resultOffsets[1] + y);
            } else {
                popWindow.showAtLocation(anchorView, 0, resultOffsets[0] + x, resultOffsets[1] + y);
            }

        } else {
            int topDp = SPLayoutUtil.dip2px(mContext, 8);
            final GradientDrawable gd_shape = new GradientDrawable();
            gd_shape.setCornerRadius(2.0f);
            // ARGB hex: alpha A0 over black gives a semi-transparent dark button background.
            gd_shape.setColor(Color.parseColor("#A0000000"));//透明度 16进制颜色
            final TextView locateSignatureCancelBtn = new TextView(mContext);
            locateSignatureCancelBtn.setText("取消");
            locateSignatureCancelBtn.setTextColor(Color.WHITE);
            locateSignatureCancelBtn.setTextSize(16);
            locateSignatureCancelBtn.setPadding(topDp, topDp, topDp, topDp);
            locateSignatureCancelBtn.setBackgroundDrawable(gd_shape);
            LinearLayout.LayoutParams cancelBtnLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cancelBtnLayoutParam.topMargin = SPLayoutUtil.dip2px(mContext, 2);
            locateSignatureCancelBtn.setLayoutParams(cancelBtnLayoutParam);
            locateSignatureCancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup is dismissed, and the frame is read before the overlay views are
                    // removed. The frame is then reported with false to mean cancel.
                    popWindow.dismiss();
                    RectF locateResult = locateSignatureView.getFloatFrame();
                    rootLayout.removeView(locateSignatureView);
                    rootLayout.removeView(imageView);
                    notifyLocateResult(false, locateResult);

                }
            });
            final TextView locateSignatureConfirmBtn = new TextView(mContext);
            locateSignatureConfirmBtn.setText("保存");
            locateSignatureConfirmBtn.setTextColor(Color.WHITE);
            locateSignatureConfirmBtn.setTextSize(16);
            locateSignatureConfirmBtn.setPadding(topDp, topDp, topDp, topDp);
            locateSignatureConfirmBtn.setBackgroundDrawable(gd_shape);
            locateSignatureConfirmBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (popWindow != null) {
                        popWindow.dismiss();
                    }

                    // Same teardown as cancel, but the frame is reported with true to mean the
                    // position was confirmed.
                    RectF locateResult = locateSignatureView.getFloatFrame();
                    rootLayout.removeView(locateSignatureView);
                    rootLayout.removeView(imageView);
                    notifyLocateResult(true, locateResult);
                }
            });
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.TRANSPARENT);
            layout.setPadding(0, SPLayoutUtil.dip2px(mContext, 2), 0, 0);
            layout.addView(locateSignatureConfirmBtn);
            layout.addView(locateSignatureCancelBtn);
            // computeMenuPosition below needs this content view, so the window is created before
            // positioning.
            popWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            BitmapDrawable draw = new BitmapDrawable();
            popWindow.setBackgroundDrawable(draw);
            // Non-focusable, so the popup does not take input focus from the document view
            // underneath.
            popWindow.setFocusable(false);
            int[] resultOffsets = computeMenuPosition(floatScreenRect, popWindow.getContentView());
            int[] location = new int[2];
            getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            if (anchorView == null) {
                popWindow.showAtLocation(imageView, 0, resultOffsets[0] + x, resultOffsets[1] + y);
            } else {
                popWindow.showAtLocation(anchorView, 0, resultOffsets[0] + x, resultOffsets[1] + y);
            }
        }
    }

    /**
     * 设置PDF文档数据，方法调用后PDF文档开始显示给用户
     *
     * @param document PDF文档数据
     */
    public void showView(SPDocument document) {
        // The doc type is set before setDocument so later calls branch on the right format.
        super.setDocType(SPView.DocType.PDF);
        // An empty or null license opens the document read-only, so every guarded editing call
        // becomes a no-op. registerApp runs only when a key is present, so setCopyRight must be
        // called before showView.
        if (TextUtils.isEmpty(licenseKey)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }
        // With a null document only the type and license state change; nothing is shown.
        if (document != null) {
            super.setDocument(document);
            super.showDocument();
        }
    }

    /**
     * 设置OFD文档数据，方法调用后OFD文档开始显示给用户
     *
     * @param document OFD文档数据
     */
    public void showView(KgOfdDocument document) {
        super.setDocType(SPView.DocType.OFD);
        // Same license rule as the PDF overload. setCopyRight must come first.
        if (TextUtils.isEmpty(licenseKey)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }
        if (document != null) {
            super.setDocument(document);
            super.showDocument();
        }
    }

    /**
     * 停止文字搜索
     */
    public void stopSearchText() {
        // Clears the highlighted hits and the current hit, then redraws so the highlights
        // disappear.
        pdfView.mSearchTextRect.clear();
        pdfView.mCurrRect = null;
        pdfView.invalidate();
    }

    /**
     * 当前页回撤
     */
    public void undoHandwriting() {
        Log.d("IAppPDFView", "undoHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.undoHandwriting();

    }

    /**
     * 更新注释的RECT
     *
     * @param annotID
     * @param pageIndex
     * @param rectLeft
     * @param rectBottom
     */
    public void updateAnnotRect(String annotID, int pageIndex, int rectLeft, int rectBottom) {
        Log.d("IAppPDFView", "updateAnnotRect(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            SPAnnotation annot = pdfDoc.getPages().getPage(pageIndex).loadAnnotation();
            while (annot != null) {
                if (TextUtils.equals(annot.getAnnotID(), annotID)) {
                    break;
                }
                annot = annot.getNext();
            }
            // The annotation keeps its width and height and moves so that its lower-left corner
            // lands at (rectLeft, rectBottom).
            SPRect rect = annot.getRect();
            float width = rect.width();
            float height = rect.height();
            float[] newRect = new float[4];
            // For example, a 100 x 50 rect moved to left 10, bottom 20 becomes [10, 20, 110, 70].
            newRect[0] = rectLeft;
            newRect[1] = rectBottom;
            newRect[2] = rectLeft + width;
            newRect[3] = rectBottom + height;
            annot.setRect(newRect);
            annot.updateAppearance();
            // The document page is refreshed first, then the view redraws that page from it.
            pdfDoc.refreshPage(pageIndex,false);
            pdfView.refresh(pageIndex);
        }
    }

    /**
     * 更新注释
     *
     * @param annotID  注释的ID
     * @param contemts 文字注释的内容，更新对应注释的内容
     */
    public void updateTextAnnotContent(String annotID, String contemts) {
        Log.d("IAppPDFView", "updateTextAnnotContent(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageCount;
            pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    // Every annotation with this ID on every page gets the new contents. Pages are
                    // not refreshed here.
                    if (TextUtils.equals(annot.getAnnotID(), annotID)) {
                        annot.setContents(contemts);
                    }
                    annot = annot.getNext();
                }
            }
        }
    }
}
