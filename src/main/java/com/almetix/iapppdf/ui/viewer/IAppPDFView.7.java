package com.almetix.iapppdf.ui.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.handwriting.SPHandwritingImageInfo;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.signature.Asn1EncodingFile;
import com.almetix.iapppdf.signature.ISPUtils;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.signatureserver.CertificateInfo;
import com.almetix.signatureserver.ConnectStampSystemUtil;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.crypto.digests.SM3Digest;

public class IAppPDFView extends SPReaderViews  implements AlmetixConstant {
    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    private static final String LOG_TAG = "IAppPDFView";

    private String ofdFontPath = OFD_FONT_PATH; //OFD文档字体

    private String licenseKey;

    private ImageView imageView;

    private View handwriteView;

    private RectF boundsRect;

    private boolean batchSignEnabled;

    private boolean batchInsertEnabled;

    AppRegister appRegister;

    private boolean showRedCross = false;// 默认不显示红叉

    private int currentPageIndex = -1;

    public void doSaveGMKGSeal(String imageData, float displayWidth,
                               float displayHeight, float x, float y,
                               int index, SignatureInfo signatureInfo, String pinCode) throws IOException {
        if (isReadOnly) {
            return;
        }

        if (signatureInfo == null) {
            throw new RuntimeException("印章信息为空！");
        }
        if (index < 0 || index > pdfDoc.getPages().getCount() - 1) {
            throw new RuntimeException("页码错误！");
        }

        signatureInfo.checkOFDSealData();
        String result;
        String kgsealVer = signatureInfo.getSealVersion();
        String kgHashStr = SignatureUtil.getInstance().getKGHash(pdfDoc);
        String certificateBase64 = null;
        String signData = null;
        byte[] certData = null;
        byte[] p7SignData = null;

        if(kgsealVer.equals("4")){
            byte[] signedAttrData;
            byte[] sealData = signatureInfo.getOFDSealData();
            ByteArrayInputStream sealDataIs = new ByteArrayInputStream(sealData);
            SM3Digest sm3dig = new SM3Digest();
            // For version "4" seals the SM3 digest is taken over the bytes of the document hash
            // string, not over the document itself, and that 32-byte digest goes into the data to
            // be signed.
            byte[] imagehashData = kgHashStr.getBytes();
            sm3dig.update(imagehashData, 0, imagehashData.length);
            byte[] hashd = new byte[sm3dig.getDigestSize()];
            sm3dig.doFinal(hashd,0);

            // The signing time is formatted as a 14-digit local timestamp with a literal trailing
            // Z, for example 20240101120000Z.
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyyMMddHHmmss'Z'");
            Date date = new Date();

            Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(sealDataIs,hashd,
                    "hash",dateFormat.format(date));
            signedAttrData = asn1EncodingFile.getToSignDataV4();

            CertificateInfo info = SignatureServer.sign(signatureInfo.getKeySN(),
                    pinCode,signatureInfo.getSignSN(),signedAttrData);

            // 调用签章服务器接口获取证书和签名值
            signData = info.getSignResult();
            certificateBase64 = info.getCertContext();
            Log.i(LOG_TAG, "====doSaveGMKGSeal certContext:" + info.getCertContext());
            Log.i(LOG_TAG, "====doSaveGMKGSeal signResult:" + signData);

            byte[] signData2 = Base64.decode(signData, Base64.DEFAULT);
            byte[] certData2 = Base64.decode(certificateBase64, Base64.DEFAULT);
            ASN1InputStream ins = new ASN1InputStream(certData2);
            ASN1Sequence obj = (ASN1Sequence) ins.readObject();
            // The parsed certificate object is discarded; building it only makes a certificate
            // that is not a well-formed X.509 sequence throw before the whitelist check and before
            // anything is written to the page.
            new X509CertificateStructure(obj);
            signatureInfo.checkCertIsInList(certData2);
            // The second encoding step wraps the same signed attributes that were sent to the
            // signature server, together with the returned certificate and raw signature, so the
            // attribute bytes must not be rebuilt between the two steps.
            Asn1EncodingFile asn1EncodingFile2 = new Asn1EncodingFile(signedAttrData,certData2,signData2);
            byte[] datFileData = asn1EncodingFile2.getDatFileDataV4();
            // The certificate text is kept in base64 form here because the branch below wraps it
            // in PEM header lines.
            result = info.getCertContext();
            // From here on, for version "4" the signature value is the base64 of the assembled
            // data file rather than the raw server signature.
            signData = Base64.encodeToString(datFileData,Base64.NO_WRAP);
        }else {
            // For other seal versions the server signs the bytes of the document hash string
            // directly.
            CertificateInfo info = SignatureServer.sign(signatureInfo.getKeySN(), pinCode,
                    signatureInfo.getSignSN(), kgHashStr.getBytes());
            // 调用签章服务器接口获取证书和签名值
            result = info.getCertContext();
             signData = info.getSignResult();
             signData = new String(SignatureUtil.getInstance().spellSignadata(result,
                    Base64.decode(signData,Base64.DEFAULT)));
        }



        // The certificate and signature byte arrays stay null unless both strings are non-empty,
        // and they are passed on as null to the seal insertion below.
        if (result != null && result.length() != 0 && signData != null
                && signData.length() != 0) {

            certificateBase64 = "-----BEGIN CERTIFICATE-----\n" + result
                    + "\n-----END CERTIFICATE-----\n";

            try {
                // Both the PEM certificate and the signature text are handed to the seal
                // annotation as UTF-16LE bytes, so each character becomes two bytes.
                certData = certificateBase64.getBytes("UTF-16LE");
                p7SignData = signData.getBytes("UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        SignatureUtil.SignSeal signSeal = SignatureUtil.getInstance().getSignSeal();
        // The shared signing mode decides the output: SINGLE places one seal annotation on page
        // index, QFZ passes the image and the y coordinate to insertQfzSeal; any other mode writes
        // nothing after the server has already signed.
        if (signSeal == SignatureUtil.SignSeal.SINGLE) {
            // The rectangle is given as left, bottom-or-top, right, opposite edge: x and y plus
            // the display size, so a 100 by 50 seal at (20, 30) becomes [20, 30, 120, 80].
            float[] pos = new float[4];
            pos[0] = x;
            pos[1] = y;
            pos[2] = x + displayWidth;
            pos[3] = y + displayHeight;

            String imageFileName = new File(imageData).getName();
            long datetime = System.currentTimeMillis();
            // The seal number is read before the annotation is added, so it reflects the seals
            // already in the document.
            int sealNo = nextSealIndex(pdfDoc);
            String sealName = buildSealName(signatureInfo, kgHashStr, datetime, sealNo);

            SPPage page = pdfDoc.getPages().getPage(index);
            SPAnnotation annotation = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
            // The annotation takes the page rotation so that the seal image is placed in the same
            // orientation as the page content.
            annotation.setRotation(page.getRotation());
            annotation.setRect(pos);
            annotation.setUniqueName(imageFileName);
            annotation.setTitle(mUserName);
            annotation.setBlendMode("Multiply");
            annotation.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD,
                    SPAnnotation.Image_Type.JPEG, imageData);
            annotation.setKGSealTag();
            if(kgsealVer.equals("4")){
                annotation.setESType("GMV4");
            }
            annotation.insertKGSeal(sealName, certData,p7SignData, "");
            pdfDoc.refreshPage(index, false);
        } else if (signSeal == SignatureUtil.SignSeal.QFZ) {
            String esType = null;
            if(kgsealVer.equals("4")){
                esType = "GMV4";
            }
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(imageData);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // If the image file cannot be opened the stream stays null and the failure is only
            // printed, so the decoded bitmap may also be null.
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            insertQfzSeal(bitmap, y, certData, p7SignData, kgHashStr, imageData, signatureInfo, esType);
        }
    }


    public void doSaveGBSealForPDF(float x, float y, float displayWidth, float displayHeight, int index, String
            imageData, String location, SignatureInfo signatureInfo, ConnectStampSystemUtil connectStampSystemUtil)
            throws IOException {
        if (isReadOnly) {
            return;
        }
        if (signatureInfo == null) {
            throw new RuntimeException("印章信息为空！");
        }
        signatureInfo.checkOFDSealData();
        float[] pos = new float[4];
        pos[0] = x;
        pos[1] = y;
        pos[2] = x + displayWidth;
        pos[3] = y + displayHeight;
        // These settings on the shared SignatureUtil instance are read during signSaveSM2 below,
        // so they must be set before the signature is created and saved.
        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.PDFGB);
        SignatureUtil.getInstance().setGBConnectStampUtil(connectStampSystemUtil);
        SignatureUtil.getInstance().setSealData(signatureInfo.getOFDSealData());
        SignatureUtil.getInstance().setSignatureInfo(signatureInfo);
        SPFields fields = pdfDoc.getFields();
        SPField field = fields.createFormField(SPFields.FieldType.SIGNATURE);
        // Field names count up from the existing signature count, so with two signatures already
        // present the new field is Signature3.
        field.setName("Signature" + (fields.getSignatureCount() + 1));
        field.setISP(ISPUtils.getISPProperty(mContext,pdfDoc,signatureInfo));
        SPAnnotation annotation = pdfDoc.getPages().getPage(index).addField(field);
        annotation.setTitle(getUserName());
        annotation.setRect(pos);
        annotation.setBlendMode("Multiply");
        annotation.setImageAppearance(SPAnnotation.Appearance_Type.SIG,
                SPAnnotation.Image_Type.JPEG, imageData);
        SPSignature signature = field.createSignature();
        if (signature != null) {
            if (!TextUtils.isEmpty(location)) {
                signature.setLocation(location);
            }

            signature.setGMFilter();
            annotation.isShwoRedCross(imageData,showRedCross);
            // After saving, the GM signature data is taken from SignatureUtil; a null result means
            // signing failed, and the new field and annotation are removed so that no empty
            // signature field is left behind.
            signature.signSaveSM2();

            byte[] p7data = SignatureUtil.getInstance().getGMSignatureData();

            if (p7data == null) {
                field.delete();
                annotation.delete();
                throw new RuntimeException("签名时发生错误！");
            }
            ASN1Sequence obj = (ASN1Sequence) ASN1Sequence.getInstance(p7data);
            // The second element of the returned sequence holds the signer certificate as an octet
            // string; it is parsed and checked against the whitelist before the signature is
            // merged into the document.
            DEROctetString string = (DEROctetString) obj.getObjectAt(1);
            byte[] bytes = string.getOctets();
            ASN1InputStream input = new ASN1InputStream(bytes);
            new X509CertificateStructure((ASN1Sequence) (input.readObject()));
            signatureInfo.checkCertIsInList(bytes);
            Log.i(LOG_TAG, "====doSaveGBSealForPDF success:" + signature.mergeSignature(p7data));
            signature.free();
        }
        pdfDoc.refreshPage(index, false);
    }

    public void doSaveGMSealForPDF(float x, float y, float displayWidth, float displayHeight, int index, String
            imageData, String location, SignatureInfo signatureInfo, byte[] certData, String serverUrl)
            throws IOException {
        if (isReadOnly) {
            return;
        }
        if (signatureInfo == null) {
            throw new RuntimeException("印章信息为空！");
        }
        signatureInfo.checkOFDSealData();
        // The certificate is parsed and whitelisted before any field is created, so a rejected
        // certificate leaves the document unchanged.
        ASN1InputStream ins = new ASN1InputStream(certData);
        ASN1Sequence obj = (ASN1Sequence) ins.readObject();
        X509CertificateStructure cert = new X509CertificateStructure(obj);
        //检查是否加入印章白名单
        signatureInfo.checkCertIsInList(certData);

        float[] pos = new float[4];
        pos[0] = x;
        pos[1] = y;
        pos[2] = x + displayWidth;
        pos[3] = y + displayHeight;

        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.PDFGM);
        SignatureUtil.getInstance().setSealData(signatureInfo.getOFDSealData());
        SignatureUtil.getInstance().setGMCertData(certData);
        SignatureUtil.getInstance().setSignatureInfo(signatureInfo);
        SignatureUtil.getInstance().setServerUrl(serverUrl);

        SPFields fields = pdfDoc.getFields();

        SPField field = fields.createFormField(SPFields.FieldType.SIGNATURE);
        field.setName("Signature" + (fields.getSignatureCount() + 1));

        field.setISP(ISPUtils.getISPProperty(mContext,pdfDoc,signatureInfo));
        SPAnnotation annotation = pdfDoc.getPages().getPage(index).addField(field);
        annotation.setTitle(getUserName());
        annotation.setRect(pos);
        annotation.setBlendMode("Multiply");

        annotation.setImageAppearance(SPAnnotation.Appearance_Type.SIG,
                SPAnnotation.Image_Type.JPEG, imageData);

        // 签名对象
        SPSignature signature = field.createSignature();
        if (signature != null) {
            signature.setGMFilter();
            annotation.isShwoRedCross(imageData,showRedCross);
            // The signer name stored in the signature is the certificate subject distinguished
            // name.
            signature.setName(cert.getSubject().toString());

            if (!TextUtils.isEmpty(location)) {
                signature.setLocation(location);
            }
            signature.signSaveSM2();
            Log.i(LOG_TAG, "====testDoSaveGMSealForPDF success:"
                    + signature.mergeSignature(SignatureUtil.getInstance().getGMSignatureData()));
            signature.free();
        }
        pdfDoc.refreshPage(index, false);
    }


