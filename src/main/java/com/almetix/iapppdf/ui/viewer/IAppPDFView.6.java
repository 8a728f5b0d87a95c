package com.almetix.iapppdf.ui.viewer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPWaterMark;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.signatureserver.ConnectStampSystemUtil;
import com.almetix.signatureserver.SignatureInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.crypto.digests.SM3Digest;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private final static String LOG_TAG = "IAppPDFView";
    private PopupWindow popWindow;
    private boolean autoSave = true;
    private View handwriteView;
    private String ofdFontPath = OFD_FONT_PATH;
    AppRegister appRegister;

    private int currentPageIndex = -1;

    private boolean batchInsertEnabled;
    private boolean batchSignEnabled;


    /**
     * 删除所有印章注释
     */
    public void deleteAllStampAnnot() {
        Log.d(LOG_TAG, "deleteAllStampAnnot(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            // Matches are gathered first and deleted only after every page is walked, so delete()
            // never runs while the getNext() chain is still being followed.
            List<SPAnnotation> list = new ArrayList<SPAnnotation>();
            // Page count comes back as a wider integer and is narrowed to int, so the loop bound
            // assumes fewer than 2^31 pages.
            int count = (int) (pdfDoc.getPages().getCount());
            for (int i = 0; i < count; ++i) {
                SPAnnotation tempAnno = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (tempAnno != null) {
                    if (tempAnno.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()) {
                        list.add(tempAnno);
                    }
                    tempAnno = tempAnno.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                list.get(i).delete();
            }
        }
    }

    /**
     * 根据自定义id删除注释
     *
     * @param uniqueid   注释的id
     */
    public void deleteAnnotWithId(String uniqueid) {
        Log.d(LOG_TAG, "deleteAnnotWithId(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            List<SPAnnotation> list = new ArrayList<SPAnnotation>();
            int count = (int) (pdfDoc.getPages().getCount());
            for (int i = 0; i < count; ++i) {
                SPAnnotation tempAnno = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (tempAnno != null) {
                    String annotID = tempAnno.getAnnotID();
                    // Annotations with no custom id are skipped; a null or empty uniqueid
                    // therefore deletes nothing.
                    if (!TextUtils.isEmpty(annotID) && annotID.equals(uniqueid))
                        list.add(tempAnno);
                    tempAnno = tempAnno.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                list.get(i).delete();
            }
        }
    }

    /**
     * 根据唯一名称删除注释
     *
     * @param uniqueName   注释的唯一名称
     */
    public void deleteAnnotWithUniqueName(String uniqueName) {
        Log.d(LOG_TAG, "deleteAnnotWithUniqueName(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            List<SPAnnotation> list = new ArrayList<SPAnnotation>();
            int count = (int) (pdfDoc.getPages().getCount());
            for (int i = 0; i < count; ++i) {
                SPAnnotation tempAnno = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (tempAnno != null) {
                    String annotId = tempAnno.getUniqueName();
                    // Unlike deleteAnnotWithId, there is no empty check here, so the annotation's
                    // getUniqueName() result is dereferenced directly.
                    if (annotId.equals(uniqueName))
                        list.add(tempAnno);
                    tempAnno = tempAnno.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                list.get(i).delete();
            }
        }
    }

    /**
     * 清除水印
     *
     * @param pageIndex     页码：清除单页传具体页码，清除全文传-1
     * @param waterMarkName 水印名称
     */
    public void deleteTextWaterMark(int pageIndex, String waterMarkName) {
        if (isReadOnly) {
            return;
        }
        // OFD documents only get a toast; the watermark code below applies to PDF documents.
        if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档删除水印功能。");
            return;
        }
        boolean ret = false;
        // A pageIndex of -1 means every page; any other value is taken as one zero-based page
        // index.
        if (pageIndex == -1) { // 清除全文水印
            int pageCount = (int) pdfDoc.getPages().getCount();
            SPPage pPage = null;
            for (int i = 0; i < pageCount; i++) {
                pPage = pdfDoc.getPages().getPage(i);
                if (pPage != null) {
                    // The page is loaded before its document and page handles are read for the
                    // watermark object.
                    pPage.load();
                    SPWaterMark pWaterMark = new SPWaterMark(pPage.getDocumentHandle(), pPage.getPageHandle());
                    pWaterMark.setWaterMarkName(waterMarkName);
                    ret = pWaterMark.deleteWaterMark();
                    Log.i(LOG_TAG, "====delete all " + i + ": " + ret);
                    // In whole-document mode each page is refreshed whether or not its watermark
                    // was found; only the last page's result is left in ret.
                    pdfDoc.refreshPage(i, true); //刷新
                }
            }
        } else {// 清除单页水印
            SPPage pPage = pdfDoc.getPages().getPage(pageIndex);
            if (pPage == null) {
                return;
            }
            pPage.load();
            SPWaterMark pWaterMark = new SPWaterMark(pPage.getDocumentHandle(), pPage.getPageHandle());
            pWaterMark.setWaterMarkName(waterMarkName);
            ret = pWaterMark.deleteWaterMark();
            // The single-page path refreshes only when a watermark was actually removed.
            if (ret) {
                pdfDoc.refreshPage(pageIndex, true); //刷新
            }

        }
    }

    /**
     *  关闭弹窗
     */
    public void dismissPopWindow() {
        Log.d(LOG_TAG, "dismissPopWindow(): called");
        if (isReadOnly) {
            return;
        }
        if (null != popWindow && popWindow.isShowing()) {
            popWindow.dismiss();
        }
    }

    /**
     *  清空当前手写轨迹
     */
    public void doClearHandwriting() {
        Log.d(LOG_TAG, "doClearHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.clearHandwriting(true);
    }

    /**
     *  关闭易笔通手写
     */
    public void doCloseEBHandwriteView() {
        Log.d(LOG_TAG, "doCloseEBHandwriteView(): called");
        if (isReadOnly) {
            return;
        }
        // Closing is a no-op when no pennable layout is attached, and the field is set to null so
        // a second call does nothing.
        if (mPennableLayout != null) {
            pdfView.isHideEben(true);
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }
        Log.d(LOG_TAG, "doCloseEBHandwriteView():" + "isShowEben = false");
    }

    /**
     *  关闭普通模式下PC手写
     */
    public void doCloseHandwriteInfo(View mPopView, PDFHandWriteView handWriteView) {
        Log.d(LOG_TAG, "doCloseHandwriteInfo(): called");
        if (isReadOnly) {
            return;
        }
        // The check is on the stored handwriteView field, while the clear call goes to the
        // handWriteView argument; currentPageIndex is reset to -1 either way.
        if (this.handwriteView != null) {
            handWriteView.doClearHandwriteInfo();
            rootLayout.removeView(this.handwriteView);
            this.handwriteView = null;
        }
        currentPageIndex = -1;

    }

    /**
     *  关闭普通模式下手写
     */
    public void doCloseHandwriting() {
        Log.d(LOG_TAG, "doCloseHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.clearHandwriting(true);
        pdfView.setHandwritingStatus(false);

    }

    /**
     *  删除文字注释
     *
     * @param annotation   页码、x、y坐标
     */
    public void doDeleteFreeTextAnnotation(Annotation annotation) {
        Log.d(LOG_TAG, "doDeleteFreeTextAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = Integer.parseInt(annotation.getPageNo());
            PointF pData = new PointF(Float.parseFloat(annotation.getX()), Float.parseFloat(annotation.getY()));
            SPAnnotation pAnnotation = pdfDoc.getPages().getPage(pageIndex).annotationFromPoint(pData.x, pData.y);
            if (pAnnotation != null) {
                Log.i(LOG_TAG, "====date:" + pAnnotation.getCreationDate());
                pAnnotation.delete();
                pdfDoc.refreshPage(pageIndex, false);
                pdfView.refresh(pageIndex);
            }
        }
    }

    /**
     *  删除语音注释
     *
     * @param annotation  语音注释的页码、x、y坐标
     * @param audioPath  语音的存储路径
     */
    public void doDeleteSoundAnnot(Annotation annotation, String audioPath) {
        Log.d(LOG_TAG, "doDeleteSoundAnnot(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            File file = new File(audioPath);
            if (file.isFile() && file.exists())
                file.delete();
            int pageIndex = Integer.parseInt(annotation.getPageNo());
            PointF pData = new PointF(Float.parseFloat(annotation.getX()), Float.parseFloat(annotation.getY()));
            SPAnnotation pAnnotation = pdfDoc.getPages().getPage(pageIndex).annotationFromPoint(pData.x, pData.y);
            if (pAnnotation != null) {
                pAnnotation.delete();
                pdfDoc.refreshPage(pageIndex, false);
                pdfView.refresh(pageIndex);   //刷新界面
            }
        }
    }

    /**
     *  删除文字注释，和doDeleteFreeTextAnnotation基本相同
     *
     * @param annotation  文字注释的页码、x、y坐标
     */
	public void doDeleteTextAnnotation(Annotation annotation) {
        Log.d(LOG_TAG, "doDeleteTextAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = Integer.parseInt(annotation.getPageNo());
            PointF pData = new PointF(Float.parseFloat(annotation.getX()), Float.parseFloat(annotation.getY()));
            SPAnnotation pAnnotation = pdfDoc.getPages().getPage(pageIndex).annotationFromPoint(pData.x, pData.y);
            if (pAnnotation != null) {
                pAnnotation.delete();
                pdfDoc.refreshPage(pageIndex, false);
                pdfView.refresh(pageIndex);
            }
        }
    }

    /**
     *  开启普通模式下橡皮擦
     *
     * @param enable true：开启，false：关闭
     */
    public void doEraserHandwriting(boolean enable) {
        Log.d(LOG_TAG, "doEraserHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.setEraserStatus(enable);
    }

	public int doSaveEBHandwriteInfo(boolean clearAfterSave) {
        Log.d(LOG_TAG, "doSaveEBHandwriteInfo(): called");
        if (isReadOnly) {
            return 0;
        }
        // In batch insert or batch sign mode, PDF documents save as vector annotations; OFD
        // documents only get a toast and the method returns 0.
        if (batchInsertEnabled || batchSignEnabled) {
            if (mDocType == SPView.DocType.PDF) {
                return doSaveVectorEBHandwriteInfoTask(clearAfterSave, autoSave);
            }else if(mDocType == SPView.DocType.OFD){
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            // Outside batch mode a save happens only when the pennable layout exists and reports
            // changed data; otherwise 0 is returned.
            if (mPennableLayout != null) {
                if (mPennableLayout.isDataModified()) {
                    return bindPdfViewListeners();
                }
            }
        }
        return 0;
    }

	public void doSaveEBHandwriteSync(boolean clearAfterSave) {
        Log.d(LOG_TAG, "doSaveEBHandwriteSync(): called");
        if (isReadOnly) {
            return;
        }
        // Same branching as doSaveEBHandwriteInfo, but run synchronously with no result returned.
        if (batchInsertEnabled || batchSignEnabled) {
            if (mDocType == SPView.DocType.PDF) {
                doSaveVectorEB(clearAfterSave, autoSave);
            }else if(mDocType == SPView.DocType.OFD){
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            if (mPennableLayout != null) {
                if (mPennableLayout.isDataModified()) {
                    clearPennableLayout(clearAfterSave, autoSave);
                }
            }
        }
    }

    /**
     *  插入打字机注释
     *
     * @param annotation 打字机注释内容、作者和页码、x、y坐标
     * @param x 视图坐标系x坐标
     * @param y 视图坐标系y坐标
     */
    public void doSaveFreeTextAnnot(Annotation annotation, float x, float y) {
        Log.d(LOG_TAG, "doSaveFreeTextAnnot(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            // -1 means the tap point falls on no page, so nothing is inserted.
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            if (pageIndex == -1) {
                return;
            }
            SPPage pPage = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation pAnnot = pPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (pAnnot == null)
                return;
            pAnnot.setTitle(annotation.getAuthorName());
            pAnnot.setCreationDate(annotation.getCurDateTime());
            pAnnot.setContents(annotation.getAnnoContent());
            PointF pData = new PointF(x, y);
            // The view point is converted in place to PDF user space before the rectangle is
            // built.
            pdfView.coordinateViewToUser(pageIndex, pData);
            // The initial rectangle is a 12 by 12 box anchored at the converted point, for example
            // (100,200) gives {100,200,112,212}; updateAppearance later builds the drawn content.
            float[] fRect = {pData.x, pData.y, pData.x + 12f, pData.y + 12f};
            pAnnot.setRect(fRect);
            int color = annotation.getAnnotFontColor();
            // Color components are scaled from 0..255 to 0..1, for example a red value of 255
            // becomes 1.0 and 128 becomes about 0.502.
            float r = Color.red(color) / 255.f;
            float g = Color.green(color) / 255.f;
            float b = Color.blue(color) / 255.f;
            pAnnot.setFontColor(r, g, b);
            pAnnot.setFontSize(annotation.getAnnotFontSize());   //字体大小
            pAnnot.setRotation(pPage.getRotation());
            pAnnot.setBorderWidth(0f);
            pAnnot.setFreeTextLineFeed(1);  // 自动换行
            pAnnot.setAnnotID(null);

            // The annotation's own unique name is used when present; otherwise the view-wide
            // mUniqueName is used.
            pAnnot.setUniqueName(!TextUtils.isEmpty(annotation.getUniqueName())? annotation.getUniqueName() : mUniqueName);   //设置唯一名称
            pAnnot.updateAppearance();
            // The page is freed after the annotation is finished, before the page is refreshed.
            pPage.free();
            pdfDoc.refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        }else if(mDocType == SPView.DocType.OFD){
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            if (pageIndex == -1) {
                return;
            }
            PointF pData = new PointF(x, y);
            // OFD uses page coordinates rather than PDF user coordinates, and the insert goes
            // through addFreeTextAnnotation.
            pdfView.coordinateViewToPage(pageIndex, pData);
            addFreeTextAnnotation(pageIndex, pData.x, pData.y, annotation.getAnnoContent(), annotation.getAuthorName(), annotation.getCurDateTime(), annotation.getAnnotFontSize(), annotation.getAnnotFontColor(), true);
        }
    }

    /**
     * 添加打字机注释，不释放页面
     * @param annotation 打字机注释内容、作者等
     * @param x 视图坐标系x坐标
     * @param y 视图坐标系y坐标
     * @return 新建的注释，失败时为null
     */
    public Object doSaveFreeTextAnnotNotFree(Annotation annotation, float x, float y) {
        // This log text names doSaveFreeTextAnnot although the method is
        // doSaveFreeTextAnnotNotFree.
        Log.d(LOG_TAG, "doSaveFreeTextAnnot(): called");
        SPAnnotation pAnnot = null;
        if (isReadOnly) {
            return pAnnot;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            if (pageIndex == -1) {
                return pAnnot;
            }
            SPPage pPage = pdfDoc.getPages().getPage(pageIndex);
            pAnnot = pPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (pAnnot == null)
                return pAnnot;
            pAnnot.setTitle(annotation.getAuthorName());    // 作者
            pAnnot.setCreationDate(annotation.getCurDateTime());    // 创建日期
            pAnnot.setContents(annotation.getAnnoContent());    // 文字内容
            pAnnot.setEditTextStatus(false);
            PointF pData = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pData);
            float[] fRect = {pData.x, pData.y, pData.x + 12f, pData.y + 12f};
            pAnnot.setRect(fRect);  // 设置注释外接矩形
            int color = annotation.getAnnotFontColor();
            float r = Color.red(color) / 255.f;
            float g = Color.green(color) / 255.f;
            float b = Color.blue(color) / 255.f;
            pAnnot.setFontColor(r, g, b);   // 更新并刷新字体的颜色
            pAnnot.setFontSize(annotation.getAnnotFontSize());   // 更新并刷新字体大小
            pAnnot.setRotation(pPage.getRotation());    // 旋转角度为页面旋转角度
            pAnnot.setBorderWidth(0f);  // 边框宽
            pAnnot.setUniqueName(!TextUtils.isEmpty(annotation.getUniqueName())? annotation.getUniqueName() : mUniqueName);
            pAnnot.setFreeTextLineFeed(1);  // 自动换行
            pAnnot.setAnnotID(null);

            pAnnot.updateAppearance();  // 创建注释的外观
            // refreshPageNotFree keeps the page loaded so the returned annotation stays usable by
            // the caller.
            pdfDoc.refreshPageNotFree(pageIndex, false); // 执行刷新
            pdfView.refresh(pageIndex);  //需要一页页刷新
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入打字机注释功能。");
        }
        return pAnnot;
    }


    /**
     * supseal gbkg 电子签章接口
     *
     * @param srcPath 印章图片路径
     * @param x        X 坐标
     * @param y        Y 坐标
     * @param pageNo       盖章页码
     * @param signatureInfo 印章信息
     */
    public void doSaveGBKGSeal (String srcPath,float width, float height, float x, float y,int pageNo,SignatureInfo signatureInfo,ConnectStampSystemUtil ConnectStampSystemUtil) {
        if (isReadOnly) {
            return;
        }
        if (signatureInfo == null){
            throw new RuntimeException("印章信息为空！");
        }
        // Valid page numbers are zero-based, from 0 to page count minus 1.
        if(pageNo < 0 || pageNo>pdfDoc.getPages().getCount()-1){
            throw new RuntimeException("页码错误！");
        }
        signatureInfo.checkOFDSealData();    // 印章检测

        String sealVersion = signatureInfo.getSealVersion();  // 解析补充数据版本
        String kgHash=SignatureUtil.getInstance().getKGHash(pdfDoc);
        // Only supplementary data version "4" is accepted; any other version ends in a
        // RuntimeException below.
        if (sealVersion.equals("4")) { // 版本判断
            // The document hash string is digested with SM3 using the platform default charset,
            // and the digest is what the stamp system signs.
            SM3Digest sm3Digest = new SM3Digest(); // SM3摘要计算
            byte[] hashData = kgHash.getBytes();
            sm3Digest.update(hashData, 0, hashData.length);
            byte[] sm3hash = new byte[sm3Digest.getDigestSize()];
            sm3Digest.doFinal(sm3hash, 0);
            String signatureValue = ConnectStampSystemUtil.textSign(sm3hash).getGbSignature();//gb签名，调用gb签名接口
            Log.i(LOG_TAG, "====doSaveGBKGSeal GB signatureBase64:" + signatureValue);
            KGBase64 kgBase64d = new KGBase64();
            // The signature value is Base64 DER; element 1 of its top-level sequence is expected
            // to be an octet string holding the signer certificate.
            ASN1Sequence seq = ASN1Sequence.getInstance(kgBase64d.decode(signatureValue));
            DEROctetString der_certData= (DEROctetString)seq.getObjectAt(1);
            byte[] certData=der_certData.getOctets();
            ASN1InputStream As1Ins=new ASN1InputStream(certData);
            // Parsing the certificate structure fails with an exception if the octet string is not
            // a DER certificate sequence.
            X509CertificateStructure x509CertificateStructure=new X509CertificateStructure((ASN1Sequence) As1Ins.readObject());
            As1Ins.close();
            // 判断证书是否在白名单中
            signatureInfo.checkCertIsInList(certData);

            // The certificate is wrapped as a PEM block with single-line Base64 between the header
            // and footer lines.
            String certBase64 = "-----BEGIN CERTIFICATE-----\n" +
                    Base64.encodeToString(certData,Base64.NO_WRAP)
                    + "\n-----END CERTIFICATE-----\n";

            byte[] b_cert= null;
            byte[] b_sign= null;
            try {
                // Certificate and signature are handed to the seal call as UTF-16LE bytes; if the
                // encoding were unavailable both would stay null.
                b_cert= certBase64.getBytes("UTF-16LE");
                b_sign= signatureValue.getBytes("UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SignatureUtil.SignSeal signSeal = SignatureUtil.getInstance().getSignSeal();
            // SINGLE places one seal on pageNo; QFZ goes through insertQfzSeal, and any other mode
            // inserts nothing.
            if(signSeal==SignatureUtil.SignSeal.SINGLE) {
                float[] fRect = new float[4];
                fRect[0] = (float) x;
                fRect[1] = (float) y;
                // The rectangle runs from (x, y) to (x + width, y + height); for example x=50,
                // y=60, width=100, height=40 gives {50,60,150,100}.
                fRect[2] = (float) (x + width);
                fRect[3] = (float) (y + height);
                // The seal's unique name is the image file name without its directory.
                String uniqueName = new File(srcPath).getName();
                // The seal id combines the seal info, the document hash, the current time in
                // milliseconds and the document index.
                String sealId = buildSealId(signatureInfo, kgHash, System.currentTimeMillis(), documentIndex(pdfDoc));
                SPPage pPage = pdfDoc.getPages().getPage(pageNo);
                SPAnnotation pAnnotation = pPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
                pAnnotation.setRotation(pPage.getRotation());   // 电子签章的旋转角度为页面的旋转角度
                pAnnotation.setRect(fRect);  // 注释的外接矩形
                pAnnotation.setUniqueName(uniqueName);  // 注释的唯一名称
                pAnnotation.setTitle(mUserName);   // 注释的作者
                // Multiply blending lets page content show through the seal image.
                pAnnotation.setBlendMode("Multiply");   // 注释的混合模式
                //设置印章
                pAnnotation.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, srcPath);
                // 创建GB非易签保签名注释  设置注释属性， KGSealType字段
                pAnnotation.setKGSealTag();
                // The seal is tagged before the GB type is set and the certificate and signature
                // are inserted.
                pAnnotation.setESType("GB");
                pAnnotation.insertKGSeal(sealId, b_cert, b_sign, "");
                pdfDoc.refreshPage(pageNo, false);
            }else if(signSeal==SignatureUtil.SignSeal.QFZ){

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(srcPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // If the file is not found, fis stays null and the decode is called with a null
                // stream.
                Bitmap sealBitmap = BitmapFactory.decodeStream(fis);
                insertQfzSeal(sealBitmap, y, b_cert, b_sign, kgHash, srcPath, signatureInfo, "GB");
            }

        } else {
            throw new RuntimeException("印章版本号有误！");
        }
    }

}
