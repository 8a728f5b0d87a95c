/*
 * Builds a Base64 property string describing the signature about to be added to a PDF document. It
 * counts the signature fields already present, records the device IP and MAC from IPInfoUtil, and
 * copies signer details from an optional SignatureInfo. It then adds fixed type, application and
 * connection entries and a creation time. The semicolon-separated text is GBK-encoded and
 * Base64-encoded with KGBase64, and the result is null if encoding fails.
 */
package com.almetix.iapppdf.signature;

import android.content.Context;
import android.util.Log;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.almetix.iapppdf.util.IPInfoUtil;
import com.almetix.signatureserver.SignatureInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ISPUtils {

    private static String tag = "ISPUtils";

    public static String getISPProperty(Context context, SPDocument document, SignatureInfo signatureInfo) {
        KGBase64 CBase64 = new KGBase64();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        StringBuilder kgPropertyBuilder = new StringBuilder();
        //第几次签名
        int signatureCount = 0;
        // Walks the field chain from the root with getNext and counts only fields whose type
        // equals the SIGNATURE ordinal. A document with two signature fields gives
        // "SignatureIndex:2;" and one with none gives 0.
        SPField curField = document.getFields().getRootField();
        while(curField!=null){
            if(curField.getType() == SPFields.FieldType.SIGNATURE.ordinal()){
                signatureCount++;
            }
            curField = curField.getNext();
        }

        kgPropertyBuilder.append("SignatureIndex:" + signatureCount + ";")
                .append("SignatureIP:" + IPInfoUtil.getIpAddress(context) + ";")
                .append("SignatureMAC:" + IPInfoUtil.getMacAddressFromIp(context) + ";")
        ;

        String signatureName = "";
        String signatureUnit = "";
        String signatureUser = "";
        String signatureKeySN = "iAppPDF_V4.1";
        String signatureSN = "";
        // Without SignatureInfo, the name, unit, user and SN entries stay empty and KeySN keeps
        // its default text. With it, each value is copied as returned, so a null getter result
        // appears as "null" in the string.
        if(signatureInfo!=null){
            signatureName = signatureInfo.getFileName();
            signatureUnit = signatureInfo.getCompName();
            signatureUser = signatureInfo.getUserName();
            signatureKeySN = signatureInfo.getKeySN();
            signatureSN = signatureInfo.getSignSN();
        }

        kgPropertyBuilder.append("SignatureName:" + signatureName + ";")
                .append("SignatureUnit:" + signatureUnit + ";")
                .append("SignatureUser:" + signatureUser + ";")
                .append("SignatureKeySN:" + signatureKeySN + ";")
                .append("SignatureSN:" + signatureSN + ";")
                .append("SignatureType:0;")
                .append("SignatureApp:"+ "iAppPDF_V4.1" +";")
                .append("CreateTime:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ";")
                .append("noConnection:0;")
        ;

        String kgProperty = null;
        try {
            // GBK turns Chinese names into GBK byte sequences before Base64. On an encoding or
            // write failure the exception is only printed, and the caller receives a null
            // kgProperty.
            baos.write(kgPropertyBuilder.toString().getBytes("GBK"));
            kgProperty = CBase64.encode(baos.toByteArray());
            Log.i(tag, "====kgProperty:" + kgProperty);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return kgProperty;
    }
}