    /**
     * 保存笔迹
     */
    public void doSaveHandwriteInfo(final boolean isBackground, final boolean saveEntireScreen, final PDFHandWriteView
            handWriteView) {
        Log.d(LOG_TAG, "doSaveHandwriteInfo(): called");
        if (isReadOnly) {
            return;
        }
        // Pen type 0 in batch mode is saved as vector annotations, which only PDF supports; OFD
        // shows a message and saves nothing, and every other case is saved as an image.
        if ((this.batchInsertEnabled || batchSignEnabled) && handWriteView.getPenType() == 0) {
            if (mDocType == SPView.DocType.PDF) {
                saveHandwriteInfo(isBackground, handWriteView, null, -1);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            saveHandwriteAsync(isBackground, saveEntireScreen, handWriteView, null, -1);
        }
    }

    /**
     * 保存笔迹(同步触发,删除笔迹)
     */
    public void doSaveHandwriteInfoSync(final boolean isBackground, final boolean saveEntireScreen, final PDFHandWriteView
            handWriteView) {
        Log.d(LOG_TAG, "doSaveHandwriteInfoSync(): called");
        if (isReadOnly) {
            return;
        }
        // Same routing as doSaveHandwriteInfo, but performed on the calling thread so that the
        // handwriting can be cleared right after.
        if ((this.batchInsertEnabled || batchSignEnabled) && handWriteView.getPenType() == 0) {
            if (mDocType == SPView.DocType.PDF) {
                addStampAnnotation(isBackground, handWriteView, null, -1);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            insertHandwriteImage(isBackground, handWriteView, null, -1);
        }
        // The handwriting view is cleared and detached only after the content has been written,
        // otherwise the strokes would be lost before saving.
        if (handwriteView != null) {
            // 先清除当前笔迹，再移除视图
            handWriteView.doClearHandwriteInfo();
            rootLayout.removeView(handwriteView);
            handwriteView = null;
        }
        // Resetting the page index marks that no page is being written on any more.
        currentPageIndex = -1;
        if (mOnHandwritingSavedListener != null) {
            mOnHandwritingSavedListener.onHandwritingSaved(null);
        }
    }

    /**
     * 保存笔迹批注
     */
    public void doSaveHandwriting() {
        Log.d(LOG_TAG, "doSaveHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        //保存时先退出批注模式
        pdfView.setHandwritingStatus(false);
        // Only batch insert or batch sign mode saves handwriting here; without either mode the
        // user is only told that this kind of saving is not supported.
        if (!batchInsertEnabled && !batchSignEnabled) {


            // 该任务只创建，不执行
            new AsyncTask<Activity, Integer, SparseArray<SPHandwritingImageInfo>>() {
                ProgressDialog progressDialog;
                JSONArray annotArray = new JSONArray();

                @Override
                protected SparseArray<SPHandwritingImageInfo> doInBackground(Activity... params) {
                    SparseArray<SPHandwritingImageInfo> result = null;
                    return result;
                }

                @Override
                protected void onPostExecute(SparseArray<SPHandwritingImageInfo> integers) {
                    super.onPostExecute(integers);
                    progressDialog.dismiss();
                    for (int i = 0; i < integers.size(); i++) {
                        int pageNumber = integers.keyAt(i);
                        pdfView.refresh(pageNumber);
                    }

                    if (mOnHandwritingSavedListener != null) {
                        mOnHandwritingSavedListener.onHandwritingSaved(null);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                }

            };
            ToastUtils.showToast(mContext, "暂不支持通用版手笔分离的图片方式保存！");
        } else {
            new AsyncTask<Activity, Integer, ArrayList<Integer>>() {
                ProgressDialog progressDialog;

                @Override
                protected ArrayList<Integer> doInBackground(Activity... params) {
                    ArrayList<Integer> result = null;
                    if (mDocType == SPView.DocType.PDF) {
                        String member = annotInfo2Json("Stamp", mUserName, "",
                                null);
                        result = pdfView.saveHandwriting(getUserName(),
                                mUniqueName, member);
                    } else if (mDocType == SPView.DocType.OFD) {
                        result = pdfView.saveHandwritingVector(getUserName());
                    }
                    // The handwriting layer is cleared on the background thread once the save call
                    // returns, whatever the document type.
                    pdfView.clearHandwriting(false);
                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<Integer> integers) {
                    super.onPostExecute(integers);
                    progressDialog.dismiss();
                    // The whole document is refreshed because the returned page list is not used
                    // to refresh single pages.
                    refreshDocument();
                    if (mOnHandwritingSavedListener != null) {
                        mOnHandwritingSavedListener.onHandwritingSaved(null);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = ProgressDialog.show(mContext, "",
                            "正在保存...");
                }
            }.execute();
        }
    }

    /**********************************************************
     * 电子签章
     *
     * @param p1Path          p1文件路径
     * @param p1Password      p1文件密码
     * @param keyAlias        证书别名
     * @param signImagePath   签章图片
     * @param displayWidth    签名显示宽度
     * @param displayHeight   签名显示高度
     * @param x               签名起始坐标x
     * @param y               签名起始坐标y
     * @param index           签名所在页码
     * @param signatureInfo   签章信息
     * @param insertKGSealComplete 电子签章插入回调
     **********************************************************/
    public void doSaveKGSeal(final String p1Path, final String p1Password,
                             final String keyAlias, final String signImagePath, final float displayWidth,
                             final float displayHeight, final float x, final float y, final int index,
                             final SignatureInfo signatureInfo, final OnInsertKGSealCompleteListener
                                     insertKGSealComplete) {
        Log.d(LOG_TAG, "doSaveKGSeal(): called");
        if (isReadOnly)
            return;
        new AsyncTask<Void, Integer, Integer>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "",
                        "正在插入电子签章...");
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // An out-of-range page index gives result code 3001 instead of an exception, and
                // onPostExecute reports it to the listener as a failure.
                if (index < 0 || index > pdfDoc.getPages().getCount() - 1) {
                    return 3001;// 页码错误
                }
                byte[] certData = null;
                byte[] p7SignData = null;
                // If reading the key file fails, the error is only printed and the seal is still
                // inserted with null certificate and signature data.
                try {
                    Map<String,String> p7_dataMap = SignatureUtil.getInstance().parseP1ToP7(p1Path,p1Password,keyAlias);
                    if (p7_dataMap != null) {
                        // The certificate from the key file is wrapped in PEM header lines and,
                        // like the signature, encoded as UTF-16LE, matching the form used in
                        // doSaveGMKGSeal.
                        certData = ("-----BEGIN CERTIFICATE-----\n" + p7_dataMap.get("cert") + "\n-----END CERTIFICATE-----\n")
                                .getBytes("UTF-16LE");
                        p7SignData = p7_dataMap.get("sign").getBytes("UTF-16LE");
                    } else {
                        p7SignData = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                float[] pos = new float[4];
                pos[0] = x;
                pos[1] = y;
                pos[2] = x + displayWidth;
                pos[3] = y + displayHeight;

                String imageFileName = new File(signImagePath).getName();
                long datetime = System.currentTimeMillis();
                int sealNo = nextSealIndex(pdfDoc);
                // Here the key alias is used in the seal name in place of the document hash used
                // by the server-signed path.
                String sealName = buildSealName(signatureInfo, keyAlias, datetime, sealNo);

                SPPage page = pdfDoc.getPages().getPage(index);
                SPAnnotation annotation = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
                annotation.setRotation(page.getRotation());
                annotation.setRect(pos);
                annotation.setUniqueName(imageFileName);
                annotation.setTitle(mUserName);
                annotation.setBlendMode("Multiply");
                annotation.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD,
                        SPAnnotation.Image_Type.JPEG, signImagePath);
                annotation.setKGSealTag();
                annotation.insertKGSeal(sealName, certData, p7SignData, "");
                pdfDoc.refreshPage(index, false);
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                boolean isInsertKGSealSuccessed = false;
                // Only a result of 0 refreshes the page and counts as success; the listener always
                // receives the raw result code.
                if (result == 0) {
                    pdfView.refresh(index);
                    isInsertKGSealSuccessed = true;
                }
                if (insertKGSealComplete != null) {
                    insertKGSealComplete.onResult(isInsertKGSealSuccessed, result);
                }
            }
        }.execute();
    }

}
