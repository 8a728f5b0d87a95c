/*
 * Wraps one native PDF annotation, held as a long handle, and passes almost every getter and
 * setter straight to a JNI method that takes that handle as its first argument. The owning SPPage
 * supplies the page index, the document and page handles some native calls need, the crop box for
 * image export, and the transforms between page space and user space used for the rectangle. The
 * visibility, read-only and lock helpers read the native flag word, change bits, and write the
 * whole word back. Date getters turn PDF-style dates into a readable form when they can. export
 * builds an XML fragment of the common properties and returns it Base64-encoded.
 */
package com.sydanor.pdf.core;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sydanor.pdf.core.kgsignature.cosobject.PdfObject;
import com.sydanor.pdf.viewer.SignInfo;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SPAnnotation {
    /**
     * Page this annotation belongs to. It is used for the page index, the document and page
     * handles, coordinate transforms and crop bounds, so any method that touches it throws
     * NullPointerException if the wrapper was built with a null page.
     */
    private SPPage mPage;
    /**
     * Native handle given to every native call on this annotation. getNext treats zero as "no
     * annotation", and delete sets it to zero.
     */
    private long mNativeAnnot;
	/**
	 * Kept only on the Java side. It is never sent to native code, and wrappers created by getNext
	 * start without it.
	 */
	private SignInfo mSignatureInfo;

    /**
     * Stores the handle and page as given, without checking either.
     */
    public SPAnnotation(long nativeAnnot, SPPage page) {
        mNativeAnnot = nativeAnnot;
        mPage = page;
    }
    
    /**
     * Raw handle. addParentObj reads it from the parent annotation to link the two natively.
     */
    public long getAnnotHandle() {
    	return mNativeAnnot;
    }

    /** 设置批注标题 */
    public void setTitle(String title) {
        nativeAnnotSetTitle(mNativeAnnot, title);
    }

    /** 获取批注标题 */
    public String getTitle() {
        return nativeAnnotTitle(mNativeAnnot);
    }

    /** 设置批注主题 */
    public void setSubject(String subject) {
        nativeAnnotSetSubject(mNativeAnnot, subject);
    }

    /** 获取批注主题 */
    public String getSubject() {
        return nativeAnnotSubject(mNativeAnnot);
    }

    /** 设置批注内容 */
    public long setContents(String contents) {
        return nativeAnnotSetContents(mNativeAnnot, contents);
    }
    
    /** 获取批注内容 */
    public String getContents() {
        return nativeAnnotContents(mNativeAnnot);
    }

    /** 获取批注颜色 */
    public long getColor() {
        return nativeAnnotColor(mNativeAnnot);
    }

    /** 设置批注颜色 */
    public long setColor(float[] rgb) {
        return nativeAnnotSetColor(mNativeAnnot, rgb);
    }

    /** 获得批注字体颜色 */
    public int getFontColor() {
        return nativeAnnotGetFontColor(mNativeAnnot);
    }

    /** 设置批注字体颜色 */
    public long setFontColor(float r, float g, float b) {
        return nativeAnnotSetFontColor(mNativeAnnot, r, g, b);
    }

    /** 获取字体大小 */
    public float getFontSize() {
        return nativeAnnotGetFontSize(mNativeAnnot);
    }

    /** 设置字体大小 */
    public long setFontSize(float fontSize) {
        return nativeAnnotSetFontSize(mNativeAnnot, fontSize);
    }

    /**
     * 设置批注是否可见 注意：该方法内部读取批注的Flag值，修改后，再调用{@link #setFlags(int)}设置回批注的Flag属性
     */
    public void setInvisible(boolean invisible) {
        // Reads the current flag word first so that the other bits survive the write-back. Making
        // it invisible sets bit value 2. Making it visible sets bit value 4 and masks with 0xFFFD,
        // which clears bit value 2 and also every bit above the low 16. Example: 0x10002 becomes
        // (0x10002 | 4) & 0xFFFD = 0x0004.
        int flag = nativeAnnotFlags(mNativeAnnot);
        if (invisible) {
            flag |= 2;
        } else {
            flag = ((flag | 4) & 0xFFFD);
        }

        // Writes the whole modified word, not just the changed bits.
        setFlags(flag);
    }

    /** 判断当前批注在展现的时候是否可见 */
    public boolean isInvisible() {
        // Treats either bit value 1 or bit value 2 as invisible. setInvisible(false) leaves bit
        // value 1 alone, so flags 1 become (1 | 4) & 0xFFFD = 5, and this method still reports
        // true.
        int flags = nativeAnnotFlags(mNativeAnnot);
        if ((flags & 1) == 1) {
            return true;
        }

        return (flags & 2) == 2;
    }

    /** 判断当前批注是否被标记为只读 */
    public boolean isReadOnly() {
        // Read-only is bit 0x40 of the native flag word.
        int f = nativeAnnotFlags(mNativeAnnot);
        return (f & 0x40) == 0x40;
    }

    /** 设置是否只读 */
    public void setReadOnly(boolean readOnly) {
        int flags = nativeAnnotFlags(mNativeAnnot);
        // Changes only bit 0x40. Example: flags 0xC4 with readOnly false become 0xC4 & ~0x40 =
        // 0x84, and with true they stay 0xC4.
        flags = readOnly ? (flags | 0x40) : (flags & ~0x40);
        nativeAnnotSetFlags(mNativeAnnot, flags);
    }

    /** 判断当前批注是否被标记为锁定 */
    public boolean isLocked() {
        int f = nativeAnnotFlags(mNativeAnnot);
        return (f & 0x80) == 0x80;
    }

    /** 设置当前批注的锁定状态 */
    public void setLock(boolean lock) {
        // Same read-modify-write as setReadOnly, but on the lock bit 0x80. It calls the native
        // setter directly, which has the same effect as setFlags.
        int flags = nativeAnnotFlags(mNativeAnnot);
        flags = lock ? (flags | 0x80) : (flags & ~0x80);
        nativeAnnotSetFlags(mNativeAnnot, flags);
    }

    public byte[] getNStream() {
        return nativeAnnotGetNStream(mNativeAnnot);
    }

    /** 获得宽度 */
    public float getBorderWidth() {
        return nativeAnnotGetBorderWidth(mNativeAnnot);
    }

    public long setBorderWidth(float width) {
        return nativeAnnotBorderWidth(mNativeAnnot, width);
    }

    /** 获得不透明度 */
    public float getTransparency() {
        return nativeAnnotGetTransparency(mNativeAnnot);
    }

    /** 设置不透明度 */
    public long setTransparency(float opacity) {
        return nativeAnnotSetTransparency(mNativeAnnot, opacity);
    }

    public SPAnnotation getNext() {
        // Builds a new wrapper on every call, sharing this page. Zero from native code ends the
        // chain with null. Two wrappers can hold the same handle, and deleting through one leaves
        // the other's handle unchanged.
        long next = nativeAnnotNext(mNativeAnnot);
        return (0 == next) ? null : new SPAnnotation(next, mPage);
    }

    public int getPageIndex() {
        return mPage.getIndex();
    }

    /** 获取批注旋转角度 */
    public long getRotation() {
        return nativeAnnotGetRotation(mNativeAnnot);
    }

    /** 设置批注旋转角度 */
    public long setRotation(long rotation) {
        return nativeAnnotSetRotation(mNativeAnnot, rotation);
    }

    public long setBlendMode(String mode) {
        return nativeAnnotSetBlendMode(mNativeAnnot, mode);
    }

    /**
     * Numeric subtype code. export uses it to decide which fields to write.
     */
    public long getType() {
        return nativeAnnotType(mNativeAnnot);
    }

    /** 设置批注的编辑状态 */
    public long setEditTextStatus(boolean editable) {
        return nativeAnnotEditTextSetStatus(mNativeAnnot, editable);
    }

    public SPRect getRect() {
        // Native code fills the four values in page space. transformPageToUser then converts the
        // same array, and its values are read back into the SPRect in the order native code wrote
        // them. Both stages are logged at info level on every call.
        float rects[] = new float[4];
        nativeAnnotRect(mNativeAnnot, rects);
        Log.i("SPAnnotation", "====getRect before:[" + rects[0] + "," + rects[1] + "," + rects[2] + ","
                + rects[3] + "]");
        mPage.transformPageToUser(rects);
        Log.i("SPAnnotation", "====getRect after:[" + rects[0] + "," + rects[1] + "," + rects[2] + ","
                + rects[3] + "]");
        return new SPRect(rects[0], rects[1], rects[2], rects[3]);
    }

    public long setRect(float pRect[]) {
        // The caller's own array is given to the transform and then to native code without a copy,
        // so any in-place change shows in the caller's array afterwards.
        mPage.transformUserToPage(pRect);
        return nativeAnnotSetRect(mNativeAnnot, pRect);
    }

    public float[] getBBox() {
        // Unlike getRect, the box is returned exactly as native code wrote it, with no
        // page-to-user transform.
        float rects[] = new float[4];
        nativeAnnotGetBBox(mNativeAnnot, rects);
        return rects;
    }

    public byte[] getAnnotBaseInfo() {
        return nativeAnnotGetBaseInfo(mNativeAnnot);
    }

    public int getFlags() {
        return nativeAnnotFlags(mNativeAnnot);
    }

    public void setFlags(int f) {
        nativeAnnotSetFlags(mNativeAnnot, f);
    }

    /** 获得当前批注关联的form对象 */
    public SPField getAssociatedField() {
        // A zero handle means no form field is linked, and the method returns null.
        long field = nativeAnnotGetField(mNativeAnnot);
        if (field != 0) {
            return new SPField(field);
        }

        return null;
    }

    /** 更新批注操作 */
    public long updateAppearance() {
        return nativeAnnotUpdateAppearance(mNativeAnnot);
    }

    public void setCreationDate(String pDate) {
        nativeAnnotSetCreationDate(mNativeAnnot, pDate);
    }

    /** 设置唯一名称 */
    public void setUniqueName(String pName) {
        nativeAnnotSetUniqueName(mNativeAnnot, pName);
    }

    public String getUniqueName() {
        return nativeAnnotUniqueName(mNativeAnnot);
    }

    public void setModifiedDate(String pDate) {
        nativeAnnotSetModifiedDate(mNativeAnnot, pDate);
    }

    public String getModifiedDate() {
    	// Tries to turn a PDF date into "yyyy-MM-dd HH:mm:ss". An empty or null value, or one not
    	// starting with 'D', is returned unchanged.
    	String data = nativeAnnotModifiedDate(mNativeAnnot);
        if(!TextUtils.isEmpty(data)){
        	try{
        		if(data.charAt(0) == 'D'){//PDF文档时间
                	// Takes the text from just after the first colon up to index 16. With a "D:"
                	// prefix that is characters 2 to 15, the 14 digits yyyyMMddHHmmss, so a
                	// time-zone suffix is ignored. A string shorter than 16 characters, or a colon
                	// after index 15, throws IndexOutOfBoundsException. The outer catch swallows
                	// it, and the raw value is returned.
                	String temp = data.substring(data.indexOf(":")+1, 16);
                	// SimpleDateFormat is lenient by default, so out-of-range fields roll over
                	// instead of failing. A string that does not parse from its start throws
                	// ParseException, which is printed, and the raw value is returned.
                	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//yyyyMMddHHmmss		
            	    Date dt = new Date();
            	    try {
            	        dt = sdf.parse(temp);
            	        
            	        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
            	    } catch (ParseException e) {
            	        e.printStackTrace();
            	    }
                }
        	}catch(IndexOutOfBoundsException e){
        	}
        }
    	return data;
    }

    public String getCreationDate() {
        // Uses the same conversion and the same fallbacks to the raw string as getModifiedDate,
        // applied to the creation date.
        String data = nativeAnnotCreationDate(mNativeAnnot);
        if(!TextUtils.isEmpty(data)){
        	try{
        		if(data.charAt(0) == 'D'){//PDF文档时间
                	String temp = data.substring(data.indexOf(":")+1, 16);
                	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//yyyyMMddHHmmss		
            	    Date dt = new Date();
            	    try {
            	        dt = sdf.parse(temp);
            	        
            	        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
            	    } catch (ParseException e) {
            	        e.printStackTrace();
            	    }
                }
        	}catch(IndexOutOfBoundsException e){
        	}
        }
    	return data;
    }

    public byte[] getAnnotSound() {
        return nativeAnnotGetSound(mNativeAnnot);
    }

    public long getAnnotSoundRate() {
        return nativeAnnotGetSoundRate(mNativeAnnot);
    }

    public long getAnnotSoundChannels() {
        return nativeAnnotGetSoundChannels(mNativeAnnot);
    }

    public long getAnnotSoundBitspersample() {
        return nativeAnnotGetSoundBitspersample(mNativeAnnot);
    }

    /** 获得线框线起始点位置 **/
    public float[] getAnnotLine() {
        // Native code writes four floats in its own order. They are not transformed to user space,
        // unlike getRect.
        float[] points = new float[4];
        nativeAnnotGetAnnotLine(mNativeAnnot, points);
        return points;
    }

    /** 设置印章的ES类型 **/
    public void setESType(String type) {
        // Passes the document handle along with the annotation. The ID, info, straddle and seal
        // setters do the same.
        nativeAnnotSetESType(mNativeAnnot, mPage.getDocumentHandle(), type);
    }

    public String getESType() {
        return nativeAnnotGetESType(mNativeAnnot);
    }

    /** 设置是否为骑缝章 **/
    public void setStraddleType(String straddle) {
        nativeAnnotSetStraddleType(mNativeAnnot, mPage.getDocumentHandle(), straddle);
    }

    public String getAnnotBatchID() {
        return nativeAnnotGetBatchId(mNativeAnnot);
    }

    public String getAnnotInfo() {
        return nativeAnnotGetAnnotInfo(mNativeAnnot);
    }

    public String getAnnotID() {
        return nativeAnnotGetAnnotID(mNativeAnnot);
    }

    public void setAnnotID(String id) {
        nativeAnnotSetAnnotID(mNativeAnnot, mPage.getDocumentHandle(), id);
    }

    public void setAnnotInfo(String info) {
        nativeAnnotSetAnnotInfo(mNativeAnnot, mPage.getDocumentHandle(), info);
    }

    public PdfObject getAnnotObjectContents() {
        return nativeAnnotGetObjectContents(mNativeAnnot);
    }

    public int getKGFlags(){
    	return nativeAnnotGetKGSealKGFlags(mNativeAnnot);
    }
    
    public String getKGNewHash(){
    	return nativeAnnotGetKGSealNewHash(mNativeAnnot);
    }
    
    public int getKGSubVersion(){
    	return nativeAnnotGetKGSealSubVersion(mNativeAnnot);
    }
    
    /**赋值印章属性*/
    public void insertNewKGSeal(String sealID, byte[] imgBuf, byte[] certBuf, 
			String hashValue, String newVersionValue, int kgFlags, int subVersion){
    	// All nine values are passed through unchanged, including any null buffers.
    	nativeAnnotInsertKGSeal(mNativeAnnot, mPage.getDocumentHandle(), sealID, imgBuf,
    			certBuf, hashValue, newVersionValue, kgFlags, subVersion);
    }
    
    /**赋值印章属性*/
    public void insertKGSeal(String sealID, byte[] imgBuf, byte[] certBuf, String hashValue){
    	// Goes through the same native call as insertNewKGSeal, but passes null for the version
    	// value and -1 for both kgFlags and subVersion.
    	nativeAnnotInsertKGSeal(mNativeAnnot, mPage.getDocumentHandle(), sealID, imgBuf,
    			certBuf, hashValue, null, -1, -1);
    }
    
    public void addChildListObj(){
    	nativeAnnotAddChildList(mNativeAnnot, mPage.getDocumentHandle());
    }
    
    public void addParentObj(SPAnnotation parentAnnot){
    	// Needs this page's handle, the document handle and the parent's handle. A null
    	// parentAnnot throws NullPointerException before the native call.
    	nativeAnnotAddParent(mNativeAnnot, mPage.getPageHandle(),
    			mPage.getDocumentHandle(), parentAnnot.getAnnotHandle());
    }
    
    public SignInfo getSignatureInfo() {
        return mSignatureInfo;
    }
    
    public void setSignatureInfo(SignInfo signatureInfo) {
        mSignatureInfo = signatureInfo;
    }

    public void setAnnotSound(byte[] buf, int rate, int channels, int bitspersample) {
        nativeAnnotSetSound(mNativeAnnot, buf, rate, channels, bitspersample);
    }

    public void setAnnotLineStyle(LineStyle LS, LineStyle LE) {
        // The styles are sent as ordinals, so LineStyle's constant order is part of the native
        // contract. Reordering the constants changes which numbers reach native code.
        nativeAnnotSetAnnotLineStyle(mNativeAnnot, LS.ordinal(), LE.ordinal());
    }

    public void setAnnotLine(float srcX, float srcY, float endX, float endY) {
        nativeAnnotSetAnnotLine(mNativeAnnot, srcX, srcY, endX, endY);
    }

    public void delete() {
        // Zeroing the handle makes this wrapper pass zero to native code from then on. Other
        // wrappers for the same annotation keep the old value.
        nativeAnnotDelete(mNativeAnnot);
        mNativeAnnot = 0;// delete后重新赋值为0
    }

    public void isShwoRedCross(String linkPageName, boolean isShowRedCross) {
        // The flag goes across as 1 or 0, and the last native argument, pageIndex, is always 0
        // here.
        nativeAnnotIsShowRedCross(mPage.getDocumentHandle(), mNativeAnnot, linkPageName,
                isShowRedCross ? 1 : 0, 0);
    }

    public String export() throws UnsupportedEncodingException {
        // The opening tag is written for every subtype, so an unlisted subtype still yields a
        // Base64 encoding of "<Annot></Annot>".
        StringBuilder bd = new StringBuilder("");
        bd.append("<Annot>");
        long type = getType();
        // Only these nine subtype codes get the property block. Code 2 also adds the IT name, and
        // code 12 adds the stamp appearance.
        if ((type == 0) || (type == 2) || (type == 3) ||(type == 4) ||(type == 5) 
        		|| (type == 8) || (type == 9) || (type == 11) || (type == 12)) {
            long index = getPageIndex();
            // Rect comes from getRect, so it is in user space, not page space.
            SPRect rect = getRect();
            int flag = getFlags();
            String creationDate = getCreationDate();
            String modifiedDate = getModifiedDate();
            String title = getTitle();
            String subj = getSubject();
            String unique = getUniqueName();
            String contents = getContents();
            long color = getColor();
            float border = getBorderWidth();
            float transparency = getTransparency();
            // String.format uses the default locale, so in some locales %.4f prints a comma as the
            // decimal separator. A border of 1.5 prints as "1.5000" in a dot locale. A null string
            // argument prints as the text "null".
            bd.append(String.format("<Subtype>%d</Subtype>", type));
            bd.append(String.format("<Page>%d</Page>", index));
            bd.append(String.format("<Rect llx=\"%.4f\" lly=\"%.4f\" urx=\"%.4f\" ury=\"%.4f\" />", rect.llx, rect.lly, rect.urx, rect.ury));
            bd.append(String.format("<Flag>%d</Flag>", flag));
            // Dates use whatever format the getters returned, so they may be reformatted or raw.
            // Title, subject and contents are XML-escaped; other text values are inserted as-is.
            bd.append(String.format("<CreationDate>%s</CreationDate>", creationDate));
            bd.append(String.format("<M>%s</M>", modifiedDate));
            bd.append(String.format("<Title>%s</Title>", escapeXml(title)));
            bd.append(String.format("<Subj>%s</Subj>", escapeXml(subj)));
            bd.append(String.format("<NM>%s</NM>", unique));
            bd.append(String.format("<Contents>%s</Contents>", escapeXml(contents)));
            bd.append(String.format("<Color>%d</Color>", color));
            bd.append(String.format("<Border>%.4f</Border>", border));
            bd.append(String.format("<T>%.4f</T>", transparency));
            if (type == 2) {
                bd.append(String.format("<IT>%s</IT>", getItName()));
            } else if (type == 12) {
                bd.append(String.format("<AP>%s</AP>", getStampAP()));

            }
            bd.append("</Annot>");
            // UTF-8 bytes are encoded with Base64.DEFAULT, which wraps lines at 76 characters and
            // ends with a newline.
            String annotInfo = Base64.encodeToString(bd.toString().getBytes("utf-8"), Base64.DEFAULT);
            return annotInfo;
        }
        bd.append("</Annot>");
        String annotInfo = Base64.encodeToString(bd.toString().getBytes("utf-8"), Base64.DEFAULT);
        return annotInfo;
    }

    private static String escapeXml(String s) {
        // Passes null through unchanged, so String.format later prints "null". Otherwise
        // TextUtils.htmlEncode escapes <, >, & and quotes.
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    public int deletePenNearPoint(float cx, float cy, int r) {
        return nativeAnnotDeletePenNearPoint(mNativeAnnot, cx, cy, r);
    }

    public long gbgmVerify(byte[] cert, byte[] data) {
        return nativeAnnotGBGMVerify(mNativeAnnot, cert, data);
    }

    /** 根据证书判断签名算法类型 */
    public String getAlgorithmType(byte[] cert) {
        long algorithmType = nativeAnnotAlgorithmType(cert);
        // Works from the certificate alone and ignores this annotation's handle. Native code 1
        // maps to "RSA", 2 to "SM2", and any other value to the literal "UNKNOW".
        return algorithmType == 1 ? "RSA" : algorithmType == 2 ? "SM2" : "UNKNOW";
    }

    public long rsaVerify(byte[] cert, byte[] signedData, byte[] origData) {
        return nativeAnnotRSAVerify(mNativeAnnot, cert, signedData, origData);
    }

    public long sm2Verify(byte[] cert, byte[] signedData, byte[] origData) {
        return nativeAnnotSM2Verify(mNativeAnnot, cert, signedData, origData);
    }

    public long rsaP7Verify(byte[] cert, byte[] signedData) {
        return nativeAnnotRSAP7Verify(mNativeAnnot, cert, signedData);
    }

    public String getAnnotFTName() {
        return nativeAnnotFTObj(mNativeAnnot);
    }

    public byte[] getCertContext() {
        return nativeAnnotGetCertContext(mNativeAnnot);
    }

    public byte[] getCertSignMsg() {
        return nativeAnnotGetCertSignMsg(mNativeAnnot);
    }

    public String getFreeTextRC() {
        return nativeAnnotGetFreeTextRC(mNativeAnnot);
    }

    public byte[] getImage() {
        return nativeAnnotGetImage(mNativeAnnot);
    }

    public String getItName() {
        return nativeAnnotIT(mNativeAnnot);
    }

    public int getObjNumber() {
        return nativeAnnotGetObjNumber(mNativeAnnot);
    }

    public String getSrcStampAP() {
        return nativeAnnotGetSrcStampAP(mNativeAnnot);
    }

    public String getStampAP() {
        return nativeAnnotStampAP(mNativeAnnot);
    }

    public long setStampAP(String ap) {
        return nativeAnnotSetStampAP(mNativeAnnot, ap);
    }

    /** 按页面裁剪框导出为JPEG */
    public long saveToJPEG(float dpi, String jpegPath) {
        // Passes the page's crop box corners so that native code renders at the given dpi within
        // that box.
        SPRect bounds = mPage.getBounds(SPBoxEnum.CROP);
        return nativeAnnotSaveToJPEG(mNativeAnnot, dpi, jpegPath, bounds.llx, bounds.lly, bounds.urx, bounds.ury);
    }

    public long saveToJPGBySrcWithSize(String jpegPath, float[] panRect) {
        return nativeAnnotSaveToJPGBySrcWithSize(mNativeAnnot, jpegPath, panRect);
    }

    /** 按页面裁剪框导出为PNG */
    public long saveToPNG(float dpi, String pngPath) {
        SPRect bounds = mPage.getBounds(SPBoxEnum.CROP);
        return nativeAnnotSaveToPNG(mNativeAnnot, dpi, pngPath, bounds.llx, bounds.lly, bounds.urx, bounds.ury);
    }

    public long saveToPNGBySrc(String pngPath) {
        return nativeAnnotSaveToPNGBySrc(mNativeAnnot, pngPath);
    }

    public long setFormAppearance(Appearance_Type type, float w, float h, byte[] buf) {
        // The appearance type goes across as its ordinal, so STANDARD is sent as 0 and SIG as 1.
        return nativeAnnotSetFormAppearance(mPage.getDocumentHandle(), mNativeAnnot, type.ordinal(), w, h, buf);
    }

    public long setFreeTextLineFeed(int percent) {
        return nativeAnnotSetFreeTextLineFeed(mNativeAnnot, percent);
    }

    public long setImageAppearance(Appearance_Type dstApType, Image_Type imgType, String imgPath) {
        // Both enums are sent as ordinals: Appearance_Type STANDARD=0, SIG=1, and Image_Type
        // JPEG=0, PNG=1.
        return nativeAnnotSetImageAppearance(mPage.getDocumentHandle(), mNativeAnnot, dstApType.ordinal(),
                imgType.ordinal(), imgPath);
    }

    public long setImageAppearanceFromHandleV2(Image_Type imgType, String szHandle, float w, float h) {
        return nativeAnnotSetImageAppearanceFromHandleV2(mPage.getDocumentHandle(), mNativeAnnot, imgType.ordinal(),
                szHandle, w, h);
    }

    public long setInkList(float[][] vecDatas, int[] vecDataLenths, int vecDataCount) {
        // The arrays and counts are passed as given. The Java side does not check that
        // vecDataLenths or vecDataCount match the arrays.
        return nativeAnnotSetInkList(mNativeAnnot, vecDatas, vecDataLenths, vecDataCount);
    }

    /** 设置印章显示状态，调用前先加载页面 */
    public void setKGSealState(boolean isShow) {
        // The page is loaded before its handle is read, so the handle passed to native code
        // belongs to a loaded page.
        mPage.load();
        long pageHandle = mPage.getPageHandle();
        long docHandle = mPage.getDocumentHandle();
        nativeAnnotSetKGSealState(mNativeAnnot, pageHandle, docHandle, isShow);
    }

    public void setKGSealTag() {
        nativeAnnotSetKGSealTag(mNativeAnnot, mPage.getDocumentHandle());
    }

    public void setVertorData(float bAddX, float bAddY, float leftWidth, float rightWidth, String data) {
        nativeAnnotSetVertorData(mNativeAnnot, mPage.getDocumentHandle(), bAddX, bAddY, leftWidth, rightWidth, data);
    }

    public void updatePenPoint() {
        nativeAnnotUpdatePenPoint(mNativeAnnot);
    }

    /**
     * JNI entry points. Each takes its handles explicitly, so the wrappers above supply
     * mNativeAnnot and, where needed, the document or page handle from mPage.
     */
    public native long nativeAnnotDelete(long annotHandle);
    
    public native long nativeAnnotGetField(long annotHandle);
    
    public native long nativeAnnotSetFormApAbsoluteCoordinate(long annotHandle, float llx, float lly,
                                                               float urx, float ury, byte[] fmBuf);
    
    public long setFormApByAbsoluteCoordinate(float llx, float lly, float urx, float ury, byte[] fmBuf) {
        // The coordinates go to native code as given, without the user-to-page transform that
        // setRect applies.
        return nativeAnnotSetFormApAbsoluteCoordinate(mNativeAnnot, llx, lly, urx, ury, fmBuf);
    }

    public native String nativeAnnotSubtype(long annotHandle);

    public String getSubtype() {
        return nativeAnnotSubtype(mNativeAnnot);
    }
    
    public native int nativeAnnotGetMatrix(long annotHandle, float[] matrix);
    public float[] getMatrix(){
    	// Native code fills six floats. Its int result is discarded, so the array is returned
    	// whatever the call reports.
    	float[] matrix = new float[6];
    	nativeAnnotGetMatrix(mNativeAnnot, matrix);
    	return matrix;
    }

    public native long nativeAnnotSetAnnotID(long annotHandle, long docHandle, String pID);
    public native int nativeAnnotGetObjNumber(long annotHandle);
    public native String nativeAnnotGetESType(long annotHandle);
    public native String nativeAnnotGetBatchId(long annotHandle);
    public native String nativeAnnotGetAnnotInfo(long annotHandle);
    public native String nativeAnnotGetAnnotID(long annotHandle);
    public native long nativeAnnotSetESType(long annotHandle, long docHandle, String pEsType);
    public native long nativeAnnotSetAnnotInfo(long annotHandle, long docHandle, String pAnnotInfo);
    public native PdfObject nativeAnnotGetObjectContents(long annotHandle);

    public native long nativeAnnotRect(long annotHandle, float[] rect);

    public native long nativeAnnotSetRect(long annotHandle, float[] rect);

    public native String nativeAnnotCreationDate(long annotHandle);

    public native String nativeAnnotUniqueName(long annotHandle);

    public native long nativeAnnotSetCreationDate(long annotHandle, String pDate);

    public native long nativeAnnotSetUniqueName(long annotHandle, String pName);

    public native long nativeAnnotEditTextSetStatus(long annotHandle, boolean b);

    public native String nativeAnnotModifiedDate(long annotHandle);

    public native long nativeAnnotSetModifiedDate(long annotHandle, String pDate);

    public native String nativeAnnotSubject(long annotHandle);

    public native long nativeAnnotSetSubject(long annotHandle, String pSubject);

    public native String nativeAnnotTitle(long annotHandle);

    public native long nativeAnnotSetTitle(long annotHandle, String pTitle);

    public native String nativeAnnotContents(long annotHandle);

    public native long nativeAnnotSetContents(long annotHandle, String pContents);

    public native String nativeAnnotIT(long annotHandle);

    public native String nativeAnnotFTObj(long annotHandle);

    public native String nativeAnnotStampAP(long annotHandle);

    public native String nativeAnnotGetFreeTextRC(long annotHandle);

    public native String nativeAnnotGetSrcStampAP(long annotHandle);

    public native long nativeAnnotSetColor(long annotHandle, float[] rgb);

    public native long nativeAnnotSetFontColor(long annotHandle, float r, float g, float b);

    public native long nativeAnnotSetFontSize(long annotHandle, float fontSize);

    public native long nativeAnnotSetStampAP(long annotHandle, String pBBox);

    public native long nativeAnnotColor(long annotHandle);

    public native int nativeAnnotGetFontColor(long annotHandle);

    public native float nativeAnnotGetFontSize(long annotHandle);

    public native long nativeAnnotSetFreeTextLineFeed(long annotHandle, int percent);

    public native long nativeAnnotBorderWidth(long annotHandle, float border);

    public native long nativeAnnotSetTransparency(long annotHandle, float opcity);

    public native long nativeAnnotNext(long annotHandle);

    public native long nativeAnnotSetRotation(long annotHandle, long rotation);

    public native long nativeAnnotGetRotation(long annotHandle);

    public native long nativeAnnotSetFlags(long annotHandle, int f);

    public native int nativeAnnotFlags(long annotHandle);

    public native float nativeAnnotGetBorderWidth(long annotHandle);

    public native float nativeAnnotGetTransparency(long annotHandle);

    public native long nativeAnnotSetBlendMode(long annotHandle, String pMode);

    public native long nativeAnnotSetImageAppearance(long docHandle, long annotHandle, int dstApType,
                                                      int imgType, String imgPath);

    public native int nativeAnnotSaveToPNG(long annotHandle, float dpi, String pngPath, float x, float y, float w, float h);

    public native int nativeAnnotSaveToJPEG(long annotHandle, float dpi, String jpegPath, float x, float y, float w,
                                             float h);

    public native int nativeAnnotSaveToPNGBySrc(long annotHandle, String pngPath);

    public native long nativeAnnotSaveToJPGBySrcWithSize(long annotHandle, String jpegPath, float[] panRect);

    public native int nativeAnnotDeletePenNearPoint(long annotHandle, float cx, float cy, int r);

    public native long nativeAnnotUpdateAppearance(long annotHandle);

    public native long nativeAnnotSetImageAppearanceFromHandleV2(long DocHandle, long annotHandle, int imgType,
                                                                  String szHandle, float w, float h);

    public native long nativeAnnotSetFormAppearance(long docHandle, long annotHandle, int type, float w, float h,
                                                     byte[] buf);

    public native long nativeAnnotUpdatePenPoint(long annotHandle);

    public native long nativeAnnotType(long annotHandle);

    public native byte[] nativeAnnotGetBaseInfo(long annotHandle);

    public native long nativeAnnotSetVertorData(long annotHandle, long docHandle, float bAddX, float bAddY,
                                                 float leftWidth, float rightWidth, String data);

    public native long nativeAnnotSetSound(long annotHandle, byte[] buf, int rate, int channels,
                                            int bitspersample);

    public native byte[] nativeAnnotGetSound(long annotHandle);

    public native long nativeAnnotGetSoundRate(long annotHandle);

    public native long nativeAnnotGetSoundChannels(long annotHandle);

    public native long nativeAnnotGetSoundBitspersample(long annotHandle);

    public native long nativeAnnotSetAnnotLine(long annotHandle, float srcX, float srcY, float endX, float endY);

    public native long nativeAnnotSetAnnotLineStyle(long annotHandle, long ls, long le);

    public native long nativeAnnotAddChildList(long pAnnotHandle, long docHadnle);

    public native long nativeAnnotAddParent(long pAnnotHandle, long pageHandle, long docHadnle, long pRootHandle);

    public native long nativeAnnotIsShowRedCross(long docHandle, long annotHandle, String linkPageName,
                                                     int isShowRedCross, int pageIndex);

    public native long nativeAnnotSetInkList(long annotHandle, float vecDatas[][], int vecDataLenths[],
                                              int vecDataCount);
    
    public native byte[] nativeAnnotGetImage(long pAnnotHandle);

    public native long nativeAnnotSetStraddleType(long pAnnotHandle, long docHandle, String type);

    public native long nativeAnnotSetInvisible(long pAnnotHandle, boolean invisible);

    public native long nativeAnnotSetKGSealTag(long pAnnotHandle, long pDocHandle);

    public native long nativeAnnotSetKGSealState(long pAnnotHandle, long pPageHandle, long pDocHandle, boolean isShow);
    
    public native long nativeAnnotInsertKGSeal(long pAnnotHandle, long docHandle, String sealID,
			byte[] imgBuf, byte[] certBuf, String hashValue, String newVersionValue,
			int kgFlags, int subVersion);

    public native int nativeAnnotGetKGSealKGFlags(long pAnnotHandle);

    public native String nativeAnnotGetKGSealNewHash(long pAnnotHandle);

    public native int nativeAnnotGetKGSealSubVersion(long pAnnotHandle);
    
    public native long nativeAnnotInvisible(long pAnnotHandle);

    public native byte[] nativeAnnotGetCertSignMsg(long pAnnotHandle);

    public native byte[] nativeAnnotGetCertContext(long pAnnotHandle);

    public native long nativeAnnotGetAnnotLine(long annotHandle, float[] points);

    public native byte[] nativeAnnotGetNStream(long pAnnotHandle);

    public native int nativeAnnotGetBBox(long pAnnotHandle, float[] rect);

    public native long nativeAnnotGBGMVerify(long pAnnotHandle, byte[] cert, byte[] data);

    public native long nativeAnnotRSAVerify(long pAnnotHandle, byte[] cert, byte[] signedData,
                                                   byte[] origData);

    public native long nativeAnnotSM2Verify(long pAnnotHandle, byte[] cert, byte[] signedData,
                                                   byte[] origData);

    public native long nativeAnnotRSAP7Verify(long pAnnotHandle, byte[] cert, byte[] signedData);

    public native long nativeAnnotAlgorithmType(byte[] cert);

    /**
     * Ordinals 0 (LE_None) to 9 (LE_Slash) are the numbers sent by setAnnotLineStyle.
     */
    public enum LineStyle {
        LE_None, LE_Square, LE_Circle, LE_Diamond, LE_OpenArrow, LE_ClosedArrow, LE_Butt, LE_ROpenArrow, LE_RClosedArrow, LE_Slash,
    }

    /**
     * Ordinals JPEG=0 and PNG=1 are the numbers sent by setImageAppearance and
     * setImageAppearanceFromHandleV2.
     */
    public enum Image_Type {
        JPEG, PNG;

    }

    /**
     * Ordinals STANDARD=0 and SIG=1 are the numbers sent by setFormAppearance and
     * setImageAppearance.
     */
    public enum Appearance_Type {
        STANDARD,
        /**
         * 有效性验证，签名/印章
         */
        SIG;
    }
}
