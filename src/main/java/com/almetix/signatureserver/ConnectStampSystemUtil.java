package com.almetix.signatureserver;

import android.util.Base64;

import com.almetix.iapppdf.signature.Asn1EncodingFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Connection to the stamp system for GB (GB/T 38540) signatures: the electronic seal of the
 * SignatureInfo and the hash to sign are encoded as a version 4 TBS_Sign, the stamp system signs
 * it with the seal holder's key, and the result is the complete SES_Signature.
 */
public class ConnectStampSystemUtil {

    private final String serverUrl;
    private final SignatureInfo signatureInfo;

    public ConnectStampSystemUtil(String serverUrl, SignatureInfo signatureInfo) {
        this.serverUrl = serverUrl;
        this.signatureInfo = signatureInfo;
    }

    /** A GB signature made by the stamp system. */
    public static class TextSignResult {
        private final String gbSignature;

        TextSignResult(String gbSignature) {
            this.gbSignature = gbSignature;
        }

        /** The SES_Signature, Base64 of its DER encoding. */
        public String getGbSignature() {
            return gbSignature;
        }
    }

    /**
     * @param hash the document digest (SM3) that the signature covers
     */
    public TextSignResult textSign(byte[] hash) throws NoSuchAlgorithmException, JSONException, IOException {
        byte[] sealData = signatureInfo.getOFDSealData();
        if (sealData == null) {
            throw new IOException("印章数据为空！");
        }
        SimpleDateFormat signTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        signTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String signTime = signTimeFormat.format(new Date());
        byte[] toSign = new Asn1EncodingFile(new ByteArrayInputStream(sealData), hash, "hash", signTime)
                .getToSignDataV4();

        JSONObject request = new JSONObject();
        request.put("keySN", signatureInfo.getKeySN());
        request.put("signSN", signatureInfo.getSignSN());
        request.put("data", Base64.encodeToString(toSign, Base64.NO_WRAP));
        JSONObject answer = SignatureServer.post(serverUrl, "sign", request);
        if (answer.getInt("code") != 0) {
            throw new IOException("印章系统签名失败：" + answer.optString("message"));
        }
        byte[] signValue = Base64.decode(answer.getString("signResult"), Base64.DEFAULT);
        byte[] cert = Base64.decode(answer.getString("certContext"), Base64.DEFAULT);
        byte[] sesSignature = new Asn1EncodingFile(toSign, cert, signValue).getDatFileDataV4();
        return new TextSignResult(Base64.encodeToString(sesSignature, Base64.NO_WRAP));
    }
}
