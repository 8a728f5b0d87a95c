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
import com.almetix.commonrequestauthority.AppRegister;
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
import java.util.Map;
import java.util.Random;

/**
 * PDF/OFD阅读器视图
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String LOG_TAG = "IAppPDFView";

    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    AppRegister appRegister;
    private String licenseKey;
    private String documentPath;
    private boolean batchSignEnabled;
    private boolean batchInsertEnabled;
    private View handwriteView;
    private AreaView areaView;
    private LocateSignatureView locateSignatureView;
    private OnClickLocateViewOkBtnListener locateViewListener;
    private RectF boundsRect;
    private PopupWindow popWindow;
    private ArrayList<OutlineLink> outlineLinks;

    private boolean autoSave = true;
    private String ofdFontPath = OFD_FONT_PATH;
    private boolean showRedCross = false;

    private int currentPageIndex = -1;
    private ImageView imageView;

    private boolean ebPenDeleteAnnot = false;
    private RectF ebWriteArea = null;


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
        // Pages run from 0 to pageCount-1. With one page only the first-page branch below runs, so
        // that page gets just the right half.
        int pageCount = getPageCount();
        //生成用于添加注释的图片
        List<ImagePiece> imagePieces = ImageSplitter.split(sigImage, 2, 1, FILEDIR_PATH + "/tempsignatures/" + mUserName + "_");
        Bitmap rightImage = imagePieces.get(0).getBitmap();
        Bitmap leftImage = imagePieces.get(1).getBitmap();
        //缓存路径
        String rightImagePath = imagePieces.get(0).getFilePath();
        String leftImagePath = imagePieces.get(1).getFilePath();
        // Both halves must exist on disk, because the annotations load their appearance from these
        // paths. Otherwise 3007 is returned and nothing is added.
        if(!(new File(rightImagePath).exists() && new File(leftImagePath).exists())){
        	Log.e(LOG_TAG, "骑缝章图片路径不存在！");
        	return 3007;
        }
        //注释的图片文件名
        String bmpName = new File(rightImagePath).getName();
        //生成设置注释数据的参数
        long dateTime = System.currentTimeMillis();
        // The seal index is the number of seals already in the document plus one. It is counted
        // before any annotation of this call is added.
        String editString = buildSignParams(signatureInfo,signatureParams,dateTime,countSealAnnotations(pdfDoc)+1);
        //每次添加手签注释都会自动生成唯一值
        String tempStr = DateFormat.format("yyyyMMddHHmmss", dateTime).toString();
        for(int j=0;j<6;j++){
            tempStr = tempStr + (new Random().nextInt(36)+48);
        }
        String uniqueName = tempStr + "D";
        SPAnnotation currentAnnotation = null;
        for(int i=0;i<pageCount;i++){
            // The piece sizes are in view pixels, so dividing by the page's view aspect ratio
            // turns them into page units. For example, a 200px-wide piece at ratio 2 is 100 units
            // wide.
            float pageWidth = pdfDoc.getPageBounds(i, SPBoxEnum.CROP).width();
            float viewAspect = pdfView.getPageViewAspectRatio(i);
            float currentPieceWidth = rightImage.getWidth() / viewAspect;
            float currentPieceHeight = rightImage.getHeight() / viewAspect;
            float currentPieceWidth2 = leftImage.getWidth() / viewAspect;
            float currentPieceHeight2 = leftImage.getHeight() / viewAspect;
            // The right half is placed flush with the right edge of the crop box. The left half
            // always starts at x 0.
            float startX = pageWidth - currentPieceWidth;
            // The first page carries the composite parent annotation. Every later piece is
            // attached to it as a child, so this branch must run before the others.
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
            pdfDoc.refreshPage(i, false);
        }
        // The pieces are recycled after use, and the caller's sigImage is not touched. The method
        // returns 0 on success.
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
        int pageCount = (int)doc.getPages().getCount();
        int sealCount = 0;
        for (int i = 0; i < pageCount; i++) {
            SPAnnotation annotation = doc.getPages().getPage(i).loadAnnotation();
            while (annotation != null) {
                // Matching is by subtype string. Every annotation in each page's linked list is
                // checked, so pieces attached to a composite seal count when they carry this
                // subtype.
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
        int imgWidth = srcImage.getWidth();
        int imgHeight = srcImage.getHeight();
        // One factor is used for both axes, which keeps the aspect ratio. For example, 2160x1000
        // scaled to 1080 gives a factor of 0.5 and a result of 1080x500.
        float scaleWidth = (float)targetWidth / (float)imgWidth;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        Bitmap newbm = Bitmap.createBitmap(srcImage, 0, 0, imgWidth, imgHeight, matrix, true);
        // The source is recycled here, so callers must not draw or save srcImage after this call.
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
        // Keys are page indices. Each saved path is stored under the same key as its bitmap.
        SparseArray<String> handImagePathMap = new SparseArray<String>();//保存手写照片路径
        String signatureDirPath = FILEDIR_PATH  + "/tempsignatures/";
        // One timestamp is used for all images, so file names differ only by the "_key" suffix.
        long dateTime = System.currentTimeMillis();
        for(int i=0;i<handImageMap.size();i++){
            int key = handImageMap.keyAt(i);
            String imageName = "";
            Bitmap bitmap = handImageMap.valueAt(i);
            // PDF images are saved as JPEG at their own size. OFD images are first scaled to 1080
            // px wide and saved as PNG.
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

        // The caller's map is emptied, and its bitmaps were recycled above, so it holds nothing
        // usable after this call.
        handImageMap.clear();
        float pageWidth = 0; 
        float pageHeight = 0;
        SPRect pageRect;
        for (int i = 0; i < handImagePathMap.size(); i++) {
			int key = handImagePathMap.keyAt(i);
			//该手写签批图片的路径
			String fileAbsPath = handImagePathMap.valueAt(i);
            // The page size is needed in page units. PDF reads it from the crop box. OFD converts
            // the corners of the page's view bounds into page coordinates.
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
        // The rectangle is left, top, right, bottom in page coordinates.
        float[] rect = {left, top, left + width, top + height};
        SPPage spPage = pdfDoc.getPages().getPage(pageIndex);
        final SPAnnotation annot = spPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
        // The page rotation is copied so the image turns with the page.
        annot.setRotation(spPage.getRotation());
        //设置注释的其他数据
        annot.setRect(rect);
        annot.setUniqueName(uniqueName);
        annot.setTitle(mUserName);
        // Multiply blending lets the page content show through the white areas of the seal image.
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
    	// Any earlier overlay and image are removed first, so at most one locate session is shown.
    	if(locateSignatureView!=null){
    		rootLayout.removeView(locateSignatureView);
    	}
        if(imageView!=null){
        	rootLayout.removeView(imageView);
        }

        locateSignatureView = new LocateSignatureView(mContext, this, getWidth(), getHeight(), showRect, this, showTop, boundsRect);

        imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)showRect.width(), (int)showRect.height());
        params.leftMargin = (int)showRect.left;
        params.topMargin = (int)showRect.top;
        // The image is added before the locate view, so the locate view lies on top and receives
        // the touches.
        rootLayout.addView(imageView, params);
        rootLayout.addView(locateSignatureView );
        if(showTop){
        	showBtnPopup(imageView, showRect, 0, pageNum);
        	if(popWindow!=null){
        		View contentView = popWindow.getContentView();
        		// The popup content is measured unspecified so its natural width can be used. The
        		// locate view is then not allowed to scale narrower than the button bar.
        		contentView.measure(0, 0);
        		int popWidth = contentView.getMeasuredWidth();
        		Log.i(LOG_TAG, "====popWidth:"+popWidth);
        		locateSignatureView.setMinScaleWidth(popWidth);
        	}
        }
        locateSignatureView.setLocatePosition(new LocateSignatureView.ILocatePosition() {

            @Override
            public void setLocatePosition(RectF rect, int operate) {
            	// Operate 2 moves the image and operate 1 resizes it. Both copy the whole
            	// rectangle, and only a resize moves the button popup again.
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
				// Button 64 cancels and 128 confirms. Both tear down the overlay before reporting,
				// and they differ only in the success flag.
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
        Map<String,String> map = new HashMap<String,String>();
        // With no signatureInfo these entries are null and KeySerial falls back to a fixed string.
        // The remaining entries are the same for every call.
        map.put("actWidth", signatureInfo== null ? (null) : String.valueOf(signatureInfo.getWidth()));
        map.put("actHeight", signatureInfo== null ? (null) : String.valueOf(signatureInfo.getHeight()));
        map.put("CompName", signatureInfo== null ? (null) : signatureInfo.getCompName());
        map.put("KeySerial", signatureInfo== null ? ("iAppPDF_V4.1") : signatureInfo.getKeySN());
        map.put("SealSerial", signatureInfo== null ? (null) : signatureInfo.getSignSN());
        map.put("KeyName", signatureInfo== null ? (null) : signatureInfo.getFileName());
        map.put("sealIndex", String.valueOf(pdfDocSignCount));
        map.put("bProtectDoc", "1");
        map.put("bEffect", "1");
        map.put("bCertSign", "0");
        map.put("AppName", "iAppPDF(V4.0)");
        map.put("UserName", mUserName);
        map.put("CreateTime", DateFormat.format("yyyy-MM-dd HH:mm:ss",createTime).toString());
        map.put("strMd5", signatureParams);
        map.put("doffSign", "0");
        map.put("DateCheck", "0");
        map.put("noConnection", "0");
        map.put("SignatureType", "1");
        return map2String(map);
    }
    
	/**
	 * 工具方法，把字节数组转成十六进制字符串
	 * 
	 * @param b
	 * @return
	 */
	private String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder("");
		// Null or empty input returns null rather than "".
		if (b == null || b.length <= 0) {
			return null;
		}
		for (int i = 0; i < b.length; i++) {
			// The mask stops negative bytes from being sign-extended, so -1 becomes "ff" and not
			// "ffffffff".
			int value = b[i] & 0xFF;
			String str = Integer.toHexString(value);
			// Single-digit values are zero-padded, so 0x0A gives "0a" and every byte takes two
			// characters.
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
        StringBuilder result = new StringBuilder("");
        StringBuilder rgbValue = new StringBuilder("");
        boolean isX = true;
        if(content !=null){
            for(int i=0;i<content.length();i++){
                char t = content.charAt(i);
                // A 'Q' closes a q...Q group. It deletes the last five output characters and skips
                // two input characters, unless it is the 'Q' three characters from the end.
                if(t=='Q' && i!=content.length()-3){//去掉q...Q
                    result.delete(result.length()-5,result.length());
                    i+=2;
                }else{
                    result.append(content.charAt(i));
                }
                // After 'q', each space-separated color value is rounded to two decimals. At "RG"
                // the same values are written again followed by "rg", so the fill color matches
                // the stroke color.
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
                // Numbers after 'w' or 'm' are shifted by the point, alternating x and y. For
                // example, "10 20 m" with point (5,5) becomes "15.0 25.0". The alternation carries
                // across the whole string.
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
                            // Scanning stops at the next 'm' or 'l' operator, and the outer loop
                            // continues from just before it.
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
        // Flag bits choose the types: 1 for stamp, 2 for text, 4 for sound and 8 for free text.
        // For example, a flag of 3 collects both stamps and texts.
        ArrayList<Annotation> annotArray = new ArrayList<Annotation>();
        int pageCount = (int)pdfDoc.getPages().getCount();
        for(int i=0;i<pageCount;i++){
    		SPAnnotation spAnnot = pdfDoc.getPages().getPage(i).loadAnnotation();
    		// Results are ordered by page, then by each page's annotation list order.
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
        // Only PDF and OFD documents are read. For any other type the list stays empty.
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
	    			// OFD annotations are compared by getAnnotType, while PDF annotations above
	    			// use getType.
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
}
