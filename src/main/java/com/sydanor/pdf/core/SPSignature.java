/*
 * Wraps a native signature handle together with its form field's handle and forwards each
 * operation to a native routine, mostly returning that routine's code. Field-level state such as
 * the invalid flag goes through the field handle. Content, byte range, date, filter and the save
 * routines go through the signature handle, and verification uses both. Two helpers do work in
 * Java: getByteFromRange rebuilds a file's signed bytes from a byte range, and getSignDate
 * reformats a PDF-style date string. free() releases only the signature handle.
 */
package com.sydanor.pdf.core;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SPSignature {
    private String mCommonName;
    private long mNativeField;
    private long mNativeSig;
    /**
     * Holds the certificate bytes returned by the last signVerifyNew call; it is null until that
     * call is made.
     */
    private byte[] mSignCert;
    private long mVerifyResult;

    public native long nativeSigFree(long j);

    private native int[] nativeSigGetByteRange(long j);

    private native long nativeSigGetInvalid(long j);

    private native byte[] nativeSigGetSignatureContent(long j);

    private native long nativeSigInvalid(long j, int i);

    private native long nativeSigMergeSignature(long j, byte[] bArr);

    private native long nativeSigSavePKCS1(long j, String str, byte[] bArr, String str2);

    private native long nativeSigSavePKCS7(long j, String str, String str2);

    private native long nativeSigSaveSM2(long j);

    public native String nativeSigGetSignDate(long j);

    public native String nativeSigGetSubFilter(long j);

    public native long nativeSigSaveByFile(long j, String str, String str2, String str3);

    public native long nativeSigSaveByMem(long j, String str, byte[] bArr, String str2);

    public native long nativeSigSetGMFilter(long j);

    public native long nativeSigSetLocation(long j, String str);

    public native long nativeSigSetName(long j, String str);

    public native long nativeSigVerify(long j, long j2, String str);

    public native byte[] nativeSigVerifyNew(long j, long j2);

    public SPSignature(long nativeField, long nativeSig) {
        this.mNativeSig = nativeSig;
        this.mNativeField = nativeField;
    }

    /**
     * The field handle is not freed here. The signature handle is zeroed afterwards, so a second
     * call makes no native call.
     */
    public void free() {
        if (this.mNativeSig != 0) {
            nativeSigFree(this.mNativeSig);
        }
        this.mNativeSig = 0;
    }

    /**
     * Reads the whole file into memory, then copies two segments of it, each given as an offset
     * and a length. For ranges {0, 100, 200, 50} it returns bytes 0–99 followed by bytes 200–249,
     * 150 bytes in all. If the file cannot be opened or read, the error is printed and an empty
     * array is returned.
     */
    public byte[] getByteFromRange(int[] ranges, String IstyleFilePath) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
        try {
            FileInputStream fis = new FileInputStream(IstyleFilePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[4096];
            while (true) {
                int n = fis.read(buf);
                if (n == -1) {
                    break;
                }
                bos.write(buf, 0, n);
            }
            fis.close();
            bos.close();
            byte[] stream = bos.toByteArray();
            outputStream.write(stream, ranges[0], ranges[1]);
            outputStream.write(stream, ranges[2], ranges[3]);
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return outputStream.toByteArray();
    }

    public int[] getByteRange() {
        return nativeSigGetByteRange(this.mNativeSig);
    }

    public byte[] getCert() {
        return this.mSignCert;
    }

    /**
     * A date that starts with 'D' is read as a PDF-style string: the text after the first colon,
     * up to index 16, is parsed as yyyyMMddHHmmss. For example, "D:" followed by fourteen digits
     * gives substring(2, 16) and comes back as yyyy-MM-dd HH:mm:ss. Empty input, any other prefix,
     * a string too short to reach index 16 and unparsable digits are all returned unchanged.
     */
    public String getSignDate() {
        String date = nativeSigGetSignDate(this.mNativeSig);
        if (date.length() == 0) {
            return date;
        }
        try {
            if (date.charAt(0) != 'D') {
                return date;
            }
            String dateText = date.substring(date.indexOf(":") + 1, 16);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            Date t = new Date();
            try {
                t = df.parse(dateText);
            } catch (ParseException e) {
                e.printStackTrace();
                return date;
            }
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t);

        } catch (IndexOutOfBoundsException e) {
            return date;
        }
    }

    public byte[] getSignatureContent() {
        return nativeSigGetSignatureContent(this.mNativeSig);
    }

    /**
     * The invalid flag is stored on the field, so it is read and written through the field handle,
     * with nonzero meaning invalid.
     */
    public boolean getSignatureInvalid() {
        return nativeSigGetInvalid(this.mNativeField) != 0;
    }

    public String getSubFilter() {
        return nativeSigGetSubFilter(this.mNativeSig);
    }

    public String getVerifiedCertCN() {
        return this.mCommonName;
    }

    public long mergeSignature(byte[] sigContents) {
        return nativeSigMergeSignature(this.mNativeSig, sigContents);
    }

    public long setGMFilter() {
        return nativeSigSetGMFilter(this.mNativeSig);
    }

    public long setLocation(String location) {
        return nativeSigSetLocation(this.mNativeSig, location);
    }

    public long setName(String name) {
        return nativeSigSetName(this.mNativeSig, name);
    }

    public void setSignatureInvalid(boolean invalid) {
        nativeSigInvalid(this.mNativeField, invalid ? 1 : 0);
    }

    /**
     * Both signSave overloads return the native code; one passes an output file path and the other
     * passes a byte array together with the source path.
     */
    public long signSave(String path, String outputFilePath, String passWord) {
        return nativeSigSaveByFile(this.mNativeSig, path, outputFilePath, passWord);
    }

    public long signSave(String IstyleFilePath, byte[] outputSignFormat, String passWord) {
        return nativeSigSaveByMem(this.mNativeSig, IstyleFilePath, outputSignFormat, passWord);
    }

    public long signSavePKCS1(String IstyleFilePath, byte[] outputFilePath, String passWord) {
        return nativeSigSavePKCS1(this.mNativeSig, IstyleFilePath, outputFilePath, passWord);
    }

    public long signSavePKCS7(String IstyleFilePath, String passWord) {
        return nativeSigSavePKCS7(this.mNativeSig, IstyleFilePath, passWord);
    }

    public long signSaveSM2() {
        return nativeSigSaveSM2(this.mNativeSig);
    }

    /**
     * Verification needs both handles; signVerify passes the field handle first, while
     * signVerifyNew passes the signature handle first.
     */
    public long signVerify(String outputFilePath) {
        return nativeSigVerify(this.mNativeField, this.mNativeSig, outputFilePath);
    }

    public long signVerifyNew() {
        // The returned code is mVerifyResult, which is set to zero here; the native result itself
        // is kept as the certificate bytes that getCert returns.
        this.mVerifyResult = 0;
        this.mSignCert = nativeSigVerifyNew(this.mNativeSig, this.mNativeField);
        Log.i("SPSignature", "====signVerifyNew ret:" + this.mVerifyResult);
        return this.mVerifyResult;
    }
}
