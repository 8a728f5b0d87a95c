/*
 * Wraps one native OFD document handle and routes document operations through it. A document opens
 * either from a path or in steps: openByByte, then appendData for each chunk, then
 * openByByteFinish. Pages come from a lazily built KgOfdPages cache. The draw methods render a
 * page into a native pixmap, copy it into an ARGB_4444 Bitmap and free the pixmap. Public page
 * indices are zero-based and are shifted by one before native calls, and isModified tracks edits
 * until a successful save.
 */
package com.almetix.ireader.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.sydanor.pdf.core.SPJNIInitializer;

import java.nio.ByteBuffer;

public class KgOfdDocument {
    private static final String TAG = "KgOfdDocument";
    /**
     * Set only by a successful path open and cleared on close; byte-stream opens never set it.
     */
    private String mFileName;
    /**
     * Native document handle, where 0 means no document is open; close, save, countPages and
     * getRootOutline check it before calling native code.
     */
    private long documentHandle;
    //pdf页面宽度
    private float pageWidth;
    //pdf页面高度
    private float pageHeight;

    private static long krc;
    /**
     * Set by a successful signature or image insert, and cleared only by a saveDocument that
     * returns 0.
     */
    private boolean isModified = false;

    /**
     * True during drawPageByRect; isRendering reads it without taking the object lock.
     */
    private boolean mIsRendering = false;

    /**
     * Built on the first getPages call with the page count at that time; closeDocument destroys it
     * and sets it back to null.
     */
    private KgOfdPages mPages = null;

    public KgOfdDocument() {
    }

    /**
     * Returns 0 when the native open yields a nonzero handle and -1 otherwise; the handle is
     * stored either way, so a failed open leaves it at 0.
     */
    public long open(String filePath, String password) {
        documentHandle = openFile(filePath, password);
        Log.i(TAG, "====ofd open documentHandle:" + documentHandle);
        if (documentHandle != 0L) {
            mFileName = filePath;
            return 0L;
        } else {
        return -1L;
        }
    }

    /**
     * First step of an incremental open: the handle must be nonzero before appendData and
     * openByByteFinish are used. Returns 0 or -1 like open.
     */
    public long openByByte(String fileName, String password) {
        documentHandle = urlOpen(fileName, password);
        Log.i(TAG, "====ofd openByByte documentHandle:" + documentHandle);
        if (documentHandle != 0L) {
            return 0L;
        } else {
            return -1L;
        }
    }

    public void openByByteFinish(){
        long ret = urlDownloadFinished(documentHandle);
        Log.i(TAG, "====ofd openByByte openByByteFinish ret:" + ret);
    }

    /**
     * Appends the whole array as the next chunk; the native result is only logged, so the caller
     * is not told whether the append worked.
     */
    public void appendData(byte[] data) {
        long ret = urlAppendData(documentHandle, data, data.length);
        Log.i(TAG, "====ofd openByByte appendData ret:" + ret);
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean modified) {
        isModified = modified;
    }

    public long getDocumentHandle() {
        return documentHandle;
    }

    /**
     * Synchronized like the render methods, so a close waits for a render on this object to
     * finish. Cached pages are freed before the document and the handle is then zeroed, so a
     * second call does nothing and returns false; true only when the native close returns 0.
     */
    public synchronized boolean closeDocument() {
        Log.d(TAG, "closeDocument(): called.");
       long ret = -1;
       if (documentHandle != 0) {
           if (mPages != null) {
               mPages.destroy();
               mPages = null;
           }
           ret = close(documentHandle);
           Log.i(TAG, "====ofd close result: " + ret);
           documentHandle = 0;
           mFileName = null;
       }
       return (ret == 0L);
    }

    public String getFileName() {
        return mFileName;
    }

    public int saveAsDocument(String destPdfPath){
        Log.d(TAG, "saveAsDocument(): called.");
        int ret = -1;
        if (0 != documentHandle) {
            ret = (int)saveAsFile(documentHandle, destPdfPath);
        }
        return ret;
    }

    /**
     * 保存文档
     */
    public int saveDocument(){
        Log.d(TAG, "saveDocument(): called.");
        int ret = -1;
        if (0 != documentHandle) {
            ret = (int)saveFile(documentHandle);
            // Only a zero result clears the unsaved flag, so a failed save keeps the document
            // marked as modified.
            if(ret == 0){
                isModified = false;
            }
        }
        return ret;
    }

