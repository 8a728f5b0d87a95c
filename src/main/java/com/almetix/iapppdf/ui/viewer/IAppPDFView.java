package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;
import com.hn.commonauthority.AppRegister;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.util.AnnotationCovertUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.imagecut.ImagePiece;
import com.almetix.iapppdf.util.imagecut.ImageSplitter;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.signatureserver.SignatureInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPSignature;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotSubType;
import com.almetix.ireader.core.KgOfdCustomtag;
import com.almetix.ireader.core.KgOfdOutline;
import com.almetix.ireader.core.KgOfdPage;
import android.graphics.Rect;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.listener.OnKGSealGetNewHashListener;
import com.almetix.iapppdf.signature.ISPUtils;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.util.Base64;
import com.sydanor.pdf.core.SPWaterMark;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.almetix.iapppdf.signature.Asn1EncodingFile;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.signatureserver.CertificateInfo;
import com.almetix.signatureserver.SignatureServer;
import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.bouncycastle.crypto.digests.SM3Digest;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import com.almetix.signatureserver.ConnectStampSystemUtil;
import java.io.FileNotFoundException;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import com.almetix.iapppdf.HandwritingImageInfo;
import org.json.JSONArray;
import com.almetix.iapppdf.util.JsonAnnotUtil;
import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPDestination;
import com.almetix.iapppdf.SearchTextInfo;
import com.almetix.ireader.core.KgOfdSignature;
import android.view.MotionEvent;
import android.graphics.Canvas;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import com.almetix.iapppdf.KGPdfPrintDocumentAdapter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;

