package com.almetix.iapppdf.ui.viewer;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.KGPdfPrintDocumentAdapter;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdDocument;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Viewer facade over a PDF or OFD document; most editing entry points return early when isReadOnly
 * is set, which happens when no license key is present at reopen.
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
	private final static String TAG = "IAppPDFView";
	private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
	AppRegister appRegister;
	private String licenseKey;
	private boolean batchSignEnabled;
	private boolean batchInsertEnabled;
	private String savePath;
	private RectF boundsRect;
	private String ofdFontPath = IAppPDFView.OFD_FONT_PATH;

	/**
	 * Opens a placement view for a signature of a given size on the current page. Returns null in
	 * read-only mode. Also overwrites boundsRect, which other code reads.
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
			float width, float height, int unlockActionType) {
		Log.d(TAG, "openLocateSignature(): called");
		if (isReadOnly) {
			return null;
		}
		int currentPageIndex = this.getCurrentPageNo();
		RectF bounds = pdfView.getPageViewBounds(currentPageIndex);
		Log.i(TAG, "====locate bounds:("+bounds.left+", "
				+ bounds.top+", "
				+ bounds.right+", "
				+ bounds.bottom+")");
		RectF screen = pdfView.getViewRect();
		RectF visibleRect = new RectF(pdfView.getViewRect());
		Log.i(TAG, "====locate visibleRect:("+visibleRect.left+", "
				+ visibleRect.top+", "
				+ visibleRect.right+", "
				+ visibleRect.bottom+")");
		// The visible part of the current page. If the page does not meet the view, intersect
		// leaves visibleRect unchanged, so the rectangle then covers the whole view.
		visibleRect.intersect(bounds);
		Log.i(TAG, "====locate visibleRect after:("+visibleRect.left+", "
				+ visibleRect.top+", "
				+ visibleRect.right+", "
				+ visibleRect.bottom+")");
		// Three layouts: the page fills the view's top-left (origin at 0,0); the page's top-left
		// edge is visible (origin follows the page top minus scroll); otherwise the page's lower
		// part is visible and is anchored to the bottom of this view.
		if (visibleRect.left == screen.left && visibleRect.top == screen.top) {
			boundsRect = new RectF(0, 0, visibleRect.width(),
					visibleRect.height());
		} else if (visibleRect.left == bounds.left
				&& visibleRect.top == bounds.top) {
			int dy = pdfView.getScrollY();
			int startY = (int)bounds.top - dy;
			// The right edge is the visible width, not bounds.left plus width, so with a non-zero
			// left margin this rectangle is narrower than the visible area.
			boundsRect = new RectF(bounds.left, startY, 
					visibleRect.width(), startY+visibleRect.height());
		} else {
			int startY = getHeight() - (int) visibleRect.height();
			boundsRect = new RectF(0, startY, visibleRect.width(),
					startY+visibleRect.height());
		}
		int w = (int) visibleRect.width();
		int h = (int) visibleRect.height();
		Log.i(TAG, "====locate w&h:("+w+", "+h+")");
		Log.i(TAG, "====outside w&h:("+width+", "+height+")");
		// Integer w minus a float width keeps the fractional centre; the bitmap-size variants
		// divide ints, so odd differences round toward zero.
		float startX = (w - width) / 2;
		// The signature is centred horizontally in the visible width and vertically within the
		// upper two thirds of the visible height, shifted by boundsRect.top: w=900, h=1200,
		// width=300, height=150 gives x 300..600 and y 325..475 plus top.
		float startY = (h * 2 / 3 - height) / 2 + boundsRect.top;
		float stopX = startX + width;
		float stopY = startY + height;
		Log.i(TAG, "====locate rect:("+startX+", "+startY+", "+stopX+", "+startY+")");
		LocateSignatureView lsv = createLocateSignatureView(signatureBitmap, new RectF(
				startX, startY, stopX, stopY), unlockActionType, false);
		return lsv;
	}
	
	/**
	 * Same as the size-based overload, but passes isSealer through instead of false.
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
			float width, float height, int unlockActionType, boolean isSealer) {
		Log.d(TAG, "openLocateSignature(): called");
		if (isReadOnly) {
			return null;
		}
		int currentPageIndex = this.getCurrentPageNo();
		RectF bounds = pdfView.getPageViewBounds(currentPageIndex);
		Log.i(TAG, "====locate bounds:("+bounds.left+", "
				+ bounds.top+", "
				+ bounds.right+", "
				+ bounds.bottom+")");
		RectF screen = pdfView.getViewRect();
		RectF visibleRect = new RectF(pdfView.getViewRect());
		Log.i(TAG, "====locate visibleRect:("+visibleRect.left+", "
				+ visibleRect.top+", "
				+ visibleRect.right+", "
				+ visibleRect.bottom+")");
		visibleRect.intersect(bounds);
		Log.i(TAG, "====locate visibleRect after:("+visibleRect.left+", "
				+ visibleRect.top+", "
				+ visibleRect.right+", "
				+ visibleRect.bottom+")");
		if (visibleRect.left == screen.left && visibleRect.top == screen.top) {
			boundsRect = new RectF(0, 0, visibleRect.width(),
					visibleRect.height());
		} else if (visibleRect.left == bounds.left
				&& visibleRect.top == bounds.top) {
			int dy = pdfView.getScrollY();
			int startY = (int)bounds.top - dy;
			boundsRect = new RectF(bounds.left, startY, 
					visibleRect.width(), startY+visibleRect.height());
		} else {
			int startY = getHeight() - (int) visibleRect.height();
			boundsRect = new RectF(0, startY, visibleRect.width(),
					startY+visibleRect.height());
		}
		int w = (int) visibleRect.width();
		int h = (int) visibleRect.height();
		Log.i(TAG, "====locate w&h:("+w+", "+h+")");
		Log.i(TAG, "====outside w&h:("+width+", "+height+")");
		float startX = (w - width) / 2;
		float startY = (h * 2 / 3 - height) / 2 + boundsRect.top;
		float stopX = startX + width;
		float stopY = startY + height;
		Log.i(TAG, "====locate rect:("+startX+", "+startY+", "+stopX+", "+startY+")");
		LocateSignatureView lsv = createLocateSignatureView(signatureBitmap, new RectF(
				startX, startY, stopX, stopY), unlockActionType, isSealer);
		return lsv;
	}

	/**
	 * Places a signature whose size is derived from the visible width divided by widthHeightRatio.
	 * signatureBitmap must be non-null when the ratio is 0 or 1.
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
                                                   float widthHeightRatio, int unlockActionType) {
		Log.d(TAG, "openLocateSignature(): called");
		if (isReadOnly) {
			return null;
		}
		int currentPageIndex = this.getCurrentPageNo();
		RectF bounds = pdfView.getPageViewBounds(currentPageIndex);
		Log.i(TAG, "====locate bounds:("+bounds.left+", "
				+ bounds.top+", "
				+ bounds.right+", "
				+ bounds.bottom+")");
		RectF screen = pdfView.getViewRect();
		RectF visibleRect = new RectF(pdfView.getViewRect());
		Log.i(TAG, "====locate visibleRect:("+visibleRect.left+", "
				+ visibleRect.top+", "
				+ visibleRect.right+", "
				+ visibleRect.bottom+")");
		visibleRect.intersect(bounds);
		Log.i(TAG, "====locate visibleRect after:("+visibleRect.left+", "
				+ visibleRect.top+", "
				+ visibleRect.right+", "
				+ visibleRect.bottom+")");
		if (visibleRect.left == screen.left && visibleRect.top == screen.top) {
			boundsRect = new RectF(0, 0, visibleRect.width(),
					visibleRect.height());
		} else if (visibleRect.left == bounds.left
				&& visibleRect.top == bounds.top) {
			int dy = pdfView.getScrollY();
			int startY = (int)bounds.top - dy;
			boundsRect = new RectF(bounds.left, startY, 
					visibleRect.width(), startY+visibleRect.height());
		} else {
			int startY = getHeight() - (int) visibleRect.height();
			boundsRect = new RectF(0, startY, visibleRect.width(),
					startY+visibleRect.height());
		}
		int w = (int) visibleRect.width();
		int h = (int) visibleRect.height();
		Log.i(TAG, "====locate w&h:("+w+", "+h+")");
		// Size derives from view width only, so the rectangle is square: with w=900 and ratio 3,
		// width=300 and both stopX and stopY add 300. A ratio of 0 gives an infinite width here,
		// which the bitmap-size branch below then replaces.
		float width = w / widthHeightRatio;
		float startX = (w - width) / 2;
		float startY = (h * 2 / 3 - width) / 2 + boundsRect.top;
		float stopX = startX + width;
		float stopY = startY + width;
		// Ratio 0 or 1 discards the computed square and uses the bitmap's own pixel size, centred
		// the same way.
		if (widthHeightRatio == 0 || widthHeightRatio == 1) {// 默认大小时，或签章大小与图片大小一致时，以传进来的图片大小进行绘制
            int bitmapWidth = signatureBitmap.getWidth();
            int bitmapHeight = signatureBitmap.getHeight();
            startX = (w - bitmapWidth) / 2;
            startY = (h * 2 / 3 - bitmapHeight) / 2 + boundsRect.top;
            stopX = startX + bitmapWidth;
            stopY = startY + bitmapHeight;
            Log.i(TAG, "====locate rect:(" + startX + ", " + startY + ", " + stopX + ", " + startY + ")");
            Log.i(TAG, "====signatureBitmap width & height:(" + signatureBitmap.getWidth() + ", " + signatureBitmap.getHeight() + ")");
        }
		LocateSignatureView lsv = createLocateSignatureView(signatureBitmap, new RectF(
				startX, startY, stopX, stopY), unlockActionType, false);
		return lsv;
	}

	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
                                                   float widthHeightRatio, int unlockActionType, boolean isSealer) {
		Log.d(TAG, "openLocateSignature(): called");
		if (isReadOnly) {
			return null;
		}
		int currentPageIndex = this.getCurrentPageNo();
		RectF bounds = pdfView.getPageViewBounds(currentPageIndex);
		Log.i(TAG, "====locate bounds:" + bounds);
		RectF screen = pdfView.getViewRect();
		RectF visibleRect = new RectF(pdfView.getViewRect());
		Log.i(TAG, "====locate visibleRect:" + visibleRect);
		visibleRect.intersect(bounds);
		Log.i(TAG, "====locate visibleRect after:" + visibleRect);
		if (visibleRect.left == screen.left && visibleRect.top == screen.top) {
			boundsRect = new RectF(0, 0, visibleRect.width(),
					visibleRect.height());
		} else if (visibleRect.left == bounds.left
				&& visibleRect.top == bounds.top) {
			int dy = pdfView.getScrollY();
			int startY = (int)bounds.top - dy;
			boundsRect = new RectF(bounds.left, startY, 
					visibleRect.width(), startY+visibleRect.height());
		} else {
			int startY = getHeight() - (int) visibleRect.height();
			boundsRect = new RectF(0, startY, visibleRect.width(),
					startY+visibleRect.height());
		}
		int w = (int) visibleRect.width();
		int h = (int) visibleRect.height();
		Log.i(TAG, "====locate view w&h:(" + w + ", " + h + ")");
		// Square rectangle sized from the visible width: w=1080 and ratio 4 give 270 by 270. A
		// ratio of 0 yields infinity, overwritten by the branch below.
		float width = w / widthHeightRatio;
		Log.i(TAG, "====locate size:" + width);
		float startX = (w - width) / 2;
		float startY = (h * 2 / 3 - width) / 2 + boundsRect.top;
		float stopX = startX + width;
		float stopY = startY + width;
		Log.i(TAG, "====locate rect first:(" + startX + ", " + startY + ", " + stopX + ", " + startY + ")");
		if(widthHeightRatio == 0 || widthHeightRatio == 1){// 默认大小时，或签章大小与图片大小一致时，以传进来的图片大小进行绘制
			int bitmapWidth = signatureBitmap.getWidth();
			int bitmapHeight = signatureBitmap.getHeight();
			Log.i(TAG, "====locate bitmap w&h:("+bitmapWidth+", "+bitmapHeight+")");
			startX = (w - bitmapWidth) / 2;
			startY = (h * 2 / 3 - bitmapHeight) / 2 + boundsRect.top;
			stopX = startX + bitmapWidth;
			stopY = startY + bitmapHeight;
			Log.i(TAG, "====locate rect:("+startX+", "+startY+", "+stopX+", "+stopY+")");
			Log.i(TAG, "====signatureBitmap width & height:("+signatureBitmap.getWidth()+", "+signatureBitmap.getHeight()+")");
		}
		LocateSignatureView lsv = createLocateSignatureView(signatureBitmap, new RectF(
				startX, startY, stopX, stopY), unlockActionType, isSealer);
		return lsv;
	}

	/**
	 * Appends a chunk of OFD bytes for byte-wise opening; ignored for PDF. Chunks must arrive
	 * after openOFDByByte succeeded, since ofdDoc is used directly.
	 */
	public void openOFDAppendData(byte[] pdata) {
		if (mDocType == SPView.DocType.PDF) {
			return;
		}
		ofdDoc.appendData(pdata);
	}
	
	/**
	 * Completes the chunked open, then shows the document; calling it before any data was appended
	 * leaves the result to the OFD library.
	 */
	public void openOFDAppendFinish() {
		if (mDocType == SPView.DocType.PDF) {
			return;
		}
		ofdDoc.openByByteFinish();
		super.showDocument();
	}
	
	/**
	 * Starts a byte-wise OFD open; the document is attached only on result 0, otherwise the
	 * previous one stays and the code is returned.
	 */
	public int openOFDByByte(String docPath) {
		super.setDocType(SPView.DocType.OFD);
		registerApp();
		KgOfdDocument doc = new KgOfdDocument();
		int res = (int) doc.openByByte(docPath, ofdFontPath);
		if(res == 0){
			super.setDocument(doc);
		}
		return res;
	}

	public void openSoundAnnotation() {
		Log.d(TAG, "openSoundAnnotation(): called");
		if (isReadOnly) {
			return;
		}
		isSound = true;
		ToastUtils.showToast(mContext, SPStringConstant.SOUND_COMMENT_POS);
	}

	public void openTextAnnotation() {
		Log.d(TAG, "openTextAnnotation(): called");
		if (isReadOnly) {
			return;
		}
		isAnnotation = true;
		ToastUtils.showToast(mContext, SPStringConstant.TEXT_COMMENT_POS);
	}

	public int pageIndexFromPoint(float x, float y) {
		return pdfView.pageIndexFromPoint(x, y);
	}
	
	/**
	 * Renders one page at its 1:1 view bounds. Returns null in read-only mode or for a document
	 * type other than PDF or OFD.
	 */
	public synchronized Bitmap pageToBitmap(int pageNo) {
		Log.d(TAG, "pageToBitmap(): called");
		Bitmap bitmap = null;
		if (isReadOnly) {
			return null;
		}
		RectF rect = pdfView.getPageView1fBounds(pageNo);
		Rect rt = new Rect(0, 0, (int) rect.width(), (int) rect.height());
		if (mDocType == SPView.DocType.PDF) {
			// PDF rendering scales by 72 units per inch times the page aspect ratio; OFD uses a
			// 1:1 factor instead.
			float zoom = 72f * 1 * pdfView.getPageViewAspectRatio(pageNo);
	        bitmap = pdfDoc.renderPageToBitmap(pageNo, zoom, rt);
		} else if (mDocType == SPView.DocType.OFD) {
			float zoom = (((float) 75 / 75f)) * 1 * pdfView.getPageViewAspectRatio(pageNo);
	        Bitmap ofdBitmap = ofdDoc.drawPageByRect(pageNo, rt, zoom);
	        bitmap = ofdBitmap;
		}
		return bitmap;
	}
	
	public synchronized ArrayList<Bitmap> pagesToBitmaps() {
		Log.d(TAG, "pagesToBitmaps(): called");
		if (isReadOnly) {
			return null;
		}
		ArrayList<Bitmap> result = new ArrayList<Bitmap>();
		Bitmap bitmap = null;
		// All pages are rendered into the first page's size, so pages of another size are clipped
		// or padded.
		RectF rect = pdfView.getPageView1fBounds(0);
		Rect rt = new Rect(0, 0, (int) rect.width(), (int) rect.height());
		for (int i = 0; i < this.getPageCount(); i++) {
			if (mDocType == SPView.DocType.PDF) {
				float zoom = 72f * 1 * pdfView.getPageViewAspectRatio(i);
		        bitmap = pdfDoc.renderPageToBitmap(i, zoom, rt);
			} else if (mDocType == SPView.DocType.OFD) {
				float zoom = (((float) 75 / 75f)) * 1 * pdfView.getPageViewAspectRatio(i);
		        Bitmap ofdBitmap = ofdDoc.drawPageByRect(i, rt, zoom);
		        bitmap = ofdBitmap;
			} else {
				continue;
			}
	        result.add(bitmap);
		}
		
		return result;
	}

	public void pdfViewScrollTo(int scrollX, int scrollY) {
		if (pdfView != null) {
			pdfView.scrollTo(scrollX, scrollY);
		}
	}

	public void printDocument() {
		Log.d(TAG, "printDocument(): called");
		if (isReadOnly) {
			return;
		}
		// PrintManager exists only from KitKat on; older devices silently do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
			String jobName = "iAppPDF Document";
			printManager.print(jobName, new KGPdfPrintDocumentAdapter(mContext, this, this.getPageCount()),
					new PrintAttributes.Builder().build());
		}
	}

	public int reOpenAuthenticateDocument(String docPath, String password) {
		Log.d(TAG, "reOpenAuthenticateDocument(): called");
		if (TextUtils.isEmpty(licenseKey)) {
			isReadOnly = true;
		} else {
			isReadOnly = false;
			registerApp();
		}

		// File type is taken from the header: a hex string starting "255044" is the "%PD"
		// signature of a PDF. Other files are judged only by their extension.
		String headByte = readFileHeader(docPath);
		headByte = headByte.toLowerCase();
		// Throws if the path has no dot, because lastIndexOf returns -1.
		String ext = docPath.substring(docPath.lastIndexOf(".")).toLowerCase();
		int res = -1;
		if (headByte.startsWith("255044")) {
			super.setDocType(SPView.DocType.PDF);
			// An existing PDF is closed and the same object reopened rather than replaced.
			if (pdfDoc != null) {
				pdfDoc.close();
			} else {
				pdfDoc = new SPDocument();
			}
			
			int openResult = (int) pdfDoc.open(docPath);
			// Open result 2 means a password is required; only a successful authenticate turns it
			// into 0, a wrong password leaves -1.
			if (openResult == 2) {
				if (pdfDoc.authenticate(password)) {
					res = 0;
				}
			} else {
				res = openResult;
			}
			if (res == 0) {
				if (pdfView != null) {
					pdfView.reLoadView(readMode, false);
				}
			}
		} else {
			// Encrypted OFD files are not supported; the result stays -1 after the toast.
			if (ext.equalsIgnoreCase(".ofd")) {
				//如果为加密ofd文件
				ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
			}
		}
		return res;
	}

	public int reOpenDocument(String docPath) {
		Log.d(TAG, "reOpenDocument(): called");
		if (TextUtils.isEmpty(licenseKey)) {
			isReadOnly = true;
		} else {
			isReadOnly = false;
			registerApp();
		}

		String headByte = readFileHeader(docPath);
		headByte = headByte.toLowerCase();
		String ext = docPath.substring(docPath.lastIndexOf(".")).toLowerCase();
		// -1 is returned when the file is neither a PDF by header nor an .ofd by extension.
		int res = -1;
		if (headByte.startsWith("255044")) { // pdf
			res = openPdfDocument(docPath);
		} else {
			if (ext.equalsIgnoreCase(".ofd")) { // ofd
				res = replaceOfdDocument(docPath);
			} 
		}
		return res;
	}

	public void redoHandwriting() {
		Log.d(TAG, "redoHandwriting(): called");
		if (isReadOnly) {
			return;
		}
		pdfView.redoHandwriting();
	}

	public void refreshDocument() {
		Log.d(TAG, "refreshDocument(): called");
		// Refreshes every page in turn; cost grows with page count.
		for (int i = 0; i < getPageCount(); i++) {
			pdfView.refresh(i);
		}
	}

	public void refreshPage(int pageNo) {
		Log.d(TAG, "refreshPage(): called");
		pdfView.refresh(pageNo);
	}

	public void reloadView() {
		Log.d(TAG, "reloadView(): called");
		if (isReadOnly) {
			return;
		}
		if (pdfView != null) {
			pdfView.reLoadView(readMode, false);
		}
	}

	public int saveAsDocument(String docPath) {
		Log.d(TAG, "saveAsDocument(): called");
		if (isReadOnly) {
			return -1;
		}
		int res = -1;
		// Returns -1 in read-only mode or for an unknown document type; otherwise the library's
		// own result code.
		if(mDocType == SPView.DocType.PDF){
			res = (int) pdfDoc.saveAs(docPath);
		}else if(mDocType == SPView.DocType.OFD){
			res = ofdDoc.saveAsDocument(docPath);
		}
		return res;
	}
	
    /**
     * Save bitmap to disk.
     *
     * @param filePath
     *            The path for store bitmap writing.
     * @param bm
     *            The writing bitmap.
     * @param format
     *            The image file's format.
     * @param config
     *            The bitmap config used for the copy that is written.
     * @param quality
     *            The compression quality.
     * @return true if write ok. false if write error.
     */
    public boolean saveBitmap2File(String filePath, Bitmap bm, Bitmap.CompressFormat format, Bitmap.Config config, int quality){
    	File dir= null;
    	// The parent directory is created when missing. A path with no parent makes getParent null
    	// and the File constructor throws.
    	File dirs = new File(filePath);
    	dir = new File(dirs.getParent());
    	if(!dir.exists()){
    		dir.mkdirs();
    	}
    	if(!dirs.exists()) {
    		try {
				dirs.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
    	}
    	Bitmap newb = null;
        // JPEG has no alpha, so a white background is painted under the bitmap first; transparent
        // areas would otherwise come out dark.
        if (format == Bitmap.CompressFormat.JPEG){
        	// copy may return null for an unsupported config, which makes the Canvas constructor
        	// throw.
        	Bitmap ret = bm.copy(config, true);
        	
            Canvas canvas = new Canvas(ret);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0, 0, null);
            newb = ret;
        }else if (format == Bitmap.CompressFormat.PNG){
            Bitmap ret = bm.copy(config, true);
            newb = ret;
        }
        FileOutputStream  fos;
		try {
			// If compress throws, the stream is not closed and false is returned.
			fos = new FileOutputStream(dirs);
	        
	        if (newb != null){
	        	newb.compress(format, quality, fos);
	        }else{
	        	bm.compress(format, quality, fos);
	        }
	        fos.close();
	        
	        return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }
    
    /**
     * Save bitmap to disk. The written bitmaps are recycled afterwards.
     *
     * @param filePath
     *            The path for store bitmap writing.
     * @param bm
     *            The writing bitmap.
     * @param format
     *            The image file's format.
     * @param recycleBitmap
     *            Not used; the bitmaps are always recycled.
     * @return true if write ok. false if write error.
     */
    public boolean saveBitmap2File(String filePath, Bitmap bm, Bitmap.CompressFormat format, boolean recycleBitmap){
    	File dir= null;
    	File dirs = new File(filePath);
    	dir = new File(dirs.getParent());
    	if(!dir.exists()){
    		dir.mkdirs();
    	}
    	if(!dirs.exists()) {
    		try {
				dirs.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
    	}
    	Bitmap newb = null;
        // Only JPEG gets a white-backed ARGB_8888 copy; other formats are compressed from the
        // original.
        if (format == Bitmap.CompressFormat.JPEG){
        	Bitmap ret = bm.copy(Bitmap.Config.ARGB_8888, true);
        	
            Canvas canvas = new Canvas(ret);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0, 0, null);
            newb = ret;
        }
        FileOutputStream  fos = null;
		try {
			fos = new FileOutputStream(dirs);
	        
	        if (newb != null){
	        	// Quality is fixed at 75 here; PNG ignores it.
	        	newb.compress(format, 75, fos);
	        }else{
	        	bm.compress(format, 75, fos);
	        }
	        fos.close();
	        
	        // The caller's bitmap is recycled on success whatever recycleBitmap says, so it must
	        // not be drawn afterwards. On failure nothing is recycled.
	        if(newb != null){
	        	newb.recycle();
	        }
	        bm.recycle();
	        
	        System.gc();
	        return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }
}
