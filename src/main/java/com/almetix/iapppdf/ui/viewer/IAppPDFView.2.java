package com.almetix.iapppdf.ui.viewer;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AnnotationCovertUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotSubType;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdCustomtag;
import com.almetix.ireader.core.KgOfdOutline;
import com.almetix.ireader.core.KgOfdPage;
import java.util.ArrayList;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String LOG_TAG = "IAppPDFView";
    private ImageView imageView;

    private String ofdFontPath = OFD_FONT_PATH;

    private boolean batchSignEnabled = false;
    private ArrayList<OutlineLink> outlineLinks;
    private View handwriteView;

    private RectF boundsRect;

    AppRegister appRegister;

    /**
     * 根据标题和类型搜索注释
     * @param title
     * @param type
     * @return
     */
    private ArrayList<Annotation> findAnnotationsByTitleAndType(String title, int type) {
        ArrayList<Annotation> annotations = new ArrayList<Annotation>();
        if (mDocType == SPView.DocType.PDF) {
            // 遍历每页注释，判断作者及类型是否相同
            int pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; i++) {
                SPPage page = pdfDoc.getPages().getPage(i);
                SPAnnotation annotation = page.loadAnnotation();
                while (annotation != null) {
                    // Only annotations whose title and type both match are collected, in page
                    // order and then in each page's annotation-list order.
                    if (annotation.getTitle().equals(title) && annotation.getType() == type) {
                        Annotation annot = AnnotationCovertUtil.spAnnot2Annotaion(annotation);
                        annotations.add(annot);
                    }
                    annotation = annotation.getNext();
                }
            }
        } else if (mDocType == SPView.DocType.OFD) {
            // 遍历每页注释，判断作者及类型是否相同
            int pageCount = (int) ofdDoc.getPages().getCount();
            for (int i = 0; i < pageCount; i++) {
                KgOfdPage page = ofdDoc.getPages().getPage(i);
                KgOfdAnnotation annotation = page.loadAnnotation();
                while (annotation != null) {
                    if (annotation.getTitle().equals(title) && annotation.getAnnotType() == type) {
                        Annotation annot = AnnotationCovertUtil.kgAnnot2Annotation(annotation);
                        annotations.add(annot);
                    }
                    annotation = annotation.getNext();
                }
            }
        }
        return annotations;
    }

    /**
     * 根据类型搜索注释
     *
     * @param types 注释类型
     * @return
     */
    private ArrayList<Annotation> findAnnotationsByTypes(int[] types) {
        ArrayList<Annotation> annotations = new ArrayList<Annotation>();
        // 遍历每页注释，判断类型是否匹配
        int pageCount = (int) pdfDoc.getPages().getCount();
        for (int i = 0; i < pageCount; i++) {
            SPPage page = pdfDoc.getPages().getPage(i);
            SPAnnotation annotation = page.loadAnnotation();
            while (annotation != null) {
                // Every entry of types is checked, so an annotation matching several entries, or a
                // type listed twice, is added once per match. Only the PDF document is searched.
                for (int j = 0; j < types.length; j++) {
                    if (annotation.getType() == types[j]) {
                        Annotation annot = AnnotationCovertUtil.spAnnot2Annotaion(annotation);
                        annotations.add(annot);
                    }
                }
                annotation = annotation.getNext();
            }
        }
        return annotations;
    }

    private void initViews() {
        new ViewGroup(mContext) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {

                // Every child is made visible and stretched to this group's full size, so the
                // children overlap.
                int count = getChildCount();

                for (int i = 0; i < count; i++) {
                    View childView = getChildAt(i);
                    childView.setVisibility(View.VISIBLE);
                    childView.layout(0, 0, getWidth(), getHeight());
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int count = getChildCount();

                for (int i = 0; i < count; i++) {
                    View childView = getChildAt(i);
                    childView.measure(widthMeasureSpec, heightMeasureSpec);
                }
            }


        };

        RelativeLayout mContainer = new RelativeLayout(mContext);
        mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View view = new View(mContext);
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        // The overlay view is sized to the full screen in pixels, not to the parent layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenW, screenH);
        params.setMargins(0, 0, 0, 0);
        view.setLayoutParams(params);

        view.setBackgroundDrawable(SPLayoutUtil.getTextAnnotBG(mContext));
        rootLayout.addView(view);
    }




    /**
     * 新增显示域的签章
     *
     * @param left      起始坐标x
     * @param top       起始坐标y
     * @param width     签章的宽度
     * @param height    签章的高度
     * @param pageIndex 页码
     * @param imagePath 印章的路径
     * @param location  签名位置，为空时不设置
     * @param ism4      签名域的ISP信息
     */
    private void addSignatureField(float left, float top, float width, float height, int pageIndex, String imagePath, String location, String ism4) {
        float[] rect = new float[4];
        rect[0] = left;
        rect[1] = top;
        rect[2] = left + width;
        rect[3] = top + height;
        String certData = "123";
        // A null result from the signing call means no signature can be made. The field is not
        // created and an error toast is shown.
        if (SignatureUtil.getInstance().sign(certData.getBytes()) != null) {
            SPFields fields2 = pdfDoc.getFields();
            SPField field = fields2.createFormField(SPFields.FieldType.SIGNATURE);
            String signName = "Signature";
            // The field name is numbered after the existing signatures. Two existing signatures
            // give "Signature3".
            long suffix = fields2.getSignatureCount() + 1L;
            signName += suffix;
            field.setName(signName);
            field.setISP(ism4);
            // 获取指定页
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            // The annotation belongs to the new field. Its rect runs from left/top to
            // left+width/top+height in page coordinates.
            SPAnnotation annotation = page.addField(field);
            annotation.setTitle(getUserName());
            annotation.setRect(rect);
            annotation.setBlendMode("Multiply");
            annotation.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, imagePath);


            SPSignature signature = field.createSignature();
            if (signature != null) {
                if (!TextUtils.isEmpty(location)) {
                    signature.setLocation(location);
                }
                signature.setName(SignatureUtil.getInstance().getSubjectName());
                // The signature is written only when the field produced one; location is set only
                // when it is non-empty.
                signature.signSavePKCS7("", "");
            }

            pdfDoc.refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        } else {
            ToastUtils.showToast(mContext, SPStringConstant.SIGNATURE_ERROR);
        }

    }

    /**
     * 导入图片注释
     * 用于设置印章，将指定的图片文件设置为注释的外观
     *
     * @param pageIndex 页索引
     * @param left      外接矩形最小的坐标值x
     * @param top       外接矩形最小的坐标值y
     * @param width     外接矩形的宽
     * @param height    外接矩形的高
     * @param imagePath 图片路径
     * @param name      印章持有人
     * @param curTime   印章创建时间
     * @param rotate    旋转角度
     * @param annotId   注释id
     * @param uniqueName 唯一标识，为空时使用默认唯一标识
     * @param annotInfo 注释的信息，为空时按默认生成
     * @param actualWidth 原始宽度
     * @param actualHeight 原始高度
     * @param pdfRotateDeg 页面旋转角度，若为-1则使用页面自身的旋转角度
     */
    private void importImageAnnotation(int pageIndex, float left, float top, float width, float height,
                                       String imagePath, String name, String curTime, int rotate,
                                       String annotId, String uniqueName, String annotInfo, float actualWidth, float actualHeight, int pdfRotateDeg) {
        Log.d(LOG_TAG, "importImageAnnot(): called");

        // -1 is the "no page" index and makes this a no-op. Only PDF documents are handled; any
        // other document type returns without change.
        if (pageIndex == -1) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            float[] rect = new float[4];
            long rotateDeg = pdfDoc.getPageRotate(pageIndex);
            // 如果有传递旋转角度，则使用传递的旋转角度
            Log.i(LOG_TAG, "====rotate:" + pdfRotateDeg);
            // An explicit pdfRotateDeg overrides the page's own rotation. It is reduced modulo
            // 360, so 450 is treated as 90. Angles that are not multiples of 90 leave rect as all
            // zeros.
            long rotateDeg2 = pdfRotateDeg != -1 ? pdfRotateDeg : rotateDeg;
            rotateDeg2 = rotateDeg2 % 360;
            if (rotateDeg2 == 270 || rotateDeg2 == 90) {
                rect[0] = left;
                rect[1] = top;
                rect[2] = left + width;
                rect[3] = top + height;
            } else if (rotateDeg2 == 180 || rotateDeg2 == 0) {
                rect[0] = left;
                rect[1] = top;
                rect[2] = left + width;
                rect[3] = top + height;
            }

            // The format comes from the image path and is used for the appearance set below.
            SPAnnotation.Image_Type fmt = detectImageType(imagePath);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            page.load();
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
            long pageRotate = page.getRotation();
            Log.d(LOG_TAG, "importImageAnnot(): setRect before:[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]");
            annot.setRotation(pageRotate);
            annot.setRect(rect);
            Log.d(LOG_TAG, "importImageAnnot(): setRect end:[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]");
            if (name != null) {
                annot.setTitle(name);
            }
            if (curTime != null) {
                Log.i(LOG_TAG, "====image annot create time:" + curTime);
                annot.setCreationDate(curTime);
            }
            // A null or empty annotInfo is replaced with generated JSON of type "Stamp" built from
            // the holder name and image path.
            annot.setAnnotInfo(annotInfo == null || annotInfo.equals("") ?
                                       annotInfo2Json("Stamp", name, imagePath, null) :
                                       annotInfo);

            annot.setAnnotID(annotId);
            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                annot.setUniqueName(mUniqueName);
            }
            if (isMultiplyBlendMode) {
                annot.setBlendMode("Multiply");
            }
            // On pages turned by 90 or 270 degrees the image's actual width and height are
            // swapped, so the appearance matches the rotated page.
            if (rotateDeg2 == 90 || rotateDeg2 == 270) {
                annot.setImageAppearanceFromHandleV2(fmt, imagePath, actualHeight, actualWidth);
            } else {
                annot.setImageAppearanceFromHandleV2(fmt, imagePath, actualWidth, actualHeight);
            }

            // The rotation is applied again after the image appearance is set, and before
            // updateAppearance rebuilds the stream.
            annot.setRotation(pageRotate);
            annot.updateAppearance();

            // The page was loaded explicitly above, so it is freed here before the document page
            // is refreshed.
            page.free();

            pdfDoc.refreshPage(pageIndex, false);
        }
    }


    /**
     * 添加自由文本注释
     *
     * @param pageIndex
     * @param pdfX
     * @param pdfY
     * @param text
     */
    private void addFreeTextAnnotation(int pageIndex, float pdfX, float pdfY, String text,
                                       String name, String curTime, int fontSizePt, int color, boolean refresh) {


        KgOfdPage page = ofdDoc.getPages().getPage(pageIndex);
        page.load();
        KgOfdAnnotation annotation = page.addAnnotation(KgOfdAnnotSubType.KRC_ANNOT_TYPE_FREE_TEXT);
        if (annotation == null) {
            return;
        }


        // The document is marked modified before any content is set, so a later save writes this
        // annotation.
        ofdDoc.setModified(true);
        annotation.setTitle(name);
        annotation.setCreationDate(curTime);
        // Lines are split on LF or CRLF. A text without line breaks takes the single-line branch.
        String[] textList = text.split("\\r?\\n");
        if (textList.length > 1) {
            float textSize = fontSizePt;

            // Font points are converted to pixels at 96 per inch and used as both the
            // per-character width and the line pitch. For example, 12 pt gives 16, and the 0.86
            // factor adds 10.32 of extra height.
            float lineWidth = (float) textSize / 72 * 96f;
            float lineHeigt = 0.86f * textSize;
            // The rect is as wide as the longest line, measured in characters, and as tall as all
            // lines plus one extra lineHeigt. Two lines of at most 5 characters at 12 pt give 80
            // by 42.32.
            float textHeight = lineWidth * textList.length;
            float textWidth = 0;
            for (int i = 0; i < textList.length; i++) {
                textWidth = Math.max(textWidth, lineWidth * textList[i].length());
            }
            float[] rect = new float[]{(float) pdfX, (float) pdfY, (float) pdfX + textWidth,
                                       (float) pdfY + textHeight + lineHeigt};

            annotation.setAnnotRect(rect);
            for (int i = 0; i < textList.length; i++) {
                // Each line becomes its own TextObject sub-node that shares the whole rect. Its
                // baseline is moved down by one lineWidth per line index, plus 3.
                long subNodeId = annotation.annotAppendSubNode("TextObject");
                annotation.setAnnotRectWithId(rect, subNodeId);
                annotation.setAnnotContentsWithId(textList[i], subNodeId);
                String fontName = "黑体";
                annotation.setAnnotFontWithId(fontName, subNodeId);
                annotation.setAnnotFontSizeWithId(textSize, subNodeId);
                annotation.setAnnotColorWithId(color, subNodeId);
                float startX = rect[0];
                float startY = (float) rect[1] + lineWidth * i + 3;
                annotation.setAnnotTextCodePositionWithId(startX, startY, subNodeId);
            }

        } else {
            float textSize = fontSizePt;
            float lineWidth = (float) textSize / 72 * 96f;
            float lineHeigt = 0.86f * textSize;
            float[] rect = new float[4];
            rect[0] = (float) pdfX;
            rect[1] = (float) pdfY;
            // For a single line, "abc" at 12 pt gives a rect 48 wide and 26.32 tall, measured from
            // pdfX and pdfY.
            rect[2] = rect[0] + lineWidth * text.length();
            rect[3] = rect[1] + (lineHeigt + lineWidth);
            Log.i(LOG_TAG, "====dosaveFreeText rect:[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]");
            annotation.setAnnotRect(rect);
            String fontName = "黑体";
            annotation.setAnnotFont(fontName);
            annotation.setAnnotContents(text);
            annotation.setAnnotFontSize(textSize);
            annotation.setAnnotFontColor(color);
        }

        page.free();
        // With refresh false the caller is expected to refresh the page itself, for example after
        // a batch of annotations.
        if (refresh) {
            pdfView.refresh(pageIndex);
        }
    }


    /**
     * 生成目录树
     *
     * @param bookmark 书签对象
     * @param indent   缩进空格
     */
    private void collectBookmarks(SPBookmark bookmark, int indent) {
        // This is a depth-first pre-order walk. Children get indent+1 and siblings keep the same
        // indent. Each sibling adds one recursion level, so long sibling lists deepen the stack.
        if (null == bookmark) {
            return;
        }
        outlineLinks.add(new OutlineLink(bookmark.getTitle(), bookmark, indent));
        SPBookmark bk;
        bk = bookmark.getChild();
        if (bk != null) {
            collectBookmarks(bk, indent + 1);
        }


        bk = bookmark.getNext();
        collectBookmarks(bk, indent);
    }


    private void applyPenSettings(final PDFHandWriteView view) {
        view.setCopyRight(null, "");
        // The current pen values are read first and written back after the handwriting bounds are
        // set, so they are reapplied within the new bounds.
        float penSize = view.getPenWidth();
        int penColor = view.getPenColor();
        int penType = view.getPenType();
        view.setHandwriteBounds(pdfView.getHandwriteBounds());
        view.setPenColor(penColor);
        view.setPenSize(penSize);
        view.setPenType(penType);
    }


    /**
     * 作为签名保存手写
     *
     * @param view
     * @param rect
     * @param pageno
     */
    private void saveHandwriteAsSignature(final PDFHandWriteView view, final SPRect rect, final int pageno) {
        // Saves the handwriting as an image stamp in the background. The progress dialog is
        // created in onPreExecute on the UI thread before doInBackground runs, so onPostExecute
        // can dismiss it and refresh the page on the UI thread.
        new AsyncTask<Void, Void, Void>() {

            protected ProgressDialog pd;

            @Override
            protected Void doInBackground(Void... arg0) {
                RectF saveRect = view.getAdjustiveCoordinatesRect(1f);
                Bitmap bmp = view.exportToBitmapArea(saveRect);
                long timestamp = System.currentTimeMillis();
                String filePath = FILEDIR_PATH + "/tempsignatures/";
                SPAnnotation.Image_Type format = SPAnnotation.Image_Type.JPEG;
                // The file name is the time to the second, with kk giving hours 1-24. Two saves
                // within the same second write to the same path.
                String filename = DateFormat.format("yyyyMMddkkmmss", timestamp).toString();
                boolean bSaved = saveBitmap2File(filePath + filename, bmp, Bitmap.CompressFormat.JPEG, true);
                if (bSaved) {
                    float[] coords = {rect.llx, rect.lly, rect.urx, rect.ury};
                    String username = mUserName;
                    String sdate = DateFormat.format("yyyy-MM-dd HH:mm:ss", timestamp).toString();
                    // This runs only when the bitmap was written, so the annotation never points
                    // to a missing file. The user-space rect from the caller is passed straight
                    // through as llx, lly, urx, ury.
                    insertImageAnnot(filePath + filename, format, coords, pageno, username, sdate, false, null, null, null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                pd.dismiss();
                pdfView.refresh(pageno);
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd = ProgressDialog.show(mContext, "", "正在保存...");
            }
        }.execute();
    }


    /**
     * 作为印章保存手写
     *
     * @param view
     * @param scaled
     */
    private void saveHandwriteAsStamp(final PDFHandWriteView view, final boolean scaled, final RectF rect) {

        // pageIndex is a field of the task so that onPostExecute refreshes the same page that
        // doInBackground found from the top-left corner of rect.
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            int pageIndex;

            @Override
            protected Void doInBackground(Void... params) {
                pageIndex = pdfView.pageIndexFromPoint(rect.left, rect.top);
                RectF saveRect = view.getAdjustiveCoordinatesRect(1f);
                SPRect boxRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);
                // This is PDF units per view pixel. For example, a 612-wide crop box shown in a
                // 1224-pixel view gives 0.5, so a 200-pixel-wide rect becomes 100 units.
                float pdfScale = (float) (boxRect.width() / pdfView.getWidth());
                float saveRectWidth = rect.width() * pdfScale;
                float saveRectHeight = rect.height() * pdfScale;
                long docRotate = pdfDoc.getPageRotate(pageIndex) % 360;
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;
                float penCurWidth = saveRect.width() * pdfScale;
                float penCurHeight = saveRect.height() * pdfScale;
                float penOldWidth = saveRectWidth;
                float penOldHeight = saveRectHeight;

                // This is the ratio of the adjusted stroke area to the selection rect, taking the
                // larger axis so the strokes fit both ways. A 120x60 area in a 100x60 rect gives
                // 1.2.
                float overalScale = Math.max(penCurWidth / penOldWidth, penCurHeight / penOldHeight);

                String vertorData = view.getVertorInfo(pdfView.getWidth(), density,
                                                       pdfView.getZoom(), boxRect.width(), saveRect.left, saveRect.bottom,
                                                       0, 0, overalScale, (int) docRotate);
                // 转换坐标
                PointF startPoint = new PointF(rect.left, rect.bottom);
                // View y grows downward and user-space y grows upward, so the view's bottom-left
                // and top-right are converted and then reordered below.
                PointF endPoint = new PointF(rect.right, rect.top);
                pdfView.coordinateViewToUser(pageIndex, startPoint);
                pdfView.coordinateViewToUser(pageIndex, endPoint);

                // setRect and setVertorData expect lower-left then upper-right. Page rotation can
                // flip either axis after conversion, so each axis is swapped independently.
                if (startPoint.x > endPoint.x) {
                    float tmpX = startPoint.x;
                    startPoint.x = endPoint.x;
                    endPoint.x = tmpX;
                }
                if (startPoint.y > endPoint.y) {
                    float tmpY = startPoint.y;
                    startPoint.y = endPoint.y;
                    endPoint.y = tmpY;
                }
                SPPage page = pdfDoc.getPages().getPage(pageIndex);
                // The page is freed and refreshed only when it was obtained. onPostExecute still
                // refreshes and clears the handwriting either way.
                if (page != null) {
                    SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    if (isMultiplyBlendMode) {
                        annot.setBlendMode("Multiply");
                    }
                    annot.setTitle(getUserName());
                    annot.setUniqueName(mUniqueName);
                    annot.setRect(new float[]{startPoint.x, startPoint.y, endPoint.x, endPoint.y});
                    annot.setVertorData(startPoint.x, startPoint.y, endPoint.x, endPoint.y, vertorData);
                    annot.setAnnotID(null);
                    annot.updateAppearance();
                    page.free();
                    pdfDoc.refreshPage(pageIndex, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                pdfView.refresh(pageIndex);
                view.doClearHandwriteInfo();
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "提示", "正在保存...");
            }
        }.execute();


    }

    /**
     * 生成目录树
     *
     * @param title 目录标题
     * @param level 缩进空格
     */
    private void collectCustomtags(KgOfdCustomtag title, int level) {
        // This builds the same pre-order, indented list as collectBookmarks, but from OFD custom
        // tags.
        if (null == title) {
            return;
        }
        outlineLinks.add(new OutlineLink(title.getTitle(), title, level));
        KgOfdCustomtag child;
        Log.i(LOG_TAG, "====customtag getChild");
        child = title.getChild();
        if (child != null) {
            Log.i(LOG_TAG, "====customtag child enum");
            collectCustomtags(child, level + 1);
        }
        Log.i(LOG_TAG, "====customtag getNext");
        KgOfdCustomtag next = title.getNext();
        Log.i(LOG_TAG, "====customtag next enum");
        collectCustomtags(next, level);
    }

    /**
     * 生成目录树
     *
     * @param outline 书签对象
     * @param indent  缩进空格
     */
    private void collectOutlines(KgOfdOutline outline, int indent) {
        // This builds the same pre-order, indented list as collectBookmarks, but from OFD
        // outlines.
        if (null == outline) {
            return;
        }
        outlineLinks.add(new OutlineLink(outline.getOutlineTitle(), outline, indent));
        KgOfdOutline child;
        child = outline.getChild();
        if (child != null) {
            collectOutlines(child, indent + 1);
        }

        KgOfdOutline next = outline.getNext();

        collectOutlines(next, indent);
    }


}
