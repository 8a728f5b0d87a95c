package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ImageView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.signature.ISPUtils;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.JsonAnnotUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.signatureserver.SignatureInfo;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
	private static final String LOG_TAG = "IAppPDFView";
	AppRegister appRegister;
	private String textValue;
	//批量插入、批量签名开关
	private boolean batchInsertEnabled;
	private boolean batchSignEnabled;
	private ImageView imageView;
	private RectF rectF;
	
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
				// A straddle seal needs at least two pages. Fewer pages return 3008 without
				// inserting anything.
				if (getPageCount() < 2) {
					result = 3008;
					Log.e(LOG_TAG, "页数不够，无法盖骑缝章，请在两页以上的文档重试");
				}else{
					//证书和印章数据都不为空时才转换
					byte [] certData = null;
					byte [] sealDataBytes = null;

					// If either the certificate or the seal data is null, both arrays stay null
					// and the seal is still inserted without them.
					if(certBase64 != null && sealData != null) {
						String certString = "-----BEGIN CERTIFICATE-----\n" + certBase64 + "\n-----END CERTIFICATE-----\n";
						try {
							certData = certString.getBytes("UTF-16LE");
							sealDataBytes = sealData.getBytes("UTF-16LE");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					// Unlike the other paths, the result stays 0 whatever this insert does, so the
					// listener reports success whenever the page count passed.
					insertPerforationSeal(perforationBitmap,perforationDiv, certData, sealDataBytes,perforationSealName,algorithm,signatureInfo,null);
				}
				return result;
			}

			protected void showResult(Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();

				boolean success = false;
				if (result == 0) {
					success = true;
					// A success reloads the whole document, because the seal spans several pages.
					refreshDocument();
				}

				if (listener != null) {
					listener.onResult(success, result);
				}
			}
		};

		// 如果是PDF文档直接走接口
		if (mDocType == SPView.DocType.PDF) {
			signTask.execute();
		} else if (mDocType == SPView.DocType.OFD) { // 判断是否是ofd 文档
			ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
		}
    }
	
	public String exportAnnot(int type) {
         if (isReadOnly)
             return null;
        ArrayList<Annotation> iAppPDFAnnotations = this.getAnnotationList(type);
        // An empty list returns null rather than an empty JSON string.
        if (iAppPDFAnnotations.size() != 0) {
            JsonAnnotUtil jsonAnnotationUtil = new JsonAnnotUtil();
            String iAppString = jsonAnnotationUtil.annotationToJson(iAppPDFAnnotations);
            return iAppString;
        } else {
            return null;
        }
    }
	
	public void doUpdateTextAnnotation(Annotation iAppPDFAnnotation) {
        Log.d(LOG_TAG, "doUpdateTextAnnotation(): called");
        if(isReadOnly)
            return;
        if (mDocType == SPView.DocType.PDF){
        	// The page number string is used directly as the getPage index, so it must already be
        	// in the index form getPage expects. Non-numeric strings throw NumberFormatException.
        	int pageNo = Integer.parseInt(iAppPDFAnnotation.getPageNo());
        	PointF point = new PointF(Float.parseFloat(iAppPDFAnnotation.getX()), Float.parseFloat(iAppPDFAnnotation.getY()));
            SPPage page = pdfDoc.getPages().getPage(pageNo);
            // The annotation is looked up by its stored coordinates. If nothing lies at that
            // point, nothing is changed and no refresh happens.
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
	            	// The Android ARGB int is split into 0..1 components, dropping alpha; for
	            	// example 0xFFFF0000 becomes (1, 0, 0).
	            	annot.setFontColor(Color.red(fontColor)/255f, Color.green(fontColor)/255f, Color.blue(fontColor)/255f);
	            	annot.setFontSize(iAppPDFAnnotation.getAnnotFontSize());
	            	//更新注释外观
	            	annot.updateAppearance();
	            	
	            	pdfDoc.refreshPage(pageNo, false);
	            	pdfView.refresh(pageNo);
	            }
	        }
	    }  
	 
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
					String imgName = new File(imagePath).getName();
					long curTime = System.currentTimeMillis();
					// The serial, name and time are computed once, so every page in the range
					// shares the same sealName and sealID.
					int num = getSignatureSerial(pdfDoc);
					String sealName = buildSignatureName(signatureInfo, uniqueName, curTime, num);
					String timeDate = DateFormat.format("yyyyMMddHHmmss", curTime).toString();
					String sealID;
					// Each pass appends a decimal number from 48 to 83 (nextInt(36) + 48), so six
					// passes add 12 digits after the 14-digit timestamp. The result is digits, not
					// characters.
					for(int i = 0; i < 6; i ++){
						timeDate += (new Random().nextInt(36) + 48);
					}
					// The ID is the 14-digit yyyyMMddHHmmss time, then 12 random digits, then "D",
					// 27 characters in all, for example "20240101120000" + "485083495766" + "D".
					sealID = timeDate + "D";
					//填入签名
					String certString = "-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----\n";
					byte [] certificate = null;
					byte [] sealDataBytes = null;
					try {
						// The certificate is wrapped in PEM markers and, like the seal data,
						// encoded as UTF-16LE before it reaches insertKGSeal. If encoding fails,
						// both arrays stay null and are still passed on.
						certificate = certString.getBytes("UTF-16LE");
						sealDataBytes = sealData.getBytes("UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// The loop index is 0-based (startPage - 1 up to endPage - 1) because getPage
					// takes a 0-based index, while rect is indexed from 0 at startPage.
					for(int page = startPage - 1; page < endPage; page ++) {
						float[] pageRect = new float[4];
						pageRect[0] = rect[page + 1 - startPage].left;
						pageRect[1] = rect[page + 1 - startPage].top;
						// The annotation rect is {left, top, right, bottom}, built from the
						// RectF's width and height rather than its right and bottom fields.
						pageRect[2] = pageRect[0] + rect[page + 1 - startPage].width();
						pageRect[3] = pageRect[1] + rect[page + 1 - startPage].height();

						SPPage spPage = pdfDoc.getPages().getPage(page);

						SPAnnotation annot = spPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
						annot.insertKGSeal(sealName, certificate, sealDataBytes, sealID);
						int rota = spPage.getRotation();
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
				// This is called from onPostExecute, so it runs on the UI thread, where dismissing
				// the dialog and invoking the listener are allowed.
				super.onPostExecute(result);
				progressDialog.dismiss();
				boolean success = false;
				if(result == 0){
					success = true;
					// Views are refreshed only on success and only for the pages that were
					// stamped; refreshPage already ran in the background loop.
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
	public void doSaveOFDSeal(SignatureInfo signatureInfo, byte[] cert, int pageIndex, int left, int top, String serverUrl) {
		Log.d(LOG_TAG, "doSaveOFDSeal(): called");
		if(isReadOnly)
			return;
		if(signatureInfo == null) {
			// A null signatureInfo throws instead of returning quietly, unlike the read-only case
			// above.
			throw new RuntimeException("印章信息为空！");
		}
		// Any type other than PDF carries on to OFD signing.
		if (mDocType == SPView.DocType.PDF){
			ToastUtils.showToast(mContext, "该方法仅支持对ofd文档做电子签章操作。");
			return;
		}
		signatureInfo.checkOFDSealData();
        // 校验证书格式
        ASN1InputStream aIn = new ASN1InputStream(cert);
        // This is run only to make parsing fail on a malformed certificate; the parsed structure
        // itself is not kept.
        new X509CertificateStructure((ASN1Sequence) aIn.readObject());
		signatureInfo.checkCertIsInList(cert);
		// SignatureUtil is a shared instance, so the mode, certificate, info and URL set here stay
		// in place for later signing calls.
		SignatureUtil.getInstance().setMode(SignatureUtil.SignMode.OFDMGSYS);
		SignatureUtil.getInstance().setGMCertData(cert);
		SignatureUtil.getInstance().setSignatureInfo(signatureInfo);
		SignatureUtil.getInstance().setServerUrl(serverUrl);
		byte[] signDate = signatureInfo.getOFDSealData();
		Log.i(LOG_TAG, "====sealData length:" + signDate.length);
		ofdDoc.docSign(signDate, pageIndex, left, top);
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
		Log.d(LOG_TAG, "doSaveSignature(): called");
		//若在只读模式则不应该让用户能做式样操作
		if(isReadOnly)
			return;
		SignatureUtil.SignType type = SignatureUtil.getInstance().getSignType();
		// 数字签名
        if (type == SignatureUtil.SignType.DIGITALLY) {
            // 判断是否是pdf 文档
            if (mDocType == SPView.DocType.PDF) {
				// The arguments go in as right, bottom, left, top, an order different from this
				// method's parameters.
				addSignatureField(right, bottom, left, top, pageIndex, uniqueName, signReason, ISPUtils.getISPProperty(mContext, pdfDoc, signatureInfo));
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
            }
        } else if (type == SignatureUtil.SignType.KGSEAL) {
            // 是否是 pdf 文档
            if (mDocType == SPView.DocType.PDF) {
				doSaveKGSeal(cert, sealData, password, uniqueName, left, top, right, bottom, pageIndex, signatureInfo, listener);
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
		
		// A point outside every page returns -1, and nothing is inserted.
		int pageIndex = pdfView.pageIndexFromPoint(x, y);
		if (pageIndex == -1)
			return;
		
		PointF point = new PointF(x, y);
		pdfView.coordinateViewToUser(pageIndex, point);//屏幕坐标转换成pdf坐标点;
        // The annotation object itself is changed here: it now records the 0-based page index it
        // was placed on.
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
		// The offsets are scaled to a 595-unit-wide reference page. On a 1190-wide page zoomScale
		// is 0.5, so (10 + pageType) = 10 gives 20 units.
		float zoomScale = 595f / width;// /595f 加后缀f是为了将结果强制转换为float类型
		// The rect is centred on the tapped point, with a half-width of x_right_offset and a
		// half-height of y_bottom_offset.
		int x_right_offset = Math.round((10 + pageType) / zoomScale);
		int y_bottom_offset = Math.round((9 + pageType) / zoomScale);
		float[] annotRect = new float[4];
		annotRect[0] = point.x - x_right_offset;
		annotRect[1] = point.y - y_bottom_offset;
		annotRect[2] = point.x + x_right_offset;
		annotRect[3] = point.y + y_bottom_offset;
		textAnnot.setRect(annotRect);//注释更新 rect
		int rota = page.getRotation();
		textAnnot.setRotation(rota);
		textAnnot.setColor(new float[]{1, 1, 0});//黄色
		textAnnot.setBorderWidth(0);//内容是注释边框的宽度。0没有外边框
		textAnnot.setFreeTextLineFeed(1);//设置自由文本换行
		// The ID is explicitly cleared to null.
		textAnnot.setAnnotID(null);//注释名
		//注释唯一标识
		String uniqueName = !TextUtils.isEmpty(textAnnotation.getUniqueName()) ? textAnnotation.getUniqueName() : this.mUniqueName;
		textAnnot.setUniqueName(uniqueName);
		textAnnot.updateAppearance();
		// The page is freed only after the annotation's appearance has been updated, and before
		// the document page is refreshed.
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
			int rota = page.getRotation();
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
        Log.d(LOG_TAG, "encryptionDocument(): called");
        if (isReadOnly)
            return false;
        boolean isEncryption = false;
		if (mDocType == SPView.DocType.PDF){
            // For document types other than PDF and OFD, nothing happens and false is returned.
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

			// Only the first field with this name is used, even when several share it.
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
}
