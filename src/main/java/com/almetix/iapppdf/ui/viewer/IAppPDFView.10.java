package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.SearchTextInfo;
import com.almetix.iapppdf.util.JsonAnnotUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import java.util.ArrayList;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String LOG_TAG       = "IAppPDFView";
    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";

    AppRegister appRegister;
    private String  licenseKey;
    private boolean batchSignEnabled;
    private boolean batchInsertEnabled;
    private boolean autoSave        = true;
    private String  ofdFontPath     = OFD_FONT_PATH;
    private boolean ebPenDeleteAnnot = false;
    private RectF   ebWriteArea     = null;

    private View     handwriteView;
    private AreaView areaView;

    /**
     * 导入指定json数据里的批注信息
     *
     * @param jsonStr Json字符串，批注信息
     */
    public void importAnnot(final String jsonStr) {
        if (isReadOnly) {
            return;
        }
        Annotation annotation = null;

        ArrayList<Annotation> annotationList = new JsonAnnotUtil().getAnnotsFromJson(jsonStr);

        for (int i = 0; i < annotationList.size(); i++) {
            annotation = annotationList.get(i);
            String style = annotation.getStyleName();
            // The JSON page number is 1-based and the viewer's page index is 0-based, so page "1"
            // becomes index 0. A non-numeric page number, X or Y throws NumberFormatException and
            // stops the import, leaving earlier annotations already inserted.
            int pageIndex = Integer.parseInt(annotation.getPageNo()) - 1;
            float nPdfX = Float.parseFloat(annotation.getX());
            float nPdfY = Float.parseFloat(annotation.getY());
            String authorName = annotation.getAuthorName();
            String createTime = annotation.getCreateTime();
            String annotId = annotation.getAnnotId();
            String uniqueName = annotation.getUniqueName();
            String annotInfo = annotation.getAnnotInfo();
            Log.d("tbz", "annotId2 = " + annotId);
            // Stamp, test and unknown styles are all image-like; any style outside the ones listed
            // here is skipped without notice.
            if (style.equals("Stamp") || style.equals("test") || style.equals("unknown")) {//判断是矢量批注还是图片批注
                // Content starting with "q" is taken as vector drawing data, but only for PDF; the
                // same content in an OFD document falls through to the image branch and is
                // inserted as a handwriting image.
                if (annotation.getAnnoContent().startsWith("q") && mDocType == SPView.DocType.PDF) {//pdf矢量
                    insertVectorAnnotation(pageIndex, nPdfX, nPdfY, Float.parseFloat(annotation.getWidth()), Float.parseFloat(annotation.getHeight()), annotation.getAnnoContent(), authorName, createTime, 1, annotId, uniqueName, annotInfo);
                } else {//图片
                    if (mDocType == SPView.DocType.PDF) {//pdf图片批注
                        String showWidth = annotation.getShowWidth();
                        String showHeight = annotation.getShowHeight();
                        String rotate = annotation.getRotate();
                        // -1 marks a display size or rotation that the JSON left empty, so
                        // importImageAnnotation gets a sentinel rather than a parse error.
                        float nShowWidth = -1;
                        float nShowHeight = -1;
                        int nRotate = -1;
                        if (!TextUtils.isEmpty(showWidth)) {
                            nShowWidth = Float.parseFloat(showWidth);
                        }
                        if (!TextUtils.isEmpty(showHeight)) {
                            nShowHeight = Float.parseFloat(showHeight);
                        }
                        if (!TextUtils.isEmpty(rotate)) {
                            nRotate = Integer.parseInt(rotate);
                        }
                        importImageAnnotation(pageIndex, nPdfX, nPdfY, Float.parseFloat(annotation.getWidth()), Float.parseFloat(annotation.getHeight()), annotation.getAnnoContent(), authorName, createTime, 1, annotId, uniqueName, annotInfo, nShowWidth, nShowHeight, nRotate);
                    } else if (mDocType == SPView.DocType.OFD) {//ofd图片批注
                        insertHandWriteAnnotation(pageIndex, nPdfX, nPdfY, Float.parseFloat(annotation.getWidth()), Float.parseFloat(annotation.getHeight()), annotation.getAnnoContent(), authorName, createTime, 1, annotId, uniqueName, annotInfo);
                    }
                }

            } else if (style.equals("Text")) {//文本
                insertTextAnnotation(pageIndex, nPdfX, nPdfY, annotation.getAnnoContent(), authorName, createTime, annotId);
            } else if (style.equals("Sound")) {
                insertSoundAnnotation(annotation.getUnType(), pageIndex, nPdfX, nPdfY,
                                      authorName, annotation.getSoundData(), (int) annotation.getSoundRate(),
                                      (int) annotation.getSoundChannels(), (int) annotation.getSoundBitspersample(), createTime, annotation.getUniqueName());
            }
        }
    }

    /**
     * 插入图片批注
     *
     * @param pageIndex     批注所在页码
     * @param nX            批注的横坐标
     * @param nY            批注的纵坐标
     * @param nWidth        图片区域的宽度
     * @param nHeight       图片区域的高度
     * @param path          图片
     * @param authorName    批注作者
     * @param createTime    批注创建时间
     * @param bReplaceExist 未使用
     * @param annotId       批注Id
     * @param uniqueName    批注唯一名称
     * @param annotInfo     批注附加信息
     */
    public void insertHandWriteAnnotation(int pageIndex, float nX, float nY, float nWidth, float nHeight, String path,
                                          String authorName, String createTime, int bReplaceExist, String annotId, String uniqueName, String annotInfo) {
        Log.d(LOG_TAG, "insertHandWriteAnnotation(): called");
        if (isReadOnly) {
            return;
        }

        // An index of -1 is ignored. Page number 0 from imported JSON reaches this method as -1.
        if (pageIndex == -1) {
            return;
        }


        float[] rect = new float[4];

        if (mDocType == SPView.DocType.PDF) {

            // The rotation is reduced modulo 360, so 450 is handled like 90.
            long rotate = pdfDoc.getPageRotate(pageIndex) % 360;
            if (rotate == 270 || rotate == 90) {
                rect[0] = nX;
                rect[1] = nY;
                rect[2] = nX + nWidth;
                rect[3] = nY + nHeight;
            } else if (rotate == 180 || rotate == 0) {
                rect[0] = nX;
                rect[1] = nY;
                rect[2] = nX + nWidth;
                rect[3] = nY + nHeight;
            }
        } else if (mDocType == SPView.DocType.OFD) {
            rect[0] = nX;
            rect[1] = nY;
            rect[2] = nX + nWidth;
            rect[3] = nY + nHeight;
        }

        insertImageAnnot(path, detectImageType(path), rect, pageIndex, authorName, createTime, false, annotId, uniqueName, annotInfo);
    }

    /**
     * 在指定域中插入图片，OFD文档不支持
     *
     * @param imagePath 图片路径
     * @param fieldName 域名称
     */
    public void insertPhotoIntoPDF(String imagePath, String fieldName) {
        Log.d(LOG_TAG, "insertPhotoIntoPDF(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            insertSignatureInField(imagePath, fieldName, -1, 1.0F);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u57df\u76f8\u5173\u64cd\u4f5c\u3002");
        }
    }

    /**
     * 在指定名称的所有域中插入图片，OFD文档不支持
     *
     * @param imagePath 图片路径
     * @param fieldName 域名称
     * @param pageIndex 未使用
     * @param scale     未使用
     */
    public void insertSignatureInField(String imagePath, String fieldName, int pageIndex, float scale) {
        Log.d(LOG_TAG, "insertSignatureInField(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            ArrayList<SPField> fields = findFieldsByName(fieldName);
            // The image is stamped into every field that has this name. An empty result inserts
            // nothing.
            for (int i = 0; i < fields.size(); i++) {
                SPField field = fields.get(i);
                int fieldPageIndex = field.getPageIndex();
                SPRect fieldRect = field.getRect();
                // The rect is taken in lower-left x, lower-left y, upper-right x, upper-right y
                // order, matching the float array that insertImageAnnot expects.
                float[] rect = {fieldRect.llx, fieldRect.lly, fieldRect.urx, fieldRect.ury};
                insertImageAnnot(imagePath, detectImageType(imagePath), rect, fieldPageIndex, mUserName, null, false, null, null, null);
            }
            return;
        }
        if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u57df\u76f8\u5173\u64cd\u4f5c\u3002");
        }
    }

    /**
     * 以第一个搜索到的文本中心为中心插入图片，OFD文档不支持
     *
     * @param imagePath 图片路径
     * @param text      定位文本
     * @param scale     图片缩放比例
     */
    public void insertSignatureInText(String imagePath, String text, float scale) {
        Log.d(LOG_TAG, "insertSignatureInText(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            ArrayList<SearchTextInfo> searchTextInfos = getSearchTextInfo(text, -1);
            // When the text is not found, nothing is inserted and no message is shown.
            if (searchTextInfos == null || searchTextInfos.size() <= 0) {
                return;
            }
            // Only the first match is used, even when the text occurs on several pages.
            SearchTextInfo searchTextInfo = searchTextInfos.get(0);
            int textPageIndex = searchTextInfo.getTextPageIndex();
            float[] center = searchTextInfo.getTextCenterPoint();
            // 只读取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so the image's width and height are read without
            // loading its pixels into memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            float[] rect = new float[4];
            // The image is centred on the found text at its pixel size times scale. A 200 by 100
            // image at scale 0.5 spans 50 units either side of the centre horizontally and 25
            // vertically.
            float halfWidth = imageWidth * scale / 2.0F;
            rect[0] = center[0] - halfWidth;
            float halfHeight = imageHeight * scale / 2.0F;
            rect[1] = center[1] - halfHeight;
            rect[2] = center[0] + halfWidth;
            rect[3] = center[1] + halfHeight;
            insertImageAnnot(imagePath, detectImageType(imagePath), rect, textPageIndex, mUserName, null, false, null, null, null);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u6587\u672c\u5b9a\u4f4d\u63d2\u5165\u56fe\u7247\u529f\u80fd\u3002");
        }
    }

    /**
     * 插入语音批注，OFD文档不支持
     *
     * @param soundType     语音类型
     * @param pageIndex     页码
     * @param nX            批注的横坐标
     * @param nY            批注的纵坐标
     * @param authorName    批注作者
     * @param soundData     语音数据
     * @param rate          采样率
     * @param channels      声道数
     * @param bitsPerSample 采样位数
     * @param createTime    批注创建时间
     * @param uniqueName    批注唯一名称，为空时使用当前唯一名称
     */
    public void insertSoundAnnotation(String soundType, int pageIndex, float nX, float nY, String authorName,
                                      byte[] soundData, int rate, int channels, int bitsPerSample,
                                      String createTime, String uniqueName) {
        Log.d(LOG_TAG, "insertSoundAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_SOUND);
            annot.setAnnotInfo(annotInfo2Json("Sound", authorName, soundType, null));
            // 图标大小按页面宽度595折算
            float ratio = 595.0F / page.getWidth();
            annot.setRect(new float[]{nX, nY, Math.round(20.0F / ratio) + nX, nY + Math.round(18.0F / ratio)});
            // Page rotation is reduced modulo 360 so that, for example, 450 and 90 give the same
            // icon orientation.
            annot.setRotation(page.getRotation() % 360L);
            annot.setAnnotSound(soundData, rate, channels, bitsPerSample);
            annot.setTitle(authorName);
            annot.setBorderWidth(0.0F);
            annot.setAnnotID(null);
            // An empty or null unique name falls back to the view's current unique name, so
            // imported sound annotations keep their own name and new ones take the session name.
            annot.setUniqueName(!TextUtils.isEmpty(uniqueName) ? uniqueName : mUniqueName);
            annot.setCreationDate(createTime);
            // The appearance has to be rebuilt before the page is freed. The refresh that follows
            // makes the new annotation visible on screen.
            annot.updateAppearance();
            page.free();
            pdfDoc.refreshPage(pageIndex, false);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u63d2\u5165\u8bed\u97f3\u6279\u6ce8\u3002");
        }
    }

    /**
     * 插入文本批注
     *
     * @param pageIndex  页码
     * @param nX         批注的横坐标
     * @param nY         批注的纵坐标
     * @param content    批注内容
     * @param authorName 批注作者
     * @param createTime 批注创建时间
     * @param annotId    批注Id
     */
    public void insertTextAnnotation(int pageIndex, float nX, float nY, String content, String authorName,
                                     String createTime, String annotId) {
        Log.d(LOG_TAG, "insertTextAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            if (pageIndex == -1) {
                return;
            }
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
            annot.setRotation(pdfDoc.getPageRotate(pageIndex) % 360L);
            float[] rect = {nX, nY, nX + 20.0F, nY + 18.0F};
            annot.setContents(content);
            annot.setRect(rect);
            annot.setBorderWidth(0.0F);
            annot.setTitle(authorName);
            annot.setCreationDate(createTime);
            annot.setAnnotID(annotId);
            annot.updateAppearance();
            page.free();
            pdfDoc.refreshPage(pageIndex, false);
        } else if (mDocType == SPView.DocType.OFD) {
            // OFD文档不处理
        }
    }

    /**
     * 插入矢量批注，OFD文档不支持
     *
     * @param pageIndex     页码
     * @param nX            批注的横坐标
     * @param nY            批注的纵坐标
     * @param nWidth        批注区域的宽度
     * @param nHeight       批注区域的高度
     * @param stringpath    矢量数据（以q开头）或外观数据
     * @param authorName    批注作者
     * @param createTime    批注创建时间
     * @param bReplaceExist 未使用
     * @param annotId       批注Id
     * @param uniqueName    批注唯一名称
     * @param annotInfo     批注附加信息
     */
    public void insertVectorAnnotation(int pageIndex, float nX, float nY,
                                       float nWidth, float nHeight, String stringpath,
                                       String authorName, String createTime,
                                       int bReplaceExist, String annotId, String uniqueName, String annotInfo) {
        Log.d(LOG_TAG, "insertVectorAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            // A page that cannot be loaded is skipped without refreshing the view.
            if (page != null) {
                SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                annot.setBlendMode("Multiply");
                annot.setTitle(authorName);
                annot.setCreationDate(createTime);
                annot.setUniqueName(uniqueName);
                // Annotation info is written only when it is non-empty, so blank info never
                // replaces what the annotation already holds.
                if (annotInfo != null && !(annotInfo.equals(""))) {
                    annot.setAnnotInfo(annotInfo);
                }
                float[] rect = new float[4];
                rect[0] = nX;
                rect[1] = nY;
                rect[2] = nX + nWidth;
                rect[3] = nY + nHeight;
                annot.setRect(rect);
                // Vector data is recognised by its first character, so an empty string throws
                // here. Other content is treated as a stamp appearance stream.
                if (stringpath.charAt(0) == 'q') {
                    Log.i(LOG_TAG, "====line start with q");
                    annot.setVertorData(nX, nY, nX + nWidth, nY + nHeight, stringpath);
                } else {
                    annot.setStampAP(stringpath);
                }
                annot.setAnnotID(annotId);
                annot.updateAppearance();
                page.free();
                pdfDoc.refreshPage(pageIndex, false);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u63d2\u5165\u77e2\u91cf\u6279\u6ce8\u529f\u80fd\u3002");
        }
    }

    /**
     * 获取是否有能重做的动作
     *
     * @return true 能重做 false 不能重做
     */
    public boolean isCanRedo() {
        Log.d(LOG_TAG, "isCanRedo(): called");
        // In read-only mode this reports false regardless of the view's undo history, and the same
        // holds for the other state queries here.
        if (isReadOnly) {
            return false;
        }
        return pdfView.canRedo();
    }

    /**
     * 获取是否有能撤销的动作
     *
     * @return true 能撤销 false 不能撤销
     */
    public boolean isCanUndo() {
        Log.d(LOG_TAG, "isCanUndo(): called");
        if (isReadOnly) {
            return false;
        }
        return pdfView.canUndo();
    }

    /**
     * 判断当前文档是否被编辑
     *
     * @return true：被编辑过 false：没有编辑过
     */
    public boolean isDocumentModified() {
        Log.d(LOG_TAG, "isDocumentModified(): called");
        // Modification state is read from whichever document type is open. When no recognised type
        // is open, it reports false.
        if (mDocType == SPView.DocType.PDF) {
            return pdfDoc.isModified();
        }
        if (mDocType == SPView.DocType.OFD) {
            return ofdDoc.isModified();
        }
        return false;
    }

    /**
     * 获取是否打开了橡皮擦
     *
     * @return 状态：是否打开了橡皮擦
     */
    public boolean isEraser() {
        Log.d(LOG_TAG, "isEraser(): called");
        if (isReadOnly) {
            return false;
        }
        return pdfView.getEraserStatus();
    }

    /**
     * 获取是否存在手写
     *
     * @return true：存在 false：不存在
     */
    public boolean isHaveHandwriting() {
        Log.d(LOG_TAG, "isHaveHandwriting(): called");
        if (isReadOnly) {
            return false;
        }
        return pdfView.isHaveHandwriting();
    }

    /**
     * 跳转到指定页
     *
     * @param pageIndex 页索引号
     */
    public void jumpToPage(int pageIndex) {
        Log.d(LOG_TAG, "jumpToPage(): called");
        pdfView.goToPage(pageIndex);
    }

    /**
     * 打开手写识别区域设置
     *
     * @param context 上下文
     */
    public void openAreaHandwrite(Context context) {
        Log.d(LOG_TAG, "openAreaHandwrite(): called");
        if (isReadOnly) {
            return;
        }
        // Any mode that is already open is closed first, and an old area view is removed so that
        // only one is ever attached.
        super.onBackPressed();
        if (areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }
        areaView = new AreaView(context, this, getWidth(), getHeight());
        rootLayout.addView(areaView);
        areaView.getAreaFrameRect();

        // On a single-page document whose page is shorter than the view, the area selection is
        // limited to the visible page bounds.
        if (pdfView.getPageCounts() == 1) {
            RectF pageViewBounds = pdfView.getPageViewBounds(getCurrentPageNo());
            if (pageViewBounds.height() < getHeight()) {
                areaView.setScreenRect(pageViewBounds);
            }
        }
    }

    /**
     * 打开带密码的PDF文件，OFD文档不支持
     *
     * @param path     文件路径
     * @param password 文件密码
     * @return 成功返回0
     */
    public int openAuthenticateDocument(String path, String password) {
        Log.d(LOG_TAG, "openAuthenticateDocument(): called");
        String headStr = readFileHeader(path);
        headStr = headStr.toLowerCase();
        // The path must contain a dot, because lastIndexOf returns -1 otherwise and substring(-1)
        // throws.
        String type = path.substring(path.lastIndexOf(".")).toLowerCase();
        int result = -1;

        if (headStr.startsWith("255044")) { // PDF文件头
            super.setDocType(SPView.DocType.PDF);

            // Without a license key the document opens read-only and the app is not registered.
            // This mode then governs every editing method in this class.
            if (TextUtils.isEmpty(licenseKey)) {
                isReadOnly = true;
            } else {
                isReadOnly = false;
                registerApp();
            }

            SPDocument doc = new SPDocument();

            int openResult = (int) doc.open(path);

            // Result 2 means the document needs a password. A failed authentication leaves the
            // result at -1 and the document is not shown.
            if (openResult == 2) { // 需要密码
                if (doc.authenticate(password)) {
                    result = 0;
                }
            } else {
                result = openResult;
            }

            if (result == 0) {
                super.setDocument(doc);
                super.showDocument();
                pdfView.goToPage(0);
            }
        } else if (type.equalsIgnoreCase(".ofd")) {
            ToastUtils.showToast(mContext, "\u6682\u4e0d\u652f\u6301\u6253\u5f00ofd\u52a0\u5bc6\u6587\u6863\u3002");
        }

        return result;
    }

    /**
     * 打开文档
     *
     * @param path 文件路径
     * @return 成功返回0
     */
    public int openDocument(String path) {
        Log.d(LOG_TAG, "openDocument(): called");

        String headStr = readFileHeader(path);
        headStr = headStr.toLowerCase();
        String type = path.substring(path.lastIndexOf(".")).toLowerCase();
        int result = -1;
        Log.i(LOG_TAG, "====openDocument header:" + headStr);
        // PDF is recognised either by the header or by the extension, while OFD is recognised only
        // by the extension. Any other file returns -1.
        if (headStr.startsWith("255044") || type.equalsIgnoreCase(".pdf")) { // PDF文件
            result = openDocument2(path);
        } else if (type.equalsIgnoreCase(".ofd")) { // OFD文件
            result = openOfdDocument(path);
        }

        return result;
    }

    /**
     * 从字节数组打开PDF文档
     *
     * @param bytes 文档数据
     * @return 成功返回0
     */
    public int openDocument(byte[] bytes) {
        Log.d(LOG_TAG, "openDocument(): called");

        // A byte array is always treated as PDF, with no header check.
        super.setDocType(SPView.DocType.PDF);

        if (TextUtils.isEmpty(licenseKey)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }

        SPDocument doc = new SPDocument();

        int result = (int) doc.open(bytes);

        if (result == 0) {
            super.setDocument(doc);
            super.showDocument();
            pdfView.goToPage(0);
        }

        return result;
    }

    /**
     * 使用字体文件打开PDF文档，OFD文档不支持
     *
     * @param path     文件路径
     * @param fontPath 字体路径
     * @return 成功返回0
     */
    public int openDocumentWithFont(String path, String[] fontPath) {
        Log.d(LOG_TAG, "openDocument(): called");

        // Read-only mode is set from the license before the file type is checked, so it changes
        // even when this call rejects the file.
        if (TextUtils.isEmpty(licenseKey)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }

        String headStr = readFileHeader(path);
        headStr = headStr.toLowerCase();
        String type = path.substring(path.lastIndexOf(".")).toLowerCase();
        int result;

        // Only the file header decides PDF here, so a file with a .pdf extension but a different
        // header is refused.
        if (headStr.startsWith("255044")) {

            super.setDocType(SPView.DocType.PDF);

            SPDocument doc = new SPDocument();
            result = (int) doc.openWithFont(path, fontPath);

            if (result == 0) {
                super.setDocument(doc);
                super.showDocument();
                pdfView.goToPage(0);
            }
        } else {
            if (type.equalsIgnoreCase(".ofd")) {
                ToastUtils.showToast(mContext,
                        "\u6682\u4e0d\u652f\u6301\u4f20\u5b57\u4f53\u6587\u4ef6\u6253\u5f00ofd\u6587\u6863\u3002");
            }
            result = -1;
        }

        return result;
    }

    /**
     * 打开电子笔手写窗口
     *
     * @return mPennableLayout
     */
    public PennableLayout openEBHandwriteView() {
        Log.d(LOG_TAG, "openEBHandwriteView(): called");
        if (isReadOnly) {
            return null;
        }
        super.onBackPressed();
        try {
            if (mPennableLayout != null) {
                rootLayout.removeView(mPennableLayout);
                mPennableLayout = null;
            }

            // The first-time flag is reset, so each newly opened pen layout starts fresh.
            isFirstTime = true;
            mPennableLayout = new PennableLayout(mContext);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The transparent background lets the document show through under the pen strokes.
            mPennableLayout.setBackgroundColor(0x00000000);
            mPennableLayout.setCacheEnable(false);
            mPennableLayout.setLayoutParams(lp);
            mPennableLayout.setStrokeColor(0xff000000); // 设置笔迹颜色
            mPennableLayout.setStrokeWidth(4.0F); // 设置笔迹宽度

            // 让手写位置与pdfview一致。
            mPennableLayout.getTransform().move(-pdfView.getScrollX(), -pdfView.getScrollY());
            //让手写笔迹与pdf显示保持一致。
            mPennableLayout.getTransform().scale(pdfView.getZoom(), pdfView.getZoom());

            mPennableLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // When erasing is enabled, an eraser tool or eraser mode sends the event to
                    // the PDF view. Returning false still lets the pen layout handle the event
                    // itself.
                    if (ebPenDeleteAnnot && (event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_ERASER || mPennableLayout.isEraserMode())) {
                        pdfView.eraserEvent(event);
                        return false;
                    }

                    // A touch outside the allowed writing area ends the current pen edit. With no
                    // area set, writing is allowed anywhere.
                    if (ebWriteArea != null && !ebWriteArea.contains(event.getX(), event.getY())) {
                        Log.i(LOG_TAG, "====mPennableLayout endEdit");
                        mPennableLayout.endEdit();
                    }
                    return false;
                }
            });

            pdfView.isShowEben(true);
            pdfView.resetRotateParams();

            rootLayout.addView(mPennableLayout);
        } catch (UnsatisfiedLinkError e) {
            mPennableLayout = null;
            throw new UnsatisfiedLinkError();
        }

        return mPennableLayout;
    }

    /**
     * 打开手写批注模式
     *
     * @param handwriteView 手写视图
     * @param viewPenParams 笔的参数，为null时不打开
     */
    public void openHandWriteAnnotation(View handwriteView, PDFHandWriteView viewPenParams) {
        Log.d(LOG_TAG, "openHandWriteAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        super.onBackPressed();
        // The back action has already run at this point, so a null pen parameter still closes the
        // current mode and then opens nothing.
        if (viewPenParams == null) {
            return;
        }
        // Only one handwriting view is attached at a time, and the previous one is removed first.
        if (this.handwriteView != null) {
            rootLayout.removeView(this.handwriteView);
            this.handwriteView = null;
        }
        this.handwriteView = handwriteView;
        applyPenSettings(viewPenParams);
        rootLayout.addView(handwriteView);
    }

    /**
     * 打开手写模式
     */
    public void openHandwriting() {
        Log.d(LOG_TAG, "openHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.setHandwritingStatus(true);
    }
}
