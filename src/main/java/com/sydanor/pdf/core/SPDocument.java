package com.sydanor.pdf.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is a pdf document class.
 * When the document has a password, 
 * you should use {@link #open(String)} to get an document instance, and then
 * use {@link #authenticate(String)} to authenticate the user.
 */
public final class SPDocument {

    private long mNativeDoc;
    private long mOpenRet;
    private SPPages mPages = null;

    private SPFields mFields = null;
    private String mFileName;
    private long mPfxPwdRet = 1;

    private boolean mIsRendering = false;

    private final static String LOG_TAG = "SPDocument";
    static {
        /*
		 * Make sure the native side is loaded before
		 * main binding..
		 */
        SPJNIInitializer.load();
    }

    /**
     * close() checks for a zero handle, so finalizing an object that was already closed does no
     * extra native work.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Open a document with the document's path.
     *
     * @param path     Path of the document
     * @return 0 opened, 2 encrypted and not yet authenticated, 3 failed.
     */
    public long open(String path) {
        Log.i(LOG_TAG, "====mNatvieDoc:" + mNativeDoc);
        // Opening again overwrites mNativeDoc without closing the previous handle first.
        mNativeDoc = nativeDocumentOpen(path);
        Log.i(LOG_TAG, "====mNativeDoc" + mNativeDoc);


        mFileName = path;
        mOpenRet = openResult();

        return mOpenRet;
    }

    /**
     * 0 when the document is open (the empty password unlocks it), 2 when it needs a password
     * (call {@link #authenticate(String)}), 3 when it could not be opened.
     */
    private long openResult() {
        if (mNativeDoc <= 0) {
            return 3;
        }
        return nativeDocumentAuthenticate(mNativeDoc, "") == 1 ? 0 : 2;
    }
    /**
     * Open a document with the document's path.
     *
     * @param path     Path of the document
     * @param fontpath     Path of the SystemFontList
     * @return 0 opened, 2 encrypted and not yet authenticated, 3 failed.
     */
    public long openWithFont(String path, String[] fontpath) {
        mNativeDoc = nativeDocumentOpenWithFont(path, fontpath);
        mFileName = path;
        mOpenRet = openResult();
        return mOpenRet;
    }
    /**
     * Open a document by the given document's byte buffer.
     *
     * @param buffer     byte buffer of the document
     * @return 0 opened, 2 encrypted and not yet authenticated, 3 failed.
     */
    public long open(byte[] buffer) {
        // This variant leaves mFileName unchanged, so getFileName may still report an earlier
        // path.
        mNativeDoc = nativeDocumentOpenByByte(buffer);
        mOpenRet = openResult();
        return mOpenRet;
    }

    /**
     * Authenticate the document with a password.
     *
     * @param password The password provided by the user
     * @return <code>true</code> if the native call returned 1.
     * @see #open(String)
     */
    public boolean authenticate(String password) {
        // Only a native result of exactly 1 counts as success; any other value, including 0, is a
        // failure.
        return nativeDocumentAuthenticate(mNativeDoc, password) == 1;
    }

    /**
     * Close the document safely.
     *
     * @return <code>true</code> if the native close returned 0.
     */
    public synchronized boolean close() {
        Log.d(LOG_TAG,"close()");
        long ret = -1;
        // The pages wrapper is destroyed before the native document is closed, since it holds the
        // same document handle.
        if (mNativeDoc != 0) {
            if (mPages != null) {
                mPages.destroy();
                mPages = null;
            }
            // Every field is reset afterwards so the object reads as unopened and a second close
            // returns false without calling native code.
            ret = nativeDocumentClose(mNativeDoc);
            mNativeDoc = 0;
            mOpenRet = 0;
            mFileName = null;
            mPfxPwdRet = 1;
            mIsRendering = false;
            mFields = null;
        }
        // Returns false both when the native close fails and when no document was open.
        return ret == 0;
    }

    /**
     *判断文档是否有修改。
     *
     * @return    <code>ture</code>代表有修改，<code>false</code>未修改。
     */
    public boolean isModified() {
        if (mNativeDoc != 0) {
            // Any positive native count is treated as modified; zero or negative counts as
            // unmodified.
            return (0 < nativeDocumentModified(mNativeDoc));
        }
        return false;
    }

    public long save() {
        // -1 marks that no document was open, as distinct from the native result.
        if (mNativeDoc != 0)
            return nativeDocumentSave(mNativeDoc);
        return -1;
    }

    public long saveAs(String path) {
        if (mNativeDoc != 0)
            return nativeDocumentSaveAs(mNativeDoc, path);
        return -1;
    }

    /**
     * decryption document for PasswordSecurityHandler.
     *
     * @return true: decryption; false: no decryption.
     */
    public boolean decryptionDocument() {
        return nativeDocumentDecryptionDocument(mNativeDoc) == 0;
    }

    /**
     * encryption document for PasswordSecurityHandler.
     *
     * @param password Password string
     * @return true: encryption; false: no encryption.
     */
    public boolean encryptionDocument(String password) {
        return nativeDocumentEncryptionDocument(mNativeDoc, password) == 0;
    }

    /**
     * Create a blank page with specified page size and orientation.
     *
     * @param width	The width value of page
     * @param height	The height value of page
     * @param size	The page format
     * @param direction	The orientation of page
     * @return The native result, 0 on success.
     */
    public long insertBlankPage(float width, float height, int size, int direction) {
        // A new page changes the page list, so a successful insert drops the cached SPPages and
        // getPages rebuilds it next time.
        long res = nativeDocumentInsertBlankPage(mNativeDoc, width, height, size, direction);
        if (res == 0){
            if (mPages != null) {
                mPages.destroy();
                mPages = null;
            }
        }

        return res;
    }

    /**
     * Refresh one page after filling form.
     *
     * @param pageIndex        Index of the page which needs be refreshed.
     * @param removeFormFields Whether to remove form field.
     * @return The native result, or -1 if the document is not open.
     */
    public long refreshPage(int pageIndex, boolean removeFormFields) {
        if (mNativeDoc == 0) {
            return -1;
        }

        // The cached page is freed before the native refresh so it does not keep stale content;
        // refreshPageNotFree skips this step.
        SPPage page = this.getPages().getPage(pageIndex);
        if (page != null) {
            page.free();
        }

        return nativeDocumentRefreshPage(mNativeDoc, pageIndex, removeFormFields);
    }

    public long refreshPageNotFree(int pageIndex, boolean removeFormFields) {
        if (mNativeDoc == 0) {
            return -1;
        }

        return nativeDocumentRefreshPage(mNativeDoc, pageIndex, removeFormFields);
    }

    /**
     * Get the author of the document.
     *
     * @return the document's name string of the author.
     */
    public String getAuthor() {
        return nativeDocumentGetInfo(mNativeDoc, SPDocumentInfoType.SP_DOCUMENT_INFO_AUTHOR.ordinal());
    }

    /**
     * Get the creator of the document.
     *
     * @return the document's creator string.
     */
    public String getCreator() {
        return nativeDocumentGetInfo(mNativeDoc, SPDocumentInfoType.SP_DOCUMENT_INFO_CREATOR.ordinal());
    }

    /**
     * Get the create date of the document.
     *
     * @return the document's create date string.
     */
    public String getCreationDate() {
        /**
         * 如果Creation_date带了前缀怎么办？：eg: D:20121029045625 ->   2012-10-29 04:56:25
         */
        String creationDate = nativeDocumentGetInfo(mNativeDoc, SPDocumentInfoType.SP_DOCUMENT_INFO_CREATION_DATE.ordinal());
        if(!TextUtils.isEmpty(creationDate)) {
            try{
                // Dates like "D:20121029045625" become "2012-10-29 04:56:25". The fixed end index
                // 16 only fits a "D:" prefix followed by 14 digits; a shorter string throws and is
                // returned unchanged.
                if(creationDate.charAt(0) == 'D') {
                    //replace: D:20121029045625 ->   2012-10-29 04:56:25
                    String tmpStr = creationDate.substring(creationDate.indexOf(":") + 1,16);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();
                    try {
                        date = sdf.parse(tmpStr);
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        creationDate = sdf.format(date);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IndexOutOfBoundsException eForindex){
                //creationDate should be no change
            }
        }
        return creationDate;
    }

    /**
     * Get the modification date of the document.
     *
     * @return the document's modification date
     */
    public String getModificationDate() {
        // Same conversion as getCreationDate: "D:yyyyMMddHHmmss" becomes "yyyy-MM-dd HH:mm:ss",
        // and anything else is returned as read.
        String modficationDate = nativeDocumentGetInfo(mNativeDoc, SPDocumentInfoType.SP_DOCUMENT_INFO_MODIFICATION_DATE.ordinal());

        if(!TextUtils.isEmpty(modficationDate)) {
            try{
                if(modficationDate.charAt(0) == 'D') {
                    String tmpStr = modficationDate.substring(modficationDate.indexOf(":") + 1,16);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();
                    try {
                        date = sdf.parse(tmpStr);
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        modficationDate = sdf.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IndexOutOfBoundsException e){
                //pass, modficationDate no change
            }
        }
        return modficationDate;
    }

    /**
     * Get the <code>SPPages</code>.
     *
     * @return a <code>SPPages</code> object.
     * @see SPPages
     */
    public SPPages getPages() {
        // Built lazily from the current handle; the cache is cleared by close and by a successful
        // insertBlankPage.
        if (mPages == null)
            mPages = new SPPages(mNativeDoc);
        return mPages;
    }

    public SPBookmark getBookmarks() {
        long bookmarkHandle;

        bookmarkHandle = nativeDocumentGetBookmarks(mNativeDoc);

        if (bookmarkHandle != 0) {
            return new SPBookmark(bookmarkHandle);
        } else {
            return null;
        }
    }

    public SPRect getPageBounds(int page_index, SPBoxEnum type) {
        float result[] = new float[4];
        // If the native call fails, a default SPRect is returned instead of null, so callers
        // cannot tell failure apart from an empty box.
        long ret = nativeDocumentGetPageBounds(mNativeDoc, page_index, type.ordinal(), result);
        if (ret == 0) {
            return new SPRect(result[0], result[1], result[2], result[3]);
        } else {
            return new SPRect();
        }
    }

    public boolean isValid() {
        // Only a positive handle counts as open; zero and negative values are both invalid.
        return mNativeDoc > 0;
    }

    /**
     * Get the document's handler pointer.
     * <p>
     *     WARNING:
     * </p>
     * This document's pointer may be modified or deleted anytime in
     * the native codes, and this action won't notify the java codes.
     * </p>
     * @return document's handler
     */
    public long getDocHandler() {
        return mNativeDoc;
    }

    public long getVerifyResult(){
        return mPfxPwdRet;
    }

    public SPFields getFields()
    {
        if(mFields == null) {
            Log.i(LOG_TAG, "====mFields null");
            Log.i(LOG_TAG, "====mFields mNativeDoc:" + mNativeDoc);
            // Cached with the handle present at first call; close sets this to null so a reopened
            // document gets a new instance.
            mFields = new SPFields(mNativeDoc);
        }

        return mFields;
    }



    public String getFileName() {
        return mFileName;
    }


    public long getPageRotate(int pageIndex){
        return nativeDocumentGetPageRotate(mNativeDoc,pageIndex);
    }

    /**
     * 验证证书密码是否正确
     * @param pfxPath 文件路径
     * @param password 密码
     * @return 原生层返回的结果字符串
     */
    public String verifyCertPassword(String pfxPath, String password){
        return nativeDocumentVerifyPfxPwd(pfxPath,password);

    }

    public String verifyCertByePassword(byte[] bFile, String password){
        return nativeDocumentVerifyPfxBytePwd(bFile,password);
    }

    public native long nativeDocumentOpen(String filePath);

    public native long nativeDocumentOpenWithFont(String filePath, String[] psyFontPaths);

    public native long nativeDocumentOpenByByte(byte[] buffer);

    public native long nativeDocumentClose(long docHandle);

    public native long nativeDocumentAuthenticate(long docHandle, String password);

    public native String nativeDocumentGetInfo(long docHandle, long infoType);

    public native long nativeDocumentDecryptionDocument(long docHandle);

    public native long nativeDocumentEncryptionDocument(long docHandle, String password);

    public native long nativeDocumentInsertBlankPage(long docHandle, float width, float height, int size, int direction);

    public native long nativeDocumentRefreshPage(long docHandle, long pageIndex, boolean removeFormField);

    public native long nativeDocumentReOpen(long docHandle, String password);

    public native long nativeDocumentGetBookmarks(long docHandle);

    public native long nativeDocumentGetPageBounds(long docHandle, long index, long type, float[] result);

    public native long nativeDocumentRenderPageToBitmap(long docHandle, long pageIndex, float zoom, int rect[],
                                                        Bitmap bitmap);

    public native String nativeDocumentVerifyPfxPwd(String pfxPath, String password);
    public native String nativeDocumentVerifyPfxBytePwd(byte[] bFile, String password);
    public native long nativeDocumentModified(long docHandle);
    public native long nativeDocumentSave(long docHandle);
    public native long nativeDocumentSaveAs(long docHandle,String path);

    public native long nativeDocumentGetPageRotate(long docHandle,long index);

    public synchronized Bitmap renderPageToBitmap(int pageIdx, float zoom, Rect rect) {
        Bitmap bmp = null;
        // The flag is set for the length of the render; synchronized keeps close from running at
        // the same time.
        mIsRendering = true;
        int[] bounds = new int[]{rect.left, rect.top, rect.right, rect.bottom};
        long ret = 0;
        try {
            // Bitmap size is the rect's width and height, e.g. left 0, right 200, top 0, bottom
            // 100 gives 200x100; an empty or inverted rect makes createBitmap throw, and the catch
            // below handles it.
            bmp = Bitmap.createBitmap(bounds[2] - bounds[0], bounds[3] - bounds[1], Bitmap.Config.ARGB_8888);
            ret = nativeDocumentRenderPageToBitmap(mNativeDoc, pageIdx, zoom, bounds, bmp);
            // Any nonzero native result counts as failure; the half-drawn bitmap is recycled and
            // null is returned.
            if (ret != 0) {
                Log.e(LOG_TAG, "render error page=" + pageIdx + ",return value=" + ret);
                if (bmp != null) {
                    bmp.recycle();
                    System.gc();
                }
                bmp = null;
            }
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "renderPageToBitmap RuntimeException = " + e.getMessage());
            if (bmp != null) {
                bmp.recycle();
                System.gc();
            }
            bmp = null;
        } catch (OutOfMemoryError o) {
            Log.e(LOG_TAG, "renderPageToBitmap OutOfMemoryError = " + o.getMessage());
            if (bmp != null) {
                bmp.recycle();
                System.gc();
            }
            bmp = null;
        }

        mIsRendering = false;
        return bmp;
    }

    public boolean isRendering() {
        return mIsRendering;
    }

}