    public float[] getPageBounds(int pageIndex) {
        return getPageRect(documentHandle,pageIndex + 1);
    }

    /**
     * Renders one rectangle of a page at the given zoom, or returns null when the index is outside
     * the page range or the pixmap has no sample data.
     */
    public synchronized Bitmap drawPageByRect(int pageIndex, Rect pageSliceRect, float zoom) {
        Log.d(TAG, "====ofd drawPageByRect(): called dpi="+zoom);
        Bitmap bitmap = null;
        Log.i(TAG,"====drawPageByRect() rect:"+pageSliceRect);
        int[] rect = new int[]{
                pageSliceRect.left,
                pageSliceRect.top,
                pageSliceRect.right,
                pageSliceRect.bottom
        };
        mIsRendering = true;
        KgOfdPage page = getPages().getPage(pageIndex);//打开页面
        if (page == null) {
            mIsRendering = false;
            return null;
        }
        // The page handle is passed here, which selects the overload that takes a rectangle and a
        // zoom.
        long showResultHandle = showPageByRect(page.getPageHandle(), rect, zoom);
        Log.i(TAG, "====ofd pixmap handle: " + showResultHandle);
        KgOfdPixmap kPixmap = new KgOfdPixmap(showResultHandle);
        int bmpWidth = (int) kPixmap.getPixWidth();
        int bmpHeight = (int) kPixmap.getPixHeight();
        Log.i(TAG, "====ofd kPixmap.getWidth = " + bmpWidth + " , kPixmap.getHeight = " + bmpHeight);
        ByteBuffer sampleBuffer = kPixmap.getPixByteData();//returned ByteBuffer
        // ARGB_4444 uses two bytes per pixel, so the buffer must hold width times height times two
        // bytes; for 200 by 100 pixels that is 40000 bytes.
        if (sampleBuffer.capacity() != 0) {
            bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_4444);
            bitmap.copyPixelsFromBuffer(sampleBuffer);
        }
        // Freed whether or not a bitmap was made, because the bitmap holds its own copy of the
        // pixels.
        kPixmap.freePixmap(documentHandle);
        mIsRendering = false;
        return bitmap;
    }

    /**
     * Renders a whole page at the requested size and dpi; the zero-based index goes to native code
     * as index plus one.
     */
    public synchronized Bitmap drawPage(int pageNumber, int w, int h, int dpi) {
        Log.d(TAG, "drawPage(): called.");
        if(pageNumber > getPageCount(documentHandle)) return null;
        // Like drawPageByRect, the pixmap created here is freed once its pixels are copied.
        long pixmapHandle = showPage(documentHandle,pageNumber + 1, w, h,dpi);
        KgOfdPixmap kPixmap = new KgOfdPixmap(pixmapHandle);
        int bmpWidth  = (int)kPixmap.getPixWidth();
        int bmpHeight = (int)kPixmap.getPixHeight();
        ByteBuffer sampleBuffer = kPixmap.getPixByteData();//returned ByteBuffer
        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_4444);
        bitmap.copyPixelsFromBuffer(sampleBuffer);
        kPixmap.freePixmap(documentHandle);
        return bitmap;
    }

    public int countPages() {
        Log.d(TAG, "countPages(): called.");
        if (documentHandle != 0) {
            return getPageCount(documentHandle);
        } else {
            return 0;
        }
    }

    /**
     * Builds the cache on first use with the current handle and count; later calls return the same
     * instance until closeDocument clears it.
     */
    public KgOfdPages getPages() {
      if (mPages == null){
          int pageCount = countPages();
          mPages = new KgOfdPages(documentHandle, pageCount);
      }
      return mPages;
    }

    public boolean isRendering(){
        return mIsRendering;
    }

    public long setDpi(float dpiX, float dpiY){
        long ret = setShowParam(documentHandle,dpiX, dpiY);
        return ret;
    }

    /**
     * page_no is passed through unchanged, while sig_type is shifted by one; a native result of 0
     * marks the document modified.
     */
    public long docSign(byte[] sig_data, int sig_len, int page_no,int sig_type) {
        long ret = 0;
        ret = simpleSign(documentHandle, sig_data,sig_len, page_no, sig_type + 1);
        System.out.println("ofd doc sign ret: " + ret);
        if (ret == 0)
            isModified = true;
        return ret;
    }

    /**
     * Hit-tests signatures at a point. The page index is sent as index plus one, and the method
     * returns null when nothing is found.
     */
    public KgOfdSignature signatureFromPoint(int pageIndex, int x, int y)
    {
        long handle = queryPageSignature(documentHandle, pageIndex + 1, x, y);

        if (handle != 0)
            return new KgOfdSignature(documentHandle, handle);
        else
            return null;
    }

    /**
     * Places the picture at the given box with scale 1 and rotation 0; unlike docSign, a nonzero
     * native result is what marks the document modified.
     */
    public long insertImage(long id, byte[] imgData, int x, int y, int w, int h, String format) {
        long ret = 0;
        ret = addPictureWatermark(documentHandle, imgData, imgData.length, x, y, w, h, (float) 1.0, (float) 1.0, (float) 0.0, id, format);
        if (ret != 0)
            setModified(true);
        return ret;
    }

    /**
     * Returns the first top-level outline entry, which is then walked with getNext and getChild.
     * Returns null when no document is open or there is no outline.
     */
    public KgOfdOutline getRootOutline() {
        long handle = 0;

        if (documentHandle != 0) {
            handle = getOutline(documentHandle);
            if (handle != 0) {
                return new KgOfdOutline(handle,documentHandle);
            }
        }
        return null;
    }

    public KgOfdSignature getRootSignature() {
        long handle = getSignList(documentHandle);
        Log.i(TAG, "====KgOfdDocument getRootSignature handle:" + handle);
        if (handle != 0)
            return new KgOfdSignature(documentHandle, handle);
        return null;
    }

    public KgOfdCustomtag getRootCustomtag() {
        long handle = customtagRoot(documentHandle);

        if (handle != 0)
            return new KgOfdCustomtag(documentHandle, handle);
        else
            return null;
    }

    public byte[] getByteContent() {
        byte[] data = urlGetContent(documentHandle);
        Log.i(TAG, "====ofd openByByte getByteContent data len:"+data.length);
        return data;
    }

    public String getDocAuthor() {
        return getAuthor(documentHandle);
    }

    public String getDocCreationDate() {
        return getCreationDate(documentHandle);
    }

    public String getDocModifyDate() {
        return getModifyDate(documentHandle);
    }

    /**
     * Releases the native document when the object is collected without an explicit close;
     * closeDocument does nothing once the handle is 0.
     */
    @Override
    protected void finalize() throws Throwable {
        closeDocument();
        super.finalize();
    }

    private native long openFile(String name,String passwod);
    private native long urlOpen(String name,String passwod);
    private native long urlAppendData(long docHanld, byte[] content, long size);
    private native long urlDownloadFinished(long docHanld);
    private native long close(long docHandle);
    private native int getPageCount(long docHandle);
    public native float[] getPageRect(long docHandle, int pagenum);
    public native long showPage(long docHandle, int pagenum, int w, int h, int dpi);
    public native long showPageByRect(long docHandle, int pagenum, int[] rect);
    public native long showPageByRect(long docHandle, int[] rect, float dpi);
    public native long saveFile(long docHandle);
    public native long saveAsFile(long docHandle, String newfile);
    public native long insertPicture(long docHandle, int pagenum, byte[] pic,
                                      int pic_len, int x, int y, float w, float h, int format, int dpi, String encode_name);
    public native long setShowParam(long docHandle, float dpiX, float dpiY);
    public native long simpleSign(long docHandle, byte[] sig_value,int value_len,int pagenum,int signnum);
    public native long queryPageSignature(long docHandle, int pageIndex, int x, int y);
    public native long addPictureWatermark(long docHandle, byte[] imgData,int img_len,int left,int top,int width,int height,float xscale,float yscale, float rotation,long picture_id,String encode_name);
    public native long getOutline(long docHandle);
    public native long getSignList(long docHandle);
    public native long customtagRoot(long docHandle);
    public native String getAuthor(long docHandle);
    public native String getCreationDate(long docHandle);
    public native String getModifyDate(long docHandle);
    private native byte[] urlGetContent(long docHandle);

    static {
        // Loads the native library once when the class initializes, before any native method here
        // can run.
        SPJNIInitializer.loadOFDSo();
    }
}
