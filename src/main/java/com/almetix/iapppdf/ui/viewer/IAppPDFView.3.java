package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.listener.OnKGSealGetNewHashListener;
import com.almetix.iapppdf.signature.ISPUtils;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdPage;
import com.almetix.signatureserver.SignatureInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PDF/OFD 阅读视图
 * 支持添加手写批注
 * 支持添加电子签章
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private OnClickLocateViewOkBtnListener locateViewListener;
    private int currentPageIndex = -1;
    private static final String LOG_TAG = "IAppPDFView";
    private String ofdFontPath = OFD_FONT_PATH;
    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    AppRegister appRegister;
    private boolean statusFlag;
    private View handwriteView;
    private ImageView imageView;
    private RectF selectedRect;


    /**
     * 插入电子签章
     *
     * @param filePath        印章图片路径
     * @param width
     * @param height
     * @param x               印章x坐标，point
     * @param y               印章y坐标，point
     * @param pIndex
     * @param signatureInfo
     */
    private void insertKGSeal(final String filePath, final float width, final float height, final float x, final float y, final int pIndex, final SignatureInfo signatureInfo, final OnInsertKGSealCompleteListener onInsertKGSealCompleteListener, final OnKGSealGetNewHashListener onKGSealGetNewHashListener) {
        // 启动异步任务
        new AsyncTask<Void, Void, Integer>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is created on the UI thread before doInBackground starts, and
                // onPostExecute dismisses it for every result code.
                progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");

            }

            @Override
            protected Integer doInBackground(Void... params) {

                // A page index outside 0..count-1 returns 3001 before anything is written, and
                // onPostExecute then reports failure with that code.
                if (!(pIndex >= 0 && pIndex <= pdfDoc.getPages().getCount() - 1))
                    return 3001;


                String oldHash = SignatureUtil.getInstance().getKGHash(pdfDoc);
                Log.i(LOG_TAG, "====oldHash:" + oldHash);

                //印章位置信息
                float[] annotFRect = new float[4];
                // The rect is {x, y, x+width, y+height} in page points. For example, x=100, y=200
                // with a 50x40 seal gives {100, 200, 150, 240}.
                annotFRect[0] = x;
                annotFRect[1] = y;
                annotFRect[2] = x + width;
                annotFRect[3] = y + height;

                // These default to subVersion 2 and storage type 1. The listener reply can
                // override subVersion only.
                int subVersion = 2;
                int kgSealPicStorageType = 1;

                String uniqueName = new File(filePath).getName();
                long signDate = System.currentTimeMillis();
                int documentCount = getDocumentCount(pdfDoc);
                // 印章基础信息，用于生成新文档hash
                String newHashLinked = buildSealBaseInfo(signatureInfo, oldHash, signDate, documentCount);

                // 生成印章信息
                SPPage spPage = pdfDoc.getPages().getPage(pIndex);
                // The seal annotation is created on the page before the new hash is computed,
                // because getKGNewHash takes this annotation along with the old hash and the base
                // info.
                SPAnnotation annotation = spPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
                annotation.setRotation(spPage.getRotation());
                annotation.setRect(annotFRect);
                annotation.setUniqueName(uniqueName);
                annotation.setTitle(mUserName);
                annotation.setBlendMode("Multiply");
                annotation.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, filePath);
                annotation.setKGSealTag();

                byte[] certDatas = null;
                byte[] signDatas = null;
                String newHash = null;

                if (onKGSealGetNewHashListener != null) {

                    Log.i(LOG_TAG, "====doSaveKGSeal baseInfo:" + newHashLinked);
                    newHash = SignatureUtil.getInstance().getKGNewHash(oldHash, pdfDoc, annotation, newHashLinked.getBytes());
                    Log.i(LOG_TAG, "====doSaveKGSeal newHash:" + newHash);
                    String result = onKGSealGetNewHashListener.onGetNewHash(newHash, oldHash);
                    // A null reply from the listener leaves certDatas, signDatas and newHash as
                    // they were, so the seal still goes in with the base info and the default
                    // subVersion.
                    if (result != null) {
                        try {
                            JSONObject resultJson = new JSONObject(result);
                            String certData = resultJson.optString("certData");
                            String signData = resultJson.optString("signData");
                            // optInt returns 0 when "subVersion" is missing, so a listener reply
                            // without that key replaces the default of 2 with 0.
                            subVersion = resultJson.optInt("subVersion");
                            // Cert and signature bytes are set only when both fields are
                            // non-empty. Otherwise both stay null and the seal is inserted without
                            // signature data.
                            if (certData.length() != 0 && signData.length() != 0) {
                                // The certificate text is wrapped in PEM header and footer lines
                                // and then encoded as UTF-16LE, the same encoding used for
                                // signData.
                                String cert = "-----BEGIN CERTIFICATE-----\n" + certData
                                        + "\n-----END CERTIFICATE-----\n";
                                certDatas = cert.getBytes("UTF-16LE");
                                signDatas = signData.getBytes("UTF-16LE");
                            }
                        } catch (JSONException e) {
                            // JSON or encoding errors are only logged. The seal is still inserted
                            // below, unsigned.
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // newHash is still null here when no hash listener was given.
                annotation.insertNewKGSeal(newHashLinked, certDatas, signDatas, "", newHash, subVersion, kgSealPicStorageType);
                pdfDoc.refreshPage(pIndex, false);

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                boolean isSuccess = false;
                // Only result 0 counts as success and triggers a view refresh. Any other code,
                // such as 3001, is passed to the listener with isSuccess false.
                if (result == 0) {
                    pdfView.refresh(pIndex);
                    isSuccess = true;
                }
                if (onInsertKGSealCompleteListener != null)
                    onInsertKGSealCompleteListener.onResult(isSuccess, result);
            }
        }.execute();
    }

    /**
     * 签名域添加数字签章
     *
     * @param filePath          印章图片路径
     * @param width
     * @param height
     * @param x
     * @param y
     * @param pageIndex
     * @param ispProperty
     * @param onInsertKGSealCompleteListener
     */
    private void insertSignature(final String filePath, final float width, final float height, final float x, final float y, final int pageIndex, final SignatureInfo ispProperty, final String signName, final OnInsertKGSealCompleteListener onInsertKGSealCompleteListener, final OnKGSealGetNewHashListener onKGSealGetNewHashListener) {
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        // Digital signatures and KG seals both apply to PDF only. For OFD a toast is shown and
        // nothing is inserted. Any other sign type does nothing.
        if (signType == SignatureUtil.SignType.DIGITALLY) {
            if (mDocType == SPView.DocType.PDF) {
                this.addSignatureField(x, y, width, height, pageIndex, filePath, signName, ISPUtils.getISPProperty(mContext, pdfDoc, ispProperty));
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
            }
        } else if (signType == SignatureUtil.SignType.KGSEAL) {
            if (mDocType == SPView.DocType.PDF) {
                this.insertKGSeal(filePath, width, height, x, y, pageIndex, ispProperty, onInsertKGSealCompleteListener, onKGSealGetNewHashListener);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
            }
        }
    }


    /**
     * 插入图片注释（弹窗）
     *
     * @param imgPath    图片路径
     * @param imageType  图片类型 PNG , JPEG
     * @param annotRect  在页面中的坐标
     * @param pageIndex  所在页面的索引
     * @param title      注释标题
     * @param annotInfo  注释信息，为空时按图片生成
     */
    private void insertImageAnnot(String imgPath, SPAnnotation.Image_Type imageType, float[] annotRect, int pageIndex, String title, final String imgCreateDate, boolean isRefresh, final String annotId, String uniqueName, final String annotInfo) {

        Log.d(LOG_TAG, "insertImgAnnot(): called");

        // In read-only mode nothing is added and the page is not refreshed.
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            long rotation;
            SPPage spPage = pdfDoc.getPages().getPage(pageIndex);
            // The page is loaded before the annotation is added and freed after its appearance is
            // updated. Adding annotations outside this bracket would act on an unloaded page.
            spPage.load();
            SPAnnotation annot = spPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
            rotation = spPage.getRotation();
            annot.setRotation(rotation);
            annot.setRect(annotRect);
            if (title != null) {
                annot.setTitle(title);
            }
            if (imgCreateDate != null) {
                annot.setCreationDate(imgCreateDate);
            }

            //setAnnotInfo
            if (annotInfo != null && !annotInfo.equals("")) {
                annot.setAnnotInfo(annotInfo);
            } else {
                annot.setAnnotInfo(annotInfo2Json("Stamp", title, imgPath, null));
            }

            annot.setAnnotID(annotId);

            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                // When no uniqueName is given, the view-wide mUniqueName is used.
                annot.setUniqueName(mUniqueName);
            }

            if (isMultiplyBlendMode) {
                annot.setBlendMode("Multiply");
            }

            annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, imageType, imgPath);
            // Rotation is set a second time after the image appearance is applied, before
            // updateAppearance regenerates the appearance.
            annot.setRotation(rotation);
            annot.updateAppearance();
            spPage.free();
            pdfDoc.refreshPage(pageIndex, false);
        } else if (mDocType == SPView.DocType.OFD) {
            KgOfdPage page = ofdDoc.getPages().getPage(pageIndex);
            page.load();

            long ret = 0;
            byte[] data = readFileBytes(new File(imgPath));
            // The OFD call takes integer x, y, width and height, so fractional coordinates are
            // truncated. For example, a rect of {10.7, 20.2, 60.9, 50.8} gives x=10, y=20,
            // width=50, height=30.
            int width = (int) (annotRect[2] - annotRect[0]);
            int height = (int) (annotRect[3] - annotRect[1]);
            int x = (int) (annotRect[0]);
            int y = (int) (annotRect[1]);
            // readFileBytes returns null if the image cannot be read, and data.length here would
            // then throw.
            Log.i(LOG_TAG, "====insertImg data:" + data.length);
            ret = ofdDoc.insertImage(page.getPageHandle(), data, width, height, x, y, title);
            Log.i(LOG_TAG, "====insertImg ret:" + ret);
            KgOfdAnnotation annotation = new KgOfdAnnotation(ret, page);
            Log.i(LOG_TAG, "====insertImg createTime:" + imgCreateDate);
            annotation.setCreationDate(imgCreateDate);
        }
        // 刷新当前画布
        if (isRefresh) {
            pdfView.refresh(pageIndex);
        }
    }

    private void writeStringToFile(String str, String path) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            byte[] b = str.getBytes("UTF-8");
            fos.write(b);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyLocateResult(boolean isOK, RectF rect) {
        // The page is looked up from the bottom-left corner first, then from the top-left corner
        // when that misses (-1), for example when the rect runs past a page edge.
        int pageIndex = pageIndexFromPoint(rect.left, rect.bottom);
        if (pageIndex == -1) {
            pageIndex = pageIndexFromPoint(rect.left, rect.top);
        }

        SPRect spRect;
        float pdfPageW = getWidth();
        long rotation = 0;
        if (mDocType == SPView.DocType.PDF) {
            SPPage spPage = pdfDoc.getPages().getPage(pageIndex);
            spRect = spPage.getBounds(SPBoxEnum.CROP);
            // At 90 or 270 degrees the displayed width of the page is the crop box height, so the
            // two are swapped when computing the scale.
            rotation = pdfDoc.getPageRotate(pageIndex) % 360;
            if (rotation == 90 || rotation == 270) {
                pdfPageW = spRect.height();
            } else {
                pdfPageW = spRect.width();
            }
        } else if (mDocType == SPView.DocType.OFD) {
            float[] pageRect = ofdDoc.getPageBounds(pageIndex);
            pdfPageW = pageRect[2];
        }
        int viewW = getWidth();
        // scale converts view pixels to page units at zoom 1. Dividing by the zoom below handles
        // the current zoom. For example, a 595-point page in a 1190-pixel view gives 0.5, and a
        // 200-pixel rect at zoom 2 gives 200*0.5/2 = 50 points.
        float scale = pdfPageW * 1f / viewW;

        //获取跟PDF缩放方向一致的坐标点
        float tempW = rect.width() * scale / pdfView.getZoom();
        float tempH = rect.height() * scale / pdfView.getZoom();
        PointF point = new PointF();
        float x = 0,
                y = 0;

        if (mDocType == SPView.DocType.PDF) {
            // The reference corner follows the rotation so that it maps to the page-space origin
            // corner after coordinateViewToUser: bottom-right for 270, top-left for 90, top-right
            // for 180, otherwise bottom-left.
            if (rotation == 270 || rotation == 90) {
                if (rotation == 270) {
                    point.set(rect.right, rect.bottom);
                } else {
                    point.set(rect.left, rect.top);
                }
                // 页面旋转90/270度时宽高互换
                float swap = tempH;
                tempH = tempW;
                tempW = swap;
            } else if (rotation == 180) {
                point.set(rect.right, rect.top);
            } else {
                point.set(rect.left, rect.bottom);
            }
            Log.i(LOG_TAG, "====clickPopwindowBtn view point:" + point);
            coordinateViewToUser(pageIndex, point);
            Log.i(LOG_TAG, "====clickPopwindowBtn coordinateViewToUser point:" + point);
        } else if (mDocType == SPView.DocType.OFD) {
            // OFD uses the top-left corner and its own view-to-page conversion, with no rotation
            // handling.
            point.set(rect.left, rect.top);
            pdfView.coordinateViewToPage(pageIndex, point);
        }
        // The listener field is copied to a local and null-checked once, so both branches use the
        // same reference.
        OnClickLocateViewOkBtnListener listener = locateViewListener;
        if (listener != null) {
            x = point.x;
            y = point.y;

            if (isOK) {
                listener.clickOkBtn(pageIndex, x, y, tempW, tempH);
            } else {
                listener.clickCancelBtn(pageIndex, x, y, tempW, tempH);
            }
        }
    }

    private void saveHandwriteInfo(final boolean isRefresh, final PDFHandWriteView handWriteViewTemp, final Rect backRectTemp, final int pageIndexTemp) {

        // 启动异步任务
        new AsyncTask<Void, Void, Integer>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // The stamp is added off the UI thread. The canvas is removed and currentPageIndex
                // reset to -1 only in onPostExecute, on the UI thread.
                addStampAnnotation(false, handWriteViewTemp, backRectTemp, pageIndexTemp);
                return 1;
            }

            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 1");
                if (isRefresh) {
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 2");
                    pdfView.refresh(currentPageIndex);
                }
                if (handwriteView != null) {
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 3");
                    // The caller's handwriting view is cleared, but the view removed from the
                    // layout is the handwriteView field.
                    handWriteViewTemp.doClearHandwriteInfo();
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 4");
                    // 移除画布
                    rootLayout.removeView(handwriteView);
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 5");
                    handwriteView = null;
                }
                currentPageIndex = -1;
                Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 6");
                if (mOnHandwritingSavedListener != null) {
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 7");
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();
    }

    /**
     * 关闭签章、涂鸦画布<br>
     * 关闭前先保存画布上的内容并刷新相关页面
     */
    private void clearPennableLayout(boolean doClear, boolean withBitmap) {
        // Canvas bitmaps are taken and saved before the layout is removed. Only pages that got a
        // saved file are refreshed afterwards.
        SparseArray<Bitmap> bs = getPennableLayoutBitmap(true);
        SparseArray<String> filePaths = saveLayoutBitmaps(bs);

        if (mPennableLayout != null) {
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }
        for (int i = 0; i < filePaths.size(); i++) {
            pdfView.refresh(filePaths.keyAt(i));
        }
        // lastSizeScale is reset to 0 after the canvas is closed.
        lastSizeScale = 0;
    }

    private void saveHandwriteAsync(final boolean isRefresh, boolean isCover,
                                    final PDFHandWriteView handWriteViewTemp, final Rect backRectTemp,
                                    final int pageIndexTemp) {

        // 启动异步任务
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                insertHandwriteImage(false, handWriteViewTemp, backRectTemp, pageIndexTemp);
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                if (isRefresh) {
                    pdfView.refresh(currentPageIndex);
                }
                if (handwriteView != null) {
                    handWriteViewTemp.doClearHandwriteInfo();
                    // 移除画布
                    rootLayout.removeView(handwriteView);
                    handwriteView = null;
                }
                // currentPageIndex is reset to -1 after the refresh, so the refresh above still
                // uses the page being edited.
                currentPageIndex = -1;
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();
    }

    private byte[] readFileBytes(File file) {
        if (file == null)
            return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int len;
            // The file is read in 4 KB chunks until EOF. Any IOException returns null, and on that
            // path the stream is not closed.
            while ((len = fis.read(buffer)) != -1)
                baos.write(buffer, 0, len);
            fis.close();
            baos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 计算弹窗显示位置
     *
     * @param rect  注释的范围
     * @param view  弹窗视图
     * @return 弹窗左上角坐标
     */
    private int[] computeMenuPosition(RectF rect, View view) {
        int[] position = new int[2];
        int h = (int) (rect.bottom - rect.top);

        boolean isReverse = false;
        int pageh = getHeight();
        // measure(0, 0) uses UNSPECIFIED specs, so the menu reports its natural height even before
        // it is attached.
        view.measure(0, 0);
        int menuHeight = view.getMeasuredHeight();
        // If the space below the rect is less than the menu height, the menu is placed above the
        // rect instead, with an extra 13dp gap.
        if (pageh - rect.top - h < menuHeight) {
            isReverse = true;
        }
        if (isReverse) {
            int dpoffset = SPLayoutUtil.dip2px(mContext, 13);
            position[0] = (int) rect.left;
            //由于上面的y坐标是根据顶部来计算的，这里要减去高度
            position[1] = (int) rect.top - menuHeight - dpoffset;
        } else {
            position[0] = (int) rect.left;
            position[1] = (int) rect.top + h;
        }
        return position;
    }

    private int bindPdfViewListeners() {
        SparseArray<Bitmap> bs = getPennableLayoutBitmap(true);

        final AsyncTask<SparseArray<Bitmap>, Integer, SparseArray<String>> task = new AsyncTask<SparseArray<Bitmap>, Integer, SparseArray<String>>() {

            private ProgressDialog progressDialog;

            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                super.onPreExecute();
            }

            protected SparseArray<String> doInBackground(SparseArray<Bitmap>... params) {
                SparseArray<String> filePaths = saveLayoutBitmaps(params[0]);
                // lastSizeScale is reset on the background thread, before onPostExecute closes the
                // view.
                lastSizeScale = 0;
                return filePaths;
            }

            protected void onPostExecute(SparseArray<String> filePaths) {
                super.onPostExecute(filePaths);
                progressDialog.dismiss();
                doCloseEBHandwriteView();
                for (int i = 0; i < filePaths.size(); i++) {
                    pdfView.refresh(filePaths.keyAt(i));
                }
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };

        // The save task starts only when there is at least one page bitmap. The return value is
        // the number of pages being saved, and 0 means nothing was started.
        if (bs != null && bs.size() != 0) {
            task.execute(bs);

            return bs.size();
        }
        return 0;
    }

    private SPAnnotation.Image_Type detectImageType(String filePath) {
        String headStr = readFileHeader(filePath);
        SPAnnotation.Image_Type type = SPAnnotation.Image_Type.JPEG;
        // The type is chosen from the hex of the file header, in either letter case. The JPEG
        // prefix FFD8FF and the PNG prefix 89504E47 are checked, and any other header defaults to
        // JPEG.
        if (headStr.startsWith("FFD8FF") || headStr.startsWith("ffd8ff")) {
            type = SPAnnotation.Image_Type.JPEG;
        } else if (headStr.startsWith("89504E47") || headStr.startsWith("89504e47")) {
            type = SPAnnotation.Image_Type.PNG;
        }
        return type;
    }
}