/**
 * PDF/OFD阅读器视图
 *
 * PDF/OFD 阅读视图
 * 支持添加手写批注
 * 支持添加电子签章
 *
 * PDF文档显示类
 *
 * Viewer facade over a PDF or OFD document; most editing entry points return early when isReadOnly
 * is set, which happens when no license key is present at reopen.
 *
 * Viewer that opens a PDF or OFD document and adds saving, search, annotation visibility and
 * locking, form filling, handwriting and the signature-locating popup. Most editing calls return
 * without effect while isReadOnly is set.
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String LOG_TAG = "IAppPDFView";

    /**
     * Action of the broadcast that saveDocument sends after a successful save of either document
     * type, carrying the extras success, userName and fileName.
     */
    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    /**
     * Rebuilt by registerApp each time a document is opened or shown with a non-empty licenseKey;
     * its dialog listener closes the dialog through mContext cast to Activity.
     */
    AppRegister appRegister;
    /**
     * Read by every open and showView path: an empty or null key makes isReadOnly true and skips
     * registration, while a non-empty key is passed to AppRegister through getCopyRight.
     */
    private String licenseKey; // license字符串 // 用户sdk授权
    /**
     * 本地文件路径
     */
    private String documentPath;
    /**
     * 判断是否开启电磁笔连续插章，默认 false.
     */
    private boolean batchSignEnabled;
    //批量插入、批量签名开关
    /**
     * 判断是否开启电磁笔连续插手写，默认 false.
     */
    private boolean batchInsertEnabled;
    /**
     * Overlay added by openHandWriteAnnotation; the save and close paths clear the pen view,
     * remove this overlay from rootLayout and set it to null, but only when it is still non-null.
     */
    private View handwriteView;
    /**
     * Region-selection overlay created by openAreaHandwrite; closeAreaHandwrite reads its frame
     * rectangle to decide where the strokes are saved and then removes it.
     */
    private AreaView areaView;
    /**
     * Draggable, resizable frame placed over a seal or signature image; showLocateSignature
     * removes the previous frame before adding a new one, so at most one is shown.
     */
    private LocateSignatureView locateSignatureView;
    /**
     * Receives the page index, the page-space corner and the page-unit size from
     * notifyLocateResult when the locate frame is confirmed or cancelled.
     */
    private OnClickLocateViewOkBtnListener locateViewListener;
    /**
     * Visible part of the current page in this view's coordinates, set by openLocateSignature and
     * handed to LocateSignatureView as the area the frame must stay in.
     */
    private RectF boundsRect;
    /**
     * Save/cancel menu built once by showBtnPopup and kept afterwards; later calls only reposition
     * it and dismissPopWindow only hides it.
     */
    private PopupWindow popWindow;
    /**
     * Replaced with a fresh list by getOutlineList and getCustomtagList and then filled
     * depth-first by the collect methods, so both getters return this same shared list.
     */
    private ArrayList<OutlineLink> outlineLinks;

    /**
     * Passed as the relative flag to saveEBVectors by the E-pen vector save paths: true writes
     * stroke points relative to the stamp corner, false writes page coordinates behind a
     * translation.
     */
    private boolean autoSave = true; // 是否保存相对矢量
    /**
     * Font path passed to every KgOfdDocument open call; setOfdFontPath ignores empty values, so
     * the default stays until a real path is given.
     */
    private String ofdFontPath = OFD_FONT_PATH; //OFD文档字体 // OFD文档转成图片字体路径
    /**
     * 设置是否显示签章待签的红叉，默认不显示。
     */
    private boolean showRedCross = false; // 默认不显示红叉

    /**
     * -1 when no handwriting save is in progress; addStampAnnotation and insertHandwriteImage set
     * it to the target page so the save tasks can refresh that page, and the tasks reset it to -1.
     */
    private int currentPageIndex = -1;
    /**
     * Shows the seal or signature bitmap under the locate frame; its layout params follow the
     * frame's rectangle and it serves as the popup anchor when showBtnPopup gets no anchor view.
     */
    private ImageView imageView;

    /**
     * 开启电磁笔擦除注释
     */
    private boolean ebPenDeleteAnnot = false;
    //电磁笔书写区域
    private RectF ebWriteArea = null;
    private boolean statusFlag;
    private RectF selectedRect;
    private boolean enableFlag = true;
    private ImageView alphaV;
	private String textValue;
	private RectF rectF;
	private final static String TAG = "IAppPDFView";
	private String savePath;


    public IAppPDFView(Context context) {
        super(context);
    }

    /**
     * 添加骑缝章
     * @param sigImage 骑缝章图片
     * @param pieceWidth 骑缝章在页面上的纵坐标
     */
    private int insertSplitSignature(Bitmap sigImage, float pieceWidth, byte[] certData,
                                      byte[] pfxKey, String bmpPath, String signatureParams,SignatureInfo signatureInfo, String plaintext) {
        // Splits the seal image into halves and lays them across the page edges: page 0 gets the
        // right half flush with its right edge as the parent seal, the last page gets the left
        // half at x 0, and every middle page gets both. Returns 0, or 3007 when a half's cached
        // file is missing. pieceWidth is used as the y coordinate of every piece.
        int pageCount = getPageCount();
        //生成用于添加注释的图片
        List<ImagePiece> imagePieces = ImageSplitter.split(sigImage, 2, 1, FILEDIR_PATH + "/tempsignatures/" + mUserName + "_");
        Bitmap rightImage = imagePieces.get(0).getBitmap();
        Bitmap leftImage = imagePieces.get(1).getBitmap();
        //缓存路径
        String rightImagePath = imagePieces.get(0).getFilePath();
        String leftImagePath = imagePieces.get(1).getFilePath();
        // Both cached files must exist because addSealAnnotation takes its appearance from the
        // file path, not from the bitmap; otherwise 3007 is returned before any annotation is
        // added.
        if(!(new File(rightImagePath).exists() && new File(leftImagePath).exists())){
        	Log.e(LOG_TAG, "骑缝章图片路径不存在！");
        	return 3007;
        }
        //注释的图片文件名
        String bmpName = new File(rightImagePath).getName();
        //生成设置注释数据的参数
        long dateTime = System.currentTimeMillis();
        // The seal index is one more than the seal-subtype annotations already in pdfDoc, so the
        // first seal in a document carries sealIndex 1 in the parameter block.
        String editString = buildSignParams(signatureInfo,signatureParams,dateTime,countSealAnnotations(pdfDoc)+1);
        //每次添加手签注释都会自动生成唯一值
        String tempStr = DateFormat.format("yyyyMMddHHmmss", dateTime).toString();
        for(int j=0;j<6;j++){
            tempStr = tempStr + (char) (new Random().nextInt(36)+48);
        }
        String uniqueName = tempStr + "D";
        // Holds page 0's annotation; every later piece receives it as parent and is linked to it
        // with addParentObj instead of becoming a seal of its own.
        SPAnnotation currentAnnotation = null;
        for(int i=0;i<pageCount;i++){
            // Piece sizes convert image pixels to page units by dividing by the page's view aspect
            // ratio; a 200-pixel half at ratio 2.0 becomes 100 units wide, and startX = pageWidth
            // - 100 puts it flush with the right edge.
            float pageWidth = pdfDoc.getPageBounds(i, SPBoxEnum.CROP).width();
            float viewAspect = pdfView.getPageViewAspectRatio(i);
            float currentPieceWidth = rightImage.getWidth() / viewAspect;
            float currentPieceHeight = rightImage.getHeight() / viewAspect;
            float currentPieceWidth2 = leftImage.getWidth() / viewAspect;
            float currentPieceHeight2 = leftImage.getHeight() / viewAspect;
            float startX = pageWidth - currentPieceWidth;
            // With a single page only this branch runs, so only the right half is placed;
            // doSavePerforationDivSeal rules that case out by requiring two pages.
            if(i==0){//第一页，添加合成注释（右）
                currentAnnotation = addSealAnnotation(startX, pieceWidth, currentPieceWidth, currentPieceHeight, i,
                        editString, uniqueName, certData, pfxKey, bmpName, rightImagePath, "3", plaintext, null);
            }else if(i==pageCount-1) {//最后一页，添加合成注释（左）
                addSealAnnotation(0, pieceWidth, currentPieceWidth2, currentPieceHeight2, i,
                        editString, uniqueName, certData, pfxKey, bmpName, leftImagePath, "2", plaintext, currentAnnotation);
            }else{//中间页
                addSealAnnotation(startX, pieceWidth, currentPieceWidth, currentPieceHeight, i,
                        editString, uniqueName, certData, pfxKey, bmpName, rightImagePath,"3", plaintext, currentAnnotation);
                addSealAnnotation(0, pieceWidth, currentPieceWidth2, currentPieceHeight2, i,
                        editString, uniqueName, certData, pfxKey, bmpName, leftImagePath, "2",plaintext, currentAnnotation);
            }
        }
        //刷新所有页面
        for(int i=0;i<pageCount;i++){
            // Page caches are refreshed only after every piece has been inserted; pdfView itself
            // is not redrawn here, so callers refresh the view.
            pdfDoc.refreshPage(i, false);
        }
        // Both halves are recycled only on the success path; the caller's sigImage is not recycled
        // here.
        rightImage.recycle();
        leftImage.recycle();
        return 0;
    }

    /**
     * 统计出文档中的电子印章数量( 其中包括合成注释的电子印章).
     * @param doc 文档.
     * @return sealCount 文档中电子印章的个数.
     */
    private int countSealAnnotations(SPDocument doc) {
        // Walks each page's annotation list (loadAnnotation, then getNext) and counts annotations
        // whose subtype string equals the seal subtype; a document without seals gives 0, so
        // callers adding 1 get index 1.
        int pageCount = (int)doc.getPages().getCount();
        int sealCount = 0;
        for (int i = 0; i < pageCount; i++) {
            SPAnnotation annotation = doc.getPages().getPage(i).loadAnnotation();
            while (annotation != null) {
                if (annotation.getSubtype().equals("GoldGrid:AddSeal")) {
                    sealCount++;
                }
                annotation = annotation.getNext();
            }
        }
        return sealCount;
    }

    /**
     * 按目标宽度等比缩放图片，并回收原图
     * @param srcImage
     * @param targetWidth
     * @return
     */
    private Bitmap scaleBitmap(Bitmap srcImage, int targetWidth){
        // Scales both axes by targetWidth/width so the aspect ratio stays: 2160x1620 with
        // targetWidth 1080 gives factor 0.5 and a 1080x810 result. srcImage is recycled, so
        // callers must not draw it afterwards.
        int imgWidth = srcImage.getWidth();
        int imgHeight = srcImage.getHeight();
        float scaleWidth = (float)targetWidth / (float)imgWidth;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        // The last argument turns on filtering, which smooths the scaled pixels instead of picking
        // nearest neighbours.
        Bitmap newbm = Bitmap.createBitmap(srcImage, 0, 0, imgWidth, imgHeight, matrix, true);
        srcImage.recycle();
        System.gc();
        return newbm;
    }

    /**
     * 保存手写签名或签批
     * @param handImageMap
     * @return
     */
    private SparseArray<String> saveHandwriteBitmaps(SparseArray<Bitmap> handImageMap) {
        // Takes page index to bitmap, writes each bitmap to tempsignatures, then inserts each file
        // as a full-page image annotation on its page, and returns page index to file path so
        // callers can refresh exactly those pages. Every input bitmap is recycled and the input
        // map is cleared.
        SparseArray<String> handImagePathMap = new SparseArray<String>();//保存手写照片路径
        String signatureDirPath = FILEDIR_PATH  + "/tempsignatures/";
        // One timestamp serves the whole batch; the _key suffix keeps the files of different pages
        // apart, so page 3 is written as <timestamp>_3.
        long dateTime = System.currentTimeMillis();
        for(int i=0;i<handImageMap.size();i++){
            int key = handImageMap.keyAt(i);
            String imageName = "";
            Bitmap bitmap = handImageMap.valueAt(i);
            // PDF pages are written as full-size JPEG; OFD pages are first scaled to 1080 pixels
            // wide and written as PNG. saveBitmap2File recycles the bitmap it writes.
            if(mDocType== SPView.DocType.PDF){
                imageName = DateFormat.format("yyyyMMddkkmmss", dateTime).toString() + "_"+key;
                saveBitmap2File(signatureDirPath + imageName, bitmap, Bitmap.CompressFormat.JPEG, true);
                bitmap.recycle();
                System.gc();
            }else if(mDocType==SPView.DocType.OFD){
                imageName = DateFormat.format("yyyyMMddkkmmss", dateTime).toString() + "_"+key;
                Bitmap scaledBitmap = scaleBitmap(bitmap, 1080);
                saveBitmap2File(signatureDirPath + imageName, scaledBitmap, Bitmap.CompressFormat.PNG, true);
                scaledBitmap.recycle();
                bitmap.recycle();
                Log.i(LOG_TAG, "====handwrite bitmap recycle.");
                System.gc();
            }
            handImagePathMap.put(key, signatureDirPath + imageName);
        }

        // The bitmaps are recycled by now, so the map is cleared to drop the stale references held
        // by the caller's map.
        handImageMap.clear();
        float pageWidth = 0; 
        float pageHeight = 0;
        SPRect pageRect;
        for (int i = 0; i < handImagePathMap.size(); i++) {
			int key = handImagePathMap.keyAt(i);
			//该手写签批图片的路径
			String fileAbsPath = handImagePathMap.valueAt(i);
            // Page size in page units: the PDF crop box directly, or for OFD the view bounds' two
            // corners mapped through coordinateViewToPage and subtracted.
            if (mDocType == SPView.DocType.PDF) {
                pageRect = pdfDoc.getPageBounds(key, SPBoxEnum.CROP);
                pageWidth = pageRect.width();
                pageHeight = pageRect.height();
            } else if (mDocType == SPView.DocType.OFD) {
                RectF pageBounds = pdfView.getPageViewBounds(key);
                PointF leftTop = new PointF(pageBounds.left, pageBounds.top);
                PointF rightBtn = new PointF(pageBounds.right, pageBounds.bottom);
                pdfView.coordinateViewToPage(key, leftTop);
                pdfView.coordinateViewToPage(key, rightBtn);
                pageWidth = rightBtn.x - leftTop.x;
                pageHeight = rightBtn.y - leftTop.y;
            }
			// 手写签铺满整页
			float[] rect = new float[4];
			rect[0] = 0;
			rect[1] = 0;
			rect[2] = pageWidth;
			rect[3] = pageHeight;

            String modifyTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTime).toString();
			// The annotation covers (0,0) to (width,height) of the page and is always inserted
			// with Image_Type.JPEG; for OFD insertImageAnnot ignores the type and reads the file
			// bytes. isRefresh is false, so the view is refreshed by the caller.
			insertImageAnnot(fileAbsPath, SPAnnotation.Image_Type.JPEG, rect, key, getUserName(), modifyTime, false, null, mUniqueName, null);
		}
		return handImagePathMap;
    }

    /**
     * 插入电子章注释
     * @param left 注释位置X
     * @param top 注释位置Y
     * @param width 注释显示的宽度
     * @param height 注释显示的高度
     * @param pageIndex 要插入注释的页码
     * @param editString 设置的一些注释参数
     * @param uniqueName 注释的唯一值
     * @param certData 公钥数据
     * @param pfxKey 私钥数据
     * @param bmpName 注释的图片名称
     * @param imagePath 注释图片路径
     * @param straddleType 骑缝章类型
     * @param plaintext 电子印章的ESType
     * @param parentAnnot 父注释，为空时插入合成注释
     * @return
     */
    private SPAnnotation addSealAnnotation(float left, float top, float width, float height, int pageIndex,
                                                    String editString, String uniqueName, byte[] certData, byte[] pfxKey,
                                                    String bmpName, String imagePath, String straddleType, String plaintext, SPAnnotation parentAnnot) {
        // Rect is {left, top, left+width, top+height} in page units; the annotation takes the page
        // rotation, a Multiply blend and the image file as its standard appearance.
        float[] rect = {left, top, left + width, top + height};
        SPPage spPage = pdfDoc.getPages().getPage(pageIndex);
        final SPAnnotation annot = spPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
        annot.setRotation(spPage.getRotation());
        //设置注释的其他数据
        annot.setRect(rect);
        annot.setUniqueName(uniqueName);
        annot.setTitle(mUserName);
        annot.setBlendMode("Multiply");//支持透明通道
        annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, imagePath);
        //标记为电子印章
        annot.setKGSealTag();
        annot.setStraddleType(straddleType);

        //添加合成注释
        if(parentAnnot==null) {
    		annot.insertKGSeal(editString, certData, pfxKey, bmpName);
			// 设置电子印章的ESType
			if (!TextUtils.isEmpty(plaintext)) {
				annot.setESType(plaintext);
			}
            annot.addChildListObj();
        }else{
            annot.addParentObj(parentAnnot);
        }
        return annot;
    }
    
    /**
     * 显示电子印章手写位置调整界面，允许调整位置和大小
     * @param bitmap 图片
     * @param showRect 显示区域
     * @param pageNum 第几页
     * @param showTop 是否显示编辑的按钮栏
     */
    private LocateSignatureView showLocateSignature(final Bitmap bitmap, RectF showRect, int pageNum, final boolean showTop){
    	// The previous frame and image are removed first, so repeated calls replace rather than
    	// stack the overlays.
    	if(locateSignatureView!=null){
    		rootLayout.removeView(locateSignatureView);
    	}
        if(imageView!=null){
        	rootLayout.removeView(imageView);
        }

        // The frame gets this view's size, the start rectangle and boundsRect, which
        // openLocateSignature sets just before calling this method.
        locateSignatureView = new LocateSignatureView(mContext, this, getWidth(), getHeight(), showRect, this, showTop, boundsRect);

        // The image is a separate view laid out at showRect with margins; the frame's callbacks
        // below keep its margins and size equal to the frame's rectangle.
        imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)showRect.width(), (int)showRect.height());
        params.leftMargin = (int)showRect.left;
        params.topMargin = (int)showRect.top;
        rootLayout.addView(imageView, params);
        rootLayout.addView(locateSignatureView );
        // With showTop the save/cancel popup is shown and the frame's minimum width becomes the
        // popup's measured width, so the frame cannot be narrowed below the menu.
        if(showTop){
        	showBtnPopup(imageView, showRect, 0, pageNum);
        	if(popWindow!=null){
        		View contentView = popWindow.getContentView();
        		// measure(0, 0) passes UNSPECIFIED on both axes, so the measured width is the
        		// popup content's natural width.
        		contentView.measure(0, 0);
        		int popWidth = contentView.getMeasuredWidth();
        		Log.i(LOG_TAG, "====popWidth:"+popWidth);
        		locateSignatureView.setMinScaleWidth(popWidth);
        	}
        }
        locateSignatureView.setLocatePosition(new LocateSignatureView.ILocatePosition() {

            @Override
            public void setLocatePosition(RectF rect, int operate) {
            	// operate 2 is a move and 1 a resize; both copy the frame's rectangle into the
            	// image's layout params, and a resize with showTop also repositions the popup next
            	// to the new rectangle.
            	if(operate==2){//移动
            		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                    params.leftMargin = (int)rect.left;
                    params.topMargin = (int)rect.top;
                    params.height = (int)rect.height();
                    params.width = (int)rect.width();
                    imageView.setLayoutParams(params);
            	}else if(operate==1){//缩放
            		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
            		params.leftMargin = (int)rect.left;
                    params.topMargin = (int)rect.top;
                    params.height = (int)rect.height();
                    params.width = (int)rect.width();
                    imageView.setLayoutParams(params);
                    
                    if(showTop){//重设按钮的位置
                    	showBtnPopup(imageView, rect, 0, pageNum);
                    }
            	}
            }
        });
        locateSignatureView.setOnClickViewBtnListener(new LocateSignatureView.ClickViewBtnListener() {
			@Override
			public void onClickViewBtn(RectF rect, int btnIndex) {
				// Button codes 64 (cancel) and 128 (confirm) both remove the frame and image and
				// close the popup, then report through notifyLocateResult with the frame's final
				// rectangle and the matching flag.
				if (btnIndex == 64) {// 取消按钮
					rootLayout.removeView(locateSignatureView);
			        rootLayout.removeView(imageView);
			        dismissPopWindow();
			        notifyLocateResult(false, rect);
				} else if (btnIndex == 128) {// 确定按钮
					rootLayout.removeView(locateSignatureView);
			        rootLayout.removeView(imageView);
			        dismissPopWindow();
			        notifyLocateResult(true, rect);
				}
			}
		});
        return locateSignatureView;
    	
    }

    /**
     * 构造添加注释时的一些数据
     * @param signatureInfo
     * @param signatureParams
     * @param createTime
     * @param pdfDocSignCount 已签章的个数
     * @return
     */
    private String buildSignParams(SignatureInfo signatureInfo, String signatureParams, long createTime, int pdfDocSignCount){
        // Builds the parameter block that insertKGSeal stores. With a null signatureInfo,
        // KeySerial falls back to a fixed string and the size, company, seal serial and key name
        // entries come out empty. strMd5 holds whatever the caller passes: a document hash in the
        // insertKGSeal, GB and GM paths, the key alias in doSaveKGSeal, the unique name in
        // doSaveKGSeriesSeal.
        Map<String,String> map = new HashMap<String,String>();
        map.put("actWidth", signatureInfo== null ? (null) : String.valueOf(signatureInfo.getWidth()));
        map.put("actHeight", signatureInfo== null ? (null) : String.valueOf(signatureInfo.getHeight()));
        map.put("CompName", signatureInfo== null ? (null) : signatureInfo.getCompName());
        map.put("KeySerial", signatureInfo== null ? ("iAppPDF_V4.1") : signatureInfo.getKeySN());
        map.put("SealSerial", signatureInfo== null ? (null) : signatureInfo.getSignSN());
        map.put("KeyName", signatureInfo== null ? (null) : signatureInfo.getFileName());
        // sealIndex is the caller's count of existing seal annotations plus one.
        map.put("sealIndex", String.valueOf(pdfDocSignCount));
        map.put("bProtectDoc", "1");
        map.put("bEffect", "1");
        map.put("bCertSign", "0");
        map.put("AppName", "iAppPDF(V4.0)");
        map.put("UserName", mUserName);
        // CreateTime is the caller's millisecond timestamp formatted yyyy-MM-dd HH:mm:ss in local
        // time, the same instant the caller uses for file names and IDs.
        map.put("CreateTime", DateFormat.format("yyyy-MM-dd HH:mm:ss",createTime).toString());
        map.put("strMd5", signatureParams);
        map.put("doffSign", "0");
        map.put("DateCheck", "0");
        map.put("noConnection", "0");
        map.put("SignatureType", "1");
        // HashMap iteration order is unspecified, so the key=value lines come out in no fixed
        // order.
        return map2String(map);
    }

    /**
     * 把注释参数拼成 key=value 的字符串，每项一行，空值写成空串
     * @param map 参数
     * @return
     */
    private String map2String(Map<String, String> map) {
        // Each entry becomes key=value followed by CRLF: {bEffect=1} gives "bEffect=1\r\n", and a
        // null value gives "CompName=\r\n".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey()).append('=');
            sb.append(entry.getValue() == null ? "" : entry.getValue()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * 生成注释的 AnnotInfo（json）：注释类型、用户名、文件名（图片路径或语音类型），
     * AnnotationCovertUtil 读取其中的 "filename"
     * @param type 注释类型，Stamp 或 Sound
     * @param userName 用户名
     * @param fileName 文件名
     * @param extras 其他参数，可为空
     * @return
     */
    private String annotInfo2Json(String type, String userName, String fileName, Map<String, String> extras) {
        // Example: type Stamp, user u, file /a.jpg and no extras give
        // {"type":"Stamp","username":"u","filename":"/a.jpg"}. Extras overwrite these keys when
        // names collide, and a null userName or fileName drops that key, since JSONObject.put
        // removes a key for a null value.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("username", userName);
            json.put("filename", fileName);
            if (extras != null) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    
	/**
	 * 工具方法，把字节数组转成十六进制字符串
	 * 
	 * @param b
	 * @return
	 */
	private String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder("");
		// Returns null for null or empty input. Each byte is masked with 0xFF so negative bytes
		// print as two hex digits, and a single digit gets a leading 0: {0x0A, (byte) 0xFF} gives
		// "0aff". Output is always lowercase.
		if (b == null || b.length <= 0) {
			return null;
		}
		for (int i = 0; i < b.length; i++) {
			int value = b[i] & 0xFF;
			String str = Integer.toHexString(value);
			if (str.length() < 2) {
				sb.append(0);
			}
			sb.append(str);
		}
		return sb.toString();
	}

    /**
     * 构造添加Point注释的contentStream
     * @param content
     * @param pdfPoint
     * @return
     */
    private String shiftContentStream(String content, PointF pdfPoint){
        // Rewrites a vector content string: q...Q groups are removed except a Q three characters
        // from the end, colour numbers after q are reformatted and repeated as an rg fill after
        // the RG stroke command, and numbers after w and m operators are shifted by pdfPoint. The
        // scan is character-based and expects single-space separators.
        StringBuilder result = new StringBuilder("");
        StringBuilder rgbValue = new StringBuilder("");
        boolean isX = true;
        if(content !=null){
            for(int i=0;i<content.length();i++){
                char t = content.charAt(i);
                // A Q that is not three characters from the end removes the last five characters
                // already written and skips the two that follow it; only the Q at length-3 is
                // copied.
                if(t=='Q' && i!=content.length()-3){//去掉q...Q
                    result.delete(result.length()-5,result.length());
                    i+=2;
                }else{
                    result.append(content.charAt(i));
                }
                // After a q the next two characters are copied as they are, then each
                // space-terminated number up to the R is passed through SPTimedPoint.fastFormat
                // with precision 2, written, and also remembered in rgbValue.
                if(content.charAt(i)=='q'){//获取矢量颜色数值
                    int j = i + 3;
                    int start = j;
                    result.append(content.charAt(i+1));
                    result.append(content.charAt(i+2));//空格，截取时跳过
                    for(;j<content.length();j++){
                        if(content.charAt(j)==' '){//截取RGB的值
                            String str = content.substring(start, j);
                            str = SPTimedPoint.fastFormat(Double.valueOf(str), 2);
                            result.append(str);
                            result.append(content.charAt(j));
                            rgbValue.append(str+" ");
                            j++;
                            start=j;
                        }
                        // At R the operator and its next two characters are copied, i jumps past
                        // them, one more character is copied, then the remembered values are
                        // written again followed by "rg \n", so the fill colour repeats the stroke
                        // colour; j is pushed past the end to leave the scan.
                        if(content.charAt(j)=='R'){
                            result.append(content.charAt(j));
                            result.append(content.charAt(j+1));
                            result.append(content.charAt(j+2));
                            i = j+3;
                            result.append(content.charAt(i));
                            result.append(rgbValue);
                            result.append("rg \n");
                            rgbValue = new StringBuilder("");
                            j = content.length()+1;
                        }
                    }
                }
                // After w or m the two following characters are copied and each space-terminated
                // number is shifted: the first by pdfPoint.x, the next by pdfPoint.y, alternating.
                // isX lives across the whole string, so the alternation continues from one
                // operator to the next.
                if(content.charAt(i)=='w' || content.charAt(i)=='m'){
                    int j = i+3;
                    int start = j;
                    result.append(content.charAt(i+1));
                    result.append(content.charAt(i+2));
                    for(;j<content.length();j++){
                        if(content.charAt(j) == ' '){//当为空格
                            String str = content.substring(start, j);
                            if(isX){
                                str = String.valueOf(Float.valueOf(str).floatValue()+pdfPoint.x);
                                isX = false;
                            }else{
                                str = String.valueOf(Float.valueOf(str).floatValue()+pdfPoint.y);
                                isX = true;
                            }
                            result.append(str);
                            result.append(content.charAt(j));
                            j+=1;
                            start = j;
                            // Parsing stops once the character after a number is m or l; i is set
                            // just before it so the outer loop copies that operator next.
                            if(content.charAt(j)=='m' || content.charAt(j)=='l'){
                                i = j-1;
                                j = content.length()+1;
                            }
                        }
                    }
                }
            }
        }
        String resultStr = result.toString();
        return resultStr;
    }

    /**
     * 根据类型标志筛选PDF文档中的注释
     *
     * @param flag 注释类型标志
     * @return
     */
    private ArrayList<Annotation> filterAnnotationsByFlags(byte flag) {
        // Flag bits select types: 1 stamp, 2 text, 4 sound, 8 free text, so flag 5 returns stamps
        // and sounds. Pages are walked in order and each page's list in link order, so the result
        // is grouped by page. Only pdfDoc is read; getAnnotationList(byte) calls this only for
        // PDF.
        ArrayList<Annotation> annotArray = new ArrayList<Annotation>();
        int pageCount = (int)pdfDoc.getPages().getCount();
        for(int i=0;i<pageCount;i++){
    		SPAnnotation spAnnot = pdfDoc.getPages().getPage(i).loadAnnotation();
    		while(spAnnot!=null){
    			if((flag&1)== 1 && spAnnot.getType()== SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()){
    				annotArray.add(AnnotationCovertUtil.spAnnot2Annotaion(spAnnot));
    			}
    			
    			if((flag&2)== 2 && spAnnot.getType()== SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()){
    				annotArray.add(AnnotationCovertUtil.spAnnot2Annotaion(spAnnot));
    			}
    			
    			if((flag&4)== 4 && spAnnot.getType()== SPAnnotSubtype.SP_ANNOT_SOUND.ordinal()){
    				annotArray.add(AnnotationCovertUtil.spAnnot2Annotaion(spAnnot));
    			}
    			
    			if((flag&8)== 8 && spAnnot.getType()== SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()){
    				annotArray.add(AnnotationCovertUtil.spAnnot2Annotaion(spAnnot));
    			}
    			
    			spAnnot = spAnnot.getNext();
    		}
       }

        return annotArray;
    }

    /**
     * 根据注释类型取得注释
     *
     * @param annotType
     * @return
     */
    private ArrayList<Annotation> collectAnnotationsByType(int annotType){
        // annotType is an ordinal of the current format's subtype enum; callers pass -1 for kinds
        // a format lacks, and an annotation is included only when its type equals annotType
        // exactly. PDF annotations are converted with spAnnot2Annotaion and OFD ones with
        // kgAnnot2Annotation.
        final ArrayList<Annotation> annotArray = new ArrayList<Annotation>();
		if(mDocType==SPView.DocType.PDF){
			int pageCount = (int)pdfDoc.getPages().getCount();
	        for(int i=0;i<pageCount;i++){
	    		SPAnnotation spAnnot = pdfDoc.getPages().getPage(i).loadAnnotation();
	    		while(spAnnot!=null){
	    			if(spAnnot.getType() == annotType){
	    				annotArray.add(AnnotationCovertUtil.spAnnot2Annotaion(spAnnot));
	    			}

	    			spAnnot = spAnnot.getNext();
	    		}
	       }
		}else if(mDocType==SPView.DocType.OFD){
			int pageCount = (int)ofdDoc.getPages().getCount();
	        for(int i=0;i<pageCount;i++){
	    		KgOfdAnnotation spAnnot = ofdDoc.getPages().getPage(i).loadAnnotation();
	    		while(spAnnot!=null){
	    			if(spAnnot.getAnnotType() == annotType){
	    				Annotation annotation = AnnotationCovertUtil.kgAnnot2Annotation(spAnnot);
	    				annotArray.add(annotation);
	    			}
	
	    			spAnnot = spAnnot.getNext();
	    		}
	       }
		}
        return annotArray;
    }

    /**
     * 根据标题和类型搜索注释
     * @param title
     * @param type
     * @return
     */
    private ArrayList<Annotation> findAnnotationsByTitleAndType(String title, int type) {
        // Keeps annotations whose title equals title exactly (case-sensitive) and whose type
        // equals type, walking pages in order; PDF and OFD use their own page and annotation
        // classes but the same matching rule.
        ArrayList<Annotation> annotations = new ArrayList<Annotation>();
        if (mDocType == SPView.DocType.PDF) {
            // 遍历每页注释，判断作者及类型是否相同
            int pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; i++) {
                SPPage page = pdfDoc.getPages().getPage(i);
                SPAnnotation annotation = page.loadAnnotation();
                while (annotation != null) {
                    if (annotation.getTitle().equals(title) && annotation.getType() == type) {
                        Annotation annot = AnnotationCovertUtil.spAnnot2Annotaion(annotation);
                        annotations.add(annot);
                    }
                    annotation = annotation.getNext();
                }
            }
        } else if (mDocType == SPView.DocType.OFD) {
            // 遍历每页注释，判断作者及类型是否相同
            int pageCount = (int) ofdDoc.getPages().getCount();
            for (int i = 0; i < pageCount; i++) {
                KgOfdPage page = ofdDoc.getPages().getPage(i);
                KgOfdAnnotation annotation = page.loadAnnotation();
                while (annotation != null) {
                    if (annotation.getTitle().equals(title) && annotation.getAnnotType() == type) {
                        Annotation annot = AnnotationCovertUtil.kgAnnot2Annotation(annotation);
                        annotations.add(annot);
                    }
                    annotation = annotation.getNext();
                }
            }
        }
        return annotations;
    }

    /**
     * 根据类型搜索注释
     *
     * @param types 注释类型
     * @return
     */
    private ArrayList<Annotation> findAnnotationsByTypes(int[] types) {
        // PDF only. An annotation is added once per matching entry of types, so a duplicated type
        // such as {1, 1} after mapping adds each stamp twice.
        ArrayList<Annotation> annotations = new ArrayList<Annotation>();
        // 遍历每页注释，判断类型是否匹配
        int pageCount = (int) pdfDoc.getPages().getCount();
        for (int i = 0; i < pageCount; i++) {
            SPPage page = pdfDoc.getPages().getPage(i);
            SPAnnotation annotation = page.loadAnnotation();
            while (annotation != null) {
                for (int j = 0; j < types.length; j++) {
                    if (annotation.getType() == types[j]) {
                        Annotation annot = AnnotationCovertUtil.spAnnot2Annotaion(annotation);
                        annotations.add(annot);
                    }
                }
                annotation = annotation.getNext();
            }
        }
        return annotations;
    }

    private void initViews() {
        new ViewGroup(mContext) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {

                int count = getChildCount();

                for (int i = 0; i < count; i++) {
                    View childView = getChildAt(i);
                    childView.setVisibility(View.VISIBLE);
                    childView.layout(0, 0, getWidth(), getHeight());
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int count = getChildCount();

                for (int i = 0; i < count; i++) {
                    View childView = getChildAt(i);
                    childView.measure(widthMeasureSpec, heightMeasureSpec);
                }
            }


        };

        RelativeLayout mContainer = new RelativeLayout(mContext);
        mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The view is sized to the display's pixel width and height from DisplayMetrics rather
        // than to this view, and is added to rootLayout with SPLayoutUtil.getTextAnnotBG as its
        // background.
        View view = new View(mContext);
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenW, screenH);
        params.setMargins(0, 0, 0, 0);
        view.setLayoutParams(params);

        view.setBackgroundDrawable(SPLayoutUtil.getTextAnnotBG(mContext));
        rootLayout.addView(view);
    }




    /**
     * 新增显示域的签章
     *
     * @param left      起始坐标x
     * @param top       起始坐标y
     * @param width     签章的宽度
     * @param height    签章的高度
     * @param pageIndex 页码
     * @param imagePath 印章的路径
     * @param location  签名位置，为空时不设置
     * @param ism4      签名域的ISP信息
     */
    private void addSignatureField(float left, float top, float width, float height, int pageIndex, String imagePath, String location, String ism4) {
        // Rect is {left, top, left+width, top+height} in page units.
        float[] rect = new float[4];
        rect[0] = left;
        rect[1] = top;
        rect[2] = left + width;
        rect[3] = top + height;
        // SignatureUtil.sign is tried on a fixed short test string first; a null result means
        // signing is unavailable, so no field is created and the SIGNATURE_ERROR toast is shown
        // instead.
        String certData = "123";
        if (SignatureUtil.getInstance().sign(certData.getBytes()) != null) {
            SPFields fields2 = pdfDoc.getFields();
            SPField field = fields2.createFormField(SPFields.FieldType.SIGNATURE);
            // Field names are Signature plus one more than the current signature count, so
            // Signature3 when two signatures already exist.
            String signName = "Signature";
            long suffix = fields2.getSignatureCount() + 1L;
            signName += suffix;
            field.setName(signName);
            field.setISP(ism4);
            // 获取指定页
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            // addField returns the page's widget annotation for the field; title, rect, blend mode
            // and the SIG image appearance are set on that widget, not on the field.
            SPAnnotation annotation = page.addField(field);
            annotation.setTitle(getUserName());
            annotation.setRect(rect);
            annotation.setBlendMode("Multiply");
            annotation.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, imagePath);


            // createSignature may return null, in which case the field and its widget stay in the
            // document without a signature value.
            SPSignature signature = field.createSignature();
            if (signature != null) {
                if (!TextUtils.isEmpty(location)) {
                    signature.setLocation(location);
                }
                signature.setName(SignatureUtil.getInstance().getSubjectName());
                // The signature is named after the signer's subject from SignatureUtil and
                // signSavePKCS7 is called with two empty strings.
                signature.signSavePKCS7("", "");
            }

            // Both the document page cache and the view are refreshed so the new appearance shows
            // at once.
            pdfDoc.refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        } else {
            ToastUtils.showToast(mContext, SPStringConstant.SIGNATURE_ERROR);
        }

    }

    /**
     * 导入图片注释
     * 用于设置印章，将指定的图片文件设置为注释的外观
     *
     * @param pageIndex 页索引
     * @param left      外接矩形最小的坐标值x
     * @param top       外接矩形最小的坐标值y
     * @param width     外接矩形的宽
     * @param height    外接矩形的高
     * @param imagePath 图片路径
     * @param name      印章持有人
     * @param curTime   印章创建时间
     * @param rotate    旋转角度
     * @param annotId   注释id
     * @param uniqueName 唯一标识，为空时使用默认唯一标识
     * @param annotInfo 注释的信息，为空时按默认生成
     * @param actualWidth 原始宽度
     * @param actualHeight 原始高度
     * @param pdfRotateDeg 页面旋转角度，若为-1则使用页面自身的旋转角度
     */
    private void importImageAnnotation(int pageIndex, float left, float top, float width, float height,
                                       String imagePath, String name, String curTime, int rotate,
                                       String annotId, String uniqueName, String annotInfo, float actualWidth, float actualHeight, int pdfRotateDeg) {
        Log.d(LOG_TAG, "importImageAnnot(): called");

        // -1 means no page, so nothing is inserted. Only PDF is handled; for OFD the method
        // returns without effect.
        if (pageIndex == -1) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            float[] rect = new float[4];
            long rotateDeg = pdfDoc.getPageRotate(pageIndex);
            // 如果有传递旋转角度，则使用传递的旋转角度
            Log.i(LOG_TAG, "====rotate:" + pdfRotateDeg);
            // A rotation from the imported data wins over the page's own, and -1 means use the
            // page's; the value is reduced modulo 360, so 450 behaves as 90.
            long rotateDeg2 = pdfRotateDeg != -1 ? pdfRotateDeg : rotateDeg;
            rotateDeg2 = rotateDeg2 % 360;
            // Each of 0, 90, 180 and 270 builds the same rect; any other rotation leaves rect all
            // zeros.
            if (rotateDeg2 == 270 || rotateDeg2 == 90) {
                rect[0] = left;
                rect[1] = top;
                rect[2] = left + width;
                rect[3] = top + height;
            } else if (rotateDeg2 == 180 || rotateDeg2 == 0) {
                rect[0] = left;
                rect[1] = top;
                rect[2] = left + width;
                rect[3] = top + height;
            }

            // The format is taken from the file header, defaulting to JPEG when the header is
            // neither JPEG nor PNG.
            SPAnnotation.Image_Type fmt = detectImageType(imagePath);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            // page.load() here is matched by page.free() after the annotation is complete.
            page.load();
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
            long pageRotate = page.getRotation();
            Log.d(LOG_TAG, "importImageAnnot(): setRect before:[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]");
            annot.setRotation(pageRotate);
            annot.setRect(rect);
            Log.d(LOG_TAG, "importImageAnnot(): setRect end:[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]");
            if (name != null) {
                annot.setTitle(name);
            }
            if (curTime != null) {
                Log.i(LOG_TAG, "====image annot create time:" + curTime);
                annot.setCreationDate(curTime);
            }
            // A null or empty annotInfo is replaced by the default Stamp JSON holding author and
            // image path.
            annot.setAnnotInfo(annotInfo == null || annotInfo.equals("") ?
                                       annotInfo2Json("Stamp", name, imagePath, null) :
                                       annotInfo);

            annot.setAnnotID(annotId);
            // An empty uniqueName falls back to the document-wide mUniqueName.
            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                annot.setUniqueName(mUniqueName);
            }
            if (isMultiplyBlendMode) {
                annot.setBlendMode("Multiply");
            }
            // The original image size is passed with width and height swapped when the effective
            // rotation is 90 or 270, so the size follows the rotated page's axes.
            if (rotateDeg2 == 90 || rotateDeg2 == 270) {
                annot.setImageAppearanceFromHandleV2(fmt, imagePath, actualHeight, actualWidth);
            } else {
                annot.setImageAppearanceFromHandleV2(fmt, imagePath, actualWidth, actualHeight);
            }

            // Rotation is set once more after the appearance, then updateAppearance builds the
            // appearance stream before the page is freed.
            annot.setRotation(pageRotate);
            annot.updateAppearance();

            page.free();

            pdfDoc.refreshPage(pageIndex, false);
        }
    }


    /**
     * 添加自由文本注释
     *
     * @param pageIndex
     * @param pdfX
     * @param pdfY
     * @param text
     */
    private void addFreeTextAnnotation(int pageIndex, float pdfX, float pdfY, String text,
                                       String name, String curTime, int fontSizePt, int color, boolean refresh) {


        // OFD only; ofdDoc must be open. The method returns silently when the page cannot add a
        // free-text annotation.
        KgOfdPage page = ofdDoc.getPages().getPage(pageIndex);
        page.load();
        KgOfdAnnotation annotation = page.addAnnotation(KgOfdAnnotSubType.KRC_ANNOT_TYPE_FREE_TEXT);
        if (annotation == null) {
            return;
        }


        // setModified(true) makes ofdDoc report the change before any attribute is written.
        ofdDoc.setModified(true);
        annotation.setTitle(name);
        annotation.setCreationDate(curTime);
        // Text is split on \n or \r\n; more than one line gets one TextObject sub-node per line.
        String[] textList = text.split("\\r?\\n");
        if (textList.length > 1) {
            float textSize = fontSizePt;

            // lineWidth converts points to pixels at 96 per inch and serves both as per-character
            // width and as line pitch: 12 pt gives 16. Three lines with the longest of 10
            // characters give width 160 and height 3*16 + 0.86*12 = 58.32.
            float lineWidth = textSize / 72 * 96f;
            float lineHeigt = 0.86f * textSize;
            float textHeight = lineWidth * textList.length;
            float textWidth = 0;
            for (int i = 0; i < textList.length; i++) {
                textWidth = Math.max(textWidth, lineWidth * textList[i].length());
            }
            float[] rect = new float[]{pdfX, pdfY, pdfX + textWidth,
                                       pdfY + textHeight + lineHeigt};

            annotation.setAnnotRect(rect);
            for (int i = 0; i < textList.length; i++) {
                long subNodeId = annotation.annotAppendSubNode("TextObject");
                annotation.setAnnotRectWithId(rect, subNodeId);
                annotation.setAnnotContentsWithId(textList[i], subNodeId);
                String fontName = "黑体";
                annotation.setAnnotFontWithId(fontName, subNodeId);
                annotation.setAnnotFontSizeWithId(textSize, subNodeId);
                annotation.setAnnotColorWithId(color, subNodeId);
                float startX = rect[0];
                float startY = rect[1] + lineWidth * i + 3;
                annotation.setAnnotTextCodePositionWithId(startX, startY, subNodeId);
            }

        } else {
            // A single line at 12 pt is 16 units per character wide and 0.86*12 + 16 = 26.32 units
            // high.
            float textSize = fontSizePt;
            float lineWidth = textSize / 72 * 96f;
            float lineHeigt = 0.86f * textSize;
            float[] rect = new float[4];
            rect[0] = pdfX;
            rect[1] = pdfY;
            rect[2] = rect[0] + lineWidth * text.length();
            rect[3] = rect[1] + (lineHeigt + lineWidth);
            Log.i(LOG_TAG, "====dosaveFreeText rect:[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]");
            annotation.setAnnotRect(rect);
            String fontName = "黑体";
            annotation.setAnnotFont(fontName);
            annotation.setAnnotContents(text);
            annotation.setAnnotFontSize(textSize);
            annotation.setAnnotFontColor(color);
        }

        // The page is freed after the attributes are set; the view is refreshed only when refresh
        // is true.
        page.free();
        if (refresh) {
            pdfView.refresh(pageIndex);
        }
    }


    /**
     * 生成目录树
     *
     * @param bookmark 书签对象
     * @param indent   缩进空格
     */
    private void collectBookmarks(SPBookmark bookmark, int indent) {
        // Depth-first pre-order: each node is added, then its child subtree with indent+1, then
        // its next sibling at the same indent; A with child A1, followed by B, gives A:0, A1:1,
        // B:0.
        if (null == bookmark) {
            return;
        }
        outlineLinks.add(new OutlineLink(bookmark.getTitle(), bookmark, indent));
        SPBookmark bk;
        bk = bookmark.getChild();
        if (bk != null) {
            collectBookmarks(bk, indent + 1);
        }


        bk = bookmark.getNext();
        collectBookmarks(bk, indent);
    }


    private void applyPenSettings(final PDFHandWriteView view) {
        // The pen's current width, colour and type are read and set back after the view gets
        // pdfView's handwriting bounds, so the same pen settings apply within the new bounds;
        // setCopyRight is given null and an empty key.
        view.setCopyRight(null, "");
        float penSize = view.getPenWidth();
        int penColor = view.getPenColor();
        int penType = view.getPenType();
        view.setHandwriteBounds(pdfView.getHandwriteBounds());
        view.setPenColor(penColor);
        view.setPenSize(penSize);
        view.setPenType(penType);
    }


    /**
     * 作为签名保存手写
     *
     * @param view
     * @param rect
     * @param pageno
     */
    private void saveHandwriteAsSignature(final PDFHandWriteView view, final SPRect rect, final int pageno) {
        // Export and insertion run in doInBackground behind a progress dialog; the page refresh
        // and the listener call happen in onPostExecute on the UI thread.
        new AsyncTask<Void, Void, Void>() {

            protected ProgressDialog pd;

            @Override
            protected Void doInBackground(Void... arg0) {
                // Only the strokes' bounding area (scale 1) is exported and saved as JPEG named by
                // the current time; saveBitmap2File recycles the bitmap.
                RectF saveRect = view.getAdjustiveCoordinatesRect(1f);
                Bitmap bmp = view.exportToBitmapArea(saveRect);
                long timestamp = System.currentTimeMillis();
                String filePath = FILEDIR_PATH + "/tempsignatures/";
                SPAnnotation.Image_Type format = SPAnnotation.Image_Type.JPEG;
                String filename = DateFormat.format("yyyyMMddkkmmss", timestamp).toString();
                boolean bSaved = saveBitmap2File(filePath + filename, bmp, Bitmap.CompressFormat.JPEG, true);
                // On a successful write the image is stretched over the field's rect in page units
                // (llx, lly, urx, ury); a failed write inserts nothing, but the listener still
                // fires afterwards.
                if (bSaved) {
                    float[] coords = {rect.llx, rect.lly, rect.urx, rect.ury};
                    String username = mUserName;
                    String sdate = DateFormat.format("yyyy-MM-dd HH:mm:ss", timestamp).toString();
                    insertImageAnnot(filePath + filename, format, coords, pageno, username, sdate, false, null, null, null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                pd.dismiss();
                pdfView.refresh(pageno);
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd = ProgressDialog.show(mContext, "", "正在保存...");
            }
        }.execute();
    }


    /**
     * 作为印章保存手写
     *
     * @param view
     * @param scaled
     */
    private void saveHandwriteAsStamp(final PDFHandWriteView view, final boolean scaled, final RectF rect) {

        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            int pageIndex;

            @Override
            protected Void doInBackground(Void... params) {
                // The target page is the one under the area's top-left view point.
                pageIndex = pdfView.pageIndexFromPoint(rect.left, rect.top);
                RectF saveRect = view.getAdjustiveCoordinatesRect(1f);
                SPRect boxRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);
                // pdfScale converts view pixels to page units as crop width over pdfView width; a
                // 595-wide page in a 1190-pixel view gives 0.5.
                float pdfScale = boxRect.width() / pdfView.getWidth();
                float saveRectWidth = rect.width() * pdfScale;
                float saveRectHeight = rect.height() * pdfScale;
                long docRotate = pdfDoc.getPageRotate(pageIndex) % 360;
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;
                float penCurWidth = saveRect.width() * pdfScale;
                float penCurHeight = saveRect.height() * pdfScale;
                float penOldWidth = saveRectWidth;
                float penOldHeight = saveRectHeight;

                // The strokes' size and the area's size are both converted by pdfScale, which
                // cancels, so overalScale is max(strokeW/areaW, strokeH/areaH): 300x100 strokes in
                // a 600x400 area give 0.5.
                float overalScale = Math.max(penCurWidth / penOldWidth, penCurHeight / penOldHeight);

                // getVertorInfo turns the strokes into vector data using view width, density,
                // zoom, page width, the strokes' left-bottom origin, overalScale and the page
                // rotation.
                String vertorData = view.getVertorInfo(pdfView.getWidth(), density,
                                                       pdfView.getZoom(), boxRect.width(), saveRect.left, saveRect.bottom,
                                                       0, 0, overalScale, (int) docRotate);
                // 转换坐标
                PointF startPoint = new PointF(rect.left, rect.bottom);
                PointF endPoint = new PointF(rect.right, rect.top);
                pdfView.coordinateViewToUser(pageIndex, startPoint);
                pdfView.coordinateViewToUser(pageIndex, endPoint);

                if (startPoint.x > endPoint.x) {
                    float tmpX = startPoint.x;
                    startPoint.x = endPoint.x;
                    endPoint.x = tmpX;
                }
                if (startPoint.y > endPoint.y) {
                    float tmpY = startPoint.y;
                    startPoint.y = endPoint.y;
                    endPoint.y = tmpY;
                }
                SPPage page = pdfDoc.getPages().getPage(pageIndex);
                if (page != null) {
                    // A stamp with vector appearance over that rectangle; the page cache is
                    // refreshed in the background and the view on the UI thread, where the pen
                    // view is also cleared.
                    SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    if (isMultiplyBlendMode) {
                        annot.setBlendMode("Multiply");
                    }
                    annot.setTitle(getUserName());
                    annot.setUniqueName(mUniqueName);
                    annot.setRect(new float[]{startPoint.x, startPoint.y, endPoint.x, endPoint.y});
                    annot.setVertorData(startPoint.x, startPoint.y, endPoint.x, endPoint.y, vertorData);
                    annot.setAnnotID(null);
                    annot.updateAppearance();
                    page.free();
                    pdfDoc.refreshPage(pageIndex, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                pdfView.refresh(pageIndex);
                view.doClearHandwriteInfo();
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "提示", "正在保存...");
            }
        }.execute();


    }

    /**
     * 生成目录树
     *
     * @param title 目录标题
     * @param level 缩进空格
     */
    private void collectCustomtags(KgOfdCustomtag title, int level) {
        // Same pre-order walk as collectBookmarks over OFD custom tags: node, child subtree one
        // level deeper, then next sibling.
        if (null == title) {
            return;
        }
        outlineLinks.add(new OutlineLink(title.getTitle(), title, level));
        KgOfdCustomtag child;
        Log.i(LOG_TAG, "====customtag getChild");
        child = title.getChild();
        if (child != null) {
            Log.i(LOG_TAG, "====customtag child enum");
            collectCustomtags(child, level + 1);
        }
        Log.i(LOG_TAG, "====customtag getNext");
        KgOfdCustomtag next = title.getNext();
        Log.i(LOG_TAG, "====customtag next enum");
        collectCustomtags(next, level);
    }

    /**
     * 生成目录树
     *
     * @param outline 书签对象
     * @param indent  缩进空格
     */
    private void collectOutlines(KgOfdOutline outline, int indent) {
        // Same pre-order walk as collectBookmarks over OFD outlines, using each node's outline
        // title.
        if (null == outline) {
            return;
        }
        outlineLinks.add(new OutlineLink(outline.getOutlineTitle(), outline, indent));
        KgOfdOutline child;
        child = outline.getChild();
        if (child != null) {
            collectOutlines(child, indent + 1);
        }

        KgOfdOutline next = outline.getNext();

        collectOutlines(next, indent);
    }

    /**
     * 插入电子签章
     *
     * @param filePath        印章图片路径
     * @param width
     * @param height
     * @param x               印章x坐标，point
     * @param y               印章y坐标，point
     * @param pIndex
     * @param signatureInfo
     */
    private void insertKGSeal(final String filePath, final float width, final float height, final float x, final float y, final int pIndex, final SignatureInfo signatureInfo, final OnInsertKGSealCompleteListener onInsertKGSealCompleteListener, final OnKGSealGetNewHashListener onKGSealGetNewHashListener) {
        // 启动异步任务
        new AsyncTask<Void, Void, Integer>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");

            }

            @Override
            protected Integer doInBackground(Void... params) {

                // A page index outside 0 to count-1 returns 3001, which onPostExecute reports to
                // the listener as a failure.
                if (!(pIndex >= 0 && pIndex <= pdfDoc.getPages().getCount() - 1))
                    return 3001;


                // oldHash is taken before the new annotation is added, so it reflects the document
                // without this seal.
                String oldHash = SignatureUtil.getInstance().getKGHash(pdfDoc);
                Log.i(LOG_TAG, "====oldHash:" + oldHash);

                //印章位置信息
                float[] annotFRect = new float[4];
                annotFRect[0] = x;
                annotFRect[1] = y;
                annotFRect[2] = x + width;
                annotFRect[3] = y + height;

                // subVersion starts at 2 and is replaced by the listener's JSON value when a
                // result comes back; optInt gives 0 when the key is missing.
                int subVersion = 2;
                int kgSealPicStorageType = 1;

                // The unique name is the image file's name, so /x/seal.jpg gives seal.jpg.
                String uniqueName = new File(filePath).getName();
                long signDate = System.currentTimeMillis();
                int documentCount = countSealAnnotations(pdfDoc) + 1;
                // 印章基础信息，用于生成新文档hash
                String newHashLinked = buildSignParams(signatureInfo, oldHash, signDate, documentCount);

                // 生成印章信息
                SPPage spPage = pdfDoc.getPages().getPage(pIndex);
                SPAnnotation annotation = spPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
                annotation.setRotation(spPage.getRotation());
                annotation.setRect(annotFRect);
                annotation.setUniqueName(uniqueName);
                annotation.setTitle(mUserName);
                annotation.setBlendMode("Multiply");
                annotation.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, filePath);
                annotation.setKGSealTag();

                byte[] certDatas = null;
                byte[] signDatas = null;
                String newHash = null;

                // Without a hash listener no certificate or signature is obtained, and
                // insertNewKGSeal receives null certificate, signature and newHash.
                if (onKGSealGetNewHashListener != null) {

                    Log.i(LOG_TAG, "====doSaveKGSeal baseInfo:" + newHashLinked);
                    newHash = SignatureUtil.getInstance().getKGNewHash(oldHash, pdfDoc, annotation, newHashLinked.getBytes());
                    Log.i(LOG_TAG, "====doSaveKGSeal newHash:" + newHash);
                    // The listener returns JSON; certData and signData are used only when both are
                    // non-empty, the certificate wrapped in PEM BEGIN/END lines and both encoded
                    // UTF-16LE. Unparsable JSON leaves both null.
                    String result = onKGSealGetNewHashListener.onGetNewHash(newHash, oldHash);
                    if (result != null) {
                        try {
                            JSONObject resultJson = new JSONObject(result);
                            String certData = resultJson.optString("certData");
                            String signData = resultJson.optString("signData");
                            subVersion = resultJson.optInt("subVersion");
                            if (certData.length() != 0 && signData.length() != 0) {
                                String cert = "-----BEGIN CERTIFICATE-----\n" + certData
                                        + "\n-----END CERTIFICATE-----\n";
                                certDatas = cert.getBytes("UTF-16LE");
                                signDatas = signData.getBytes("UTF-16LE");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // kgSealPicStorageType stays 1 and the fourth argument is an empty string.
                annotation.insertNewKGSeal(newHashLinked, certDatas, signDatas, "", newHash, subVersion, kgSealPicStorageType);
                pdfDoc.refreshPage(pIndex, false);

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                boolean isSuccess = false;
                // Only code 0 redraws the page; the listener gets the success flag and the code
                // either way.
                if (result == 0) {
                    pdfView.refresh(pIndex);
                    isSuccess = true;
                }
                if (onInsertKGSealCompleteListener != null)
                    onInsertKGSealCompleteListener.onResult(isSuccess, result);
            }
        }.execute();
    }

    /**
     * 签名域添加数字签章
     *
     * @param filePath          印章图片路径
     * @param width
     * @param height
     * @param x
     * @param y
     * @param pageIndex
     * @param ispProperty
     * @param onInsertKGSealCompleteListener
     */
    private void insertSignature(final String filePath, final float width, final float height, final float x, final float y, final int pageIndex, final SignatureInfo ispProperty, final String signName, final OnInsertKGSealCompleteListener onInsertKGSealCompleteListener, final OnKGSealGetNewHashListener onKGSealGetNewHashListener) {
        // Dispatches on SignatureUtil's current sign type: DIGITALLY creates a signature field and
        // KGSEAL a seal annotation, both for PDF only with a toast for OFD; any other type does
        // nothing.
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        if (signType == SignatureUtil.SignType.DIGITALLY) {
            if (mDocType == SPView.DocType.PDF) {
                // signName is passed in the location position of addSignatureField, and the ISP
                // property is built from the document and signature info.
                this.addSignatureField(x, y, width, height, pageIndex, filePath, signName, ISPUtils.getISPProperty(mContext, pdfDoc, ispProperty));
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
            }
        } else if (signType == SignatureUtil.SignType.KGSEAL) {
            if (mDocType == SPView.DocType.PDF) {
                this.insertKGSeal(filePath, width, height, x, y, pageIndex, ispProperty, onInsertKGSealCompleteListener, onKGSealGetNewHashListener);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
            }
        }
    }


    /**
     * 插入图片注释（弹窗）
     *
     * @param imgPath    图片路径
     * @param imageType  图片类型 PNG , JPEG
     * @param annotRect  在页面中的坐标
     * @param pageIndex  所在页面的索引
     * @param title      注释标题
     * @param annotInfo  注释信息，为空时按图片生成
     */
    private void insertImageAnnot(String imgPath, SPAnnotation.Image_Type imageType, float[] annotRect, int pageIndex, String title, final String imgCreateDate, boolean isRefresh, final String annotId, String uniqueName, final String annotInfo) {

        Log.d(LOG_TAG, "insertImgAnnot(): called");

        // Returns at once when read-only. PDF adds a stamp with the image as appearance; OFD reads
        // the whole file and inserts it through ofdDoc.insertImage, where imageType, annotId,
        // uniqueName and annotInfo are not used.
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            long rotation;
            SPPage spPage = pdfDoc.getPages().getPage(pageIndex);
            // load and free bracket the page edits.
            spPage.load();
            SPAnnotation annot = spPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
            rotation = spPage.getRotation();
            annot.setRotation(rotation);
            annot.setRect(annotRect);
            if (title != null) {
                annot.setTitle(title);
            }
            if (imgCreateDate != null) {
                annot.setCreationDate(imgCreateDate);
            }

            //setAnnotInfo
            if (annotInfo != null && !annotInfo.equals("")) {
                annot.setAnnotInfo(annotInfo);
            } else {
                annot.setAnnotInfo(annotInfo2Json("Stamp", title, imgPath, null));
            }

            // annotId may be null and is set as given.
            annot.setAnnotID(annotId);

            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                annot.setUniqueName(mUniqueName);
            }

            if (isMultiplyBlendMode) {
                annot.setBlendMode("Multiply");
            }

            // The appearance is set before the rotation is applied again, then updateAppearance
            // builds the stream before the page is freed.
            annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, imageType, imgPath);
            annot.setRotation(rotation);
            annot.updateAppearance();
            spPage.free();
            pdfDoc.refreshPage(pageIndex, false);
        } else if (mDocType == SPView.DocType.OFD) {
            KgOfdPage page = ofdDoc.getPages().getPage(pageIndex);
            page.load();

            long ret = 0;
            byte[] data = readFileBytes(new File(imgPath));
            // OFD coordinates are truncated to int: {10.7, 20.9, 110.2, 70.5} gives x 10, y 20,
            // width (int) 99.5 = 99 and height (int) 49.6 = 49.
            int width = (int) (annotRect[2] - annotRect[0]);
            int height = (int) (annotRect[3] - annotRect[1]);
            int x = (int) (annotRect[0]);
            int y = (int) (annotRect[1]);
            Log.i(LOG_TAG, "====insertImg data:" + data.length);
            ret = ofdDoc.insertImage(page.getPageHandle(), data, x, y, width, height, title);
            Log.i(LOG_TAG, "====insertImg ret:" + ret);
            // The handle returned by insertImage is wrapped in a KgOfdAnnotation only to set its
            // creation date.
            KgOfdAnnotation annotation = new KgOfdAnnotation(ret, page);
            Log.i(LOG_TAG, "====insertImg createTime:" + imgCreateDate);
            annotation.setCreationDate(imgCreateDate);
        }
        // 刷新当前画布
        if (isRefresh) {
            pdfView.refresh(pageIndex);
        }
    }

    private void writeStringToFile(String str, String path) {
        // Writes the string as UTF-8, replacing any existing file; errors are printed and not
        // rethrown.
        try {
            FileOutputStream fos = new FileOutputStream(path);
            byte[] b = str.getBytes("UTF-8");
            fos.write(b);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyLocateResult(boolean isOK, RectF rect) {
        // The page is taken from the rectangle's bottom-left corner, falling back to its top-left
        // when that point is off every page.
        int pageIndex = pageIndexFromPoint(rect.left, rect.bottom);
        if (pageIndex == -1) {
            pageIndex = pageIndexFromPoint(rect.left, rect.top);
        }

        SPRect spRect;
        // pdfPageW is the page width as displayed: for PDF pages rotated 90 or 270 the crop box
        // height is used, since the page is shown on its side; for OFD the third page-bounds
        // value.
        float pdfPageW = getWidth();
        long rotation = 0;
        if (mDocType == SPView.DocType.PDF) {
            SPPage spPage = pdfDoc.getPages().getPage(pageIndex);
            spRect = spPage.getBounds(SPBoxEnum.CROP);
            rotation = pdfDoc.getPageRotate(pageIndex) % 360;
            if (rotation == 90 || rotation == 270) {
                pdfPageW = spRect.height();
            } else {
                pdfPageW = spRect.width();
            }
        } else if (mDocType == SPView.DocType.OFD) {
            float[] pageRect = ofdDoc.getPageBounds(pageIndex);
            pdfPageW = pageRect[2];
        }
        int viewW = getWidth();
        // scale is page units per view pixel; dividing by zoom gives the frame's size in page
        // units: a 595-wide page, a 1190-pixel view and zoom 2 turn a 200-pixel frame into
        // 200*0.5/2 = 50 units.
        float scale = pdfPageW * 1f / viewW;

        //获取跟PDF缩放方向一致的坐标点
        float tempW = rect.width() * scale / pdfView.getZoom();
        float tempH = rect.height() * scale / pdfView.getZoom();
        PointF point = new PointF();
        float x = 0,
                y = 0;

        // For PDF the corner mapped to user space depends on rotation: bottom-left at 0, top-right
        // at 180, top-left at 90, bottom-right at 270, with width and height swapped for 90 and
        // 270. OFD maps the top-left with coordinateViewToPage.
        if (mDocType == SPView.DocType.PDF) {
            if (rotation == 270 || rotation == 90) {
                if (rotation == 270) {
                    point.set(rect.right, rect.bottom);
                } else {
                    point.set(rect.left, rect.top);
                }
                // 页面旋转90/270度时宽高互换
                float swap = tempH;
                tempH = tempW;
                tempW = swap;
            } else if (rotation == 180) {
                point.set(rect.right, rect.top);
            } else {
                point.set(rect.left, rect.bottom);
            }
            Log.i(LOG_TAG, "====clickPopwindowBtn view point:" + point);
            coordinateViewToUser(pageIndex, point);
            Log.i(LOG_TAG, "====clickPopwindowBtn coordinateViewToUser point:" + point);
        } else if (mDocType == SPView.DocType.OFD) {
            point.set(rect.left, rect.top);
            pdfView.coordinateViewToPage(pageIndex, point);
        }
        // Without a listener the result is computed and dropped.
        OnClickLocateViewOkBtnListener listener = locateViewListener;
        if (listener != null) {
            x = point.x;
            y = point.y;

            if (isOK) {
                listener.clickOkBtn(pageIndex, x, y, tempW, tempH);
            } else {
                listener.clickCancelBtn(pageIndex, x, y, tempW, tempH);
            }
        }
    }

    /**
     * Saves the pen view's strokes as a vector stamp in the background (addStampAnnotation with
     * page -1 picks the page under the strokes), then on the UI thread refreshes that page when
     * isRefresh, clears and removes the overlay, resets currentPageIndex and notifies the
     * listener. A null backRectTemp makes the stamp cover the strokes' own area.
     */
    private void saveHandwriteInfo(final boolean isRefresh, final PDFHandWriteView handWriteViewTemp, final Rect backRectTemp, final int pageIndexTemp) {

        // 启动异步任务
        new AsyncTask<Void, Void, Integer>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Integer doInBackground(Void... params) {
                addStampAnnotation(false, handWriteViewTemp, backRectTemp, pageIndexTemp);
                return 1;
            }

            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 1");
                if (isRefresh) {
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 2");
                    // currentPageIndex was set in the background by addStampAnnotation, so it
                    // names the page just written.
                    pdfView.refresh(currentPageIndex);
                }
                // The overlay is cleared only while this.handwriteView is still set;
                // handWriteViewTemp is the pen view whose strokes are cleared.
                if (handwriteView != null) {
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 3");
                    handWriteViewTemp.doClearHandwriteInfo();
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 4");
                    // 移除画布
                    rootLayout.removeView(handwriteView);
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 5");
                    handwriteView = null;
                }
                currentPageIndex = -1;
                Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 6");
                if (mOnHandwritingSavedListener != null) {
                    Log.i(LOG_TAG, "====dosavehandwriteInfo onPostExecute 7");
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();
    }

    /**
     * 关闭签章、涂鸦画布<br>
     * 关闭前先保存画布上的内容并刷新相关页面
     */
    private void clearPennableLayout(boolean doClear, boolean withBitmap) {
        // Synchronous: takes every page's E-pen drawing as bitmaps and clears the layout, saves
        // them as full-page image annotations, removes the layout, refreshes the pages that
        // received images and resets lastSizeScale.
        SparseArray<Bitmap> bs = getPennableLayoutBitmap(true);
        SparseArray<String> filePaths = saveHandwriteBitmaps(bs);

        if (mPennableLayout != null) {
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }
        for (int i = 0; i < filePaths.size(); i++) {
            pdfView.refresh(filePaths.keyAt(i));
        }
        lastSizeScale = 0;
    }

    /**
     * Same lifecycle as saveHandwriteInfo, but the strokes are saved as an image annotation
     * through insertHandwriteImage.
     */
    private void saveHandwriteAsync(final boolean isRefresh, boolean isCover,
                                    final PDFHandWriteView handWriteViewTemp, final Rect backRectTemp,
                                    final int pageIndexTemp) {

        // 启动异步任务
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                insertHandwriteImage(false, handWriteViewTemp, backRectTemp, pageIndexTemp);
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                if (isRefresh) {
                    pdfView.refresh(currentPageIndex);
                }
                if (handwriteView != null) {
                    handWriteViewTemp.doClearHandwriteInfo();
                    // 移除画布
                    rootLayout.removeView(handwriteView);
                    handwriteView = null;
                }
                currentPageIndex = -1;
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();
    }

    /**
     * Reads the whole file in 4 KB chunks; returns null for a null file or on IOException.
     */
    private byte[] readFileBytes(File file) {
        if (file == null)
            return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = fis.read(buffer)) != -1)
                baos.write(buffer, 0, len);
            fis.close();
            baos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 计算弹窗显示位置
     *
     * @param rect  注释的范围
     * @param view  弹窗视图
     * @return 弹窗左上角坐标
     */
    private int[] computeMenuPosition(RectF rect, View view) {
        // Puts the menu below the rectangle, or above it with a 13 dp gap when the space from the
        // rectangle's bottom to the view's bottom is smaller than the menu: view 1000 high, rect
        // 800 to 900 and menu 150 leave 100 < 150, so y = 800 - 150 - 13 dp. x is always
        // rect.left.
        int[] position = new int[2];
        int h = (int) (rect.bottom - rect.top);

        boolean isReverse = false;
        int pageh = getHeight();
        // measure(0, 0) gives the content's natural height.
        view.measure(0, 0);
        int menuHeight = view.getMeasuredHeight();
        if (pageh - rect.top - h < menuHeight) {
            isReverse = true;
        }
        if (isReverse) {
            int dpoffset = SPLayoutUtil.dip2px(mContext, 13);
            position[0] = (int) rect.left;
            //由于上面的y坐标是根据顶部来计算的，这里要减去高度
            position[1] = (int) rect.top - menuHeight - dpoffset;
        } else {
            position[0] = (int) rect.left;
            position[1] = (int) rect.top + h;
        }
        return position;
    }

    private int bindPdfViewListeners() {
        // Takes the E-pen drawing as per-page bitmaps on the calling thread, clearing the layout,
        // then saves them as page-sized images in a background task, closes the E-pen view and
        // refreshes the pages that received images. Returns the number of pages with strokes, or 0
        // so no task runs. mPennableLayout must be non-null; doSaveEBHandwriteInfo checks it.
        SparseArray<Bitmap> bs = getPennableLayoutBitmap(true);

        final AsyncTask<SparseArray<Bitmap>, Integer, SparseArray<String>> task = new AsyncTask<SparseArray<Bitmap>, Integer, SparseArray<String>>() {

            private ProgressDialog progressDialog;

            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                super.onPreExecute();
            }

            protected SparseArray<String> doInBackground(SparseArray<Bitmap>... params) {
                SparseArray<String> filePaths = saveHandwriteBitmaps(params[0]);
                // lastSizeScale 0 makes the next getPennableLayoutBitmap use the minimum scale of
                // 1.
                lastSizeScale = 0;
                return filePaths;
            }

            protected void onPostExecute(SparseArray<String> filePaths) {
                super.onPostExecute(filePaths);
                progressDialog.dismiss();
                doCloseEBHandwriteView();
                for (int i = 0; i < filePaths.size(); i++) {
                    pdfView.refresh(filePaths.keyAt(i));
                }
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };

        if (bs != null && bs.size() != 0) {
            task.execute(bs);

            return bs.size();
        }
        return 0;
    }

    /**
     * 电磁笔连续插入/连续签名模式下保存笔迹：电磁笔画板（mPennableLayout）上的笔迹按页存为矢量图章（PDF），
     * 在后台任务中执行。返回 1 表示已开始保存，0 表示没有笔迹。
     * @param clearAfterSave 保存后清空电磁笔画板
     * @param saveRelativeVector 是否保存相对矢量
     */
    private int doSaveVectorEBHandwriteInfoTask(final boolean clearAfterSave, final boolean saveRelativeVector) {
        if (mPennableLayout == null || !mPennableLayout.isDataModified()) {
            return 0;
        }
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                super.onPreExecute();
            }

            protected Void doInBackground(Void... params) {
                saveEBVectors(saveRelativeVector);
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                // mPennableLayout is checked again because doCloseEBHandwriteView can set it to
                // null while the task runs.
                if (clearAfterSave && mPennableLayout != null) {
                    mPennableLayout.clear();
                }
                refreshDocument();
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        }.execute();
        return 1;
    }

    /**
     * 同 doSaveVectorEBHandwriteInfoTask，同步执行
     */
    private void doSaveVectorEB(boolean clearAfterSave, boolean saveRelativeVector) {
        if (mPennableLayout == null || !mPennableLayout.isDataModified()) {
            return;
        }
        // Runs on the calling thread; the view refresh and listener call follow immediately.
        saveEBVectors(saveRelativeVector);
        if (clearAfterSave) {
            mPennableLayout.clear();
        }
        refreshDocument();
        if (mOnHandwritingSavedListener != null) {
            mOnHandwritingSavedListener.onHandwritingSaved(null);
        }
    }

    /**
     * The E-pen strokes of each page (as getPennableLayoutBitmap takes them) as one vector stamp
     * there, in page units: relative to the stamp's lower-left corner, or in page coordinates
     * moved onto it by a cm when relative is false.
     */
    private void saveEBVectors(boolean relative) {
        // toView maps the layout's stroke coordinates to view pixels, the same space as pdfView's
        // page bounds after the scroll offset below.
        Matrix toView = new Matrix();
        mPennableLayout.getTransform().getViewTransform(toView);
        for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
            // Page bounds are shifted by the scroll offset to on-screen positions; unit is page
            // units per view pixel, so a 595-wide page shown 1190 pixels wide gives 0.5.
            RectF bounds = new RectF(pdfView.getPageViewBounds(i));
            bounds.offset(-pdfView.getScrollX(), -pdfView.getScrollY());
            float unit = pdfDoc.getPageBounds(i, SPBoxEnum.CROP).width() / bounds.width();
            RectF box = null;
            List<float[]> lines = new ArrayList<>();
            // Every stroke intersecting the page's bounds is taken, so a stroke crossing two pages
            // is written to both.
            for (PennableLayout.Stroke stroke : mPennableLayout.select(bounds, PennableLayout.SelectMode.INTERSECT)) {
                // {width, colour, x0, y0, x1, y1, ...}: the stroke's points in page units
                float[] p = stroke.getPath().approximate(0.5f);
                float[] line = new float[2 + p.length / 3 * 2];
                // Stroke width is mapped through toView.mapRadius and then converted to page
                // units.
                line[0] = toView.mapRadius(stroke.getWidth()) * unit;
                line[1] = stroke.getColor();
                for (int j = 0; j < p.length / 3; j++) {
                    float[] xy = {p[j * 3 + 1], p[j * 3 + 2]};
                    toView.mapPoints(xy);
                    PointF user = new PointF(xy[0], xy[1]);
                    pdfView.coordinateViewToUser(i, user);
                    line[2 + j * 2] = user.x;
                    line[3 + j * 2] = user.y;
                    // The box grows by the line width on each side of every point, so the stroke
                    // thickness stays inside the stamp.
                    RectF dot = new RectF(user.x - line[0], user.y - line[0], user.x + line[0], user.y + line[0]);
                    if (box == null) {
                        box = dot;
                    } else {
                        box.union(dot);
                    }
                }
                lines.add(line);
            }
            // Pages without any stroke point get no stamp.
            if (box == null) {
                continue;
            }
            // With the box at (100, 200), a point (110, 230) is written as 10.000 30.000 when
            // relative; otherwise it stays 110.000 230.000 behind a 1 0 0 1 -100.000 -200.000 cm.
            float dx = relative ? box.left : 0;
            float dy = relative ? box.top : 0;
            // q and Q wrap the stream; 1 J and 1 j set round line caps and joins.
            StringBuilder data = new StringBuilder("q 1 J 1 j\n");
            if (!relative) {
                // Locale.US keeps the decimal point a dot whatever the device locale, as PDF
                // content needs.
                data.append(String.format(Locale.US, "1 0 0 1 %.3f %.3f cm\n", -box.left, -box.top));
            }
            for (float[] line : lines) {
                int c = (int) line[1];
                // Colour channels are written as 0 to 1 fractions with RG, so red 255 gives 1.000;
                // the alpha channel is dropped.
                data.append(String.format(Locale.US, "%.3f %.3f %.3f RG %.3f w\n", Color.red(c) / 255f,
                        Color.green(c) / 255f, Color.blue(c) / 255f, line[0]));
                for (int j = 2; j + 1 < line.length; j += 2) {
                    // The first point is a moveto (m) and the rest lineto (l); S strokes each
                    // path.
                    data.append(String.format(Locale.US, "%.3f %.3f %s\n", line[j] - dx, line[j + 1] - dy, j == 2 ? "m" : "l"));
                }
                data.append("S\n");
            }
            data.append("Q");
            // The stamp rect starts at the box's minimum x and y in user space with the box's
            // width and height; no creation time is set and bReplaceExist is 0.
            insertVectorAnnotation(i, box.left, box.top, box.width(), box.height(), data.toString(), getUserName(),
                    null, 0, null, mUniqueName, annotInfo2Json("Stamp", mUserName, "", null));
        }
    }

    private SPAnnotation.Image_Type detectImageType(String filePath) {
        // A header starting ffd8ff gives JPEG and one starting 89504e47 gives PNG; anything else,
        // including a file that cannot be read, stays JPEG.
        String headStr = readFileHeader(filePath);
        SPAnnotation.Image_Type type = SPAnnotation.Image_Type.JPEG;
        if (headStr.startsWith("FFD8FF") || headStr.startsWith("ffd8ff")) {
            type = SPAnnotation.Image_Type.JPEG;
        } else if (headStr.startsWith("89504E47") || headStr.startsWith("89504e47")) {
            type = SPAnnotation.Image_Type.PNG;
        }
        return type;
    }

	private void addVectorStamp(final PDFHandWriteView handwrite, final SPRect area, final int pageIndex) {
		// Writes the strokes as a vector stamp filling a form field's rect on pageIndex, in the
		// background behind a progress dialog.
		new AsyncTask<Void, Integer, Void>() {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
			};

			@Override
			protected Void doInBackground(Void... params) {
				// 生成矢量数据

				float width = area.width();
				float height = area.height();

				RectF writeRectF = handwrite.getAdjustiveCoordinatesRect(1);

				SPRect pageRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);
				DisplayMetrics dm = new DisplayMetrics();
				dm = getResources().getDisplayMetrics();
				float noiseRadius = dm.density;

				// Each factor compares the stroke size in page units (view size * page size /
				// pdfView size) with the field size, and the larger goes to getVertorInfo: strokes
				// 400 pixels wide on a 595 page in a 1190 view are 200 units, so a 100-unit field
				// gives factor1 = 2.
				float factor1 = ((writeRectF.width() * pageRect.width()) / pdfView.getWidth()) / width;
				float factor2 = ((writeRectF.height() * pageRect.height()) / pdfView.getHeight()) / height;

				long r2 = pdfDoc.getPageRotate(pageIndex) % 360;

				String arg = handwrite.getVertorInfo(pdfView.getWidth(), noiseRadius, pdfView.getZoom(), pageRect.width(),
						writeRectF.left, writeRectF.bottom, 0, 0, Math.max(factor1, factor2), (int) r2);
				// 写入矢量数据
				
				SPPage page = pdfDoc.getPages().getPage(pageIndex);
				if (page != null) {
					SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
					if (isMultiplyBlendMode)
						annot.setBlendMode("Multiply");	
					
					annot.setTitle(getUserName());
					float[] vals = new float[4];
					vals[0] = area.llx;
					vals[1] = area.lly;
					vals[2] = area.urx;
					vals[3] = area.ury;
					annot.setRect(vals);
					
					// The annotation rect is the field's rect and the vector data is placed over
					// the same corners.
					annot.setVertorData(area.llx, area.lly, area.urx, area.ury, arg);
					annot.setAnnotID(null);
					annot.updateAppearance();
					page.free();
					pdfDoc.refreshPage(pageIndex, false);
				}
				
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				progressDialog.dismiss();
				pdfView.refresh(pageIndex);

				if (mOnHandwritingSavedListener != null) {
					mOnHandwritingSavedListener.onHandwritingSaved(null);
				}
			};
		}.execute();
	}
	
	/**
	 * Saves strokes from the area selection as an image annotation. PDF writes JPEG stretched over
	 * the whole area in user space; OFD writes PNG with a .png name, scaled down to fit the area
	 * with its aspect ratio kept, never scaled up, and centred.
	 */
	private void saveHandwriteAsImage(final PDFHandWriteView handwrite, final boolean isSignature, final RectF area) {
		new AsyncTask<Void, Integer, Void>() {
			ProgressDialog progressDialog;
			int pageIndex;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
			};

			@Override
			protected Void doInBackground(Void... params) {
				long currentTime = System.currentTimeMillis();
				
				String dir = FILEDIR_PATH + "/tempsignatures/";
				
				Bitmap bitmap = null;
				Bitmap.CompressFormat imgFormat = Bitmap.CompressFormat.JPEG;
				String fileName = "";
				
				// The page is the one under the area's top-left view point; it is stored in the
				// task field for onPostExecute.
				pageIndex = pdfView.pageIndexFromPoint(area.left, area.top);
				
				RectF writeRectF = handwrite.getAdjustiveCoordinatesRect(1);
				bitmap = handwrite.exportToBitmapArea(writeRectF);
				
				if (mDocType == SPView.DocType.PDF) {
					fileName = DateFormat.format("yyyyMMddkkmmss", currentTime).toString();
					imgFormat = Bitmap.CompressFormat.JPEG;
				} else if (mDocType == SPView.DocType.OFD) {
					fileName = DateFormat.format("yyyyMMddkkmmss", currentTime).toString() + ".png";
					imgFormat = Bitmap.CompressFormat.PNG;
				}
				
				if (saveBitmap2File(dir + fileName, bitmap, imgFormat, true)) {
					if (mDocType == SPView.DocType.PDF) {
						// 笔迹矩形
						Log.i(LOG_TAG, "====writeRectF:" + "(" + writeRectF.left + ", " + writeRectF.top + ", " + writeRectF.right + ", " + writeRectF.bottom + ")");
						// 屏幕区域矩形
						Log.i(LOG_TAG, "====areaRectF:" + "(" + area.left + ", " + area.top + ", " + area.right + ", " + area.bottom + ")");

						// The area's bottom-left and top-right corners are mapped to user space
						// and sorted so the rect runs from minimum to maximum x and y.
						PointF p1 = new PointF(area.left, area.bottom);
						PointF p2 = new PointF(area.right, area.top);
						
						pdfView.coordinateViewToUser(pageIndex, p1);
						pdfView.coordinateViewToUser(pageIndex, p2);

						if (p1.x > p2.x) {
							float junk = p1.x;
							p1.x = p2.x;
							p2.x = junk;
						}

						if (p1.y > p2.y) {
							float junk = p1.y;
							p1.y = p2.y;
							p2.y = junk;
						}
						
						float[] writeToPDFRectF = new float[4];
						writeToPDFRectF[0] = p1.x;
						writeToPDFRectF[1] = p1.y;
						writeToPDFRectF[2] = p2.x;
						writeToPDFRectF[3] = p2.y;
						
						insertImageAnnot(dir + fileName, SPAnnotation.Image_Type.JPEG, writeToPDFRectF, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", currentTime).toString(), false, null, mUniqueName, null);
					} else if (mDocType == SPView.DocType.OFD) {
						// 笔迹矩形
						Log.i(LOG_TAG, "====writeRectF:" + "(" + writeRectF.left + ", " + writeRectF.top + ", "+ writeRectF.right + ", " + writeRectF.bottom + ")");
						// 屏幕区域矩形
						Log.i(LOG_TAG, "====areaRectF:" + "(" + area.left + ", " + area.top + ", "+ area.right + ", " + area.bottom + ")");
						
						// 插入位置（以固定大小插入签章）
						PointF p1 = new PointF();
						PointF p2 = new PointF();
						
						// Area 400x300 and strokes 800x300 give factors 0.5 and 1, so factor 0.5
						// and a 400x150 image placed flush left and 75 pixels below the area's
						// top.
						float factor1 = area.width() / writeRectF.width();
						float factor2 = area.height() / writeRectF.height();
						float min = Math.min(factor1, factor2);
						float factor = Math.min(min, 1);
						float w = factor * writeRectF.width();
						float h = factor * writeRectF.height();
						
						p1.x = Math.max((area.width() - w) / 2, 0) + area.left;
						p1.y = Math.max((area.height() - h) / 2, 0) + area.top;
						p2.x = p1.x + w;
						p2.y = p1.y + h;
						
						// Corners are mapped with coordinateViewToPage and used without sorting,
						// unlike the PDF branch.
						pdfView.coordinateViewToPage(pageIndex, p1);
						pdfView.coordinateViewToPage(pageIndex, p2);
						
						float[] writeToOFDRectF = new float[4];
						writeToOFDRectF[0] = p1.x;
						writeToOFDRectF[1] = p1.y;
						writeToOFDRectF[2] = p2.x;
						writeToOFDRectF[3] = p2.y;
						insertImageAnnot(dir + fileName, SPAnnotation.Image_Type.PNG, writeToOFDRectF, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", currentTime).toString(), false, null, mUniqueName, null);
					}
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				
				// pageIndex was set in doInBackground, so the page just written is redrawn and the
				// pen view cleared.
				pdfView.refresh(pageIndex);
				 
				handwrite.doClearHandwriteInfo();
				
				if (mOnHandwritingSavedListener != null) {
					mOnHandwritingSavedListener.onHandwritingSaved(null);
				}
			};
		}.execute();
	}
	
	/**
	 * Synchronous vector-stamp save from a pen view: page -1 takes the page under the strokes'
	 * top-left, and currentPageIndex is set to it. A non-null rect is the target area in view
	 * pixels and the strokes are scaled to fit it; otherwise the stamp covers the strokes' own
	 * area. Only isVector true redraws the page.
	 */
	private void addStampAnnotation(boolean isVector, PDFHandWriteView handwrite, Rect rect, int pageIndex) {
		RectF handwriteArea = handwrite.getAdjustiveCoordinatesRect(1);
		if (pageIndex == -1) {
			pageIndex = pdfView.pageIndexFromPoint(handwriteArea.left, handwriteArea.top);
		} 
		currentPageIndex = pageIndex;
		
		long r = pdfDoc.getPageRotate(pageIndex);
		Log.i(LOG_TAG, "====first rotate:" + r);
		r = r % 360;
		Log.i(LOG_TAG, "====second rotate:" + r);

		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		float density = dm.density;
		
		SPRect pageRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);
		
		Log.i(LOG_TAG, "====pageRect w&h:" + "(" + pageRect.width() + ", " + pageRect.height() + ")");
		float zoomFactor = 1.0f;
		// zoomFactor starts at 1, becomes crop width over height on 90 or 270 pages, and is
		// replaced by max(stroke/rect) ratios when a target rect is given: 600x300 strokes into a
		// 300x300 rect give 2.
		if (r == 90 || r == 270) {
			Log.i(LOG_TAG, "====zoomFactor");
			zoomFactor = pageRect.width() / pageRect.height();
		}
		
		if (rect != null) {
			zoomFactor = Math.max(handwriteArea.width() / rect.width(), handwriteArea.height() / rect.height());
		}
		
		PointF p1 = null;
		PointF p2 = null;
		if (rect != null) {
			p1 = new PointF(rect.left, rect.bottom);
			p2 = new PointF(rect.right, rect.top);
		} else {
			p1 = new PointF(handwriteArea.left, handwriteArea.bottom);
			p2 = new PointF(handwriteArea.right, handwriteArea.top);
		}
		
		// Both corners are mapped to user space and sorted so p1 holds the minimum x and y.
		pdfView.coordinateViewToUser(pageIndex, p1);
		pdfView.coordinateViewToUser(pageIndex, p2);

		if (p1.x > p2.x) {
			float junk = p1.x;
			p1.x = p2.x;
			p2.x = junk;
		}

		if (p1.y > p2.y) {
			float junk = p1.y;
			p1.y = p2.y;
			p2.y = junk;
		}
		
		// 90 and 270 are exchanged before getVertorInfo, so a page rotated 90 is passed as 270 and
		// the reverse.
		if (r == 90) {
			r = 270;
		} else if (r == 270) {
			r = 90;
		}

		// 根据笔迹和插入位置生成矢量数据
		String arg = handwrite.getVertorInfo((int) pdfView.getPageView1fBounds(currentPageIndex).width(), 
				density, pdfView.getZoom(), pageRect.width(), 
				handwriteArea.left, handwriteArea.bottom, handwriteArea.right, handwriteArea.top, zoomFactor, (int) r);
		
		SPPage page = pdfDoc.getPages().getPage(pageIndex);
		if (page != null){
			SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
			if (isMultiplyBlendMode)
				annot.setBlendMode("Multiply");	
			String userName = getUserName();
			annot.setTitle(userName);
			// The default Stamp info has an empty file name, since the stamp has no image file.
			annot.setAnnotInfo(annotInfo2Json("Stamp", userName, "", null));
			annot.setUniqueName(mUniqueName);
			
			annot.setRect(new float[]{p1.x, p1.y, p2.x, p2.y});
			annot.setVertorData(p1.x, p1.y, p2.x, p2.y, arg);
			annot.setAnnotID(null);
			annot.updateAppearance();
			page.free();
			pdfDoc.refreshPage(pageIndex, false);
			
			if (isVector) {
				pdfView.refresh(pageIndex);
			}
		}
	}

	
	/**
	 * 获取文件类型
	 */
	private String readFileHeader(String filePath) {
		// Reads up to the first 20 bytes into a zeroed 20-byte buffer and returns it as 40
		// lowercase hex characters, so a shorter file is padded with 00 pairs. Any exception
		// returns an empty string.
		String fileTypeStr = "";
		FileInputStream is = null;
		try {
			is = new FileInputStream(filePath);

			byte[] buffer = new byte[20];

			is.read(buffer, 0, 20);

			fileTypeStr = bytesToHex(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileTypeStr;
	}

	private void registerApp() {
		// DEBUG and requestCheckOfdType are static flags set before each construction;
		// requestCheckOfdType is true for every type other than PDF.
		AppRegister.DEBUG = true;
		AppRegister.requestCheckOfdType = mDocType != SPView.DocType.PDF;
		// AppRegister receives the license key, the path from setOfflineUrl and fixed strings; its
		// onPostExecute override only calls super.
		appRegister = new AppRegister(mContext, getCopyRight(), "1", "", "用户名:iAppPDF4.0", documentPath) {
			@Override
			protected void onPostExecute(SparseArray<String> result) {
				super.onPostExecute(result);
			};
		};

		// Closing the dialog casts mContext to Activity, so this view must be created with an
		// Activity context.
		appRegister.setDialogListener(new AppRegister.ProgressDialogListener() {

			@Override
			public void onExitDialog() {
				appRegister.closeDialog((Activity) mContext);

			}
		});
	}
	
	/**
	 * Synchronous image save from a pen view. With a target rect the exported bitmap is resized to
	 * the rect's pixel size on each axis separately, so the aspect ratio may change: 400x100 into
	 * 200x200 scales by 0.5 and 2.
	 */
	private void insertHandwriteImage(boolean isSignature, PDFHandWriteView handwrite, final Rect rect, int pageIndex) {
		RectF handwriteArea = handwrite.getAdjustiveCoordinatesRect(1);
		Bitmap bitmap = handwrite.exportToBitmapArea(handwriteArea);
		Bitmap bitmap2 = null;
		int rectWidth = 0;
		int rectHeight = 0;
		
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		if (rect != null) {
			rectWidth = rect.width();
			rectHeight = rect.height();
			float s1 = rectWidth / (float) bitmapWidth;
			float s2 = rectHeight / (float) bitmapHeight;
			
			Matrix matrix = new Matrix();
			matrix.postScale(s1, s2);
			
			bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			
			// The original is recycled only when a resized copy was made; saveBitmap2File recycles
			// the bitmap it writes.
			bitmap.recycle();
		}
		
		long currentTime = System.currentTimeMillis();
		
		String dir = FILEDIR_PATH + "/tempsignatures/";
		SPAnnotation.Image_Type imgType = SPAnnotation.Image_Type.JPEG;
		Bitmap.CompressFormat imgFormat = Bitmap.CompressFormat.JPEG;
		String fileName = "";
		
		if (mDocType == SPView.DocType.PDF) {
			imgType = SPAnnotation.Image_Type.JPEG;
			imgFormat = Bitmap.CompressFormat.JPEG;
			fileName = DateFormat.format("yyyyMMddkkmmss", currentTime).toString();
		} else if (mDocType == SPView.DocType.OFD) {
			imgType = SPAnnotation.Image_Type.PNG;
			imgFormat = Bitmap.CompressFormat.PNG;
			fileName = DateFormat.format("yyyyMMddkkmmss", currentTime).toString();
		}
		
		String filePath = dir + fileName;
		if (bitmap2 != null) {
			saveBitmap2File(filePath, bitmap2, imgFormat, true);
		} else {
			saveBitmap2File(filePath, bitmap, imgFormat, true);
		}
		
		// Page -1 means the page under the strokes' top-left, falling back to the page under their
		// bottom-right.
		if (pageIndex == -1) {
			pageIndex = pdfView.pageIndexFromPoint(handwriteArea.left, handwriteArea.top);
			if (pageIndex == -1)
				pageIndex = pdfView.pageIndexFromPoint(handwriteArea.right, handwriteArea.bottom);
		} 
		currentPageIndex = pageIndex;
		
		if (mDocType == SPView.DocType.PDF) {
			PointF p1 = null;
			PointF p2 = null;
			// 笔迹在屏幕上矩形
			if (rect != null) {
				p1 = new PointF(rect.left, rect.bottom);
				p2 = new PointF(rect.right, rect.top);
			} else {
				p1 = new PointF(handwriteArea.left, handwriteArea.bottom);
				p2 = new PointF(handwriteArea.right, handwriteArea.top);
			}
			
			pdfView.coordinateViewToUser(pageIndex, p1);
			pdfView.coordinateViewToUser(pageIndex, p2);

			if (p1.x > p2.x) {
				float junk = p1.x;
				p1.x = p2.x;
				p2.x = junk;
			}
			if (p1.y > p2.y) {
				float junk = p1.y;
				p1.y = p2.y;
				p2.y = junk;
			}
			
			float[] writeToPDFRectF = new float[4];
			writeToPDFRectF[0] = p1.x;
			writeToPDFRectF[1] = p1.y;
			writeToPDFRectF[2] = p2.x;
			writeToPDFRectF[3] = p2.y;

			insertImageAnnot(filePath, imgType, writeToPDFRectF, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", currentTime).toString(), false, null, mUniqueName, null);
		} else if (mDocType == SPView.DocType.OFD) {
			// OFD maps the strokes' top-left and bottom-right with coordinateViewToPage and does
			// not use the target rect.
			PointF p1 = new PointF(handwriteArea.left, handwriteArea.top);
			PointF p2 = new PointF(handwriteArea.right, handwriteArea.bottom);
			
			Log.i(LOG_TAG, "====insertImg p1 before:" + p1);
			Log.i(LOG_TAG, "====insertImg p2 before:" + p2);
			pdfView.coordinateViewToPage(pageIndex, p1);
			pdfView.coordinateViewToPage(pageIndex, p2);
			Log.i(LOG_TAG, "====insertImg p1 after:" + p1);
			Log.i(LOG_TAG, "====insertImg p2 after:" + p2);
			float[] writeToOFDRectF = new float[4];
			writeToOFDRectF[0] = p1.x;
			writeToOFDRectF[1] = p1.y;
			writeToOFDRectF[2] = p2.x;
			writeToOFDRectF[3] = p2.y;
			Log.i(LOG_TAG, "====insertImg rect before:" + "(" + writeToOFDRectF[0] + ", " + writeToOFDRectF[1] + ", " + writeToOFDRectF[2] + ", " + writeToOFDRectF[3]);
			
			insertImageAnnot(filePath, imgType, writeToOFDRectF, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", currentTime).toString(), false, null, null, null);
		}
		
		// isSignature true redraws the page right away.
		if (isSignature) {
			pdfView.refresh(pageIndex);
		}
	}
	
	private String readFileAsString(String filePath) {
		// Reads the whole file and decodes it with the platform default charset; any exception
		// yields an empty string.
		Log.d("Morgan", filePath);
		String mString = "";
		try {
			FileInputStream m_InputStream = new FileInputStream(filePath);
			byte[] bytes = new byte[4096];
			Log.d("Morgan", "bytes");
			ByteArrayOutputStream m_ByteArrayOutputStream = new ByteArrayOutputStream();
			int len;
			while ((len = m_InputStream.read(bytes)) != -1) {
				m_ByteArrayOutputStream.write(bytes, 0, len);
			}
			Log.d("Morgan", "inputStream");
			m_InputStream.close();
			m_ByteArrayOutputStream.close();
			mString = new String(m_ByteArrayOutputStream.toByteArray());
			Log.d("Morgan", mString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mString;
	}
	
	private ArrayList<SPField> findFieldsByName(String name) {
		// Walks the field list from getRootField via getNext and collects fields whose name equals
		// name exactly; an empty list means none match. OFD returns null, so callers read size()
		// only on PDF.
		if (mDocType == SPView.DocType.PDF) {
			SPField field = pdfDoc.getFields().getRootField();
			
			ArrayList<SPField> list = new ArrayList<SPField>();
			SPField searchfield;
			
			while (field != null) {
				searchfield = field;
				if (searchfield.getName().equals(name)) {
					list.add(searchfield);
				}
				
				field = field.getNext();
			}
			
			return list;
		}
		
		return null;
	}
	
	private int openDocument2(String filePath) {
		// Opens a PDF from a path: the type, read-only state and registration are set before
		// opening, and only a zero result installs and shows the document. The open code is
		// returned.
		super.setDocType(SPView.DocType.PDF);

		if (TextUtils.isEmpty(licenseKey)) {
			isReadOnly = true;
		} else {
			isReadOnly = false;
			registerApp();
		}
		
		SPDocument doc = new SPDocument();
		int ret = (int) doc.open(filePath);
		if (ret == 0) {
			Log.i(LOG_TAG, "====pdf result: " + ret);
			super.setDocument(doc);
			
			super.showDocument();
		}
		return ret;
	}

    private int openOfdDocument(String documentPath) {
        // OFD counterpart of openDocument2, opened with ofdFontPath.
        super.setDocType(SPView.DocType.OFD);
        isReadOnly = TextUtils.isEmpty(licenseKey);
        if (!isReadOnly) registerApp();
        KgOfdDocument kgOfdDocument = new KgOfdDocument();
        int retval = (int) kgOfdDocument.open(documentPath, ofdFontPath);
        if (retval == 0) {
            super.setDocument(kgOfdDocument);
            super.showDocument();
        }
        return retval;
    }

    private ArrayList<SPField> getAllTextField() {
        // Collects text fields that are neither read-only nor invisible, in field-list order.
        SPField sPField = pdfDoc.getFields().getRootField();
        ArrayList<SPField> sPFields = new ArrayList<>();
        while (null != sPField) {
            if (sPField.getType() != SPFields.FieldType.TEXT.ordinal()) {
                sPField = sPField.getNext();
                continue;
            }
            if (sPField.isReadOnly()) {
                sPField = sPField.getNext();
                continue;
            }
            if (sPField.isInvisible()) {
                sPField = sPField.getNext();
                continue;
            }
            sPFields.add(sPField);
            sPField = sPField.getNext();
        }
        return sPFields;
    }

    public static int getPDFSignatureLength() {
        int len;
        Log.d(LOG_TAG, "====getPDFSignatureLength");
        // For PDFGM or PDFGB the reserved length is the seal data length plus 8192, so 3000 bytes
        // of seal data give 11192; other types use SignatureUtil.getLength. Seal data must be set
        // first, as doSaveGBSealForPDF and doSaveGMSealForPDF do.
        if (SignatureUtil.getInstance().getSignType() == SignatureUtil.SignType.PDFGM ||
                SignatureUtil.getInstance().getSignType() == SignatureUtil.SignType.PDFGB) {
            byte[] sealData = SignatureUtil.getInstance().getSealData();
            Log.d(LOG_TAG, "====getPDFSignatureLength sealData len:" + sealData.length);
            // reserve 8192 bytes beyond the seal data
            len = 8192 + sealData.length;
            Log.d(LOG_TAG, "====getPDFSignatureLength len:" + len);
        } else {
            len = SignatureUtil.getInstance().getLength();
        }
        return len;
    }

    private int openPdfDocument(String documentPath) {
        // Opens the new PDF first; only on success is the old pdfDoc closed and replaced and the
        // view reloaded, so a failed open keeps the current document. pdfDoc must already be
        // non-null.
        super.setDocType(SPView.DocType.PDF);
        int retval;
        SPDocument velecDoc = new SPDocument();
        if ((retval = (int) velecDoc.open(documentPath)) == 0) {
            pdfDoc.close();
            pdfDoc = velecDoc;
            if (pdfView != null) {
                pdfView.setDocument(pdfDoc);
                pdfView.reLoadView(readMode, true);
            }
        } else {
            velecDoc.close();
        }
        return retval;
    }

    private int replaceOfdDocument(String filePath) {
        // OFD counterpart of openPdfDocument: the current ofdDoc stays when the new file fails to
        // open.
        super.setDocType(SPView.DocType.OFD);
        KgOfdDocument openOfdDoc = new KgOfdDocument();
        int retval;
        if ((retval = (int) openOfdDoc.open(filePath, ofdFontPath)) == 0) {
            ofdDoc.closeDocument();
            ofdDoc = openOfdDoc;
            if (pdfView != null) {
                pdfView.setDocument(ofdDoc);
                pdfView.reLoadView(readMode, true);
            }
        } else {
            openOfdDoc.closeDocument();
        }
        return retval;
    }

    public static byte[] ofdGetSignMethod() {
        // Returns the bytes of a fixed object-identifier string in the platform charset.
        Log.i(LOG_TAG, "====ofd getSignMethod called!");
        return "1.2.156.10197.1.501".getBytes();
    }

    public static byte[] ofdSignature(byte[] path, byte[] userName, byte[] signatureBytes, byte[] certBytes, byte[] keySNBytes) {
        // Builds OFD seal data for SignatureUtil's mode: OFDMGSYS signs through the signing server
        // with the stored SignatureInfo and URL, OFDTEE signs with SignatureUtil.sign. path is
        // read as a stream and given to Asn1EncodingFile with signatureBytes; userName becomes
        // keySN. Any exception leaves the result null.
        Log.i(LOG_TAG, "====ofd signature called!");
        ByteArrayInputStream bais = new ByteArrayInputStream(path);
        String keySN = new String(userName);
        String sealKeySNUserID = new String(keySNBytes);
        Asn1EncodingFile asn1EncodingFile;
        byte[] finalSealData = null;
        if (SignatureUtil.getInstance().getMode() == SignatureUtil.SignMode.OFDMGSYS) {
            try {
                // The signing time is UTC, 14 digits followed by a literal Z.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = new Date();
                String signaTime = sdf.format(date);
                SignatureInfo signatureInfo = SignatureUtil.getInstance().getSignatureInfo();
                // Seal version 4 uses the V4 encodings and takes the certificate from the server
                // reply; other versions build with the stored GM certificate and use only the
                // server's signature.
                if(signatureInfo.getSealVersion().equals("4")){
                    Log.i(LOG_TAG, "====ofdSignature sealVersion v4");
                    asn1EncodingFile = new Asn1EncodingFile(bais, signatureBytes,keySN,
                            signaTime);
                    byte[] toSignData = asn1EncodingFile.getToSignDataV4();
                    String serverUrl = SignatureUtil.getInstance().getServerUrl();
                    // SignatureServer.sign gets the key serial, server URL, seal serial and the
                    // to-be-signed bytes; its results are Base64 and decoded here.
                    CertificateInfo singDataInfo = SignatureServer.sign(signatureInfo.getKeySN(), serverUrl, signatureInfo.getSignSN(), toSignData);
                    String signResult = singDataInfo.getSignResult();
                    String certContext = singDataInfo.getCertContext();
                    Log.i(LOG_TAG, "====ofdSignature signResult:" + signResult);
                    byte[] signBytes = Base64.decode(signResult, Base64.DEFAULT);
                    byte[] certBytes1 = Base64.decode(certContext, Base64.DEFAULT);
                    asn1EncodingFile = new Asn1EncodingFile(toSignData, certBytes1, signBytes);
                    finalSealData = asn1EncodingFile.getDatFileDataV4();
                }else{
                    Log.i(LOG_TAG, "====ofdSignature sealVersion v2");
                    byte[] gmCertData = SignatureUtil.getInstance().getGMCertData();// 印章版本2取BASE64证书
                    asn1EncodingFile = new Asn1EncodingFile(bais, signatureBytes, gmCertData, keySN,
                            signaTime);
                    byte[] toSignData = asn1EncodingFile.getToSignData();
                    String serverUrl = SignatureUtil.getInstance().getServerUrl();
                    CertificateInfo singDataInfo = SignatureServer.sign(signatureInfo.getKeySN(), serverUrl, signatureInfo.getSignSN(), toSignData);
                    String signResult = singDataInfo.getSignResult();
                    Log.i(LOG_TAG, "====ofdSignature signResult:" + signResult);
                    byte[] signBytes = Base64.decode(signResult, Base64.DEFAULT);
                    asn1EncodingFile = new Asn1EncodingFile(toSignData, signBytes);
                    finalSealData = asn1EncodingFile.getDatFileData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (SignatureUtil.getInstance().getMode() == SignatureUtil.SignMode.OFDTEE) {
            try {
                // The certificate comes Base64 from SignatureUtil.getCert; sign returns Base64,
                // which is decoded and passed through ofdDealSignData before the final encoding.
                String certBase64 = SignatureUtil.getInstance().getCert();
                byte[] bytes = Base64.decode(certBase64, Base64.DEFAULT);
                asn1EncodingFile = new Asn1EncodingFile(bais, signatureBytes, bytes, keySN,
                        sealKeySNUserID);// 签章参数和印章数据按asn1编码
                byte[] toSignData = asn1EncodingFile.getToSignData();// 待签数据当做参数传入印控获取签名值
                String signData = SignatureUtil.getInstance().sign(toSignData);
                byte[] signdata = Base64.decode(signData, Base64.DEFAULT);
                signdata = SignatureUtil.getInstance().ofdDealSignData(signdata);
                asn1EncodingFile = new Asn1EncodingFile(toSignData, signdata);
                finalSealData = asn1EncodingFile.getDatFileData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_TAG, "====ofdSignature finalSealData len:" + (finalSealData == null ? 0 : finalSealData.length));
        return finalSealData;
    }

    public static byte[] pdfSignature(byte[] path) {
        // Produces signature bytes for SignatureUtil's sign type; path is the data to be signed
        // and is digested with SM3 for the GM and GB types.
        Log.d(LOG_TAG, "====pdfSignature data length:" + path.length);
        // PDFGM: the 32-byte SM3 digest is wrapped with the seal data, the literal label hash and
        // the time into signed attributes, signed by the server, and the final encoding is stored
        // with setGMSignatureData and returned; an IOException stores null.
        if (SignatureUtil.getInstance().getSignType() == SignatureUtil.SignType.PDFGM) {
            byte[] finalsealData = null;
            SignatureInfo signatureInfo = SignatureUtil.getInstance().getSignatureInfo();
            String sealVersion = signatureInfo.getSealVersion();

            byte[] gmCertData = SignatureUtil.getInstance().getGMCertData();
            byte[] gmSealData = SignatureUtil.getInstance().getSealData();
            String keySN = signatureInfo.getKeySN();
            String url = SignatureUtil.getInstance().getServerUrl();
            String signSN = signatureInfo.getSignSN();
            ByteArrayInputStream bais = new ByteArrayInputStream(gmSealData);
            SM3Digest gmSm3Digest = new SM3Digest();
            gmSm3Digest.update(path, 0, path.length);
            byte[] originSignMessage = new byte[gmSm3Digest.getDigestSize()];
            gmSm3Digest.doFinal(originSignMessage, 0);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();
            String signaTime = sdf.format(date);
            Asn1EncodingFile asn1EncodingFile;
            try {
                // Version 4 uses the V4 encodings with the server's certificate; other versions
                // use the non-V4 encodings without it.
                if(sealVersion.equals("4")) {
                    asn1EncodingFile = new Asn1EncodingFile(bais, originSignMessage, "hash",
                            signaTime);
                    byte[] toSignData = asn1EncodingFile.getToSignDataV4();
                    CertificateInfo singDataInfo = SignatureServer.sign(keySN, url, signSN, toSignData);
                    String signResult = singDataInfo.getSignResult();
                    String certContext = singDataInfo.getCertContext();
                    Log.i(LOG_TAG, "====pdfSignature certContext:" + singDataInfo.getCertContext());
                    Log.i(LOG_TAG, "====pdfSignature signResult:" + signResult);
                    byte[] signBytes = Base64.decode(signResult, Base64.DEFAULT);
                    byte[] certBytes1 = Base64.decode(certContext, Base64.DEFAULT);
                    asn1EncodingFile = new Asn1EncodingFile(toSignData, certBytes1, signBytes);
                    finalsealData = asn1EncodingFile.getDatFileDataV4();
                    SignatureUtil.getInstance().setGMSignatureData(finalsealData);
                }else{
                    asn1EncodingFile = new Asn1EncodingFile(bais, originSignMessage, gmCertData, "hash",
                            signaTime);
                    byte[] toSignData = asn1EncodingFile.getToSignData();
                    CertificateInfo singDataInfo = SignatureServer.sign(keySN, url, signSN, toSignData);
                    String signResult = singDataInfo.getSignResult();
                    String certContext = singDataInfo.getCertContext();
                    Log.i(LOG_TAG, "====pdfSignature certContext:" + singDataInfo.getCertContext());
                    Log.i(LOG_TAG, "====pdfSignature signResult:" + signResult);
                    byte[] signBytes = Base64.decode(signResult, Base64.DEFAULT);
                    byte[] certBytes1 = Base64.decode(certContext, Base64.DEFAULT);
                    asn1EncodingFile = new Asn1EncodingFile(toSignData, signBytes);
                    finalsealData = asn1EncodingFile.getDatFileData();
                    SignatureUtil.getInstance().setGMSignatureData(finalsealData);
                }
            } catch (IOException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            }
            return finalsealData;
        }else if (SignatureUtil.getInstance().getSignType() == SignatureUtil.SignType.PDFGB) {
            byte[] decode = null;
            SM3Digest gmSm3Digest = new SM3Digest();
            gmSm3Digest.update(path, 0, path.length);
            byte[] originSignMessage = new byte[gmSm3Digest.getDigestSize()];
            gmSm3Digest.doFinal(originSignMessage, 0);

            try {
                String signatureBase64 = SignatureUtil.getInstance().getGBConnectStampUtil().textSign(originSignMessage).getGbSignature();
                Log.i(LOG_TAG, "====pdfSignature GB signatureBase64:" + signatureBase64);
                decode = new KGBase64().decode(signatureBase64);
                SignatureUtil.getInstance().setGMSignatureData(decode);
            } catch (NoSuchAlgorithmException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (JSONException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (IOException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            }
            return decode;
        }
        // Any other sign type falls back to signP7Old over the raw data.
        return SignatureUtil.getInstance().signP7Old(path);
    }

    public void addBlankPage(int mode) {
        // PDF only: a blank page is inserted with page 0's media box size and rotation and mode
        // passed on to insertBlankPage; every page cache is then refreshed and the view reloaded
        // in its current read mode.
        Log.d(LOG_TAG, "addBlankPage(): called");
        if (isReadOnly) return;
        if (mDocType == SPView.DocType.PDF) {
            SPRect rect = pdfDoc.getPageBounds(0, SPBoxEnum.MEDIA);
            float fWidth = rect.width();
            float fHeight = rect.height();
            int rotate = (int) pdfDoc.getPageRotate(0);
            pdfDoc.insertBlankPage(fWidth, fHeight, rotate, mode);

            for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
                pdfDoc.refreshPage(i, true);
            }
            pdfView.reLoadView(pdfView.getReadMode(), true);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档增加空白页功能。");
        }
    }

    public void addField(SPFields.FieldType type, int nPageIndex, float[] rect, String fieldName) {
        Log.d(LOG_TAG, "addField(): called");
        if (isReadOnly) return;
        if (pdfDoc == null) return;
        // The field name is set as given; duplicates are not checked here.
        SPField field = pdfDoc.getFields().createFormField(type);
        field.setName(fieldName);
        // The annotation returned by addField is the one attached to the page, so the rectangle is
        // set on that object rather than on the freshly created field.
        SPAnnotation annot = pdfDoc.getPages().getPage(nPageIndex).addField(field);
        annot.setRect(rect);
        pdfDoc.refreshPage(nPageIndex, false);
    }

    public boolean addTextWaterMark(int nPageIndex, String fontPath, String text, String waterMarkName, float offsetX, float offsetY, int alignMode,
                                    int rotate, float alpha, float scale, int textAlignMode, boolean isMin, boolean underline) {
        // Adds a text watermark to one PDF page; the page is loaded so its handles are valid for
        // SPWaterMark, and the page cache is refreshed only when the watermark reports success.
        // Returns false for read-only, OFD or a missing page.
        Log.d(LOG_TAG, "addTextWaterMark(): called");
        if (isReadOnly) return false;
        if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档增加水印功能。");
            return false;
        }
        SPPage page = pdfDoc.getPages().getPage(nPageIndex);
        if (page == null) return false;
        page.load();
        SPWaterMark waterMark = new SPWaterMark(page.getDocumentHandle(), page.getPageHandle());
        waterMark.setFontPath(fontPath);
        waterMark.setWaterMarkText(text);
        waterMark.setWaterMarkName(waterMarkName);
        waterMark.setOffsetPoint(offsetX, offsetY);
        waterMark.setAlignMode(alignMode);
        waterMark.setWaterMarkRotate(rotate);
        waterMark.setWaterMarkScale(scale);
        waterMark.setWaterMarkAlpha(alpha);
        waterMark.setTextAlign(textAlignMode);
        waterMark.setWaterMarkBottom(isMin);
        waterMark.setWaterMarkUnderLine(underline);

        boolean ret = waterMark.addTextWaterMark();
        if (ret) {
            pdfDoc.refreshPage(nPageIndex, true);
        }
        return ret;
    }

    public boolean addTextWaterMarkInDocument(String fontPath, String text, String waterMarkName, float offsetX, float offsetY, int alignMode,
                                              int rotate, float alpha, float scale, int textAlignMode, boolean isMin, boolean underline) {
        // Same settings as addTextWaterMark, but SPWaterMark gets the document handle and -1 as
        // page handle and applies to the whole document; on success every page is redrawn.
        // getDocument cannot be null here because read-only returns first.
        Log.d(LOG_TAG, "addTextWaterMarkInDocument(): called");
        if (isReadOnly) return false;
        if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档增加水印功能。");
            return false;
        }
        SPWaterMark waterMark = new SPWaterMark(getDocument().getDocHandler(), -1L);
        waterMark.setFontPath(fontPath);
        waterMark.setWaterMarkText(text);
        waterMark.setWaterMarkName(waterMarkName);
        waterMark.setOffsetPoint(offsetX, offsetY);
        waterMark.setAlignMode(alignMode);
        waterMark.setWaterMarkRotate(rotate);
        waterMark.setWaterMarkScale(scale);
        waterMark.setWaterMarkAlpha(alpha);
        waterMark.setTextAlign(textAlignMode);
        waterMark.setWaterMarkBottom(isMin);
        waterMark.setWaterMarkUnderLine(underline);

        boolean ret = waterMark.addTextWaterMarkInDocument();
        if (ret) {
            refreshDocument();
        }
        return ret;
    }

    public void callLocateViewBtn(boolean buttonFlag) {
        // Confirms (true) or cancels (false) the locate frame from outside, as the popup buttons
        // do: removes frame and image, closes the popup and reports the frame's rectangle. Does
        // nothing when no frame is open.
        if (locateSignatureView != null && imageView != null) {
            RectF realViewNegativeRect = locateSignatureView.getFloatFrame();
            rootLayout.removeView(locateSignatureView);
            rootLayout.removeView(imageView);
            dismissPopWindow();
            notifyLocateResult(buttonFlag, realViewNegativeRect);
        }
    }

    public void closeAreaHandwrite() {
        // Removes the area overlay without saving its strokes.
        Log.d(LOG_TAG, "closeAreaHandwrite(): called");
        if (isReadOnly) return;
        if (areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }
    }

    public void closeAreaHandwrite(PDFHandWriteView pdfHandWriteView, boolean insertFlag) {
        Log.d(LOG_TAG, "closeAreaHandwrite(): called");
        if (isReadOnly) return;
        if (areaView == null) return;

        // Batch insert or batch sign with pen type 0 saves a vector stamp on PDF; everything else
        // saves an image. The area's rectangle is read before the overlay is removed, and the save
        // itself finishes in a background task afterwards.
        if ((batchInsertEnabled || batchSignEnabled) && pdfHandWriteView.getPenType() == 0) {//实现矢量批注功能
            if (mDocType == SPView.DocType.PDF) {
                saveHandwriteAsStamp(pdfHandWriteView, insertFlag, areaView.getFloatFrameRect());
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            saveHandwriteAsImage(pdfHandWriteView, insertFlag, areaView.getFloatFrameRect());
        }
        rootLayout.removeView(areaView);
        areaView = null;
    }

    public void closeDocument() {
        // Closes only the document of the current type.
        Log.d(LOG_TAG, "closeDocument(): called");
        if (mDocType == SPView.DocType.PDF) {
            if (pdfDoc != null) pdfDoc.close();
        } else if (mDocType == SPView.DocType.OFD) {
            if (ofdDoc != null) ofdDoc.closeDocument();
        }
    }

    public void coordinateViewToUser(int pageIndex, PointF ptDev) {
        // Converts a view point to PDF user space in place.
        pdfView.coordinateViewToUser(pageIndex, ptDev);
    }

    public void decryptionDocument() {
        Log.d(LOG_TAG, "decryptionDocument(): called");
        if (isReadOnly) return;
        if (mDocType == SPView.DocType.PDF) {
            pdfDoc.decryptionDocument();
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档解密功能。");
        }
    }

    public void deleteAllAnnotations(int type) {
        // Deletes the current user's annotations of one kind. Kinds 1 to 5 map to subtype ordinals
        // (3 becomes -1 for PDF, 4 becomes -1 for OFD); any other value is compared as given. The
        // view is not refreshed here.
        Log.d(LOG_TAG, "deleteAllAnnotations(): called");
        if (isReadOnly) return;
        if (mDocType == SPView.DocType.PDF) {
            if (type == 1) {
                type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
            } else if (type == 2) {
                type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
            } else if (type == 3) {
                type = -1;
            } else if (type == 4) {
                type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
            } else if (type == 5) {
                type = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
            }
            // Matches are collected first and deleted afterwards, so deleting does not disturb the
            // getNext walk.
            ArrayList<SPAnnotation> list = new ArrayList<>();
            int pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; i++) {
                SPAnnotation pAnnot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (pAnnot != null) {
                    if ((pAnnot.getType() == type) && pAnnot.getTitle().equals(getUserName())) {
                        // With a timeLine set only annotations whose creation date
                        // isTimeAfterTimeLine accepts are deleted; an empty timeLine keeps every
                        // match.
                        if (TextUtils.isEmpty(timeLine) || pdfView.isTimeAfterTimeLine(timeLine, pAnnot.getCreationDate())) {
                            list.add(pAnnot);
                        }
                    }
                    pAnnot = pAnnot.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                SPAnnotation pAnnot = list.get(i);
                pAnnot.delete();
            }
        } else if (mDocType == SPView.DocType.OFD) {
            // In OFD mode annotations of the mapped type whose title equals the current user
            // name are deleted; there is no filtering by time.
            if (type == 1) {
                type = KgOfdAnnotSubType.KRC_ANNOT_TYPE_WM_PICTURE.ordinal();
            } else if (type == 2) {
                type = KgOfdAnnotSubType.KRC_ANNOT_TYPE_TEXT.ordinal();
            } else if (type == 3) {
                type = KgOfdAnnotSubType.KRC_ANNOT_HANDWRITTING.ordinal();
            } else if (type == 4) {
                type = -1;
            } else if (type == 5) {
                type = KgOfdAnnotSubType.KRC_ANNOT_TYPE_FREE_TEXT.ordinal();
            }
            ArrayList<KgOfdAnnotation> list = new ArrayList<>();
            int pageCount = (int) ofdDoc.getPages().getCount();
            for (int i = 0; i < pageCount; i++) {
                KgOfdAnnotation pAnnot = ofdDoc.getPages().getPage(i).loadAnnotation();
                while (pAnnot != null) {
                    if (pAnnot.getAnnotType() == type && pAnnot.getTitle().equals(getUserName())) {
                        list.add(pAnnot);
                    }
                    pAnnot = pAnnot.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                KgOfdAnnotation ofdAnnotation = list.get(i);
                // setModified(true) is called after each deletion so saves see the change.
                ofdAnnotation.deleteAnnot();
                ofdDoc.setModified(true);
            }
        }
    }

    /**
     * 删除所有印章注释
     */
    public void deleteAllStampAnnot() {
        // PDF only; deletes every stamp whatever its author. Page caches and the view are not
        // refreshed here.
        Log.d(LOG_TAG, "deleteAllStampAnnot(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            List<SPAnnotation> list = new ArrayList<SPAnnotation>();
            int count = (int) (pdfDoc.getPages().getCount());
            for (int i = 0; i < count; ++i) {
                SPAnnotation tempAnno = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (tempAnno != null) {
                    if (tempAnno.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()) {
                        list.add(tempAnno);
                    }
                    tempAnno = tempAnno.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                list.get(i).delete();
            }
        }
    }

    /**
     * 根据自定义id删除注释
     *
     * @param uniqueid   注释的id
     */
    public void deleteAnnotWithId(String uniqueid) {
        // Deletes every PDF annotation whose annotation ID equals uniqueid; annotations with an
        // empty ID never match.
        Log.d(LOG_TAG, "deleteAnnotWithId(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            List<SPAnnotation> list = new ArrayList<SPAnnotation>();
            int count = (int) (pdfDoc.getPages().getCount());
            for (int i = 0; i < count; ++i) {
                SPAnnotation tempAnno = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (tempAnno != null) {
                    String annotID = tempAnno.getAnnotID();
                    if (!TextUtils.isEmpty(annotID) && annotID.equals(uniqueid))
                        list.add(tempAnno);
                    tempAnno = tempAnno.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                list.get(i).delete();
            }
        }
    }

    /**
     * 根据唯一名称删除注释
     *
     * @param uniqueName   注释的唯一名称
     */
    public void deleteAnnotWithUniqueName(String uniqueName) {
        // Matches by unique name, so every annotation that shares it, for example all inserted
        // with the same mUniqueName fallback, is deleted together.
        Log.d(LOG_TAG, "deleteAnnotWithUniqueName(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            List<SPAnnotation> list = new ArrayList<SPAnnotation>();
            int count = (int) (pdfDoc.getPages().getCount());
            for (int i = 0; i < count; ++i) {
                SPAnnotation tempAnno = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (tempAnno != null) {
                    String annotId = tempAnno.getUniqueName();
                    if (annotId.equals(uniqueName))
                        list.add(tempAnno);
                    tempAnno = tempAnno.getNext();
                }
            }
            for (int i = 0; i < list.size(); i++) {
                list.get(i).delete();
            }
        }
    }

    /**
     * 清除水印
     *
     * @param pageIndex     页码：清除单页传具体页码，清除全文传-1
     * @param waterMarkName 水印名称
     */
    public void deleteTextWaterMark(int pageIndex, String waterMarkName) {
        // pageIndex -1 deletes the named watermark from every page and refreshes each page
        // whatever the result; a single page is refreshed only on success. Nothing is returned.
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档删除水印功能。");
            return;
        }
        boolean ret = false;
        if (pageIndex == -1) { // 清除全文水印
            int pageCount = (int) pdfDoc.getPages().getCount();
            SPPage pPage = null;
            for (int i = 0; i < pageCount; i++) {
                pPage = pdfDoc.getPages().getPage(i);
                if (pPage != null) {
                    pPage.load();
                    SPWaterMark pWaterMark = new SPWaterMark(pPage.getDocumentHandle(), pPage.getPageHandle());
                    pWaterMark.setWaterMarkName(waterMarkName);
                    ret = pWaterMark.deleteWaterMark();
                    Log.i(LOG_TAG, "====delete all " + i + ": " + ret);
                    pdfDoc.refreshPage(i, true); //刷新
                }
            }
        } else {// 清除单页水印
            SPPage pPage = pdfDoc.getPages().getPage(pageIndex);
            if (pPage == null) {
                return;
            }
            pPage.load();
            SPWaterMark pWaterMark = new SPWaterMark(pPage.getDocumentHandle(), pPage.getPageHandle());
            pWaterMark.setWaterMarkName(waterMarkName);
            ret = pWaterMark.deleteWaterMark();
            if (ret) {
                pdfDoc.refreshPage(pageIndex, true); //刷新
            }

        }
    }

    /**
     *  关闭弹窗
     */
    public void dismissPopWindow() {
        // The popup is only hidden; showBtnPopup reuses it.
        Log.d(LOG_TAG, "dismissPopWindow(): called");
        if (isReadOnly) {
            return;
        }
        if (null != popWindow && popWindow.isShowing()) {
            popWindow.dismiss();
        }
    }

    /**
     *  清空当前手写轨迹
     */
    public void doClearHandwriting() {
        // Clears the current pen strokes and redraws.
        Log.d(LOG_TAG, "doClearHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.clearHandwriting(true);
    }

    /**
     *  关闭易笔通手写
     */
    public void doCloseEBHandwriteView() {
        // Hides E-pen mode in pdfView, removes the layout and drops the reference, discarding any
        // unsaved strokes.
        Log.d(LOG_TAG, "doCloseEBHandwriteView(): called");
        if (isReadOnly) {
            return;
        }
        if (mPennableLayout != null) {
            pdfView.isHideEben(true);
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }
        Log.d(LOG_TAG, "doCloseEBHandwriteView():" + "isShowEben = false");
    }

    /**
     *  关闭普通模式下PC手写
     */
    public void doCloseHandwriteInfo(View mPopView, PDFHandWriteView handWriteView) {
        // Discards the pen view's strokes without saving and removes the overlay.
        Log.d(LOG_TAG, "doCloseHandwriteInfo(): called");
        if (isReadOnly) {
            return;
        }
        if (this.handwriteView != null) {
            handWriteView.doClearHandwriteInfo();
            rootLayout.removeView(this.handwriteView);
            this.handwriteView = null;
        }
        currentPageIndex = -1;

    }

    /**
     *  关闭普通模式下手写
     */
    public void doCloseHandwriting() {
        // Clears the strokes and leaves handwriting mode without saving.
        Log.d(LOG_TAG, "doCloseHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.clearHandwriting(true);
        pdfView.setHandwritingStatus(false);

    }

    /**
     *  删除文字注释
     *
     * @param annotation   页码、x、y坐标
     */
    public void doDeleteFreeTextAnnotation(Annotation annotation) {
        // pageNo is used as the 0-based page index and x, y as page coordinates for
        // annotationFromPoint, unlike importAnnot where pageNo is 1-based; the annotation found
        // there is deleted whatever its type. Non-numeric values throw NumberFormatException.
        Log.d(LOG_TAG, "doDeleteFreeTextAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = Integer.parseInt(annotation.getPageNo());
            PointF pData = new PointF(Float.parseFloat(annotation.getX()), Float.parseFloat(annotation.getY()));
            SPAnnotation pAnnotation = pdfDoc.getPages().getPage(pageIndex).annotationFromPoint(pData.x, pData.y);
            if (pAnnotation != null) {
                Log.i(LOG_TAG, "====date:" + pAnnotation.getCreationDate());
                pAnnotation.delete();
                pdfDoc.refreshPage(pageIndex, false);
                pdfView.refresh(pageIndex);
            }
        }
    }

    /**
     *  删除语音注释
     *
     * @param annotation  语音注释的页码、x、y坐标
     * @param audioPath  语音的存储路径
     */
    public void doDeleteSoundAnnot(Annotation annotation, String audioPath) {
        // The audio file is deleted first, even when no annotation is found at the point.
        Log.d(LOG_TAG, "doDeleteSoundAnnot(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            File file = new File(audioPath);
            if (file.isFile() && file.exists())
                file.delete();
            int pageIndex = Integer.parseInt(annotation.getPageNo());
            PointF pData = new PointF(Float.parseFloat(annotation.getX()), Float.parseFloat(annotation.getY()));
            SPAnnotation pAnnotation = pdfDoc.getPages().getPage(pageIndex).annotationFromPoint(pData.x, pData.y);
            if (pAnnotation != null) {
                pAnnotation.delete();
                pdfDoc.refreshPage(pageIndex, false);
                pdfView.refresh(pageIndex);   //刷新界面
            }
        }
    }

    /**
     *  删除文字注释，和doDeleteFreeTextAnnotation基本相同
     *
     * @param annotation  文字注释的页码、x、y坐标
     */
	public void doDeleteTextAnnotation(Annotation annotation) {
        // Deletes the annotation found at the stored page coordinates and refreshes that page.
        Log.d(LOG_TAG, "doDeleteTextAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = Integer.parseInt(annotation.getPageNo());
            PointF pData = new PointF(Float.parseFloat(annotation.getX()), Float.parseFloat(annotation.getY()));
            SPAnnotation pAnnotation = pdfDoc.getPages().getPage(pageIndex).annotationFromPoint(pData.x, pData.y);
            if (pAnnotation != null) {
                pAnnotation.delete();
                pdfDoc.refreshPage(pageIndex, false);
                pdfView.refresh(pageIndex);
            }
        }
    }

    /**
     *  开启普通模式下橡皮擦
     *
     * @param enable true：开启，false：关闭
     */
    public void doEraserHandwriting(boolean enable) {
        // Turns pdfView's eraser on or off for normal handwriting.
        Log.d(LOG_TAG, "doEraserHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.setEraserStatus(enable);
    }

	/**
	 * Saves E-pen strokes asynchronously and returns 0 when nothing was started. Batch modes write
	 * vector stamps on PDF and return 1; otherwise modified strokes become page images and the
	 * number of pages with strokes is returned.
	 */
	public int doSaveEBHandwriteInfo(boolean clearAfterSave) {
        Log.d(LOG_TAG, "doSaveEBHandwriteInfo(): called");
        if (isReadOnly) {
            return 0;
        }
        if (batchInsertEnabled || batchSignEnabled) {
            if (mDocType == SPView.DocType.PDF) {
                return doSaveVectorEBHandwriteInfoTask(clearAfterSave, autoSave);
            }else if(mDocType == SPView.DocType.OFD){
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            if (mPennableLayout != null) {
                if (mPennableLayout.isDataModified()) {
                    return bindPdfViewListeners();
                }
            }
        }
        return 0;
    }

	/**
	 * Same choice on the calling thread. The image path removes the layout through
	 * clearPennableLayout; the vector path keeps it and clears it only when clearAfterSave.
	 */
	public void doSaveEBHandwriteSync(boolean clearAfterSave) {
        Log.d(LOG_TAG, "doSaveEBHandwriteSync(): called");
        if (isReadOnly) {
            return;
        }
        if (batchInsertEnabled || batchSignEnabled) {
            if (mDocType == SPView.DocType.PDF) {
                doSaveVectorEB(clearAfterSave, autoSave);
            }else if(mDocType == SPView.DocType.OFD){
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            if (mPennableLayout != null) {
                if (mPennableLayout.isDataModified()) {
                    clearPennableLayout(clearAfterSave, autoSave);
                }
            }
        }
    }

    /**
     *  插入打字机注释
     *
     * @param annotation 打字机注释内容、作者和页码、x、y坐标
     * @param x 视图坐标系x坐标
     * @param y 视图坐标系y坐标
     */
    public void doSaveFreeTextAnnot(Annotation annotation, float x, float y) {
        // x and y are view coordinates; nothing happens when they are off every page.
        Log.d(LOG_TAG, "doSaveFreeTextAnnot(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            if (pageIndex == -1) {
                return;
            }
            SPPage pPage = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation pAnnot = pPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (pAnnot == null)
                return;
            pAnnot.setTitle(annotation.getAuthorName());
            pAnnot.setCreationDate(annotation.getCurDateTime());
            pAnnot.setContents(annotation.getAnnoContent());
            PointF pData = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pData);
            // The free-text annotation starts as a 12x12-unit rect at the point; automatic line
            // feed is on.
            float[] fRect = {pData.x, pData.y, pData.x + 12f, pData.y + 12f};
            pAnnot.setRect(fRect);
            int color = annotation.getAnnotFontColor();
            // The ARGB colour is converted to 0 to 1 fractions and its alpha dropped, so
            // 0xFFFF8000 gives (1, 0.502, 0).
            float r = Color.red(color) / 255.f;
            float g = Color.green(color) / 255.f;
            float b = Color.blue(color) / 255.f;
            pAnnot.setFontColor(r, g, b);
            pAnnot.setFontSize(annotation.getAnnotFontSize());   //字体大小
            pAnnot.setRotation(pPage.getRotation());
            pAnnot.setBorderWidth(0f);
            pAnnot.setFreeTextLineFeed(1);  // 自动换行
            pAnnot.setAnnotID(null);

            // The annotation's own unique name wins over mUniqueName when non-empty.
            pAnnot.setUniqueName(!TextUtils.isEmpty(annotation.getUniqueName())? annotation.getUniqueName() : mUniqueName);   //设置唯一名称
            pAnnot.updateAppearance();
            pPage.free();
            pdfDoc.refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        }else if(mDocType == SPView.DocType.OFD){
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            if (pageIndex == -1) {
                return;
            }
            // OFD converts to page coordinates and hands over to addFreeTextAnnotation with a
            // refresh.
            PointF pData = new PointF(x, y);
            pdfView.coordinateViewToPage(pageIndex, pData);
            addFreeTextAnnotation(pageIndex, pData.x, pData.y, annotation.getAnnoContent(), annotation.getAuthorName(), annotation.getCurDateTime(), annotation.getAnnotFontSize(), annotation.getAnnotFontColor(), true);
        }
    }

    /**
     * 添加打字机注释，不释放页面
     * @param annotation 打字机注释内容、作者等
     * @param x 视图坐标系x坐标
     * @param y 视图坐标系y坐标
     * @return 新建的注释，失败时为null
     */
    public Object doSaveFreeTextAnnotNotFree(Annotation annotation, float x, float y) {
        // PDF-only variant of doSaveFreeTextAnnot that turns off text editing, refreshes with
        // refreshPageNotFree instead of freeing the page, and returns the new annotation; null
        // when read-only, off-page, OFD or creation fails.
        Log.d(LOG_TAG, "doSaveFreeTextAnnot(): called");
        SPAnnotation pAnnot = null;
        if (isReadOnly) {
            return pAnnot;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            if (pageIndex == -1) {
                return pAnnot;
            }
            SPPage pPage = pdfDoc.getPages().getPage(pageIndex);
            pAnnot = pPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (pAnnot == null)
                return pAnnot;
            pAnnot.setTitle(annotation.getAuthorName());    // 作者
            pAnnot.setCreationDate(annotation.getCurDateTime());    // 创建日期
            pAnnot.setContents(annotation.getAnnoContent());    // 文字内容
            pAnnot.setEditTextStatus(false);
            PointF pData = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pData);
            float[] fRect = {pData.x, pData.y, pData.x + 12f, pData.y + 12f};
            pAnnot.setRect(fRect);  // 设置注释外接矩形
            int color = annotation.getAnnotFontColor();
            float r = Color.red(color) / 255.f;
            float g = Color.green(color) / 255.f;
            float b = Color.blue(color) / 255.f;
            pAnnot.setFontColor(r, g, b);   // 更新并刷新字体的颜色
            pAnnot.setFontSize(annotation.getAnnotFontSize());   // 更新并刷新字体大小
            pAnnot.setRotation(pPage.getRotation());    // 旋转角度为页面旋转角度
            pAnnot.setBorderWidth(0f);  // 边框宽
            pAnnot.setUniqueName(!TextUtils.isEmpty(annotation.getUniqueName())? annotation.getUniqueName() : mUniqueName);
            pAnnot.setFreeTextLineFeed(1);  // 自动换行
            pAnnot.setAnnotID(null);

            pAnnot.updateAppearance();  // 创建注释的外观
            pdfDoc.refreshPageNotFree(pageIndex, false); // 执行刷新
            pdfView.refresh(pageIndex);  //需要一页页刷新
        }else if(mDocType == SPView.DocType.OFD){
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入打字机注释功能。");
        }
        return pAnnot;
    }


    /**
     * supseal gbkg 电子签章接口
     *
     * @param srcPath 印章图片路径
     * @param x        X 坐标
     * @param y        Y 坐标
     * @param pageNo       盖章页码
     * @param signatureInfo 印章信息
     */
    public void doSaveGBKGSeal (String srcPath,float width, float height, float x, float y,int pageNo,SignatureInfo signatureInfo,ConnectStampSystemUtil ConnectStampSystemUtil) throws IOException, NoSuchAlgorithmException, JSONException {
        // Synchronous GB seal on a PDF page. Throws RuntimeException for missing signatureInfo, a
        // bad page index or a seal version other than 4, and lets IOException,
        // NoSuchAlgorithmException and JSONException from signing escape.
        if (isReadOnly) {
            return;
        }
        if (signatureInfo == null){
            throw new RuntimeException("印章信息为空！");
        }
        if(pageNo < 0 || pageNo>pdfDoc.getPages().getCount()-1){
            throw new RuntimeException("页码错误！");
        }
        signatureInfo.checkOFDSealData();    // 印章检测

        String sealVersion = signatureInfo.getSealVersion();  // 解析补充数据版本
        // kgHash is the document hash before this seal; its bytes are SM3-hashed to 32 bytes and
        // sent to textSign.
        String kgHash=SignatureUtil.getInstance().getKGHash(pdfDoc);
        if (sealVersion.equals("4")) { // 版本判断
            SM3Digest sm3Digest = new SM3Digest(); // SM3摘要计算
            byte[] hashData = kgHash.getBytes();
            sm3Digest.update(hashData, 0, hashData.length);
            byte[] sm3hash = new byte[sm3Digest.getDigestSize()];
            sm3Digest.doFinal(sm3hash, 0);
            String signatureValue = ConnectStampSystemUtil.textSign(sm3hash).getGbSignature();//gb签名，调用gb签名接口
            Log.i(LOG_TAG, "====doSaveGBKGSeal GB signatureBase64:" + signatureValue);
            KGBase64 kgBase64d = new KGBase64();
            // The GB signature is DER: element 1 of the outer sequence is an octet string holding
            // the signer certificate, which is parsed as X.509 and checked against the allow list
            // before use.
            ASN1Sequence seq = ASN1Sequence.getInstance(kgBase64d.decode(signatureValue));
            DEROctetString der_certData= (DEROctetString)seq.getObjectAt(1);
            byte[] certData=der_certData.getOctets();
            ASN1InputStream As1Ins=new ASN1InputStream(certData);
            X509CertificateStructure x509CertificateStructure=new X509CertificateStructure((ASN1Sequence) As1Ins.readObject());
            As1Ins.close();
            // 判断证书是否在白名单中
            signatureInfo.checkCertIsInList(certData);

            // The certificate is re-encoded as single-line Base64 inside PEM lines; both it and
            // the Base64 signature text are encoded UTF-16LE for insertKGSeal.
            String certBase64 = "-----BEGIN CERTIFICATE-----\n" +
                    Base64.encodeToString(certData,Base64.NO_WRAP)
                    + "\n-----END CERTIFICATE-----\n";

            byte[] b_cert= null;
            byte[] b_sign= null;
            try {
                b_cert= certBase64.getBytes("UTF-16LE");
                b_sign= signatureValue.getBytes("UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SignatureUtil.SignSeal signSeal = SignatureUtil.getInstance().getSignSeal();
            // SINGLE places one seal on pageNo; QFZ goes through insertSplitSignature, and any other mode
            // inserts nothing.
            if(signSeal==SignatureUtil.SignSeal.SINGLE) {
                float[] fRect = new float[4];
                fRect[0] = x;
                fRect[1] = y;
                fRect[2] = x + width;
                fRect[3] = y + height;
                // The unique name is the image file name and the parameter block carries kgHash as
                // strMd5.
                String uniqueName = new File(srcPath).getName();
                String sealId = buildSignParams(signatureInfo, kgHash, System.currentTimeMillis(), countSealAnnotations(pdfDoc) + 1);
                SPPage pPage = pdfDoc.getPages().getPage(pageNo);
                SPAnnotation pAnnotation = pPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
                pAnnotation.setRotation(pPage.getRotation());   // 电子签章的旋转角度为页面的旋转角度
                pAnnotation.setRect(fRect);  // 注释的外接矩形
                pAnnotation.setUniqueName(uniqueName);  // 注释的唯一名称
                pAnnotation.setTitle(mUserName);   // 注释的作者
                pAnnotation.setBlendMode("Multiply");   // 注释的混合模式
                //设置印章
                pAnnotation.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, srcPath);
                // 创建GB非易签保签名注释  设置注释属性， KGSealType字段
                pAnnotation.setKGSealTag();
                pAnnotation.setESType("GB");
                pAnnotation.insertKGSeal(sealId, b_cert, b_sign, "");
                pdfDoc.refreshPage(pageNo, false);
            }else if(signSeal==SignatureUtil.SignSeal.QFZ){

                // QFZ decodes the image file and hands it to insertSplitSignature with y as the
                // pieces' vertical position, kgHash as strMd5 and GB as ESType.
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(srcPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Bitmap sealBitmap = BitmapFactory.decodeStream(fis);
                insertSplitSignature(sealBitmap, y, b_cert, b_sign, srcPath, kgHash, signatureInfo, "GB");
            }

        } else {
            throw new RuntimeException("印章版本号有误！");
        }
    }

    public void doSaveGMKGSeal(String imageData, float displayWidth,
                               float displayHeight, float x, float y,
                               int index, SignatureInfo signatureInfo, String pinCode) throws IOException {
        // Synchronous GM seal on a PDF page; throws RuntimeException for missing signature info or
        // a bad page index, and IOException from ASN.1 parsing escapes.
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

        // Version 4: the SM3 of the hash string is wrapped with the seal data, the literal label
        // hash and the UTC time into signed attributes; the server signs them and returns Base64
        // certificate and signature, the certificate is parsed and checked, and the final seal
        // data is re-encoded to Base64 as signData.
        if(kgsealVer.equals("4")){
            byte[] signedAttrData;
            byte[] sealData = signatureInfo.getOFDSealData();
            ByteArrayInputStream sealDataIs = new ByteArrayInputStream(sealData);
            SM3Digest sm3dig = new SM3Digest();
            byte[] imagehashData = kgHashStr.getBytes();
            sm3dig.update(imagehashData, 0, imagehashData.length);
            byte[] hashd = new byte[sm3dig.getDigestSize()];
            sm3dig.doFinal(hashd,0);

            // The signing time is formatted as a 14-digit UTC timestamp with a trailing Z, for
            // example 20240101120000Z.
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyyMMddHHmmss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();

            Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(sealDataIs,hashd,
                    "hash",dateFormat.format(date));
            signedAttrData = asn1EncodingFile.getToSignDataV4();

            CertificateInfo info = SignatureServer.sign(signatureInfo.getKeySN(),
                    SignatureUtil.getInstance().getServerUrl(),signatureInfo.getSignSN(),signedAttrData);

            // 调用签章服务器接口获取证书和签名值
            signData = info.getSignResult();
            certificateBase64 = info.getCertContext();
            Log.i(LOG_TAG, "====doSaveGMKGSeal certContext:" + info.getCertContext());
            Log.i(LOG_TAG, "====doSaveGMKGSeal signResult:" + signData);

            byte[] signData2 = Base64.decode(signData, Base64.DEFAULT);
            byte[] certData2 = Base64.decode(certificateBase64, Base64.DEFAULT);
            ASN1InputStream ins = new ASN1InputStream(certData2);
            ASN1Sequence obj = (ASN1Sequence) ins.readObject();
            new X509CertificateStructure(obj);
            signatureInfo.checkCertIsInList(certData2);
            Asn1EncodingFile asn1EncodingFile2 = new Asn1EncodingFile(signedAttrData,certData2,signData2);
            byte[] datFileData = asn1EncodingFile2.getDatFileDataV4();
            result = info.getCertContext();
            signData = Base64.encodeToString(datFileData,Base64.NO_WRAP);
        }else {
            // Other versions send the hash string's bytes straight to the server, and
            // spellSignadata combines the certificate text with the decoded signature.
            CertificateInfo info = SignatureServer.sign(signatureInfo.getKeySN(), SignatureUtil.getInstance().getServerUrl(),
                    signatureInfo.getSignSN(), kgHashStr.getBytes());
            // 调用签章服务器接口获取证书和签名值
            result = info.getCertContext();
             signData = info.getSignResult();
             signData = new String(SignatureUtil.getInstance().spellSignadata(result,
                    Base64.decode(signData,Base64.DEFAULT)));
        }



        // Only when both certificate text and signature text are non-empty are they turned into
        // PEM and UTF-16LE bytes; otherwise certData and p7SignData stay null and are passed on as
        // null.
        if (result != null && result.length() != 0 && signData != null
                && signData.length() != 0) {

            certificateBase64 = "-----BEGIN CERTIFICATE-----\n" + result
                    + "\n-----END CERTIFICATE-----\n";

            try {
                certData = certificateBase64.getBytes("UTF-16LE");
                p7SignData = signData.getBytes("UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        SignatureUtil.SignSeal signSeal = SignatureUtil.getInstance().getSignSeal();
        // The shared signing mode decides the output: SINGLE places one seal annotation on page
        // index, QFZ passes the image and the y coordinate to insertSplitSignature; any other mode writes
        // nothing after the server has already signed.
        if (signSeal == SignatureUtil.SignSeal.SINGLE) {
            float[] pos = new float[4];
            pos[0] = x;
            pos[1] = y;
            pos[2] = x + displayWidth;
            pos[3] = y + displayHeight;

            String imageFileName = new File(imageData).getName();
            long datetime = System.currentTimeMillis();
            int sealNo = countSealAnnotations(pdfDoc) + 1;
            String sealName = buildSignParams(signatureInfo, kgHashStr, datetime, sealNo);

            SPPage page = pdfDoc.getPages().getPage(index);
            SPAnnotation annotation = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
            annotation.setRotation(page.getRotation());
            annotation.setRect(pos);
            annotation.setUniqueName(imageFileName);
            annotation.setTitle(mUserName);
            annotation.setBlendMode("Multiply");
            annotation.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD,
                    SPAnnotation.Image_Type.JPEG, imageData);
            annotation.setKGSealTag();
            // ESType GMV4 is set only for version 4; other versions set none.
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
            // esType stays null for versions other than 4, so insertSplitSignature then sets no
            // ESType on the parent.
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            insertSplitSignature(bitmap, y, certData, p7SignData, imageData, kgHashStr, signatureInfo, esType);
        }
    }


    public void doSaveGBSealForPDF(float x, float y, float displayWidth, float displayHeight, int index, String
            imageData, String location, SignatureInfo signatureInfo, ConnectStampSystemUtil connectStampSystemUtil)
            throws IOException {
        // Creates a signature field and signs it with SM2 through a GB stamp system: SignatureUtil
        // is switched to PDFGB and given the connector, seal data and info before signSaveSM2, and
        // the result is read back with getGMSignatureData, which pdfSignature fills for PDFGB.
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
        // These singleton settings remain after the call and govern later pdfSignature and
        // getPDFSignatureLength calls.
        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.PDFGB);
        SignatureUtil.getInstance().setGBConnectStampUtil(connectStampSystemUtil);
        SignatureUtil.getInstance().setSealData(signatureInfo.getOFDSealData());
        SignatureUtil.getInstance().setSignatureInfo(signatureInfo);
        SPFields fields = pdfDoc.getFields();
        SPField field = fields.createFormField(SPFields.FieldType.SIGNATURE);
        // Field names are Signature plus one more than the current signature count.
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
            signature.signSaveSM2();

            byte[] p7data = SignatureUtil.getInstance().getGMSignatureData();

            // Null signature data means signing failed: the field and widget are deleted and a
            // RuntimeException is thrown.
            if (p7data == null) {
                field.delete();
                annotation.delete();
                throw new RuntimeException("签名时发生错误！");
            }
            // The signer certificate is element 1 of the returned sequence; it is parsed and
            // checked before mergeSignature writes the bytes into the field.
            ASN1Sequence obj = ASN1Sequence.getInstance(p7data);
            DEROctetString string = (DEROctetString) obj.getObjectAt(1);
            byte[] bytes = string.getOctets();
            ASN1InputStream input = new ASN1InputStream(bytes);
            new X509CertificateStructure((ASN1Sequence) (input.readObject()));
            signatureInfo.checkCertIsInList(bytes);
            Log.i(LOG_TAG, "====doSaveGBSealForPDF success:" + signature.mergeSignature(p7data));
            signature.free();
        }
        // The page cache is refreshed even when createSignature returned null.
        pdfDoc.refreshPage(index, false);
    }

    public void doSaveGMSealForPDF(float x, float y, float displayWidth, float displayHeight, int index, String
            imageData, String location, SignatureInfo signatureInfo, byte[] certData, String serverUrl)
            throws IOException {
        // Like doSaveGBSealForPDF, but the certificate comes from the caller and is parsed and
        // checked first, SignatureUtil is set to PDFGM with the server URL, and the signature is
        // named after the certificate subject.
        if (isReadOnly) {
            return;
        }
        if (signatureInfo == null) {
            throw new RuntimeException("印章信息为空！");
        }
        signatureInfo.checkOFDSealData();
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
        // Batch insert or batch sign with pen type 0 saves a vector stamp, PDF only; anything else
        // saves an image. Both run in background tasks.
        Log.d(LOG_TAG, "doSaveHandwriteInfo(): called");
        if (isReadOnly) {
            return;
        }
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
        // Same choice on the calling thread; isBackground becomes the immediate-refresh flag of
        // addStampAnnotation or insertHandwriteImage.
        Log.d(LOG_TAG, "doSaveHandwriteInfoSync(): called");
        if (isReadOnly) {
            return;
        }
        if ((this.batchInsertEnabled || batchSignEnabled) && handWriteView.getPenType() == 0) {
            if (mDocType == SPView.DocType.PDF) {
                addStampAnnotation(isBackground, handWriteView, null, -1);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            insertHandwriteImage(isBackground, handWriteView, null, -1);
        }
        // The overlay is cleared and removed only while this.handwriteView is set; the listener is
        // notified either way.
        if (handwriteView != null) {
            // 先清除当前笔迹，再移除视图
            handWriteView.doClearHandwriteInfo();
            rootLayout.removeView(handwriteView);
            handwriteView = null;
        }
        currentPageIndex = -1;
        if (mOnHandwritingSavedListener != null) {
            mOnHandwritingSavedListener.onHandwritingSaved(null);
        }
    }

    /**
     * 保存笔迹批注
     */
    public void doSaveHandwriting() {
        // Leaves handwriting mode first. In batch mode the strokes are saved in the background
        // (PDF through saveHandwriting with user, unique name and default Stamp info, OFD through
        // saveHandwritingVector), cleared without redraw and every page refreshed; outside batch
        // mode only a toast is shown.
        Log.d(LOG_TAG, "doSaveHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        //保存时先退出批注模式
        pdfView.setHandwritingStatus(false);
        if (!batchInsertEnabled && !batchSignEnabled) {


            // 该任务只创建，不执行
            new AsyncTask<Activity, Integer, SparseArray<HandwritingImageInfo>>() {
                ProgressDialog progressDialog;
                JSONArray annotArray = new JSONArray();

                @Override
                protected SparseArray<HandwritingImageInfo> doInBackground(Activity... params) {
                    SparseArray<HandwritingImageInfo> result = null;
                    return result;
                }

                @Override
                protected void onPostExecute(SparseArray<HandwritingImageInfo> integers) {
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
                    pdfView.clearHandwriting(false);
                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<Integer> integers) {
                    super.onPostExecute(integers);
                    progressDialog.dismiss();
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
        // Inserts a seal whose certificate and PKCS#7 signature come from a key file parsed by
        // SignatureUtil.parseP1ToP7, in the background. Result codes: 3001 for a bad page,
        // SEAL_ERROR_EXCEPTION when parsing throws, 0 otherwise.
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
                if (index < 0 || index > pdfDoc.getPages().getCount() - 1) {
                    return 3001;// 页码错误
                }
                byte[] certData = null;
                byte[] p7SignData = null;
                // If reading the key file fails (unreadable, wrong password), no seal is inserted
                // and 3004 is reported.
                try {
                    Map<String,String> p7_dataMap = SignatureUtil.getInstance().parseP1ToP7(p1Path,p1Password,keyAlias);
                    // A null map leaves both byte arrays null and the seal is still inserted
                    // without them.
                    if (p7_dataMap != null) {
                        certData = ("-----BEGIN CERTIFICATE-----\n" + p7_dataMap.get("cert") + "\n-----END CERTIFICATE-----\n")
                                .getBytes("UTF-16LE");
                        p7SignData = p7_dataMap.get("sign").getBytes("UTF-16LE");
                    } else {
                        p7SignData = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return AlmetixConstant.SEAL_ERROR_EXCEPTION;
                }
                float[] pos = new float[4];
                pos[0] = x;
                pos[1] = y;
                pos[2] = x + displayWidth;
                pos[3] = y + displayHeight;

                String imageFileName = new File(signImagePath).getName();
                long datetime = System.currentTimeMillis();
                int sealNo = countSealAnnotations(pdfDoc) + 1;
                // keyAlias is written into the strMd5 entry of the parameter block.
                String sealName = buildSignParams(signatureInfo, keyAlias, datetime, sealNo);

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
                // insertKGSeal comes after the tag and appearance here, whereas doSaveKGSeriesSeal
                // calls it before setting them.
                annotation.insertKGSeal(sealName, certData, p7SignData, "");
                pdfDoc.refreshPage(index, false);
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                boolean isInsertKGSealSuccessed = false;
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

	/**
	 * 插入骑缝章
	 */

	public void doSavePerforationDivSeal(final Bitmap perforationBitmap, final float perforationDiv,
											final String certBase64,
											final String sealData,
											final String perforationSealName,
											final String algorithm,
											final SignatureInfo signatureInfo,
											final OnInsertKGSealCompleteListener listener) {
        Log.d(LOG_TAG, "doSavePerforationDivSeal(): called");
        if(isReadOnly)
			return;

		// signInBackground and showResult are called from doInBackground and onPostExecute;
		// showResult calls super.onPostExecute itself.
		AsyncTask<Void, Void, Integer> signTask = new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog progressDialog;

			@Override
			protected Integer doInBackground(Void... params) {
				return signInBackground(params);
			}

			@Override
			protected void onPostExecute(Integer result) {
				showResult(result);
			}

			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}

			protected Integer signInBackground(Void... params) {
				int result = 0;
				// At least two pages are required (3008 otherwise) because the halves go on the
				// first and last page.
				if (getPageCount() < 2) {
					result = 3008;
					Log.e(LOG_TAG, "页数不够，无法盖骑缝章，请在两页以上的文档重试");
				}else{
					//证书和印章数据都不为空时才转换
					byte [] certData = null;
					byte [] sealDataBytes = null;

					// Key bytes are built only when both certBase64 and sealData are given;
					// otherwise nulls are passed on.
					if(certBase64 != null && sealData != null) {
						String certString = "-----BEGIN CERTIFICATE-----\n" + certBase64 + "\n-----END CERTIFICATE-----\n";
						try {
							certData = certString.getBytes("UTF-16LE");
							sealDataBytes = sealData.getBytes("UTF-16LE");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					// The insert's own result code is passed on to the listener.
					result = insertSplitSignature(perforationBitmap,perforationDiv, certData, sealDataBytes,perforationSealName,algorithm,signatureInfo,null);
				}
				return result;
			}

			protected void showResult(Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();

				boolean success = false;
				if (result == 0) {
					success = true;
					refreshDocument();
				}

				if (listener != null) {
					listener.onResult(success, result);
				}
			}
		};

		// 如果是PDF文档直接走接口
		if (mDocType == SPView.DocType.PDF) {
			// Only PDF runs the task; OFD shows a toast and the listener is not called.
			signTask.execute();
		} else if (mDocType == SPView.DocType.OFD) { // 判断是否是ofd 文档
			ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
		}
    }
	
	/**
	 * Exports annotations of kind type (codes 1 to 5, as in getAnnotationList(int)) as JSON;
	 * returns null when read-only or none exist.
	 */
	public String exportAnnot(int type) {
         if (isReadOnly)
             return null;
        ArrayList<Annotation> iAppPDFAnnotations = this.getAnnotationList(type);
        if (iAppPDFAnnotations.size() != 0) {
            JsonAnnotUtil jsonAnnotationUtil = new JsonAnnotUtil();
            String iAppString = jsonAnnotationUtil.annotationToJson(iAppPDFAnnotations);
            return iAppString;
        } else {
            return null;
        }
    }
	
	/**
	 * Finds the annotation at the stored page coordinates, page index used 0-based, and replaces
	 * its contents and creation date before rebuilding its appearance.
	 */
	public void doUpdateTextAnnotation(Annotation iAppPDFAnnotation) {
        Log.d(LOG_TAG, "doUpdateTextAnnotation(): called");
        if(isReadOnly)
            return;
        if (mDocType == SPView.DocType.PDF){
        	int pageNo = Integer.parseInt(iAppPDFAnnotation.getPageNo());
        	PointF point = new PointF(Float.parseFloat(iAppPDFAnnotation.getX()), Float.parseFloat(iAppPDFAnnotation.getY()));
            SPPage page = pdfDoc.getPages().getPage(pageNo);
            SPAnnotation annot = page.annotationFromPoint(point.x, point.y);
            
            if(annot != null){
            	//设置内容
            	annot.setContents(iAppPDFAnnotation.getAnnoContent());
            	//设置时间
            	String creationDate = iAppPDFAnnotation.getCurDateTime();
            	annot.setCreationDate(creationDate);
            	//更新注释外观
            	annot.updateAppearance();
            	
            	pdfDoc.refreshPage(pageNo, false);
            	pdfView.refresh(pageNo);
            }
        }
    }  
	
	 /**
	  * Like doUpdateTextAnnotation, plus font colour as 0 to 1 fractions with alpha dropped and
	  * font size.
	  */
	 public void doUpdateFreeTextAnnotation(Annotation iAppPDFAnnotation) {
	        Log.d(LOG_TAG, "doUpdateFreeTextAnnotation(): called");
	        if(isReadOnly)
	            return;
	        if (mDocType == SPView.DocType.PDF){
	        	int pageNo = Integer.parseInt(iAppPDFAnnotation.getPageNo());
	        	PointF point = new PointF(Float.parseFloat(iAppPDFAnnotation.getX()), Float.parseFloat(iAppPDFAnnotation.getY()));
	            SPPage page = pdfDoc.getPages().getPage(pageNo);
	            SPAnnotation annot = page.annotationFromPoint(point.x, point.y);
	            
	            if(annot != null){
	            	//设置内容
	            	annot.setContents(iAppPDFAnnotation.getAnnoContent());
	            	//设置时间
	            	String creationDate = iAppPDFAnnotation.getCurDateTime();
	            	annot.setCreationDate(creationDate);
	            	//设置字体颜色和大小
	            	int fontColor = iAppPDFAnnotation.getAnnotFontColor();
	            	annot.setFontColor(Color.red(fontColor)/255f, Color.green(fontColor)/255f, Color.blue(fontColor)/255f);
	            	annot.setFontSize(iAppPDFAnnotation.getAnnotFontSize());
	            	//更新注释外观
	            	annot.updateAppearance();
	            	
	            	pdfDoc.refreshPage(pageNo, false);
	            	pdfView.refresh(pageNo);
	            }
	        }
	    }  
	 
	 /**
	  * Places one seal per page from startPage to endPage, 1-based and inclusive, using rect[k]
	  * for page startPage+k, all sharing one parameter block and seal ID. Codes: 3001 bad range,
	  * 3002 null rect, 3003 rect count differs from the page count.
	  */
	 public void doSaveKGSeriesSeal(final String cert, final String sealData, final String uniqueName, final String imagePath, final RectF[] rect, final int startPage, final int endPage, final SignatureInfo signatureInfo, final OnInsertKGSealCompleteListener listener) {
		Log.d(LOG_TAG, "doSaveKGSeriesSeal(): called");
		if(isReadOnly)
			return;
		AsyncTask<Void, Void, Integer> signTask = new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog progressDialog;
			@Override
			protected Integer doInBackground(Void... params) {
				return signInBackground(params);
			}
			@Override
			protected void onPostExecute(Integer result) {
				showResult(result);
			}
			
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}
			protected Integer signInBackground(Void... params) {
				int result = 0;
				// 判断起始页是否正确
				if(startPage < 1 || endPage > getPageCount() || startPage > endPage) {
					result = 3001;
				} else if(rect == null) {
					result = 3002;
				} else if(rect.length != endPage - startPage + 1) {
					result = 3003;
				} else {
					// The image file name becomes the unique name, while the uniqueName argument
					// goes into strMd5.
					String imgName = new File(imagePath).getName();
					long curTime = System.currentTimeMillis();
					int num = countSealAnnotations(pdfDoc) + 1;
					String sealName = buildSignParams(signatureInfo, uniqueName, curTime, num);
					String timeDate = DateFormat.format("yyyyMMddHHmmss", curTime).toString();
					String sealID;
					// Each pass appends one character from '0' to 'S' (nextInt(36) + 48), so six
					// passes add 6 characters after the 14-digit timestamp.
					for(int i = 0; i < 6; i ++){
						timeDate += (char) (new Random().nextInt(36) + 48);
					}
					sealID = timeDate + "D";
					//填入签名
					String certString = "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----\n";
					byte [] certificate = null;
					byte [] sealDataBytes = null;
					try {
						certificate = certString.getBytes("UTF-16LE");
						sealDataBytes = sealData.getBytes("UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					for(int page = startPage - 1; page < endPage; page ++) {
						float[] pageRect = new float[4];
						// Each RectF gives left and top as the origin with its width and height
						// added, so top is used as the lower y.
						pageRect[0] = rect[page + 1 - startPage].left;
						pageRect[1] = rect[page + 1 - startPage].top;
						pageRect[2] = pageRect[0] + rect[page + 1 - startPage].width();
						pageRect[3] = pageRect[1] + rect[page + 1 - startPage].height();

						SPPage spPage = pdfDoc.getPages().getPage(page);

						SPAnnotation annot = spPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
						// sealID is passed as the fourth insertKGSeal argument here, unlike the
						// other seal paths, which pass an empty string.
						annot.insertKGSeal(sealName, certificate, sealDataBytes, sealID);
						long rota = spPage.getRotation();
						annot.setRotation(rota);
						annot.setRect(pageRect);
						annot.setUniqueName(imgName);
						annot.setTitle(mUserName);
						//设置印章注释线条的混合模式
						annot.setBlendMode("Multiply");
						//设置外观流
						annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, imagePath);
						annot.setKGSealTag();

						pdfDoc.refreshPage(page, false);
					}
				}
				return result;
			}
			
			protected void showResult(Integer result){
				super.onPostExecute(result);
				progressDialog.dismiss();
				boolean success = false;
				if(result == 0){
					success = true;
					// On success every sealed page is redrawn.
					for(int page = startPage - 1; page < endPage; page ++) {
						pdfView.refresh(page);
					}
				}
				if(listener != null) {
					listener.onResult(success, result);
				}
			}
		};

		// 如果是pdf 文档则走正常流程
		if (mDocType == SPView.DocType.PDF){
			signTask.execute();
		} else if (mDocType == SPView.DocType.OFD) {
			// 如果是ofd 则单独处理
			ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
		}
	}

	/**
	 * 插入电子印章，支持 OFD 文档
	 * @param signatureInfo 印章签名信息
	 * @param cert 公钥证书
	 * @param pageIndex 指定页第几页
	 * @param left 电子签章左坐标
	 * @param top 电子签章上坐标
	 * @param serverUrl 签章服务器地址
	 */
	public void doSaveOFDSeal(SignatureInfo signatureInfo, byte[] cert, int pageIndex, int left, int top, String serverUrl) throws IOException {
		// OFD only: the certificate is parsed as X.509 and checked against the allow list,
		// SignatureUtil is switched to OFDMGSYS with the certificate, info and server URL that
		// ofdSignature reads, and docSign is called with the seal data.
		Log.d(LOG_TAG, "doSaveOFDSeal(): called");
		if(isReadOnly)
			return;
		if(signatureInfo == null) {
			throw new RuntimeException("印章信息为空！");
		}
		if (mDocType == SPView.DocType.PDF){
			ToastUtils.showToast(mContext, "该方法仅支持对ofd文档做电子签章操作。");
			return;
		}
		signatureInfo.checkOFDSealData();
        // 校验证书格式
        ASN1InputStream aIn = new ASN1InputStream(cert);
        new X509CertificateStructure((ASN1Sequence) aIn.readObject());
		signatureInfo.checkCertIsInList(cert);
		SignatureUtil.getInstance().setMode(SignatureUtil.SignMode.OFDMGSYS);
		SignatureUtil.getInstance().setGMCertData(cert);
		SignatureUtil.getInstance().setSignatureInfo(signatureInfo);
		SignatureUtil.getInstance().setServerUrl(serverUrl);
		byte[] signDate = signatureInfo.getOFDSealData();
		Log.i(LOG_TAG, "====sealData length:" + signDate.length);
		ofdDoc.docSign(signDate, signDate.length, pageIndex, 0);
	}

	/**
	 * 插入签名
	 * @param cert 证书
	 * @param sealData 印章数据
	 * @param password 签章密码
	 * @param uniqueName 印章唯一标识
	 * @param left 电子签章左坐标
	 * @param top 电子签章上坐标
	 * @param right 电子签章右坐标
	 * @param bottom 电子签章下坐标
	 * @param pageIndex 指定页第几页
	 * @param signatureInfo 签名信息
	 * @param signReason 签名原因
	 * @param listener 回调
	 */
	public void doSaveSignature(final String cert, final String sealData, final String password, final String uniqueName, final float left, final float top, final float right, final float bottom, final int pageIndex, final SignatureInfo signatureInfo, String signReason, final OnInsertKGSealCompleteListener listener) {
		// DIGITALLY creates a signature field with uniqueName as image path and signReason as
		// location. KGSEAL forwards positionally to doSaveKGSeal: cert as key file path, password
		// as its password, sealData as alias and uniqueName as image path.
		Log.d(LOG_TAG, "doSaveSignature(): called");
		//若在只读模式则不应该让用户能做式样操作
		if(isReadOnly)
			return;
		SignatureUtil.SignType type = SignatureUtil.getInstance().getSignType();
		// 数字签名
        if (type == SignatureUtil.SignType.DIGITALLY) {
            // 判断是否是pdf 文档
            if (mDocType == SPView.DocType.PDF) {
				addSignatureField(left, top, right - left, bottom - top, pageIndex, uniqueName, signReason, ISPUtils.getISPProperty(mContext, pdfDoc, signatureInfo));
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
            }
        } else if (type == SignatureUtil.SignType.KGSEAL) {
            // 是否是 pdf 文档
            if (mDocType == SPView.DocType.PDF) {
				doSaveKGSeal(cert, password, sealData, uniqueName, right - left, bottom - top, left, top, pageIndex, signatureInfo, listener);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
            }
        }
	}

	/**
	 * 插入语音注释
	 * @param soundAnnotation 语音注释对象
	 */
	public void doSaveSoundAnnot(Annotation soundAnnotation, float x, float y) {
		// The page is the one under the view point, which is converted to user space; the
		// annotation's page number is written back as a 0-based string before inserting.
		Log.d(LOG_TAG, "doSaveSoundAnnot(): called");
		
		if(isReadOnly)
			return;
		
		String createTime = soundAnnotation.getCurDateTime();
		byte[] data = soundAnnotation.getSoundData();
		String unType = soundAnnotation.getUnType();
		
		int bitspersample=(int) soundAnnotation.getSoundBitspersample();
		int rate=(int) soundAnnotation.getSoundRate();
		int channels=(int) soundAnnotation.getSoundChannels();
		
		String userName = soundAnnotation.getAuthorName();
		
		int pageIndex = pdfView.pageIndexFromPoint(x, y);
		if (pageIndex == -1)
			return;
		
		PointF point = new PointF(x, y);
		pdfView.coordinateViewToUser(pageIndex, point);//屏幕坐标转换成pdf坐标点;
        soundAnnotation.setPageNo(String.valueOf(pageIndex));
		insertSoundAnnotation(unType, pageIndex, point.x, point.y, userName, data, rate, channels, bitspersample, createTime,soundAnnotation.getUniqueName());
	}

	/**
	 * 插入文本注释
	 * @param textAnnotation
	 * @param x
	 * @param y
	 * @param pageType
	 */
	public void doSaveTextAnnot(Annotation textAnnotation, float x, float y, int pageType) {
		Log.d(LOG_TAG, "doSaveTextAnnot(): called");
		if(isReadOnly)
			return;

		int pageIndex = pdfView.pageIndexFromPoint(x, y);
		if (pageIndex == -1)
			return;

		SPPage page = pdfDoc.getPages().getPage(pageIndex);
		SPAnnotation textAnnot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
		textAnnot.setTitle(textAnnotation.getAuthorName());//设置作者
		textAnnot.setCreationDate(textAnnotation.getCurDateTime());//设置时间字符串
		textAnnot.setContents(textAnnotation.getAnnoContent());//设置内容
		PointF point = new PointF(x, y);
		pdfView.coordinateViewToUser(pageIndex, point);//屏幕坐标转换成pdf坐标点;
		//计算注释对应PDF坐标的宽度
		float width = page.getWidth();
		// The icon rect is centred on the point with half sizes scaled from a 595-wide reference
		// page: a 1190-wide page with pageType 0 gives zoomScale 0.5, half sizes 20 and 18, a
		// 40x36 rect.
		float zoomScale = 595f / width;// /595f 加后缀f是为了将结果强制转换为float类型
		int x_right_offset = Math.round((10 + pageType) / zoomScale);
		int y_bottom_offset = Math.round((9 + pageType) / zoomScale);
		float[] annotRect = new float[4];
		annotRect[0] = point.x - x_right_offset;
		annotRect[1] = point.y - y_bottom_offset;
		annotRect[2] = point.x + x_right_offset;
		annotRect[3] = point.y + y_bottom_offset;
		textAnnot.setRect(annotRect);//注释更新 rect
		long rota = page.getRotation();
		textAnnot.setRotation(rota);
		textAnnot.setColor(new float[]{1, 1, 0});//黄色
		textAnnot.setBorderWidth(0);//内容是注释边框的宽度。0没有外边框
		// This overload also turns on free-text line feed, which the other overload does not.
		textAnnot.setFreeTextLineFeed(1);//设置自由文本换行
		textAnnot.setAnnotID(null);//注释名
		//注释唯一标识
		String uniqueName = !TextUtils.isEmpty(textAnnotation.getUniqueName()) ? textAnnotation.getUniqueName() : this.mUniqueName;
		textAnnot.setUniqueName(uniqueName);
		textAnnot.updateAppearance();
		page.free();
		pdfDoc.refreshPage(pageIndex, false);
		pdfView.refresh(pageIndex);
	}

	/**
	 * 插入文本注释
	 * @param textAnnotation
	 * @param x
	 * @param y
	 */
	public void doSaveTextAnnot(Annotation textAnnotation, float x, float y) {
		// Same placement as the pageType overload with pageType 0, PDF only and without the
		// line-feed setting.
		Log.d(LOG_TAG, "doSaveTextAnnot(): called");
		if(isReadOnly)
			return;
		
		//判断文档类型
		if (mDocType == SPView.DocType.PDF) {
			int pageIndex = pdfView.pageIndexFromPoint(x, y);
			if (pageIndex == -1)
				return;

			SPPage page = pdfDoc.getPages().getPage(pageIndex);
			SPAnnotation txtAnnot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
			txtAnnot.setTitle(textAnnotation.getAuthorName());//设置作者
			txtAnnot.setCreationDate(textAnnotation.getCurDateTime());//设置时间字符串
			txtAnnot.setContents(textAnnotation.getAnnoContent());//设置内容
			PointF point = new PointF(x, y);
			pdfView.coordinateViewToUser(pageIndex, point);//屏幕坐标转换成pdf坐标点;
			//计算注释对应PDF坐标的宽度
			float width = page.getWidth();
			float zoomScale = 595f / width;// /595f 加后缀f是为了将结果强制转换为float类型
			int x_right_offset = Math.round((10) / zoomScale);
			int y_bottom_offset = Math.round((9) / zoomScale);
			float[] annotRect = new float[4];
			annotRect[0] = point.x - x_right_offset;
			annotRect[1] = point.y - y_bottom_offset;
			annotRect[2] = point.x + x_right_offset;
			annotRect[3] = point.y + y_bottom_offset;
			txtAnnot.setRect(annotRect);//注释更新 rect
			long rota = page.getRotation();
			txtAnnot.setRotation(rota);
			txtAnnot.setColor(new float[]{1, 1, 0});//黄色
			txtAnnot.setBorderWidth(0);//内容是注释边框的宽度。0没有外边框
			txtAnnot.setAnnotID(null);//注释名
			//注释唯一标识
			String uniqueName = !TextUtils.isEmpty(textAnnotation.getUniqueName()) ? textAnnotation.getUniqueName() : this.mUniqueName;
			txtAnnot.setUniqueName(uniqueName);
			txtAnnot.updateAppearance();
			page.free();

			pdfDoc.refreshPage(pageIndex, false);
			pdfView.refresh(pageIndex);
		} else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入文本注释功能。");
		}

	}
	
	public boolean encryptionDocument(String password) {
        // PDF only; returns false when read-only or for OFD.
        Log.d(LOG_TAG, "encryptionDocument(): called");
        if (isReadOnly)
            return false;
        boolean isEncryption = false;
		if (mDocType == SPView.DocType.PDF){
            isEncryption = pdfDoc.encryptionDocument(password);
        } else if (mDocType == SPView.DocType.OFD) {
        	ToastUtils.showToast(mContext, "暂不支持ofd文档加密功能。");
        }

        return isEncryption;		
	}

	/**
	 * 用画笔保存签名域及印章
	 * @param handWriteView
	 * @param signFieldName
	 */
	public void doSaveSignByFieldName(PDFHandWriteView handWriteView, String signFieldName) {
		// Uses the first field with that name; batch modes with pen type 0 write a vector stamp
		// sized to the field, otherwise a JPEG stretched over the field.
		Log.d(LOG_TAG, "doSaveSignByFieldName(): called");
		// 判断是否是只读
		if(isReadOnly)
			return;
		// 判断画笔是否为空
		if(handWriteView.isEmpty())
			return;

		// 判断是否是pdf 文档
		if (mDocType == SPView.DocType.PDF) {
			ArrayList<SPField> fields = findFieldsByName(signFieldName);
			if(fields.size()==0)
				return;

			SPField field = fields.get(0);
			SPRect fieldRect = field.getRect();
			int pageIndex = field.getPageIndex();
			// 判断是否开启了批量插入或者批量签名
			if((batchInsertEnabled || batchSignEnabled) && handWriteView.getPenType() == 0){
				addVectorStamp(handWriteView, fieldRect, pageIndex);
			}else{
				saveHandwriteAsSignature(handWriteView, fieldRect, pageIndex);
			}
		} else if (mDocType == SPView.DocType.OFD) { // 判断是否是 ofd 文档
			ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
		}
	}

	public ArrayList<String> getAllFieldContent() {
		// Values of editable, visible text fields in field order; empty list when none, null when
		// read-only or for OFD.
		Log.d("IAppPDFView", "getAllFieldContent(): called");
		if (isReadOnly) {
			return null;
		}
		if (mDocType==SPView.DocType.PDF) {
			ArrayList<String> fieldValues = new ArrayList<>();
			ArrayList<SPField> spFields = getAllTextField();
			if (spFields.size()==0) {
				return fieldValues;
			}
			for (int i = 0; i < spFields.size(); i++) {
				fieldValues.add(spFields.get(i).getValue());
			}
			return fieldValues;
		}
		return null;
	}

	public RectF getAnnotRectInScreen(SPRect spRect, int pageNo) {
		// Converts a PDF rect to on-screen view coordinates: top-left from (llx, ury),
		// bottom-right from (urx, lly), both minus the current scroll, so a mapped top-left of
		// (100, 800) at scroll (0, 500) gives (100, 300).
		float[] leftAndTop = new float[2];
		float[] rightAndBottom = new float[2];
		leftAndTop[0] = spRect.llx;
		leftAndTop[1] = spRect.ury;
		rightAndBottom[0] = spRect.urx;
		rightAndBottom[1] = spRect.lly;
		pdfView.coordinateUserToView(pageNo, leftAndTop);
		pdfView.coordinateUserToView(pageNo, rightAndBottom);

		return new RectF(leftAndTop[0] - pdfView.getScrollX(),
				leftAndTop[1] - pdfView.getScrollY(),
				rightAndBottom[0] - pdfView.getScrollX(),
				rightAndBottom[1] - pdfView.getScrollY());
	}

	/**
	 * 获取注释列表
	 *
	 * @param type 注释类型标志
	 * @return PDF文档注释列表
	 */
	public ArrayList<Annotation> getAnnotationList(byte type) {
		// PDF only; bit flags as in filterAnnotationsByFlags.
		Log.d("IAppPDFView", "getAnnotationList(): called");
		if (isReadOnly) {
			return null;
		}
		if (mDocType == SPView.DocType.PDF) {
			return filterAnnotationsByFlags(type);
		}
		return null;
	}

	/**
	 * 获取某种类型注释列表
	 *
	 * @param type 注释类型
	 * @return PDF或OFD文档注释列表(文档中类型对应的注释)
	 */
	public ArrayList<Annotation> getAnnotationList(int type) {
		// Kind codes 1 stamp, 2 text, 3 handwriting, 4 sound and 5 free text map to each format's
		// subtype ordinal; kinds a format lacks and any other value map to -1.
		Log.d("IAppPDFView", "getAnnotationList(): called");
		if (isReadOnly) {
			return null;
		}
		int annot=-1;
		if (mDocType == SPView.DocType.PDF) {
			switch (type) {
				case 1://印章
					annot = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
					break;
				case 2://文本
					annot = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
					break;
				case 3://手写
					//PDF文档不存在签字笔
					annot = -1;
					break;
				case 4://录音
					annot = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
					break;
				case 5://字转图注释
					annot = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
					break;
				default:
					annot=-1;
			}
		} else if (mDocType == SPView.DocType.OFD) {
			switch (type) {
				case 1://印章图片注释类型标志
					annot = KgOfdAnnotSubType.KRC_ANNOT_TYPE_WM_PICTURE.ordinal();
					break;
				case 2://文本注释类型标志
					annot = KgOfdAnnotSubType.KRC_ANNOT_TYPE_TEXT.ordinal();
					break;
				case 3://手写
					annot = KgOfdAnnotSubType.KRC_ANNOT_HANDWRITTING.ordinal();
					break;
				case 4://录音,ofd文档不存在
					annot = -1;
					break;
				case 5://字转图注释
					annot = KgOfdAnnotSubType.KRC_ANNOT_TYPE_FREE_TEXT.ordinal();
					break;
				default:
					annot=-1;
			}
		}
		return collectAnnotationsByType(annot);
	}

	/**
	 * 获取某些类型注释列表
	 *
	 * @param type 注释类型数组
	 * @return PDF文档注释列表(文档中类型对应的注释)
	 */
	public ArrayList<Annotation> getAnnotationList(int[] type) {
		// PDF only; codes outside 1 to 5 leave the array entry 0, which then matches subtype
		// ordinal 0.
		Log.d("IAppPDFView", "getAnnotationList(): called");
		if (isReadOnly) {
			return null;
		}
		if (mDocType == SPView.DocType.PDF) {
			if (type == null) {
				return null;
			}
			int[] annot = new int[type.length];
			for (int i = 0; i < type.length; i++) {
				if (type[i] == 1) {
					annot[i] = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
				} else if (type[i] == 2) {
					annot[i] = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
				} else if (type[i] == 3) {
					annot[i] = -1;
				} else if (type[i] == 4) {
					annot[i] = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
				} else if (type[i] == 5) {
					annot[i] = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
				}
			}
			return findAnnotationsByTypes(annot);
		}
		return null;
	}
	/**
	 * 获取某种特定类型，某个标题的注释列表数据
	 *
	 * @param title 注释标题
	 * @param type  注释类型
	 * @return PDF或OFD文档注释列表(文档中符合类型与标题的注释)
	 */
	public ArrayList<Annotation> getAnnotationNewList(String title, int type) {
		// Same kind mapping as getAnnotationList(int); a null or empty title lists by type only,
		// otherwise the title must match as well.
		Log.d("IAppPDFView", "getAnnotationNewList(): called");
		if (isReadOnly) {
			return null;
		}
		int annot=-1;
		if (mDocType == SPView.DocType.PDF) {
			switch (type) {
				case 1:
					annot = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
					break;
				case 2:
					annot = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
					break;
				case 3:
					annot = -1;
					break;
				case 4:
					annot= SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
					break;
				case 5:
					annot= SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
					break;
				default:
					annot=-1;
			}
		} else if (mDocType == SPView.DocType.OFD) {
			switch (type) {
				case 1:
					annot = KgOfdAnnotSubType.KRC_ANNOT_TYPE_WM_PICTURE.ordinal();
					break;
				case 2:
					annot = KgOfdAnnotSubType.KRC_ANNOT_TYPE_TEXT.ordinal();
					break;
				case 3:
					annot = KgOfdAnnotSubType.KRC_ANNOT_HANDWRITTING.ordinal();
					break;
				case 4:
					annot = -1;
					break;
				case 5:
					annot = KgOfdAnnotSubType.KRC_ANNOT_TYPE_FREE_TEXT.ordinal();
					break;
				default:
					annot=-1;
			}
		}
		if (title!=null&&!title.equals("")) {
			return findAnnotationsByTitleAndType(title, annot);
		}else {
			return collectAnnotationsByType(annot);
		}
	}

	/**
	 * 获取版权信息
	 *
	 * @return 版权信息
	 */
	public String getCopyRight() {
		return licenseKey;
	}

	/**
	 * 获取当前文档的页码
	 *
	 * @return 当前显示页对应的页码索引
	 */
	public int getCurrentPageNo() {
		// Current page index from pdfView.
		Log.d("IAppPDFView", "getCurrentPageNo(): called");
		return pdfView.getCurrentPage();
	}


	/**
	 * 获取自定义类型
	 */
	public String getCustomType() {
		return customType;
	}

	/**
	 * 获取文档自定义标签链表
	 */
	public ArrayList<OutlineLink> getCustomtagList() {
		// OFD only: rebuilds outlineLinks from the root custom tag and returns the shared list;
		// null for PDF or when there are no tags.
		Log.d("IAppPDFView", "getCustomtagList(): called");
		if (mDocType == SPView.DocType.PDF) {
			return null;
		} else if (mDocType == SPView.DocType.OFD) {
			KgOfdCustomtag customtag = ofdDoc.getRootCustomtag();
			if (customtag == null) {
				return null;
			}
			outlineLinks = new ArrayList();
			collectCustomtags(customtag, 0);
		} else {
			return null;
		}
		return outlineLinks;
	}

	/**
	 * 获取文档的格式(PDF/OFD)
	 *
	 * @return 文档格式的序号
	 */
	public int getDocType() {
		// Ordinal of SPView.DocType for the open document.
		return mDocType.ordinal();
	}

	/**
	 * 获取PDF文档
	 *
	 * @return PDF文档对象
	 */
	public SPDocument getDocument() {
		// Returns null while read-only.
		if (isReadOnly) {
			return null;
		}
		return pdfDoc;
	}
	/**
	 * 获取文档的缩放率
	 *
	 * @return 当前文档的缩放率
	 */
	public float getDocumentZoom() {
		return pdfView.getZoom();
	}

	/**
	 * 获取指定域内容
	 *
	 * @param name 域名称
	 * @return 域内容, 当前文档为OFD文档时，则返回null
	 */
	public String getFieldContent(String name) {
		// Returns the value of the first field in list order with that exact name, or null.
		Log.d("IAppPDFView", "getFieldContent(): called");
		if (isReadOnly) {
			return null;
		}
		if (mDocType == SPView.DocType.PDF && name != null) {
			SPField group = pdfDoc.getFields().getRootField();
			while (group != null) {
				if (group.getName().equals(name)) {
					return group.getValue();
				}
				group = group.getNext();
			}
		}
		return null;
	}

	/**
	 * 获取OFD文档内容字节数组
	 *
	 * @return OFD文档二进制流字节数组
	 */
	public byte[] getOFDByteContent() {
		// OFD document bytes; null for PDF.
		if (mDocType == SPView.DocType.PDF) {
			return null;
		} else {
			return ofdDoc.getByteContent();
		}
	}

	/**
	 * 获取OFD文档类
	 *
	 * @return OFD文档对象
	 */
	public KgOfdDocument getOfdDocument() {
		if (isReadOnly) {
			return null;
		}
		return ofdDoc;
	}

	/**
	 * 获取签名链表
	 *
	 * @return OFD文档签名链表
	 */
	public List<KgOfdSignature> getOfdSignatureList() {
		// Empty list for PDF; null only when read-only.
		Log.i("IAppPDFView", "getOfdSignatureList()： called");
		if (isReadOnly) {
			return null;
		}
		List<KgOfdSignature> signatures = new ArrayList<>();
		if (mDocType == SPView.DocType.OFD) {
			KgOfdSignature signature = ofdDoc.getRootSignature();
			while (signature != null) {
				signatures.add(signature);
				signature = signature.getNext();
			}
		}
		return signatures;
	}

	/**
	 * 获取书签链表
	 *
	 * @return PDF或OFD文档链表
	 */
	public ArrayList<OutlineLink> getOutlineList() {
		// Rebuilds outlineLinks from the PDF bookmarks or the OFD outlines and returns it; null
		// when the document has none.
		Log.d("IAppPDFView", "getOutlineList(): called");
		if (mDocType == SPView.DocType.PDF) {
			SPBookmark markGroup = pdfDoc.getBookmarks();//获取书签
			if (markGroup == null) {
				return null;
			}
			outlineLinks = new ArrayList();
			collectBookmarks(markGroup, 0);
		} else if (mDocType == SPView.DocType.OFD) {
			KgOfdOutline ofdOutline = ofdDoc.getRootOutline();
			if (ofdOutline == null) {
				return null;
			}
			outlineLinks = new ArrayList();
			collectOutlines(ofdOutline, 0);
		} else {
			return null;
		}
		return outlineLinks;
	}
	/**
	 * 获取pdfview当前滚动X坐标
	 *
	 * @return X坐标值
	 */
	public int getPDFViewScrollX() {
		if (pdfView != null) {
			return pdfView.getScrollX();
		}
		return 0;
	}

	/**
	 * 获取pdfview当前滚动y坐标
	 *
	 * @return Y坐标值
	 */
	public int getPDFViewScrollY() {
		if (pdfView != null) {
			return pdfView.getScrollY();
		}
		return 0;
	}

	/**
	 * 获取文档的总页码数目
	 *
	 * @return 文档(PDF或OFD)总页数
	 */
	public int getPageCount() {
		// Any type other than PDF or OFD gives 0.
		Log.d("IAppPDFView", "getPageCount(): called");
		if (mDocType == SPView.DocType.PDF) {
			return (int) pdfDoc.getPages().getCount();
		} else if (mDocType == SPView.DocType.OFD) {
			return ofdDoc.countPages();
		} else {
			return  0 ;
		}
	}

	/**
	 * 获取页面缩放后的边界
	 *
	 * @param pageNo 页码
	 * @return pageNo对应的页在视图中的边界
	 */
	public RectF getPageViewBounds(int pageNo) {
		return pdfView.getPageViewBounds(pageNo);
	}

	/**
	 * 获取页面缩放率
	 *
	 * @return 页面缩放率
	 */
	public float getPageZoom() {
		Log.d("IAppPDFView", "getPageZoom(): called");
		return pdfView.getZoom();
	}

	/**
	 * Exports the E-pen drawing page by page: the layout's view transform is saved, replaced by
	 * identity for the export and restored at the end, so bitmaps come out at 1x page positions.
	 * Pages without intersecting strokes are left out. With clear the strokes are deleted after
	 * export. mPennableLayout must be non-null.
	 */
	public SparseArray<Bitmap> getPennableLayoutBitmap(boolean clear) {
		float scaleOfScreen = Math.max(lastSizeScale, 1.0F);
		Log.i("IAppPDFView", "====getPennableLayout scale:" + scaleOfScreen);
		//获取画板批注图片时记录之前的变换矩阵，获取完成后恢复
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		mPennableLayout.getTransform().getViewTransform(matrix);//原始方向
		mPennableLayout.setTransform(new android.graphics.Matrix());
		mPennableLayout.getTransform().setExportTransform(new android.graphics.Matrix());
		android.graphics.Matrix matrix1 = new android.graphics.Matrix();
		matrix1.setValues(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1});
		mPennableLayout.setTransform(matrix1);
		SparseArray<Bitmap> spa = new SparseArray();
		int totalPages = 0;
		if (mDocType == SPView.DocType.PDF) {
			totalPages = (int) pdfDoc.getPages().getCount();
		} else if (mDocType == SPView.DocType.OFD) {
			totalPages = ofdDoc.countPages();
		}
		for (int i = 0; i < totalPages; i++) {
			RectF rectF1F = new RectF(pdfView.getPageView1fBounds(i));

			Log.i("IAppPDFView", "====rectF1F before: " + rectF1F);
			Rect view = new Rect((int) rectF1F.left, (int) rectF1F.top, (int) rectF1F.right, (int) rectF1F.bottom);
			// With lastSizeScale above 1 the page rect is divided by it after the gap correction
			// i*(5*scale - 5): at scale 2 the page with i 3 gets top (t + 15) / 2.
			if (scaleOfScreen > 1) {
				// 按缩放率还原页面区域，并扣除各页间隔随缩放产生的偏移
				rectF1F.set(rectF1F.left / scaleOfScreen, (rectF1F.top + i * (scaleOfScreen * 5f - 5)) / scaleOfScreen,
						rectF1F.right / scaleOfScreen, (rectF1F.bottom + i * (scaleOfScreen * 5f - 5)) / scaleOfScreen);
				Log.i("IAppPDFView", "====rectF1F after: " + rectF1F);
				view.set((int) rectF1F.left, (int) rectF1F.top, (int) rectF1F.right, (int) rectF1F.bottom);
			}

			int size = mPennableLayout.select(rectF1F, PennableLayout.SelectMode.INTERSECT).length;
			if (size != 0) {

				// export gets the integer page rect and its own width and height, so each bitmap
				// is page-sized.
				spa.put(i, mPennableLayout.export(view, view.width(), view.height()));
			}
		}
		if (clear) {
			mPennableLayout.clear();
		}
		mPennableLayout.setTransform(matrix);
		return spa;
	}

	/**
	 * 获取阅读模式
	 *
	 * @return 阅读模式的序号
	 */
	public int getReadMode() {
		return readMode.ordinal();
	}

	/**
	 * pageNo is 1-based; 0, negative or beyond the count searches every page. Each result has the
	 * 0-based page index, the hit rect in page units and its centre, read after each successful
	 * searchNext that follows searchFirst. OFD shows a toast and returns an empty list.
	 */
	public ArrayList<SearchTextInfo> getSearchTextInfo(String str, int pageNo) {
		Log.d("IAppPDFView", "getSearchTextInfo(): called");
		ArrayList<SearchTextInfo> searchTextInfos = new ArrayList<>();
		if (mDocType == SPView.DocType.PDF) {
			pageNo = pageNo - 1;
			if (pageNo < 0 || pageNo >= pdfDoc.getPages().getCount()) {
				for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
					if (pdfDoc.getPages().getPage(i).searchFirst(str, false, false)) {
						while (pdfDoc.getPages().getPage(i).searchNext()) {
							SPRect rect2 = pdfDoc.getPages().getPage(i).searchResultRect();
							float rectf[] = {rect2.llx, rect2.lly, rect2.urx, rect2.ury};
							float point[] = {rect2.llx + rect2.width() / 2, rect2.lly + rect2.height() / 2};
							searchTextInfos.add(new SearchTextInfo(i, rectf, point));
						}

					}
				}
			} else {
				if (pdfDoc.getPages().getPage(pageNo).searchFirst(str, false, false)) {
					while (pdfDoc.getPages().getPage(pageNo).searchNext()) {
						SPRect rect2 = pdfDoc.getPages().getPage(pageNo).searchResultRect();
						float rectf[] = {rect2.llx, rect2.lly, rect2.urx, rect2.ury};
						float point[] = {rect2.llx + rect2.width() / 2, rect2.lly + rect2.height() / 2};
						searchTextInfos.add(new SearchTextInfo(pageNo, rectf, point));
					}
				}
			}
		} else if (mDocType == SPView.DocType.OFD) {
			ToastUtils.showToast(mContext,"暂不支持ofd文档搜索文本功能。");
		}
		return searchTextInfos;
	}

	/**
	 * 获取用户名
	 *
	 * @return 用户名
	 */
	public String getUserName() {
		return mUserName;
	}

	/**
	 * 获取pdfview下边的边界坐标
	 *
	 * @return 下边的边界坐标
	 */
	public float getViewBottomLimit() {
		if (pdfView != null) {
			return pdfView.getBottomLimit();
		}
		return 0f;
	}

	/**
	 * 获取pdfview左边的边界坐标
	 *
	 * @return 左边的边界坐标
	 */
	public float getViewLeftLimit() {
		if (pdfView != null) {
			return pdfView.getLeftLimit();
		}
		return 0f;
	}

	/**
	 * 获取pdfview右边的边界坐标
	 *
	 * @return 右边的边界坐标
	 */
	public float getViewRightLimit() {
		if (pdfView != null) {
			return pdfView.getRightLimit();
		}
		return 0f;
	}

	/**
	 * 获取pdfview上边的边界坐标
	 *
	 * @return 上边的边界坐标
	 */
	public float  getViewTopLimit() {
		if (pdfView != null) {
			return pdfView.getTopLimit();
		}
		return 0f;
	}

	/**
	 * 跳转到自定义标签对应的坐标位置
	 *
	 * @param outlineLink 自定义标签链接对象
	 */
	public void gotoCustomtagItem(OutlineLink outlineLink) {
		// Converts each tag text rect from page to view coordinates in place, changing the tag's
		// own map, then jumps to the first rect on the lowest page number.
		Log.d("IAppPDFView", "gotoCustomtagItem(): called");
		if (outlineLink.getObjectType() == OutlineLink.ObjectType.OFDCUSTOMTAG) {
			HashMap<Integer, ArrayList<RectF>> text_rect = outlineLink.getCustomtag().getTextRect();
			if (text_rect != null && text_rect.size() != 0) {
				//寻找最小的一页
				int minPageNo = pdfView.getPageCounts();
				for (Map.Entry<Integer, ArrayList<RectF>> integerArrayListEntry : text_rect.entrySet()) {
					int pageNo = ((Integer) ((Map.Entry) integerArrayListEntry).getKey()).intValue();
					minPageNo = Math.min(pageNo, minPageNo);
					ArrayList<RectF> textrectFs = (ArrayList) ((Map.Entry) integerArrayListEntry).getValue();
					int rectSize = textrectFs.size();
					float[][] temp = new float[2][2];
					for (int k = 0; k < rectSize; k++) {
						RectF next = textrectFs.get(k);
						temp[0][0] = next.left;
						temp[0][1] = next.top;
						temp[1][0] = next.right;
						temp[1][1] = next.bottom;
						pdfView.coordinatePageToView(pageNo, temp[0]);
						pdfView.coordinatePageToView(pageNo, temp[1]);
						next.left = temp[0][0];
						next.top = temp[0][1];
						next.right = temp[1][0];
						next.bottom = temp[1][1];
					}
				}

				RectF rectF = text_rect.get(Integer.valueOf(minPageNo)).get(0);
				pdfView.gotoCustomtag(text_rect, rectF);
			}
		}
	}

	/**
	 * 跳转到书签对应的坐标位置
	 *
	 * @param outlineLink 书签链接对象
	 */
	public void gotoOutlineItem(OutlineLink outlineLink) {
		// PDF jumps to the bookmark's destination; OFD goes to the outline's page index.
		if (mDocType == SPView.DocType.PDF) {
			SPDestination spDestination = outlineLink.getBookmark().getDest();
			pdfView.gotoDestination(spDestination);
		} else if (mDocType == SPView.DocType.OFD) {
			int page = outlineLink.getOutline().getPageIndex();
			pdfView.goToPage(page);
		}
	}

	/**
	 * 检测文档中是否存在指定名称的域
	 *
	 * @param value 域名称
	 * @return 存在则返回true, 否则返回false
	 */
	public boolean hasFieldInDocument(String value) {
		// PDF only; true when at least one field has that exact name.
		Log.d("IAppPDFView", "hasFieldInDocument(): called");
		if (isReadOnly) {
			return false;
		}
		if (mDocType == SPView.DocType.PDF) {
			ArrayList<SPField> fields = findFieldsByName(value);
			if (fields.size() == 0) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 是否隐藏注释框
	 */
	public void hideAnnotToast(boolean hideAnnotToast) {
		isHideAnnotToast = hideAnnotToast;
	}

	/**
	 * 是否隐藏阅读框
	 */
	public void hideLongPressRect(boolean isHide) {
		isHideLongPressRect = isHide;
	}

    /**
     * 导入指定json数据里的批注信息
     *
     * @param jsonStr Json字符串，批注信息
     */
    public void importAnnot(final String jsonStr) {
        // Parses the JSON and inserts each entry; pages are not redrawn here.
        if (isReadOnly) {
            return;
        }
        Annotation annotation = null;

        ArrayList<Annotation> annotationList = new JsonAnnotUtil().getAnnotsFromJson(jsonStr);

        for (int i = 0; i < annotationList.size(); i++) {
            annotation = annotationList.get(i);
            String style = annotation.getStyleName();
            // Page numbers in the JSON are 1-based and converted to 0-based indexes.
            int pageIndex = Integer.parseInt(annotation.getPageNo()) - 1;
            float nPdfX = Float.parseFloat(annotation.getX());
            float nPdfY = Float.parseFloat(annotation.getY());
            String authorName = annotation.getAuthorName();
            String createTime = annotation.getCreateTime();
            String annotId = annotation.getAnnotId();
            String uniqueName = annotation.getUniqueName();
            String annotInfo = annotation.getAnnotInfo();
            Log.d("tbz", "annotId2 = " + annotId);
            // Styles Stamp, test and unknown are image or vector annotations; Text and Sound go to
            // their own inserters and any other style is skipped.
            if (style.equals("Stamp") || style.equals("test") || style.equals("unknown")) {//判断是矢量批注还是图片批注
                // Content starting with q on PDF is vector content inserted with
                // insertVectorAnnotation; otherwise content is an image path.
                if (annotation.getAnnoContent().startsWith("q") && mDocType == SPView.DocType.PDF) {//pdf矢量
                    insertVectorAnnotation(pageIndex, nPdfX, nPdfY, Float.parseFloat(annotation.getWidth()), Float.parseFloat(annotation.getHeight()), annotation.getAnnoContent(), authorName, createTime, 1, annotId, uniqueName, annotInfo);
                } else {//图片
                    if (mDocType == SPView.DocType.PDF) {//pdf图片批注
                        String showWidth = annotation.getShowWidth();
                        String showHeight = annotation.getShowHeight();
                        String rotate = annotation.getRotate();
                        // -1 marks an absent show width, show height or rotation;
                        // importImageAnnotation treats rotation -1 as the page's own.
                        float nShowWidth = -1;
                        float nShowHeight = -1;
                        int nRotate = -1;
                        if (!TextUtils.isEmpty(showWidth)) {
                            nShowWidth = Float.parseFloat(showWidth);
                        }
                        if (!TextUtils.isEmpty(showHeight)) {
                            nShowHeight = Float.parseFloat(showHeight);
                        }
                        if (!TextUtils.isEmpty(rotate)) {
                            nRotate = Integer.parseInt(rotate);
                        }
                        importImageAnnotation(pageIndex, nPdfX, nPdfY, Float.parseFloat(annotation.getWidth()), Float.parseFloat(annotation.getHeight()), annotation.getAnnoContent(), authorName, createTime, 1, annotId, uniqueName, annotInfo, nShowWidth, nShowHeight, nRotate);
                    } else if (mDocType == SPView.DocType.OFD) {//ofd图片批注
                        insertHandWriteAnnotation(pageIndex, nPdfX, nPdfY, Float.parseFloat(annotation.getWidth()), Float.parseFloat(annotation.getHeight()), annotation.getAnnoContent(), authorName, createTime, 1, annotId, uniqueName, annotInfo);
                    }
                }

            } else if (style.equals("Text")) {//文本
                insertTextAnnotation(pageIndex, nPdfX, nPdfY, annotation.getAnnoContent(), authorName, createTime, annotId);
            } else if (style.equals("Sound")) {
                insertSoundAnnotation(annotation.getUnType(), pageIndex, nPdfX, nPdfY,
                                      authorName, annotation.getSoundData(), (int) annotation.getSoundRate(),
                                      (int) annotation.getSoundChannels(), (int) annotation.getSoundBitspersample(), createTime, annotation.getUniqueName());
            }
        }
    }

    /**
     * 插入图片批注
     *
     * @param pageIndex     批注所在页码
     * @param nX            批注的横坐标
     * @param nY            批注的纵坐标
     * @param nWidth        图片区域的宽度
     * @param nHeight       图片区域的高度
     * @param path          图片
     * @param authorName    批注作者
     * @param createTime    批注创建时间
     * @param bReplaceExist 未使用
     * @param annotId       批注Id
     * @param uniqueName    批注唯一名称
     * @param annotInfo     批注附加信息
     */
    public void insertHandWriteAnnotation(int pageIndex, float nX, float nY, float nWidth, float nHeight, String path,
                                          String authorName, String createTime, int bReplaceExist, String annotId, String uniqueName, String annotInfo) {
        // rect is {nX, nY, nX+nWidth, nY+nHeight}; on PDF a page rotation outside 0, 90, 180 and
        // 270 leaves it all zeros. The image type comes from the file header and the view is not
        // redrawn.
        Log.d(LOG_TAG, "insertHandWriteAnnotation(): called");
        if (isReadOnly) {
            return;
        }

        if (pageIndex == -1) {
            return;
        }


        float[] rect = new float[4];

        if (mDocType == SPView.DocType.PDF) {

            long rotate = pdfDoc.getPageRotate(pageIndex) % 360;
            if (rotate == 270 || rotate == 90) {
                rect[0] = nX;
                rect[1] = nY;
                rect[2] = nX + nWidth;
                rect[3] = nY + nHeight;
            } else if (rotate == 180 || rotate == 0) {
                rect[0] = nX;
                rect[1] = nY;
                rect[2] = nX + nWidth;
                rect[3] = nY + nHeight;
            }
        } else if (mDocType == SPView.DocType.OFD) {
            rect[0] = nX;
            rect[1] = nY;
            rect[2] = nX + nWidth;
            rect[3] = nY + nHeight;
        }

        insertImageAnnot(path, detectImageType(path), rect, pageIndex, authorName, createTime, false, annotId, uniqueName, annotInfo);
    }

    /**
     * 在指定域中插入图片，OFD文档不支持
     *
     * @param imagePath 图片路径
     * @param fieldName 域名称
     */
    public void insertPhotoIntoPDF(String imagePath, String fieldName) {
        // Delegates to insertSignatureInField with page -1 and scale 1 for PDF; OFD shows a toast.
        Log.d(LOG_TAG, "insertPhotoIntoPDF(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            insertSignatureInField(imagePath, fieldName, -1, 1.0F);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u57df\u76f8\u5173\u64cd\u4f5c\u3002");
        }
    }

    /**
     * 在指定名称的所有域中插入图片，OFD文档不支持
     *
     * @param imagePath 图片路径
     * @param fieldName 域名称
     * @param pageIndex 未使用
     * @param scale     未使用
     */
    public void insertSignatureInField(String imagePath, String fieldName, int pageIndex, float scale) {
        // Every field with that name gets the image stretched over its rect on its own page, with
        // no creation date and the default unique name.
        Log.d(LOG_TAG, "insertSignatureInField(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            ArrayList<SPField> fields = findFieldsByName(fieldName);
            for (int i = 0; i < fields.size(); i++) {
                SPField field = fields.get(i);
                int fieldPageIndex = field.getPageIndex();
                SPRect fieldRect = field.getRect();
                float[] rect = {fieldRect.llx, fieldRect.lly, fieldRect.urx, fieldRect.ury};
                insertImageAnnot(imagePath, detectImageType(imagePath), rect, fieldPageIndex, mUserName, null, false, null, null, null);
            }
            return;
        }
        if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u57df\u76f8\u5173\u64cd\u4f5c\u3002");
        }
    }

    /**
     * 以第一个搜索到的文本中心为中心插入图片，OFD文档不支持
     *
     * @param imagePath 图片路径
     * @param text      定位文本
     * @param scale     图片缩放比例
     */
    public void insertSignatureInText(String imagePath, String text, float scale) {
        // Uses the first hit of a document-wide search and centres the image's pixel size times
        // scale on the hit centre in page units: a 200x100 image at scale 0.5 around (300, 400)
        // gives {250, 375, 350, 425}.
        Log.d(LOG_TAG, "insertSignatureInText(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            ArrayList<SearchTextInfo> searchTextInfos = getSearchTextInfo(text, -1);
            if (searchTextInfos == null || searchTextInfos.size() <= 0) {
                return;
            }
            SearchTextInfo searchTextInfo = searchTextInfos.get(0);
            int textPageIndex = searchTextInfo.getTextPageIndex();
            float[] center = searchTextInfo.getTextCenterPoint();
            // 只读取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            float[] rect = new float[4];
            float halfWidth = imageWidth * scale / 2.0F;
            rect[0] = center[0] - halfWidth;
            float halfHeight = imageHeight * scale / 2.0F;
            rect[1] = center[1] - halfHeight;
            rect[2] = center[0] + halfWidth;
            rect[3] = center[1] + halfHeight;
            insertImageAnnot(imagePath, detectImageType(imagePath), rect, textPageIndex, mUserName, null, false, null, null, null);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u6587\u672c\u5b9a\u4f4d\u63d2\u5165\u56fe\u7247\u529f\u80fd\u3002");
        }
    }

    /**
     * 插入语音批注，OFD文档不支持
     *
     * @param soundType     语音类型
     * @param pageIndex     页码
     * @param nX            批注的横坐标
     * @param nY            批注的纵坐标
     * @param authorName    批注作者
     * @param soundData     语音数据
     * @param rate          采样率
     * @param channels      声道数
     * @param bitsPerSample 采样位数
     * @param createTime    批注创建时间
     * @param uniqueName    批注唯一名称，为空时使用当前唯一名称
     */
    public void insertSoundAnnotation(String soundType, int pageIndex, float nX, float nY, String authorName,
                                      byte[] soundData, int rate, int channels, int bitsPerSample,
                                      String createTime, String uniqueName) {
        // PDF only; the annotation info records the sound type in the file name slot.
        Log.d(LOG_TAG, "insertSoundAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_SOUND);
            annot.setAnnotInfo(annotInfo2Json("Sound", authorName, soundType, null));
            // 图标大小按页面宽度595折算
            float ratio = 595.0F / page.getWidth();
            annot.setRect(new float[]{nX, nY, Math.round(20.0F / ratio) + nX, nY + Math.round(18.0F / ratio)});
            annot.setRotation(page.getRotation() % 360L);
            annot.setAnnotSound(soundData, rate, channels, bitsPerSample);
            annot.setTitle(authorName);
            annot.setBorderWidth(0.0F);
            annot.setAnnotID(null);
            annot.setUniqueName(!TextUtils.isEmpty(uniqueName) ? uniqueName : mUniqueName);
            annot.setCreationDate(createTime);
            annot.updateAppearance();
            page.free();
            pdfDoc.refreshPage(pageIndex, false);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u63d2\u5165\u8bed\u97f3\u6279\u6ce8\u3002");
        }
    }

    /**
     * 插入文本批注
     *
     * @param pageIndex  页码
     * @param nX         批注的横坐标
     * @param nY         批注的纵坐标
     * @param content    批注内容
     * @param authorName 批注作者
     * @param createTime 批注创建时间
     * @param annotId    批注Id
     */
    public void insertTextAnnotation(int pageIndex, float nX, float nY, String content, String authorName,
                                     String createTime, String annotId) {
        // Fixed 20x18 rect in page units whatever the page width, unlike doSaveTextAnnot; no
        // unique name is set.
        Log.d(LOG_TAG, "insertTextAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            if (pageIndex == -1) {
                return;
            }
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
            annot.setRotation(pdfDoc.getPageRotate(pageIndex) % 360L);
            float[] rect = {nX, nY, nX + 20.0F, nY + 18.0F};
            annot.setContents(content);
            annot.setRect(rect);
            annot.setBorderWidth(0.0F);
            annot.setTitle(authorName);
            annot.setCreationDate(createTime);
            annot.setAnnotID(annotId);
            annot.updateAppearance();
            page.free();
            pdfDoc.refreshPage(pageIndex, false);
        } else if (mDocType == SPView.DocType.OFD) {
            // OFD文档不处理
        }
    }

    /**
     * 插入矢量批注，OFD文档不支持
     *
     * @param pageIndex     页码
     * @param nX            批注的横坐标
     * @param nY            批注的纵坐标
     * @param nWidth        批注区域的宽度
     * @param nHeight       批注区域的高度
     * @param stringpath    矢量数据（以q开头）或外观数据
     * @param authorName    批注作者
     * @param createTime    批注创建时间
     * @param bReplaceExist 未使用
     * @param annotId       批注Id
     * @param uniqueName    批注唯一名称
     * @param annotInfo     批注附加信息
     */
    public void insertVectorAnnotation(int pageIndex, float nX, float nY,
                                       float nWidth, float nHeight, String stringpath,
                                       String authorName, String createTime,
                                       int bReplaceExist, String annotId, String uniqueName, String annotInfo) {
        // Content starting with q is vector data set with setVertorData over the rect; other
        // content becomes the stamp appearance through setStampAP. stringpath must be non-empty
        // since its first character is read. Multiply blend is always set and annotInfo only when
        // non-empty.
        Log.d(LOG_TAG, "insertVectorAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            if (page != null) {
                SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                annot.setBlendMode("Multiply");
                annot.setTitle(authorName);
                annot.setCreationDate(createTime);
                annot.setUniqueName(uniqueName);
                if (annotInfo != null && !(annotInfo.equals(""))) {
                    annot.setAnnotInfo(annotInfo);
                }
                float[] rect = new float[4];
                rect[0] = nX;
                rect[1] = nY;
                rect[2] = nX + nWidth;
                rect[3] = nY + nHeight;
                annot.setRect(rect);
                if (stringpath.charAt(0) == 'q') {
                    Log.i(LOG_TAG, "====line start with q");
                    annot.setVertorData(nX, nY, nX + nWidth, nY + nHeight, stringpath);
                } else {
                    annot.setStampAP(stringpath);
                }
                annot.setAnnotID(annotId);
                annot.updateAppearance();
                page.free();
                pdfDoc.refreshPage(pageIndex, false);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext,
                    "\u6682\u4e0d\u652f\u6301ofd\u6587\u6863\u63d2\u5165\u77e2\u91cf\u6279\u6ce8\u529f\u80fd\u3002");
        }
    }

    /**
     * 获取是否有能重做的动作
     *
     * @return true 能重做 false 不能重做
     */
    public boolean isCanRedo() {
        // Redo state from pdfView's handwriting history; false when read-only.
        Log.d(LOG_TAG, "isCanRedo(): called");
        if (isReadOnly) {
            return false;
        }
        return pdfView.canRedo();
    }

    /**
     * 获取是否有能撤销的动作
     *
     * @return true 能撤销 false 不能撤销
     */
    public boolean isCanUndo() {
        Log.d(LOG_TAG, "isCanUndo(): called");
        if (isReadOnly) {
            return false;
        }
        return pdfView.canUndo();
    }

    /**
     * 判断当前文档是否被编辑
     *
     * @return true：被编辑过 false：没有编辑过
     */
    public boolean isDocumentModified() {
        // Asks the document of the current type; false when neither type is set.
        Log.d(LOG_TAG, "isDocumentModified(): called");
        if (mDocType == SPView.DocType.PDF) {
            return pdfDoc.isModified();
        }
        if (mDocType == SPView.DocType.OFD) {
            return ofdDoc.isModified();
        }
        return false;
    }

    /**
     * 获取是否打开了橡皮擦
     *
     * @return 状态：是否打开了橡皮擦
     */
    public boolean isEraser() {
        Log.d(LOG_TAG, "isEraser(): called");
        if (isReadOnly) {
            return false;
        }
        return pdfView.getEraserStatus();
    }

    /**
     * 获取是否存在手写
     *
     * @return true：存在 false：不存在
     */
    public boolean isHaveHandwriting() {
        Log.d(LOG_TAG, "isHaveHandwriting(): called");
        if (isReadOnly) {
            return false;
        }
        return pdfView.isHaveHandwriting();
    }

    /**
     * 跳转到指定页
     *
     * @param pageIndex 页索引号
     */
    public void jumpToPage(int pageIndex) {
        Log.d(LOG_TAG, "jumpToPage(): called");
        pdfView.goToPage(pageIndex);
    }

    /**
     * 打开手写识别区域设置
     *
     * @param context 上下文
     */
    public void openAreaHandwrite(Context context) {
        // Replaces any existing area overlay; with a single-page document shorter than this view,
        // the selectable area is limited to the page's view bounds.
        Log.d(LOG_TAG, "openAreaHandwrite(): called");
        if (isReadOnly) {
            return;
        }
        super.onBackPressed();
        if (areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }
        areaView = new AreaView(context, this, getWidth(), getHeight());
        rootLayout.addView(areaView);
        areaView.getAreaFrameRect();

        if (pdfView.getPageCounts() == 1) {
            RectF pageViewBounds = pdfView.getPageViewBounds(getCurrentPageNo());
            if (pageViewBounds.height() < getHeight()) {
                areaView.setScreenRect(pageViewBounds);
            }
        }
    }

    /**
     * 打开带密码的PDF文件，OFD文档不支持
     *
     * @param path     文件路径
     * @param password 文件密码
     * @return 成功返回0
     */
    public int openAuthenticateDocument(String path, String password) {
        // Detects PDF by the header prefix 255044; path must contain a dot, since the extension is
        // cut with lastIndexOf.
        Log.d(LOG_TAG, "openAuthenticateDocument(): called");
        String headStr = readFileHeader(path);
        headStr = headStr.toLowerCase();
        String type = path.substring(path.lastIndexOf(".")).toLowerCase();
        int result = -1;

        if (headStr.startsWith("255044")) { // PDF文件头
            super.setDocType(SPView.DocType.PDF);

            if (TextUtils.isEmpty(licenseKey)) {
                isReadOnly = true;
            } else {
                isReadOnly = false;
                registerApp();
            }

            SPDocument doc = new SPDocument();

            int openResult = (int) doc.open(path);

            // Open code 2 is treated as needing a password: a successful authenticate gives 0, a
            // failed one leaves -1. Other codes are returned as they are, and only 0 shows the
            // document at page 0.
            if (openResult == 2) { // 需要密码
                if (doc.authenticate(password)) {
                    result = 0;
                }
            } else {
                result = openResult;
            }

            if (result == 0) {
                super.setDocument(doc);
                super.showDocument();
                pdfView.goToPage(0);
            }
        } else if (type.equalsIgnoreCase(".ofd")) {
            ToastUtils.showToast(mContext, "\u6682\u4e0d\u652f\u6301\u6253\u5f00ofd\u52a0\u5bc6\u6587\u6863\u3002");
        }

        return result;
    }

    /**
     * 打开文档
     *
     * @param path 文件路径
     * @return 成功返回0
     */
    public int openDocument(String path) {
        // PDF when the header prefix matches or the extension is .pdf, otherwise OFD for .ofd;
        // anything else returns -1 without changing the view.
        Log.d(LOG_TAG, "openDocument(): called");

        String headStr = readFileHeader(path);
        headStr = headStr.toLowerCase();
        String type = path.substring(path.lastIndexOf(".")).toLowerCase();
        int result = -1;
        Log.i(LOG_TAG, "====openDocument header:" + headStr);
        if (headStr.startsWith("255044") || type.equalsIgnoreCase(".pdf")) { // PDF文件
            result = openDocument2(path);
        } else if (type.equalsIgnoreCase(".ofd")) { // OFD文件
            result = openOfdDocument(path);
        }

        return result;
    }

    /**
     * 从字节数组打开PDF文档
     *
     * @param bytes 文档数据
     * @return 成功返回0
     */
    public int openDocument(byte[] bytes) {
        // Opens a PDF from memory with the same read-only rule and shows page 0 on success.
        Log.d(LOG_TAG, "openDocument(): called");

        super.setDocType(SPView.DocType.PDF);

        if (TextUtils.isEmpty(licenseKey)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }

        SPDocument doc = new SPDocument();

        int result = (int) doc.open(bytes);

        if (result == 0) {
            super.setDocument(doc);
            super.showDocument();
            pdfView.goToPage(0);
        }

        return result;
    }

    /**
     * 使用字体文件打开PDF文档，OFD文档不支持
     *
     * @param path     文件路径
     * @param fontPath 字体路径
     * @return 成功返回0
     */
    public int openDocumentWithFont(String path, String[] fontPath) {
        // PDF only, detected by header; the read-only state is set before the type is checked, and
        // the font paths go to openWithFont.
        Log.d(LOG_TAG, "openDocument(): called");

        if (TextUtils.isEmpty(licenseKey)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }

        String headStr = readFileHeader(path);
        headStr = headStr.toLowerCase();
        String type = path.substring(path.lastIndexOf(".")).toLowerCase();
        int result;

        if (headStr.startsWith("255044")) {

            super.setDocType(SPView.DocType.PDF);

            SPDocument doc = new SPDocument();
            result = (int) doc.openWithFont(path, fontPath);

            if (result == 0) {
                super.setDocument(doc);
                super.showDocument();
                pdfView.goToPage(0);
            }
        } else {
            if (type.equalsIgnoreCase(".ofd")) {
                ToastUtils.showToast(mContext,
                        "\u6682\u4e0d\u652f\u6301\u4f20\u5b57\u4f53\u6587\u4ef6\u6253\u5f00ofd\u6587\u6863\u3002");
            }
            result = -1;
        }

        return result;
    }

    /**
     * 打开电子笔手写窗口
     *
     * @return mPennableLayout
     */
    public PennableLayout openEBHandwriteView() {
        // Creates a transparent full-size pen layout aligned with pdfView by moving it by the
        // negative scroll and scaling by zoom, and adds it to rootLayout after discarding any
        // existing one. Strokes default to opaque black, width 4.
        Log.d(LOG_TAG, "openEBHandwriteView(): called");
        if (isReadOnly) {
            return null;
        }
        super.onBackPressed();
        try {
            if (mPennableLayout != null) {
                rootLayout.removeView(mPennableLayout);
                mPennableLayout = null;
            }

            isFirstTime = true;
            mPennableLayout = new PennableLayout(mContext);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPennableLayout.setBackgroundColor(0x00000000);
            mPennableLayout.setCacheEnable(false);
            mPennableLayout.setLayoutParams(lp);
            mPennableLayout.setStrokeColor(0xff000000); // 设置笔迹颜色
            mPennableLayout.setStrokeWidth(4.0F); // 设置笔迹宽度

            // 让手写位置与pdfview一致。
            mPennableLayout.getTransform().move(-pdfView.getScrollX(), -pdfView.getScrollY());
            //让手写笔迹与pdf显示保持一致。
            mPennableLayout.getTransform().scale(pdfView.getZoom(), pdfView.getZoom());

            mPennableLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // With ebPenDeleteAnnot on, an eraser tool or the layout's eraser mode sends
                    // the event to pdfView to erase annotations; touches outside ebWriteArea end
                    // the current edit. Returning false leaves the layout's own handling in place.
                    if (ebPenDeleteAnnot && (event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_ERASER || mPennableLayout.isEraserMode())) {
                        pdfView.eraserEvent(event);
                        return false;
                    }

                    if (ebWriteArea != null && !ebWriteArea.contains(event.getX(), event.getY())) {
                        Log.i(LOG_TAG, "====mPennableLayout endEdit");
                        mPennableLayout.endEdit();
                    }
                    return false;
                }
            });

            pdfView.isShowEben(true);
            pdfView.resetRotateParams();

            rootLayout.addView(mPennableLayout);
        } catch (UnsatisfiedLinkError e) {
            mPennableLayout = null;
            throw new UnsatisfiedLinkError();
        }

        return mPennableLayout;
    }

    /**
     * 打开手写批注模式
     *
     * @param handwriteView 手写视图
     * @param viewPenParams 笔的参数，为null时不打开
     */
    public void openHandWriteAnnotation(View handwriteView, PDFHandWriteView viewPenParams) {
        // A null viewPenParams returns after onBackPressed without opening anything; otherwise any
        // previous overlay is replaced.
        Log.d(LOG_TAG, "openHandWriteAnnotation(): called");
        if (isReadOnly) {
            return;
        }
        super.onBackPressed();
        if (viewPenParams == null) {
            return;
        }
        if (this.handwriteView != null) {
            rootLayout.removeView(this.handwriteView);
            this.handwriteView = null;
        }
        this.handwriteView = handwriteView;
        applyPenSettings(viewPenParams);
        rootLayout.addView(handwriteView);
    }

    /**
     * 打开手写模式
     */
    public void openHandwriting() {
        // Turns on pdfView's handwriting mode.
        Log.d(LOG_TAG, "openHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.setHandwritingStatus(true);
    }

	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
			float width, float height, int unlockActionType) {
		// Centres the image horizontally in the visible part of the current page and vertically
		// within its top two thirds. Visible 1000x1500 with a 300x200 image gives startX 350 and
		// startY (1000 - 200) / 2 = 400 plus boundsRect.top.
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
		// boundsRect depends on where the visible part starts: at the screen's top-left it is (0,
		// 0, w, h); at the page's top-left it starts at the page top minus scrollY; otherwise it
		// sits at the bottom of this view.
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
		// h * 2 / 3 uses integer division, so h 1000 gives 666.
		float startY = (h * 2 / 3 - height) / 2 + boundsRect.top;
		float stopX = startX + width;
		float stopY = startY + height;
		Log.i(TAG, "====locate rect:("+startX+", "+startY+", "+stopX+", "+startY+")");
		// unlockActionType goes into the pageNum position of showLocateSignature, which only
		// forwards it to showBtnPopup.
		LocateSignatureView lsv = showLocateSignature(signatureBitmap, new RectF(
				startX, startY, stopX, stopY), unlockActionType, false);
		return lsv;
	}
	
	/**
	 * Same placement as the width/height overload; isSealer is the showTop flag, so true shows the
	 * save/cancel popup.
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
		LocateSignatureView lsv = showLocateSignature(signatureBitmap, new RectF(
				startX, startY, stopX, stopY), unlockActionType, isSealer);
		return lsv;
	}

	/**
	 * The frame is a square of side w / widthHeightRatio, so w 1000 and ratio 4 give 250x250;
	 * ratio 0 or 1 uses the bitmap's pixel size instead.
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
		float width = w / widthHeightRatio;
		float startX = (w - width) / 2;
		float startY = (h * 2 / 3 - width) / 2 + boundsRect.top;
		float stopX = startX + width;
		float stopY = startY + width;
		if (widthHeightRatio == 0 || widthHeightRatio == 1) {// 默认大小时，或签章大小与图片大小一致时，以传进来的图片大小进行绘制
            int bitmapWidth = signatureBitmap.getWidth();
            int bitmapHeight = signatureBitmap.getHeight();
            // (w - bitmapWidth) / 2 is integer division, so w 1000 and bitmap width 301 give 349.
            startX = (w - bitmapWidth) / 2;
            startY = (h * 2 / 3 - bitmapHeight) / 2 + boundsRect.top;
            stopX = startX + bitmapWidth;
            stopY = startY + bitmapHeight;
            Log.i(TAG, "====locate rect:(" + startX + ", " + startY + ", " + stopX + ", " + startY + ")");
            Log.i(TAG, "====signatureBitmap width & height:(" + signatureBitmap.getWidth() + ", " + signatureBitmap.getHeight() + ")");
        }
		LocateSignatureView lsv = showLocateSignature(signatureBitmap, new RectF(
				startX, startY, stopX, stopY), unlockActionType, false);
		return lsv;
	}

	/**
	 * Same sizing as the ratio overload, with isSealer as the showTop flag.
	 */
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
		LocateSignatureView lsv = showLocateSignature(signatureBitmap, new RectF(
				startX, startY, stopX, stopY), unlockActionType, isSealer);
		return lsv;
	}

	public void openOFDAppendData(byte[] pdata) {
		// Streaming open: openOFDByByte prepares the document, openOFDAppendData adds chunks and
		// openOFDAppendFinish completes and shows it. Ignored while the type is PDF.
		if (mDocType == SPView.DocType.PDF) {
			return;
		}
		ofdDoc.appendData(pdata);
	}
	
	public void openOFDAppendFinish() {
		if (mDocType == SPView.DocType.PDF) {
			return;
		}
		ofdDoc.openByByteFinish();
		super.showDocument();
	}
	
	/**
	 * Sets type OFD and the read-only state; on success the document is installed but shown only
	 * after openOFDAppendFinish.
	 */
	public int openOFDByByte(String docPath) {
		super.setDocType(SPView.DocType.OFD);
		isReadOnly = TextUtils.isEmpty(licenseKey);
		if (!isReadOnly) registerApp();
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
		// Sets isSound and shows the hint toast for picking a position.
		isSound = true;
		ToastUtils.showToast(mContext, SPStringConstant.SOUND_COMMENT_POS);
	}

	public void openTextAnnotation() {
		Log.d(TAG, "openTextAnnotation(): called");
		if (isReadOnly) {
			return;
		}
		// Sets isAnnotation and shows the hint toast for picking a position.
		isAnnotation = true;
		ToastUtils.showToast(mContext, SPStringConstant.TEXT_COMMENT_POS);
	}

	public int pageIndexFromPoint(float x, float y) {
		return pdfView.pageIndexFromPoint(x, y);
	}
	
	/**
	 * Renders the page at its 1x view size, PDF with zoom 72 times the aspect ratio and OFD with 1
	 * times it; synchronized, so render calls on this view run one at a time.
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
			float zoom = 72f * 1 * pdfView.getPageViewAspectRatio(pageNo);
	        bitmap = pdfDoc.renderPageToBitmap(pageNo, zoom, rt);
		} else if (mDocType == SPView.DocType.OFD) {
			float zoom = (((float) 75 / 75f)) * 1 * pdfView.getPageViewAspectRatio(pageNo);
	        Bitmap ofdBitmap = ofdDoc.drawPageByRect(pageNo, rt, zoom);
	        bitmap = ofdBitmap;
		}
		return bitmap;
	}
	
	/**
	 * Every page is rendered into the size of page 0's 1x bounds, so pages of other sizes are
	 * drawn into that same box.
	 */
	public synchronized ArrayList<Bitmap> pagesToBitmaps() {
		Log.d(TAG, "pagesToBitmaps(): called");
		if (isReadOnly) {
			return null;
		}
		ArrayList<Bitmap> result = new ArrayList<Bitmap>();
		Bitmap bitmap = null;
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
		// Printing needs API 19 or newer; older devices do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
			String jobName = "iAppPDF Document";
			printManager.print(jobName, new KGPdfPrintDocumentAdapter(mContext, this, this.getPageCount()),
					new PrintAttributes.Builder().build());
		}
	}

	/**
	 * Reuses pdfDoc in place: the current document is closed before the open, so its content is
	 * gone whatever the result; a null pdfDoc is first replaced by a new one. On success the view
	 * reloads.
	 */
	public int reOpenAuthenticateDocument(String docPath, String password) {
		Log.d(TAG, "reOpenAuthenticateDocument(): called");
		if (TextUtils.isEmpty(licenseKey)) {
			isReadOnly = true;
		} else {
			isReadOnly = false;
			registerApp();
		}

		String headByte = readFileHeader(docPath);
		headByte = headByte.toLowerCase();
		String ext = docPath.substring(docPath.lastIndexOf(".")).toLowerCase();
		int res = -1;
		if (headByte.startsWith("255044")) {
			super.setDocType(SPView.DocType.PDF);
			if (pdfDoc != null) {
				pdfDoc.close();
			} else {
				pdfDoc = new SPDocument();
			}
			
			int openResult = (int) pdfDoc.open(docPath);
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
			if (ext.equalsIgnoreCase(".ofd")) {
				//如果为加密ofd文件
				ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
			}
		}
		return res;
	}

	/**
	 * PDF is detected only by header here, with no .pdf extension fallback; OFD by extension.
	 * Returns -1 otherwise.
	 */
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

	/**
	 * Redraws every page in the view without touching the document's page caches.
	 */
	public void refreshDocument() {
		Log.d(TAG, "refreshDocument(): called");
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

	/**
	 * Returns -1 when read-only or when no type matches.
	 */
	public int saveAsDocument(String docPath) {
		Log.d(TAG, "saveAsDocument(): called");
		if (isReadOnly) {
			return -1;
		}
		int res = -1;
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
    	// Creates the parent directories and the file. JPEG copies to config and paints white
    	// under the original, so transparent areas are white in the alpha-free JPEG; PNG writes a
    	// plain copy. Neither bitmap is recycled.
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
        if (format == Bitmap.CompressFormat.JPEG){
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
    	// Quality 75. JPEG copies to ARGB_8888 over a white background; PNG writes bm directly.
    	// After a successful write both the copy and bm are recycled; on an exception nothing is
    	// recycled and false is returned.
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
	        	newb.compress(format, 75, fos);
	        }else{
	        	bm.compress(format, 75, fos);
	        }
	        fos.close();
	        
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

    /**
     * 保存文档
     */
    public int saveDocument() {
        // On a zero result SAVE_PDF_ACTION is broadcast, reaching stopped packages as well, with
        // the user and file name; OFD uses the same action.
        if (isReadOnly) {
            return -1;
        }
        Log.d("IAppPDFView", "saveDocument(): called");
        int ret = -1;
        Intent intent = null;
        String fileName;
        if (mDocType == SPView.DocType.PDF) {
            ret = (int) pdfDoc.save();
            if (ret == 0) {
                intent = new Intent(SAVE_PDF_ACTION);
                intent.putExtra("success", "TRUE");
                intent.putExtra("userName", mUserName);
                fileName = pdfDoc.getFileName();
                intent.putExtra("fileName", fileName);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                mContext.sendBroadcast(intent);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            ret = ofdDoc.saveDocument();
            Log.i("IAppPDFView", "====saveDocument: " + ret);
            if (ret == 0) {
                intent = new Intent(SAVE_PDF_ACTION);
                intent.putExtra("success", "TRUE");
                intent.putExtra("userName", mUserName);
                fileName = ofdDoc.getFileName();
                intent.putExtra("fileName", fileName);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                mContext.sendBroadcast(intent);
            }
        }
        Log.d("IAppPDFView", "saveDocument(): return " + ret);
        return ret;
    }

    /**
     * 搜索某页的文字
     *
     * @param keyWord
     * @param pageIndex
     */
    public ArrayList<RectF> searchText(String keyWord, int pageIndex) {
        // The hits of the given page are returned after a search over the document.
        if (mDocType == SPView.DocType.PDF || mDocType == SPView.DocType.OFD) {
            // The second argument is the highlight colour (0 keeps it); the page's hits are returned.
            pdfView.searchText(keyWord, 0);
            return pdfView.mSearchTextRect.get(pageIndex);
        }
        return null;

    }

    /**
     * 搜索下一个
     */
    public int searchTextNext(boolean isFirst) {
        // Moves to the next hit; isFirst is passed on to pdfView.
        return pdfView.searchTextNext(isFirst);
    }

    /**
     * 搜索上一个
     */
    public int searchTextPrevious(boolean isFirst) {
        return pdfView.searchTextPrevious(isFirst);
    }

    /**
     * 设置所有注释只读
     *
     * @param enable true:注释只读,false:注释不只读
     */
    public void setAllAnnotationsOnlyRead(boolean enable) {
        // PDF only; applies the read-only flag to every annotation on every page.
        Log.d("IAppPDFView", "setAllAnnotationsOnlyRead(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    annot.setReadOnly(enable);
                    annot = annot.getNext();
                }
            }
        }
    }

    /**
     * 设置某种类型的所有注释是否显示
     *
     * @param enable true:注释显示,false:注释隐藏.
     * @param type   注释的类型.
     */
    public void setAllAnnotationsVisible(boolean enable, int type) {
        // enable is inverted into the invisible flag, so true shows annotations. Kinds 1, 2 and 4
        // map to stamp, text and sound; other values leave -1.
        Log.d("IAppPDFView", "setAllAnnotationsVisible(): called");
        if (isReadOnly) {
            return;
        }
        enable = !enable;
        int annotType = -1;
        if (type == 1) {
            annotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
        } else if (type == 2) {
            annotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
        } else if (type == 3) {
        } else if (type == 4) {
            annotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
        }
        int pageCount = (int) pdfDoc.getPages().getCount();
        for (int i = 0; i < pageCount; ++i) {
            SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
            while (annot != null) {
                if (annot.getType() == annotType) {
                    annot.setInvisible(enable);
                }
                annot = annot.getNext();
            }
            pdfDoc.refreshPage(i,false);
        }
    }

    /**
     * 锁定注释的位置
     *
     * @param enable true:不可以移动位置,false:可以移动位置.
     */
    public void setAnnotLocked(boolean enable) {
        if (pdfView != null) {
            pdfView.setAnnotLock(enable);
        }
    }

    /**
     * 设置某种类型注释只读
     *
     * @param enable true:注释只读,false:注释不只读
     */
    public void setAnnotationsOnlyRead(boolean enable, int type) {
        // type here is a raw subtype ordinal, not the 1 to 5 kind codes.
        Log.d("IAppPDFView", "setAnnotationsOnlyRead(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    if (annot.getType() == type) {
                        annot.setReadOnly(enable);
                    }
                    annot = annot.getNext();
                }

            }
        }
    }


    /**
     * 设置所有同一个标题的注释是否显示
     *
     * @param enable   true:注释显示,false:注释隐藏.
     * @param zhushiBt 注释的标题.
     */
    public void setAnnotationsVisible(boolean enable, String zhushiBt) {
        // PDF only; enable is inverted into the invisible flag and applied to every annotation
        // with that exact title.
        Log.d("IAppPDFView", "setAnnotationsVisible(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageCount;
            enable = !enable;
            pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    if (annot.getTitle().equals(zhushiBt)) {
                        annot.setInvisible(enable);
                    }
                    annot = annot.getNext();
                }
                pdfDoc.refreshPage(i,false);
            }
        }
    }

    /**
     * 设置所有同一个标题和类型的注释是否显示
     *
     * @param enable   true:注释显示,false:注释隐藏.
     * @param zhushiBt 注释的标题.
     * @param type     注释的类型.
     */
    public void setAnnotationsVisible(boolean enable, String zhushiBt, int type) {
        // Same mapping as setAllAnnotationsVisible, with title and type both required to match.
        Log.d("IAppPDFView", "setAnnotationsVisible(): called");
        if (isReadOnly) {
            return;
        }
        enable = !enable;
        int pageCount;
        int intAnnotType = -1;
        if (type == 1) {
            intAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
        } else if (type == 2) {
            intAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
        } else if (type == 3) {
        } else if (type == 4) {
            intAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
        }
        pageCount = (int) pdfDoc.getPages().getCount();
        for (int i = 0; i < pageCount; ++i) {
            SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
            while (annot != null) {
                if (annot.getTitle().equals(zhushiBt) && annot.getType() == intAnnotType) {
                    annot.setInvisible(enable);
                }
                annot = annot.getNext();
            }
            pdfDoc.refreshPage(i,false);
        }
    }

    /**
     * 按唯一标识设置注释是否显示
     *
     * @param enable   true:注释显示,false:注释隐藏.
     * @param uniqueID 注释的唯一标识.
     */
    public void setAnnotationsVisibleByUnique(boolean enable, String uniqueID) {
        // PDF only; matches by unique name, so every annotation sharing it changes together.
        Log.d("IAppPDFView", "setAnnotationsVisibleByUnique(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageCount;
            enable = !enable;
            pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    if (annot.getUniqueName().equals(uniqueID)) {
                        annot.setInvisible(enable);
                    }
                    annot = annot.getNext();
                }
                pdfDoc.refreshPage(i,false);
            }
        }
    }

    /**
     * 设置是否可以擦除注释
     *
     * @param enable true:可以删除，false:不可删除
     */
    public void setCanEraseAnnot(boolean enable) {
        Log.d("IAppPDFView", "setCanEraseAnnot(): called");
        if (isReadOnly) {
            return;
        }
        if (pdfView != null) {
            pdfView.setCanEraser(enable);
        }
    }

    /**
     * 设置是否可以移动注释位置
     *
     * @param isCanMoveAnnot
     */
    public void setCanMoveAnnot(boolean isCanMoveAnnot) {
        this.isCanMoveAnnot = isCanMoveAnnot;
    }


    /**
     * 设置licenseKey
     *
     * @param licenseKey
     */
    public void setCopyRight(String licenseKey) {
        // Takes effect at the next open or showView, where an empty key makes the view read-only.
        this.licenseKey = licenseKey;
    }

    /**
     * 设置客户自定义的标记
     *
     * @param customType
     */
    public void setCustomType(String customType) {
        this.customType = customType;
    }

    /**
     * 设置文档的缩放比例
     *
     * @param scale
     */
    public void setDocumentZoom(float scale) {
        Log.d("IAppPDFView", "setDocumentZoom(): called");
        if (isReadOnly) {
            return;
        }
        // Sets the zoom without commitZoom, unlike setPageZoom.
        pdfView.setZoom(scale);
    }


    public void setEBPenDeleteAnnot() {
        Log.d("IAppPDFView", "setEBPenDeleteAnnot(): called");
        if (isReadOnly) {
            return;
        }
        // Turns E-pen annotation erasing on; see the touch listener in openEBHandwriteView.
        ebPenDeleteAnnot = true;
    }
    /**
     * 开启电磁笔擦除注释
     */
    public void setEBPenDeleteAnnot(boolean isEPDeleteAnnot) {
        if (isReadOnly) {
            return;
        }
        ebPenDeleteAnnot = isEPDeleteAnnot;
    }

    public void setEBWriteArea(RectF rectF) {
        // Touches outside this rect, in view coordinates, end the current pen edit; null turns the
        // check off.
        ebWriteArea = rectF;
    }

    /**
     * 设置表单域的value值
     *
     * @param fieldName 表单域的名称
     * @param value
     */
    public void setFieldContent(String fieldName, String value) {
        Log.d("IAppPDFView", "setFieldContent(): called");
        if (isReadOnly) {
            return;
        }
        // Only the first field with that name is set, then its page cache is refreshed.
        if (mDocType == SPView.DocType.PDF) {
            if (fieldName == null) {
                return;
            }
            SPField field = pdfDoc.getFields().getRootField();
            while (field != null) {
                if (field.getName().equals(fieldName)) {
                    field.setValue(value);
                    int pageIndex = field.getPageIndex();
                    pdfDoc.refreshPage(pageIndex,false);
                    break;
                }
                field = field.getNext();
            }
        }
    }

    //签章是否显示红叉，默认不显示
    public void setIsShowRedCross(boolean isShowRedCross) {
        this.showRedCross = isShowRedCross;
    }


    /**
     * 设置手写板，处于橡皮模式时用于擦除注释
     *
     * @param writeView
     */
    public void setKgHandwriteViewEraserAnnot(final PDFHandWriteView writeView) {
        Log.d("IAppPDFView", "setKgHandwriteViewEraserAnnot(): called");
        if (isReadOnly) {
            return;
        }
        // While the view is in eraser state its touches are also passed to pdfView to erase
        // annotations; returning false keeps the view's own handling.
        if (writeView != null) {
            writeView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (((PDFHandWriteView) v).getEarseState()) {
                        // 如果是橡皮模式
                        pdfView.eraserEvent(event);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 各页面最大缩放比率
     *
     * @param scale
     */
    public void setMaxPageZoom(float scale) {
        Log.d("IAppPDFView", "setMaxPageZoom(): called");
        if (isReadOnly) {
            return;
        }
        if (pdfView != null) {
            pdfView.setMaxZoom(scale);
        }
    }

    /**
     * 设置OFD文档转图片使用的字体
     *
     * @param ofdFontPath
     */
    public void setOfdFontPath(String ofdFontPath) {
        // Empty or null paths are ignored.
        if (!TextUtils.isEmpty(ofdFontPath)) {
            this.ofdFontPath = ofdFontPath;
        }

    }

    /**
     * 设置文档路径
     *
     * @param filePath
     */
    public void setOfflineUrl(String filePath) {
        // documentPath is only read by registerApp, which passes it to AppRegister.
        this.documentPath = filePath;
    }

    public void setOnClickLocateViewOkBtnListener(OnClickLocateViewOkBtnListener locateViewListener) {
        this.locateViewListener = locateViewListener;
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        // With pdfView present the listener is installed now; otherwise it is kept in the
        // inherited field.
        if (pdfView != null) {
            pdfView.setOnPageChangeListener(onPageChangeListener);
        } else {
            this.onPageChangeListener = onPageChangeListener;
        }
    }

    public void setOnPageLoadFinishListener(OnPageLoadFinishListener onPageLoadFinishListener) {
        if (pdfView != null) {
            pdfView.setOnPageLoadFinishListener(onPageLoadFinishListener);
        } else {
            this.onPageLoadFinishListener = onPageLoadFinishListener;
        }
    }

    public void setOnSingleViewSaveListener(OnSingleViewSaveListener onSingleViewSaveListener) {
        if (pdfView != null) {
            pdfView.setOnSingleViewSaveListener(onSingleViewSaveListener);
        } else {
            this.onSingleViewSaveListener = onSingleViewSaveListener;
        }
    }

    public void setOnViewMovedListener(OnViewMovedListener onViewMovedListener) {
        if (null != pdfView) {
            pdfView.setOnViewMovedListener(onViewMovedListener);
        } else {
            this.onViewMovedListener = onViewMovedListener;
        }
    }


    /**
     * 设置文档的缩放比例，立即应用新的缩放比例
     *
     * @param scale
     */
    public void setPageZoom(float scale) {
        Log.d("IAppPDFView", "setPageZoom(): called");
        if (isReadOnly) {
            return;
        }
        // commitZoom applies the new zoom at once.
        pdfView.setZoom(scale);
        pdfView.commitZoom();
    }

    /**
     * 手写输入颜色
     *
     * @param color
     */
    public void setPenColor(int color) {
        Log.d("IAppPDFView", "setPenColor(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.setPenColor(color);
    }

    /**
     * 手写输入线条粗细度
     *
     * @param width
     */
    public void setPenWidth(float width) {
        Log.d("IAppPDFView", "setPenWidth(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.setPenWidth(width);
    }

    /**
     * 设置翻页模式(连续阅读和单页阅读)
     *
     * @param readMode
     */
    public void setReadMode(int readMode) {
        // Only SERIAL and SINGLE ordinals are accepted; other values keep the current mode, which
        // later reLoadView calls use.
        if (readMode == SPView.ReadMode.SERIAL.ordinal()) {
            this.readMode = SPView.ReadMode.SERIAL;
        } else if (readMode == SPView.ReadMode.SINGLE.ordinal()) {
            this.readMode = SPView.ReadMode.SINGLE;
        }
    }


    public void setSaveRelativeVector(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /**
     * 判断是否开启电磁笔连续插手写，默认 false.
     */
    public void setSupportEbenT7Mode(boolean isSupportEbenT7Mode) {
        // Either this flag or batchSignEnabled switches E-pen and pen-view saves to vector stamps.
        this.batchInsertEnabled = isSupportEbenT7Mode;
    }

    /**
     * 设置时间线
     *
     * @param timeLine
     */
    public void setTimeLine(String timeLine) {
        Log.d("IAppPDFView", "setTimeLine(): called");
        if (isReadOnly) {
            return;
        }
        // Empty values are ignored, so a time line once set cannot be cleared here.
        if (TextUtils.isEmpty(timeLine)) {
            return;
        }
        this.timeLine = timeLine;
        if (pdfView != null) {
            pdfView.setTimeLine(this.timeLine);
        }
    }

    /**
     * 设置整个文件的唯一标识
     *
     * @param uniqueName
     */
    public void setUniqueName(String uniqueName) {
        mUniqueName = uniqueName;
    }


    /**
     * 设置签章或签名等注释时留痕用户
     *
     * @param userName
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * 触摸电磁笔连续盖章，默认 false.
     */
    public void setVectorSign(boolean isVectorSign) {
        this.batchSignEnabled = isVectorSign;
    }
    /**
     * 显示对手写签名进行定位提示的菜单，包括保存和取消
     *
     * @param anchorView      显示菜单位置
     * @param floatScreenRect 手写签名在屏幕中的位置
     * @param xOff            横向偏移
     * @param yOff            纵向偏移
     */
    public void showBtnPopup(View anchorView, RectF floatScreenRect, int xOff, int yOff) {
        // The first call builds the popup (save above cancel) with translucent rounded
        // backgrounds; later calls only reposition it. The position is computeMenuPosition plus
        // this view's screen location, anchored to imageView when no anchor is given.
        Log.d("IAppPDFView", "showBtnPopup(): called");
        if (isReadOnly) {
            return;
        }
        if (popWindow != null) {
            int[] resultOffsets = computeMenuPosition(floatScreenRect, popWindow.getContentView());
            int[] location = new int[2];
            getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            if (anchorView == null) {
                popWindow.showAtLocation(imageView, 0, resultOffsets[0] + x, resultOffsets[1] + y);
            } else {
                popWindow.showAtLocation(anchorView, 0, resultOffsets[0] + x, resultOffsets[1] + y);
            }

        } else {
            int topDp = SPLayoutUtil.dip2px(mContext, 8);
            final GradientDrawable gd_shape = new GradientDrawable();
            gd_shape.setCornerRadius(2.0f);
            gd_shape.setColor(Color.parseColor("#A0000000"));//透明度 16进制颜色
            final TextView locateSignatureCancelBtn = new TextView(mContext);
            locateSignatureCancelBtn.setText("取消");
            locateSignatureCancelBtn.setTextColor(Color.WHITE);
            locateSignatureCancelBtn.setTextSize(16);
            locateSignatureCancelBtn.setPadding(topDp, topDp, topDp, topDp);
            locateSignatureCancelBtn.setBackgroundDrawable(gd_shape);
            LinearLayout.LayoutParams cancelBtnLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cancelBtnLayoutParam.topMargin = SPLayoutUtil.dip2px(mContext, 2);
            locateSignatureCancelBtn.setLayoutParams(cancelBtnLayoutParam);
            locateSignatureCancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel and save do what the frame's 64 and 128 buttons do: remove the frame
                    // and image and report the frame's rectangle.
                    popWindow.dismiss();
                    RectF locateResult = locateSignatureView.getFloatFrame();
                    rootLayout.removeView(locateSignatureView);
                    rootLayout.removeView(imageView);
                    notifyLocateResult(false, locateResult);

                }
            });
            final TextView locateSignatureConfirmBtn = new TextView(mContext);
            locateSignatureConfirmBtn.setText("保存");
            locateSignatureConfirmBtn.setTextColor(Color.WHITE);
            locateSignatureConfirmBtn.setTextSize(16);
            locateSignatureConfirmBtn.setPadding(topDp, topDp, topDp, topDp);
            locateSignatureConfirmBtn.setBackgroundDrawable(gd_shape);
            locateSignatureConfirmBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (popWindow != null) {
                        popWindow.dismiss();
                    }

                    RectF locateResult = locateSignatureView.getFloatFrame();
                    rootLayout.removeView(locateSignatureView);
                    rootLayout.removeView(imageView);
                    notifyLocateResult(true, locateResult);
                }
            });
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.TRANSPARENT);
            layout.setPadding(0, SPLayoutUtil.dip2px(mContext, 2), 0, 0);
            layout.addView(locateSignatureConfirmBtn);
            layout.addView(locateSignatureCancelBtn);
            popWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            BitmapDrawable draw = new BitmapDrawable();
            popWindow.setBackgroundDrawable(draw);
            popWindow.setFocusable(false);
            int[] resultOffsets = computeMenuPosition(floatScreenRect, popWindow.getContentView());
            int[] location = new int[2];
            getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            if (anchorView == null) {
                popWindow.showAtLocation(imageView, 0, resultOffsets[0] + x, resultOffsets[1] + y);
            } else {
                popWindow.showAtLocation(anchorView, 0, resultOffsets[0] + x, resultOffsets[1] + y);
            }
        }
    }

    /**
     * 设置PDF文档数据，方法调用后PDF文档开始显示给用户
     *
     * @param document PDF文档数据
     */
    public void showView(SPDocument document) {
        // Same read-only and registration rule as the open methods; a null document only changes
        // the type and read-only state.
        super.setDocType(SPView.DocType.PDF);
        if (TextUtils.isEmpty(licenseKey)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }
        if (document != null) {
            super.setDocument(document);
            super.showDocument();
        }
    }

    /**
     * 设置OFD文档数据，方法调用后OFD文档开始显示给用户
     *
     * @param document OFD文档数据
     */
    public void showView(KgOfdDocument document) {
        // OFD counterpart of showView(SPDocument).
        super.setDocType(SPView.DocType.OFD);
        if (TextUtils.isEmpty(licenseKey)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }
        if (document != null) {
            super.setDocument(document);
            super.showDocument();
        }
    }

    /**
     * 停止文字搜索
     */
    public void stopSearchText() {
        // Clears the hit list and current hit, then redraws.
        pdfView.mSearchTextRect.clear();
        pdfView.mCurrRect = null;
        pdfView.invalidate();
    }

    /**
     * 当前页回撤
     */
    public void undoHandwriting() {
        Log.d("IAppPDFView", "undoHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        pdfView.undoHandwriting();

    }

    /**
     * 更新注释的RECT
     *
     * @param annotID
     * @param pageIndex
     * @param rectLeft
     * @param rectBottom
     */
    public void updateAnnotRect(String annotID, int pageIndex, int rectLeft, int rectBottom) {
        // Moves the first annotation with that ID on the page so its lower-left corner is at
        // (rectLeft, rectBottom), keeping its size: a 100x50 annotation moved to (20, 30) becomes
        // {20, 30, 120, 80}. TextUtils.equals lets a null annotID match an annotation without an
        // ID.
        Log.d("IAppPDFView", "updateAnnotRect(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            SPAnnotation annot = pdfDoc.getPages().getPage(pageIndex).loadAnnotation();
            while (annot != null) {
                if (TextUtils.equals(annot.getAnnotID(), annotID)) {
                    break;
                }
                annot = annot.getNext();
            }
            if (annot == null) {
                return;
            }
            SPRect rect = annot.getRect();
            float width = rect.width();
            float height = rect.height();
            float[] newRect = new float[4];
            newRect[0] = rectLeft;
            newRect[1] = rectBottom;
            newRect[2] = rectLeft + width;
            newRect[3] = rectBottom + height;
            annot.setRect(newRect);
            annot.updateAppearance();
            pdfDoc.refreshPage(pageIndex,false);
            pdfView.refresh(pageIndex);
        }
    }

    /**
     * 更新注释
     *
     * @param annotID  注释的ID
     * @param contemts 文字注释的内容，更新对应注释的内容
     */
    public void updateTextAnnotContent(String annotID, String contemts) {
        // Updates every annotation with that ID on every page, not only the first; neither page
        // caches nor the view are refreshed.
        Log.d("IAppPDFView", "updateTextAnnotContent(): called");
        if (isReadOnly) {
            return;
        }
        if (mDocType == SPView.DocType.PDF) {
            int pageCount;
            pageCount = (int) pdfDoc.getPages().getCount();
            for (int i = 0; i < pageCount; ++i) {
                SPAnnotation annot = pdfDoc.getPages().getPage(i).loadAnnotation();
                while (annot != null) {
                    if (TextUtils.equals(annot.getAnnotID(), annotID)) {
                        annot.setContents(contemts);
                    }
                    annot = annot.getNext();
                }
            }
        }
    }
}
