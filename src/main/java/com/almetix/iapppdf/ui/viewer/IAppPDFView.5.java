package com.almetix.iapppdf.ui.viewer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPWaterMark;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.signature.Asn1EncodingFile;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.signatureserver.CertificateInfo;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.kg.bouncycastle.crypto.digests.SM3Digest;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    private static final String LOG_TAG = "IAppPDFView";

    private boolean batchInsertEnabled;
    private boolean batchSignEnabled;
    private boolean enableFlag = true;

    AppRegister appRegister;
    private LocateSignatureView locateSignatureView;
    private ImageView alphaV;
    private AreaView areaView;

    private String documentPath;
    private String ofdFontPath = IAppPDFView.OFD_FONT_PATH;

    /**
     * The new document is handed to the view only when open returns 0; any other value is passed
     * back as the error code.
     */
    private int openOfdDocument(String documentPath) {
        super.setDocType(SPView.DocType.OFD);
        registerApp();
        KgOfdDocument kgOfdDocument = new KgOfdDocument();
        int retval = (int) kgOfdDocument.open(documentPath, ofdFontPath);
        if (retval == 0) {
            super.setDocument(kgOfdDocument);
            super.showDocument();
        }
        return retval;
    }

    /**
     * Collects only text fields that are editable and visible, walking the sibling chain from the
     * root field.
     */
    private ArrayList<SPField> getAllTextField() {
        SPField sPField = pdfDoc.getFields().getRootField();
        ArrayList<SPField> sPFields = new ArrayList<>();
        while (null != sPField) {
            if (sPField.getType() != SPFields.FieldType.TEXT.ordinal()) {
                sPField = sPField.getNext();
                continue;
            }
            if (sPField.isReadOnly()) {
                sPField = sPField.getNext();
                continue;
            }
            if (sPField.isInvisible()) {
                sPField = sPField.getNext();
                continue;
            }
            sPFields.add(sPField);
            sPField = sPField.getNext();
        }
        return sPFields;
    }

    public static int getPDFSignatureLength() {
        int len;
        Log.d(LOG_TAG, "====getPDFSignatureLength");
        if (SignatureUtil.getInstance().getSignType() == SignatureUtil.SignType.PDFGM ||
                SignatureUtil.getInstance().getSignType() == SignatureUtil.SignType.PDFGB) {
            byte[] sealData = SignatureUtil.getInstance().getSealData();
            Log.d(LOG_TAG, "====getPDFSignatureLength sealData len:" + sealData.length);
            // reserve 8192 bytes beyond the seal data
            len = 8192 + sealData.length;
            Log.d(LOG_TAG, "====getPDFSignatureLength len:" + len);
        } else {
            len = SignatureUtil.getInstance().getLength();
        }
        return len;
    }

    /**
     * The current document is closed and replaced only after the new one opens successfully, so a
     * failed open leaves the displayed document untouched.
     */
    private int openPdfDocument(String documentPath) {
        super.setDocType(SPView.DocType.PDF);
        int retval;
        SPDocument velecDoc = new SPDocument();
        // Non-zero return values are native error codes and are returned unchanged.
        if ((retval = (int) velecDoc.open(documentPath)) == 0) {
            pdfDoc.close();
            pdfDoc = velecDoc;
            if (pdfView != null) {
                pdfView.setDocument(pdfDoc);
                pdfView.reLoadView(readMode, true);
            }
        } else {
            velecDoc.close();
        }
        return retval;
    }

    /**
     * Same swap rule as openPdfDocument: the old OFD document is closed only once the new one has
     * opened.
     */
    private int replaceOfdDocument(String filePath) {
        super.setDocType(SPView.DocType.OFD);
        KgOfdDocument openOfdDoc = new KgOfdDocument();
        int retval;
        if ((retval = (int) openOfdDoc.open(filePath, ofdFontPath)) == 0) {
            ofdDoc.closeDocument();
            ofdDoc = openOfdDoc;
            if (pdfView != null) {
                pdfView.setDocument(ofdDoc);
                pdfView.reLoadView(readMode, true);
            }
        } else {
            openOfdDoc.closeDocument();
        }
        return retval;
    }

    public static byte[] ofdGetSignMethod() {
        Log.i(LOG_TAG, "====ofd getSignMethod called!");
        return "1.2.156.10197.1.501".getBytes();
    }

    public static byte[] ofdSignature(byte[] path, byte[] userName, byte[] signatureBytes, byte[] certBytes, byte[] keySNBytes) {
        Log.i(LOG_TAG, "====ofd signature called!");
        ByteArrayInputStream bais = new ByteArrayInputStream(path);
        String keySN = new String(userName);
        String sealKeySNUserID = new String(keySNBytes);
        Asn1EncodingFile asn1EncodingFile;
        byte[] finalSealData = null;
        if (SignatureUtil.getInstance().getMode() == SignatureUtil.SignMode.OFDMGSYS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
                Date date = new Date();
                String signaTime = sdf.format(date);
                SignatureInfo signatureInfo = SignatureUtil.getInstance().getSignatureInfo();
                // Seal version "4" takes the certificate from the server response and uses the V4
                // encoders; every other version embeds the locally held certificate before
                // signing.
                if(signatureInfo.getSealVersion().equals("4")){
                    Log.i(LOG_TAG, "====ofdSignature sealVersion v4");
                    // The encoder is built twice: first to produce the data to be signed, then
                    // again from that data plus the signature to produce the final seal file.
                    asn1EncodingFile = new Asn1EncodingFile(bais, signatureBytes,keySN,
                            signaTime);
                    byte[] toSignData = asn1EncodingFile.getToSignDataV4();
                    String serverUrl = SignatureUtil.getInstance().getServerUrl();
                    CertificateInfo singDataInfo = SignatureServer.sign(signatureInfo.getKeySN(), serverUrl, signatureInfo.getSignSN(), toSignData);
                    String signResult = singDataInfo.getSignResult();
                    String certContext = singDataInfo.getCertContext();
                    Log.i(LOG_TAG, "====ofdSignature signResult:" + signResult);
                    byte[] signBytes = Base64.decode(signResult, Base64.DEFAULT);
                    byte[] certBytes1 = Base64.decode(certContext, Base64.DEFAULT);
                    asn1EncodingFile = new Asn1EncodingFile(toSignData, certBytes1, signBytes);
                    finalSealData = asn1EncodingFile.getDatFileDataV4();
                }else{
                    Log.i(LOG_TAG, "====ofdSignature sealVersion v2");
                    byte[] gmCertData = SignatureUtil.getInstance().getGMCertData();// 印章版本2取BASE64证书
                    asn1EncodingFile = new Asn1EncodingFile(bais, signatureBytes, gmCertData, keySN,
                            signaTime);
                    byte[] toSignData = asn1EncodingFile.getToSignData();
                    String serverUrl = SignatureUtil.getInstance().getServerUrl();
                    CertificateInfo singDataInfo = SignatureServer.sign(signatureInfo.getKeySN(), serverUrl, signatureInfo.getSignSN(), toSignData);
                    String signResult = singDataInfo.getSignResult();
                    Log.i(LOG_TAG, "====ofdSignature signResult:" + signResult);
                    byte[] signBytes = Base64.decode(signResult, Base64.DEFAULT);
                    asn1EncodingFile = new Asn1EncodingFile(toSignData, signBytes);
                    finalSealData = asn1EncodingFile.getDatFileData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (SignatureUtil.getInstance().getMode() == SignatureUtil.SignMode.OFDTEE) {
            try {
                String certBase64 = SignatureUtil.getInstance().getCert();
                // The stored certificate is Base64 text and must be decoded before it can be
                // ASN.1-encoded with the seal.
                byte[] bytes = Base64.decode(certBase64, Base64.DEFAULT);
                asn1EncodingFile = new Asn1EncodingFile(bais, signatureBytes, bytes, keySN,
                        sealKeySNUserID);// 签章参数和印章数据按asn1编码
                byte[] toSignData = asn1EncodingFile.getToSignData();// 待签数据当做参数传入印控获取签名值
                String signData = SignatureUtil.getInstance().sign(toSignData);
                byte[] signdata = Base64.decode(signData, Base64.DEFAULT);
                // The raw signature returned by the signing component is post-processed before it
                // is wrapped into the seal file.
                signdata = SignatureUtil.getInstance().ofdDealSignData(signdata);
                asn1EncodingFile = new Asn1EncodingFile(toSignData, signdata);
                finalSealData = asn1EncodingFile.getDatFileData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // finalSealData stays null when the mode is neither OFDMGSYS nor OFDTEE or when signing
        // threw, and the log reports that as length 0.
        Log.i(LOG_TAG, "====ofdSignature finalSealData len:" + (finalSealData == null ? 0 : finalSealData.length));
        return finalSealData;
    }

    /**
     * Dispatches on sign type: PDFGM signs through the signature server, PDFGB through the stamp
     * utility, and any other type falls back to the older P7 signing.
     */
    public static byte[] pdfSignature(byte[] path) {
        Log.d(LOG_TAG, "====pdfSignature data length:" + path.length);
        if (SignatureUtil.getInstance().getSignType() == SignatureUtil.SignType.PDFGM) {
            byte[] finalsealData = null;
            SignatureInfo signatureInfo = SignatureUtil.getInstance().getSignatureInfo();
            String sealVersion = signatureInfo.getSealVersion();

            byte[] gmCertData = SignatureUtil.getInstance().getGMCertData();
            byte[] gmSealData = SignatureUtil.getInstance().getSealData();
            String keySN = signatureInfo.getKeySN();
            String url = SignatureUtil.getInstance().getServerUrl();
            String signSN = signatureInfo.getSignSN();
            ByteArrayInputStream bais = new ByteArrayInputStream(gmSealData);
            SM3Digest gmSm3Digest = new SM3Digest();
            // The SM3 digest of the incoming bytes, not the bytes themselves, is what gets
            // ASN.1-encoded and signed, so the server never sees the document content.
            gmSm3Digest.update(path, 0, path.length);
            byte[] originSignMessage = new byte[gmSm3Digest.getDigestSize()];
            gmSm3Digest.doFinal(originSignMessage, 0);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
            Date date = new Date();
            String signaTime = sdf.format(date);
            Asn1EncodingFile asn1EncodingFile;
            try {
                // Seal version "4" needs the certificate returned by the server inside the final
                // data; any other version builds the data without a server certificate.
                if(sealVersion.equals("4")) {
                    asn1EncodingFile = new Asn1EncodingFile(bais, originSignMessage, "hash",
                            signaTime);
                    byte[] toSignData = asn1EncodingFile.getToSignDataV4();
                    CertificateInfo singDataInfo = SignatureServer.sign(keySN, url, signSN, toSignData);
                    String signResult = singDataInfo.getSignResult();
                    String certContext = singDataInfo.getCertContext();
                    Log.i(LOG_TAG, "====pdfSignature certContext:" + singDataInfo.getCertContext());
                    Log.i(LOG_TAG, "====pdfSignature signResult:" + signResult);
                    byte[] signBytes = Base64.decode(signResult, Base64.DEFAULT);
                    byte[] certBytes1 = Base64.decode(certContext, Base64.DEFAULT);
                    asn1EncodingFile = new Asn1EncodingFile(toSignData, certBytes1, signBytes);
                    finalsealData = asn1EncodingFile.getDatFileDataV4();
                    SignatureUtil.getInstance().setGMSignatureData(finalsealData);
                }else{
                    asn1EncodingFile = new Asn1EncodingFile(bais, originSignMessage, gmCertData, "hash",
                            signaTime);
                    byte[] toSignData = asn1EncodingFile.getToSignData();
                    CertificateInfo singDataInfo = SignatureServer.sign(keySN, url, signSN, toSignData);
                    String signResult = singDataInfo.getSignResult();
                    String certContext = singDataInfo.getCertContext();
                    Log.i(LOG_TAG, "====pdfSignature certContext:" + singDataInfo.getCertContext());
                    Log.i(LOG_TAG, "====pdfSignature signResult:" + signResult);
                    byte[] signBytes = Base64.decode(signResult, Base64.DEFAULT);
                    byte[] certBytes1 = Base64.decode(certContext, Base64.DEFAULT);
                    asn1EncodingFile = new Asn1EncodingFile(toSignData, signBytes);
                    finalsealData = asn1EncodingFile.getDatFileData();
                    SignatureUtil.getInstance().setGMSignatureData(finalsealData);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return finalsealData;
        }else if (SignatureUtil.getInstance().getSignType() == SignatureUtil.SignType.PDFGB) {
            byte[] decode = null;
            SM3Digest gmSm3Digest = new SM3Digest();
            gmSm3Digest.update(path, 0, path.length);
            byte[] originSignMessage = new byte[gmSm3Digest.getDigestSize()];
            gmSm3Digest.doFinal(originSignMessage, 0);

            try {
                String signatureBase64 = SignatureUtil.getInstance().getGBConnectStampUtil().textSign(originSignMessage).getGbSignature();
                Log.i(LOG_TAG, "====pdfSignature GB signatureBase64:" + signatureBase64);
                decode = new KGBase64().decode(signatureBase64);
                SignatureUtil.getInstance().setGMSignatureData(decode);
            } catch (NoSuchAlgorithmException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (JSONException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return decode;
        }
        return SignatureUtil.getInstance().signP7Old(path);
    }

    public void addBlankPage(int mode) {
        Log.d(LOG_TAG, "addBlankPage(): called");
        if (isReadOnly) return;
        if (mDocType == SPView.DocType.PDF) {
            // The new blank page copies the media box size and rotation of the first page.
            SPRect rect = pdfDoc.getPageBounds(0, SPBoxEnum.MEDIA);
            float fWidth = rect.width();
            float fHeight = rect.height();
            int rotate = (int) pdfDoc.getPageRotate(0);
            pdfDoc.insertBlankPage(fWidth, fHeight, rotate, mode);

            // Every page is refreshed, because the insertion can shift the indices of pages that
            // were already loaded.
            for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
                pdfDoc.refreshPage(i, true);
            }
            pdfView.reLoadView(pdfView.getReadMode(), true);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档增加空白页功能。");
        }
    }

    public void addField(SPFields.FieldType type, int nPageIndex, float[] rect, String fieldName) {
        Log.d(LOG_TAG, "addField(): called");
        if (isReadOnly) return;
        if (pdfDoc == null) return;
        SPField field = pdfDoc.getFields().createFormField(type);
        field.setName(fieldName);
        // The field returned by addField is the one attached to the page, so the rectangle is set
        // on that object rather than on the freshly created one.
        field = pdfDoc.getPages().getPage(nPageIndex).addField(field);
        field.setRect(rect);
        pdfDoc.refreshPage(nPageIndex, false);
    }

    public boolean addTextWaterMark(int nPageIndex, String fontPath, String text, String waterMarkName, float offsetX, float offsetY, int alignMode,
                                    int rotate, float alpha, float scale, int textAlignMode, boolean isMin, boolean underline) {
        Log.d(LOG_TAG, "addTextWaterMark(): called");
        if (isReadOnly) return false;
        if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档增加水印功能。");
            return false;
        }
        SPPage page = pdfDoc.getPages().getPage(nPageIndex);
        if (page == null) return false;
        // The page must be loaded before its native handles are used to build the watermark.
        page.load();
        SPWaterMark waterMark = new SPWaterMark(page.getDocumentHandle(), page.getPageHandle());
        waterMark.setFontPath(fontPath);
        waterMark.setWaterMarkText(text);
        waterMark.setWaterMarkName(waterMarkName);
        waterMark.setOffsetPoint(offsetX, offsetY);
        waterMark.setAlignMode(alignMode);
        waterMark.setWaterMarkRotate(rotate);
        waterMark.setWaterMarkScale(scale);
        waterMark.setWaterMarkAlpha(alpha);
        waterMark.setTextAlign(textAlignMode);
        waterMark.setWaterMarkBottom(isMin);
        waterMark.setWaterMarkUnderLine(underline);

        boolean ret = waterMark.addTextWaterMark();
        if (ret) {
            pdfDoc.refreshPage(nPageIndex, true);
        }
        return ret;
    }

    public boolean addTextWaterMarkInDocument(String fontPath, String text, String waterMarkName, float offsetX, float offsetY, int alignMode,
                                              int rotate, float alpha, float scale, int textAlignMode, boolean isMin, boolean underline) {
        Log.d(LOG_TAG, "addTextWaterMarkInDocument(): called");
        if (isReadOnly) return false;
        if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档增加水印功能。");
            return false;
        }
        // A page handle of -1 applies the watermark to the whole document instead of to a single
        // page.
        SPWaterMark waterMark = new SPWaterMark(getDocument().getDocHandler(), -1L);
        waterMark.setFontPath(fontPath);
        waterMark.setWaterMarkText(text);
        waterMark.setWaterMarkName(waterMarkName);
        waterMark.setOffsetPoint(offsetX, offsetY);
        waterMark.setAlignMode(alignMode);
        waterMark.setWaterMarkRotate(rotate);
        waterMark.setWaterMarkScale(scale);
        waterMark.setWaterMarkAlpha(alpha);
        waterMark.setTextAlign(textAlignMode);
        waterMark.setWaterMarkBottom(isMin);
        waterMark.setWaterMarkUnderLine(underline);

        boolean ret = waterMark.addTextWaterMarkInDocument();
        if (ret) {
            refreshDocument();
        }
        return ret;
    }

    public void callLocateViewBtn(boolean buttonFlag) {
        if (locateSignatureView != null && alphaV != null) {
            RectF realViewNegativeRect = locateSignatureView.getFloatFrame();
            rootLayout.removeView(locateSignatureView);
            rootLayout.removeView(alphaV);
            dismissPopWindow();
            notifyLocateResult(buttonFlag, realViewNegativeRect);
        }
    }

    public void closeAreaHandwrite() {
        Log.d(LOG_TAG, "closeAreaHandwrite(): called");
        if (isReadOnly) return;
        if (areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }
    }

    public void closeAreaHandwrite(PDFHandWriteView pdfHandWriteView, boolean insertFlag) {
        Log.d(LOG_TAG, "closeAreaHandwrite(): called");
        if (isReadOnly) return;
        if (areaView == null) return;

        // Only pen type 0 in batch insert or batch sign mode is stored as a vector stamp;
        // everything else is saved as an image.
        if ((batchInsertEnabled || batchSignEnabled) && pdfHandWriteView.getPenType() == 0) {//实现矢量批注功能
            if (mDocType == SPView.DocType.PDF) {
                saveHandwriteAsStamp(pdfHandWriteView, insertFlag, areaView.getFloatFrameRect());
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            saveHandwriteAsImage(pdfHandWriteView, insertFlag, areaView.getFloatFrameRect());
        }
        rootLayout.removeView(areaView);
        areaView = null;
    }

    public void closeDocument() {
        Log.d(LOG_TAG, "closeDocument(): called");
        if (mDocType == SPView.DocType.PDF) {
            if (pdfDoc != null) pdfDoc.close();
        } else if (mDocType == SPView.DocType.OFD) {
            if (ofdDoc != null) ofdDoc.closeDocument();
        }
    }

    public void coordinateViewToUser(int pageIndex, PointF ptDev) {
        pdfView.coordinateViewToUser(pageIndex, ptDev);
    }

    public void decryptionDocument() {
        Log.d(LOG_TAG, "decryptionDocument(): called");
        if (isReadOnly) return;
        if (mDocType == SPView.DocType.PDF) {
            pdfDoc.decryptionDocument();
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档解密功能。");
        }
    }

    public void deleteAllAnnotations(int type) {
        Log.d(LOG_TAG, "deleteAllAnnotations(): called");
        if (isReadOnly) return;
        // Maps the public type codes to annotation subtypes: 1 stamp, 2 text, 3 -1, 4 sound, 5
        // free text; any other value is compared as given.
        if (mDocType == SPView.DocType.PDF) {
            if (type == 1) {
                type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
            } else if (type == 2) {
                type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
            } else if (type == 3) {
                type = -1;
            } else if (type == 4) {
                type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
            } else if (type == 5) {
                type = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
            }
            // Matches are collected first and deleted afterwards, so deleting does not break the
            // getNext chain while it is still being walked.
            ArrayList<SPAnnotation> list = new ArrayList<>();
            int pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; i++) {
                SPAnnotation pAnnot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (pAnnot != null) {
                    // Only annotations whose title equals the current user name are deleted, and
                    // when a time line is set only those created after it.
                    if ((pAnnot.getType() == type) && pAnnot.getTitle().equals(getUserName())) {
                        if (TextUtils.isEmpty(timeLine) || pdfView.isTimeAfterTimeLine(timeLine, pAnnot.getCreationDate())) {
                            list.add(pAnnot);
                        }
                    }
                    pAnnot = pAnnot.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                SPAnnotation pAnnot = list.get(i);
                pAnnot.delete();
            }
        } else if (mDocType == SPView.DocType.OFD) {
            // In OFD mode every annotation on every page is deleted, with no filtering by type,
            // user or time.
            ArrayList<KgOfdAnnotation> list = new ArrayList<>();
            int pageCount = (int) ofdDoc.getPages().getCount();
            for (int i = 0; i < pageCount; i++) {
                KgOfdAnnotation pAnnot = ofdDoc.getPages().getPage(i).loadAnnotation();
                while (pAnnot != null) {
                    list.add(pAnnot);
                    pAnnot = pAnnot.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                KgOfdAnnotation ofdAnnotation = list.get(i);
                ofdAnnotation.deleteAnnot();
                ofdDoc.setModified(true);
            }
        }
    }

}
