package com.almetix.iapppdf.ui.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * PDF文档显示类
 *
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
    private final static String LOG_TAG = "IAppPDFView";
	
    private String licenseKey;          // license字符串
    private boolean batchInsertEnabled = false;
    private boolean batchSignEnabled = false;
    AppRegister appRegister;
    private String documentPath;
    private ImageView imageView;
    private View handwriteView;
    private RectF boundsRect;
    
    private static final String SAVE_PDF_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    

    private String ofdFontPath = OFD_FONT_PATH;
	private int currentPageIndex = -1;

	/**
	 * Saves the handwriting as a vector stamp on a background task and shows a progress dialog
	 * while it runs. The page refresh and listener callback happen on the UI thread once the task
	 * finishes.
	 */
	private void addVectorStamp(final PDFHandWriteView handwrite, final SPRect area, final int pageIndex) {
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

				// These are the ratios of the stroke's size in page units to the target area; the
				// larger one is passed on as the scale. A zero view width or area size would make
				// them infinite.
				float factor1 = ((writeRectF.width() * pageRect.width()) / pdfView.getWidth()) / width;
				float factor2 = ((writeRectF.height() * pageRect.height()) / pdfView.getHeight()) / height;

				// The rotation is reduced modulo 360 before it is passed as an int.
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
					
					annot.setVertorData(area.llx, area.lly, area.urx, area.ury, arg);
					// The annotation ID is set to null, so no caller-supplied ID is attached.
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
	 * Exports the handwriting to an image file and then inserts it as an image annotation, with
	 * the PDF and OFD paths handled separately. The handwriting is cleared only after the save
	 * task completes.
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
				
				// The page index is computed on the worker thread and stored in a field, because
				// onPostExecute reads it for the refresh.
				pageIndex = pdfView.pageIndexFromPoint(area.left, area.top);
				
				RectF writeRectF = handwrite.getAdjustiveCoordinatesRect(1);
				bitmap = handwrite.exportToBitmapArea(writeRectF);
				
				// PDF images are written as JPEG with no file extension, and OFD images as PNG
				// with a ".png" suffix. Any other document type leaves the name empty and the
				// format as JPEG.
				if (mDocType == SPView.DocType.PDF) {
					fileName = DateFormat.format("yyyyMMddkkmmss", currentTime).toString();
					imgFormat = Bitmap.CompressFormat.JPEG;
				} else if (mDocType == SPView.DocType.OFD) {
					fileName = DateFormat.format("yyyyMMddkkmmss", currentTime).toString() + ".png";
					imgFormat = Bitmap.CompressFormat.PNG;
				}
				
				// The annotation is inserted only if the bitmap was written successfully; the
				// cleanup in onPostExecute runs either way.
				if (saveBitmap2File(dir + fileName, bitmap, imgFormat, true)) {
					if (mDocType == SPView.DocType.PDF) {
						// 笔迹矩形
						Log.i(LOG_TAG, "====writeRectF:" + "(" + writeRectF.left + ", " + writeRectF.top + ", " + writeRectF.right + ", " + writeRectF.bottom + ")");
						// 屏幕区域矩形
						Log.i(LOG_TAG, "====areaRectF:" + "(" + area.left + ", " + area.top + ", " + area.right + ", " + area.bottom + ")");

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
						
						// OFD signatures are fitted into the area without ever being enlarged,
						// because the factor is capped at 1, and are then centred. For example, a
						// 200x100 area with a 400x100 stroke gives factors 0.5 and 1, so w=200,
						// h=50, and p1.y is offset by 25.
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
				
				pdfView.refresh(pageIndex);
				 
				handwrite.doClearHandwriteInfo();
				
				if (mOnHandwritingSavedListener != null) {
					mOnHandwritingSavedListener.onHandwritingSaved(null);
				}
			};
		}.execute();
	}
	
	/**
	 * Writes the handwriting as a vector stamp annotation on the page. A pageIndex of -1 means the
	 * page is found from the stroke's top-left corner. The view is refreshed here only when
	 * isVector is true.
	 */
	private void addStampAnnotation(boolean isVector, PDFHandWriteView handwrite, Rect rect, int pageIndex) {
		RectF handwriteArea = handwrite.getAdjustiveCoordinatesRect(1);
		if (pageIndex == -1) {
			pageIndex = pdfView.pageIndexFromPoint(handwriteArea.left, handwriteArea.top);
		} 
		// currentPageIndex is set here because getPageView1fBounds below reads it rather than the
		// local pageIndex.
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
		// On a page turned a quarter turn, the stroke scale is the crop width divided by its
		// height, for example 595 / 842 ≈ 0.707; otherwise it stays 1.0.
		if (r == 90 || r == 270) {
			Log.i(LOG_TAG, "====zoomFactor");
			zoomFactor = pageRect.width() / (float) pageRect.height();
		}
		
		// A target rectangle overrides the rotation-based scale with the larger of the two
		// stroke-to-target ratios, for example a 300x150 stroke into a 100x100 rect gives max(3,
		// 1.5) = 3.
		if (rect != null) {
			zoomFactor = Math.max((float) handwriteArea.width() / rect.width(), (float) handwriteArea.height() / rect.height());
		}
		
		PointF p1 = null;
		PointF p2 = null;
		// The bottom-left and top-right view corners are taken so that, after the flip, they map
		// to the lower-left and upper-right of the annotation.
		if (rect != null) {
			p1 = new PointF(rect.left, rect.bottom);
			p2 = new PointF(rect.right, rect.top);
		} else {
			p1 = new PointF(handwriteArea.left, handwriteArea.bottom);
			p2 = new PointF(handwriteArea.right, handwriteArea.top);
		}
		
		pdfView.coordinateViewToUser(pageIndex, p1);
		pdfView.coordinateViewToUser(pageIndex, p2);

		// After conversion to page user space the y axis is flipped, so the corners are reordered
		// to keep p1 as the lower-left and p2 as the upper-right, which the annotation rect
		// expects as llx, lly, urx, ury.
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
		
		// The 90 and 270 rotations are swapped before being passed to getVertorInfo, while 0 and
		// 180 pass through unchanged, so the vector data is built with the rotation turned the
		// other way from the page's own value.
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
			annot.setAnnotInfo(annotInfo2Json("Stamp", userName, "", null));
			annot.setUniqueName(mUniqueName);
			
			annot.setRect(new float[]{p1.x, p1.y, p2.x, p2.y});
			annot.setVertorData(p1.x, p1.y, p2.x, p2.y, arg);
			annot.setAnnotID(null);
			annot.updateAppearance();
			// The page is freed only after updateAppearance, and the document page is refreshed
			// after that.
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
		// This returns "" when the file cannot be opened or read. At most 20 bytes are read, and a
		// short file leaves the rest of the buffer as zeros.
		String fileTypeStr = "";
		FileInputStream is = null;
		try {
			is = new FileInputStream(filePath);

			byte[] buffer = new byte[20];

			is.read(buffer, 0, 20);

			fileTypeStr = formatFileHeader(buffer);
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
		AppRegister.DEBUG = true;
		// The OFD type check is requested for every document type except PDF.
		AppRegister.requestCheckOfdType = mDocType != SPView.DocType.PDF;
		appRegister = new AppRegister(mContext, getCopyRight(), "1", "", "用户名:iAppPDF4.0", documentPath) {
			@Override
			protected void onPostExecute(SparseArray<String> result) {
				super.onPostExecute(result);
			};
		};

		appRegister.setDialogListener(new AppRegister.ProgressDialogListener() {

			@Override
			public void onExitDialog() {
				appRegister.closeDialog((Activity) mContext);

			}
		});
	}
	
	/**
	 * Inserts the handwriting as an image annotation. When rect is given, the bitmap is first
	 * stretched to exactly that size, without keeping the aspect ratio.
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
			
			// The unscaled bitmap is recycled here, so from this point only bitmap2 may be used.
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
		
		// If the top-left corner lies on no page, the bottom-right corner is tried next. The
		// result can still be -1.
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
			// The OFD path uses the stroke's own top-left and bottom-right corners, ignores rect,
			// and does no reordering, because page coordinates are not flipped.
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
		
		// The view is refreshed here only for signatures.
		if (isSignature) {
			pdfView.refresh(pageIndex);
		}
	}
	
	private String readFileAsString(String filePath) {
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
			// The bytes are decoded with the platform default charset. On any exception an empty
			// string, or whatever had been decoded so far, is returned.
			mString = new String(m_ByteArrayOutputStream.toByteArray());
			Log.d("Morgan", mString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mString;
	}
	
	/**
	 * This returns null for documents that are not PDF, and an empty list when nothing matches. It
	 * walks only the root field and its getNext siblings, so child fields are not searched.
	 */
	private ArrayList<SPField> findFieldsByName(String name) {
		if (mDocType == SPView.DocType.PDF) {
			SPField field = pdfDoc.getFields().getRootField();
			
			ArrayList<SPField> list = new ArrayList<SPField>();
			SPField searchfield;
			
			while (field != null) {
				searchfield = field;
				// Name matching is exact and case-sensitive. A field whose getName returns null
				// would throw here.
				if (searchfield.getName().equals(name)) {
					list.add(searchfield);
				}
				
				field = field.getNext();
			}
			
			return list;
		}
		
		return null;
	}
	
	/**
	 * This opens filePath as a PDF. The document is attached and shown only when open returns 0;
	 * any other code is returned to the caller unchanged.
	 */
	private int openDocument2(String filePath) {
		super.setDocType(SPView.DocType.PDF);

		// With no license key the document opens read-only and no registration is attempted.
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
}
