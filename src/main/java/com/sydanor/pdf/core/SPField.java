/*
 * Wraps one native form-field handle and passes each getter and setter to a native call keyed by
 * that handle. Fields form a linked list that is walked with getNext, and each step wraps a fresh
 * handle. A zero handle means absence, so getNext, getSignature and createSignature return null in
 * that case. The flag helpers read the current flags, OR in one bit and write the result back.
 * Widget info is fetched once and cached in mInfo. After delete the handle is zero.
 */
package com.sydanor.pdf.core;

public final class SPField {

    private long mNativeField;

    /**
     * Null until getFieldInfo first runs, which fills it from native code.
     */
    public SPFieldInfo mInfo;

    public SPField(long field) {
        mNativeField = field;
    }

    public long getHandle() {
        return mNativeField;
    }

    public int getPageIndex() {
        return nativeFieldGetPageIndex(mNativeField);
    }

    /**
     * Each call builds a new wrapper, so walking the list twice yields distinct objects holding
     * equal handles, and the mInfo cache is not shared between them.
     */
    public SPField getNext() {
        long nextHandle = nativeFieldNext(mNativeField);
        if (nextHandle != 0) {
            return new SPField(nextHandle);
        } else {
            return null;
        }
    }

    public long getType() {
        return nativeFieldGetType(mNativeField);
    }

    public String getName() {
        return nativeFieldGetName(mNativeField);
    }

    public long setName(String fieldName) {
        return nativeFieldSetName(mNativeField, fieldName);
    }


    public String getMappingName() {
        return nativeFieldGetMappintName(mNativeField);
    }


    public int getFlags() {
        return nativeFieldGetFlags(mNativeField);
    }


    public void setReadOnly(){
        // Bit 0 (value 1) marks read-only; the current flags are ORed in so every other bit keeps
        // its value.
        int flag =nativeFieldGetFlags(mNativeField);
        nativeFieldSetFlags(mNativeField, flag | 1);

    }

    public boolean isReadOnly() {
        int flags = nativeFieldGetFlags(mNativeField);
        return (flags & 1) == 1;
    }

    public boolean isMulitiline() {
        int flag = nativeFieldGetFlags(mNativeField);
        // Bit 12 is 4096, so flags 4097 make both isReadOnly and isMulitiline true.
        return (flag & 1<<12) == 1<<12;
    }

    public void setMulitiline()
    {
        int flag = nativeFieldGetFlags(mNativeField);
        nativeFieldSetFlags(mNativeField, flag | 1<<12);
    }

    public boolean isInvisible() {
        int flag = nativeFieldGetWidgetFlags(mNativeField);
        // True when either of the two lowest widget flag bits is set: flags 2 gives true, flags 4
        // gives false.
        return (flag & 1) == 1 || (flag & 2) == 2;
    }


    /**
     * @return String object with the field's DA value.
     */
    public String getDefaultAppearance() {
        return nativeFieldGetDA(mNativeField);
    }


    /**
     * @param DA String object.
     */
    public void setDefaultAppearance(String DA) {
         nativeFieldSetDA(mNativeField, DA);
    }


    public byte[] getISP() {
        return nativeFieldGetPrivateData(mNativeField);
    }



    public void setISP(String iSP) {
        nativeFieldSetPrivateData(mNativeField, iSP);
    }

    public byte[] getKGProperty() {
        return nativeFieldGetKGProperty(mNativeField);
    }
    public String getAlternateName() {
        return nativeFieldGetAlternateName(mNativeField);
    }

    public SPFieldInfo getFieldInfo(){

        // Only the first call queries native code; later calls return the cached object even if
        // the widget has changed since.
        if (mInfo == null)
        {
            mInfo = new SPFieldInfo();
            this.nativeFieldGetWidgetInfo(mNativeField,mInfo);
        }
        return mInfo;
    }

    public String getValue() {
        return nativeFieldGetValue(mNativeField);
    }

    public long setValue(String value) {
        return nativeFieldSetValue(mNativeField, value);
    }


    public SPSignature getSignature()
    {
        long sigature = nativeFieldGetSignature(mNativeField);
        if(sigature != 0)
        {
            // The signature wrapper keeps both the field handle and the signature handle.
            return new SPSignature(mNativeField, sigature);
        }
        return null;
    }

    public SPSignature createSignature()
    {
        long signature = nativeFieldCreateSig(mNativeField);
        if(signature != 0)
        {
            return new SPSignature(mNativeField, signature);
        }

        return null;
    }

    public void delete(){
        nativeFieldDelete(mNativeField);
        // From here on, every method passes 0 to its native call.
        mNativeField = 0;
    }


    public native long nativeFieldGetWidgetInfo(long field, SPFieldInfo info);

    public native long nativeFieldNext(long field);

    public native int nativeFieldGetPageIndex(long field);

    public native long nativeFieldGetType(long field);

    public native String nativeFieldGetName(long field);

    public native long nativeFieldSetName(long field, String name);

    public native byte[] nativeFieldGetPrivateData(long field);

    public native long nativeFieldSetPrivateData(long field, String privateData);

    public native byte[] nativeFieldGetKGProperty(long field);

    public native String nativeFieldGetAlternateName(long field);

    public native String nativeFieldGetMappintName(long field);


    public native String nativeFieldGetValue(long field);

    public native long nativeFieldSetValue(long field, String value);

    public native long nativeFieldGetRect(long field, float[] result);

    public native String nativeFieldGetDA(long field);

    public native long nativeFieldSetDA(long field, String PDA);


    public native int nativeFieldGetFlags(long field);

    public native long nativeFieldSetFlags(long field, int flags);


    public native int nativeFieldGetWidgetFlags(long field);

    public native long nativeFieldGetSignature(long field);

    public native long nativeFieldCreateSig(long field);

    public native int nativeFieldGetOptLen(long field);

    public native String nativeFieldGetOptString(long field, int index);

    public native long nativeFieldClearSignature(long field);

    public native long nativeFieldCheckBtn(long field);
    public native long nativeFieldDelete(long field);

    public SPRect getRect() {
        float rect[] = new float[4];
        // The native return value is not checked; the rect is built from the four slots in order,
        // and any slot the call leaves unwritten stays 0.
        nativeFieldGetRect(mNativeField, rect);
        return new SPRect(rect[0], rect[1], rect[2], rect[3]);
    }

    public long clearSignature(){
        return nativeFieldClearSignature(mNativeField);
    }

    public void checkButtonState(){
        nativeFieldCheckBtn(mNativeField);
    }

    public String[] getComboxContent() {

        String[] content;
        int len = nativeFieldGetOptLen(mNativeField);
        // A length of zero or less yields null rather than an empty array; otherwise each option
        // is fetched by its 0-based index, so len 3 asks for indices 0, 1 and 2.
        if (len > 0) {
            content = new String[len];
            for (int i = 0; i < len; i++) {
                String optionStr = nativeFieldGetOptString(mNativeField, i);
                content[i] = optionStr;
            }
        } else {
            return null;
        }
        return content;

    }


}
