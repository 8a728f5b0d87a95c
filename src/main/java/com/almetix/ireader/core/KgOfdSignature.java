/*
 * One entry of a document's native signature list, holding both the document handle and the entry
 * handle that every native call needs. getNext and getPrev walk the list, returning a new object
 * for the neighbouring entry or null at either end. The getters forward to native queries and
 * return the results unchanged. Only sigVerify and setValid change the cached validity flag.
 */
package com.almetix.ireader.core;

import android.util.Log;

public class KgOfdSignature {
    private static String TAG = "KgOfdSignature";
    private long mNativeDoc;
    private long mNativeSig;
    /**
     * False until sigVerify or setValid sets it.
     */
    private boolean isValid ;

    public KgOfdSignature(long docHandle, long sigHandle) {
        mNativeSig = sigHandle;
        mNativeDoc = docHandle;
    }

    /**
     * Each step returns a fresh object; the current one keeps pointing at its own entry.
     */
    public KgOfdSignature getNext() {
        long handle = getSignNext(mNativeDoc,mNativeSig);
        Log.i(TAG, "====KgOfdSignature getNext handle:"+handle);
        if (handle != 0)
            return new KgOfdSignature(mNativeDoc,handle);
        return null;
    }

    public KgOfdSignature getPrev() {
        long handle = getSignPrev(mNativeDoc,mNativeSig);

        if (handle != 0)
            return new KgOfdSignature(mNativeDoc,handle);
        return null;
    }

    /**
     * cert_len is forwarded unchanged. A native result of 0 marks the signature valid and any
     * other value marks it invalid, and the raw result is returned.
     */
    public long sigVerify(int cert_len) {
        long ret = 0;
        ret = verify(mNativeDoc, mNativeSig, cert_len);
        isValid = (ret == 0);
        return ret;
    }


    public String getSigVersion() {
        return getVersion(mNativeDoc, mNativeSig);
    }

    public String getSigName(){
        return getName(mNativeDoc, mNativeSig);
    }


    public String getSigFlag(){
        return getFlag(mNativeDoc, mNativeSig);
    }

    public String getSigStartDate(){
        return getStartDate(mNativeDoc, mNativeSig);
    }

    public String getSigEndDate(){
        return getEndDate(mNativeDoc,mNativeSig);
    }

    public String getSigCompany(){
        return getCompany(mNativeDoc,mNativeSig);
    }

    public String getSigType(){
        return getType(mNativeDoc,mNativeSig);
    }

    public String getSigMethod(){
        return getSignMethod(mNativeDoc,mNativeSig);
    }

    public String getSigSignedDate(){
        return getSignedDate(mNativeDoc,mNativeSig);
    }

    public String getSigSigner(){
        return getSigner(mNativeDoc,mNativeSig);
    }

    public byte[] getSigCertData(){
        return  getCertData(mNativeDoc,mNativeSig);
    }

    public String getSigLibVersion(){
        return getLibversion(mNativeDoc,mNativeSig);
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Overrides the stored verification result without calling native code.
     */
    public void setValid(boolean valid) {
        isValid = valid;
    }

    public native long verify(long docHandle, long sigHandle, int certLen);
    public native long getSignNext(long docHandle, long sigHandle);
    public native long getSignPrev(long docHandle,long sigHandle);
    public native String getVersion(long docHandle,long sigHandle);
    public native String getName(long docHandle, long sigHandle);
    public native String getFlag(long docHandle, long sigHandle);
    public native String getStartDate(long docHandle,long sigHandle);
    public native String getEndDate(long docHandle,long sigHandle);
    public native String getCompany(long docHandle,long sigHandle);
    public native String getType(long docHandle,long sigHandle);
    public native String getSignMethod(long docHandle,long sigHandle);
    public native String getSignedDate(long docHandle,long sigHandle);
    public native String getSigner(long docHandle,long sigHandle);
    public native byte[] getCertData(long docHandle,long sigHandle);
    public native String getLibversion(long docHandle,long sigHandle);
}
