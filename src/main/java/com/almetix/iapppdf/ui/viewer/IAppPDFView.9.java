package com.almetix.iapppdf.ui.viewer;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.SearchTextInfo;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotSubType;
import com.almetix.ireader.core.KgOfdCustomtag;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdOutline;
import com.almetix.ireader.core.KgOfdSignature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
	AppRegister appRegister;
	private String licenseKey;
	private boolean batchSignEnabled;
	private boolean batchInsertEnabled;
	private ArrayList<OutlineLink> outlineLinks;
	private String ofdFontPath =OFD_FONT_PATH;

	/**
	 * Returns the values of the text fields in document order. It gives null when the view is
	 * read-only or the document is not a PDF, and an empty list when there are no text fields.
	 */
	public ArrayList<String> getAllFieldContent() {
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

	/**
	 * PDF user space has y growing upward, so the top-left corner is built from llx and ury, and
	 * the bottom-right from urx and lly. The result is then shifted by the current scroll so it is
	 * relative to the visible screen, not the whole scrolled view.
	 */
	public RectF getAnnotRectInScreen(SPRect spRect, int pageNo) {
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
		Log.d("IAppPDFView", "getAnnotationList(): called");
		if (isReadOnly) {
			return null;
		}
		if (mDocType == SPView.DocType.PDF) {
			return findAnnotationsByTypeCode(type);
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
		Log.d("IAppPDFView", "getAnnotationList(): called");
		if (isReadOnly) {
			return null;
		}
		// Caller codes are 1 stamp, 2 text, 3 handwriting, 4 sound and 5 free text. These are
		// turned into subtype ordinals for the current format. Handwriting has no PDF subtype and
		// sound has no OFD subtype, so those codes and unknown codes become -1.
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
		return findAnnotationsByType(annot);
	}

	/**
	 * 获取某些类型注释列表
	 *
	 * @param type 注释类型数组
	 * @return PDF文档注释列表(文档中类型对应的注释)
	 */
	public ArrayList<Annotation> getAnnotationList(int[] type) {
		Log.d("IAppPDFView", "getAnnotationList(): called");
		if (isReadOnly) {
			return null;
		}
		if (mDocType == SPView.DocType.PDF) {
			if (type == null) {
				return null;
			}
			// Codes other than 1 to 5 are never assigned, so they keep Java's default of 0 in the
			// array.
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
		// A null or empty title falls back to filtering by type only.
		if (title!=null&&!title.equals("")) {
			return findAnnotationsByTitleAndType(title, annot);
		}else {
			return findAnnotationsByType(annot);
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
		Log.d("IAppPDFView", "getCustomtagList(): called");
		if (mDocType == SPView.DocType.PDF) {
			return null;
		} else if (mDocType == SPView.DocType.OFD) {
			KgOfdCustomtag customtag = ofdDoc.getRootCustomtag();
			if (customtag == null) {
				return null;
			}
			// A new list is made on each call before the recursive walk from depth 0 fills it, so
			// entries from earlier calls never build up.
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
		return mDocType.ordinal();
	}

	/**
	 * 获取PDF文档
	 *
	 * @return PDF文档对象
	 */
	public SPDocument getDocument() {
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
		Log.d("IAppPDFView", "getFieldContent(): called");
		if (isReadOnly) {
			return null;
		}
		if (mDocType == SPView.DocType.PDF && name != null) {
			// Only the root field and the fields reached through getNext are compared, and the
			// first exact name match wins.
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
		// Any type other than PDF is read as OFD here.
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
		// The list starts from the root signature and follows getNext. It is empty for PDF
		// documents, and null only in read-only mode.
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
		Log.d("IAppPDFView", "getOutlineList(): called");
		if (mDocType == SPView.DocType.PDF) {
			SPBookmark markGroup = pdfDoc.getBookmarks();//获取书签
			if (markGroup == null) {
				return null;
			}
			// Both the bookmark walk and the outline walk share the outlineLinks field, so calling
			// this replaces the list returned by the previous call.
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
		Log.d("IAppPDFView", "getPageCount(): called");
		if (mDocType == SPView.DocType.PDF) {
			// The page count comes back from the library as a wider type and is cast to int.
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
	 * Exports the handwriting on each page as a bitmap, keyed by page index. When clear is true,
	 * all strokes are removed from the layout afterwards.
	 */
	public SparseArray<Bitmap> getPennableLayoutBitmap(boolean clear) {
		// The scale never drops below 1, so page bounds are divided down only when lastSizeScale
		// is above 1. At 1 or below the rectangles are used as reported.
		float scaleOfScreen = Math.max(lastSizeScale, 1.0F);
		Log.i("IAppPDFView", "====getPennableLayout scale:" + scaleOfScreen);
		//获取画板批注图片时记录之前的变换矩阵，获取完成后恢复
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		// The current view transform is copied into matrix first because it is overwritten below
		// and restored only at the very end. A new early return between here and the restore would
		// leave the layout with the identity transform.
		mPennableLayout.getTransform().getViewTransform(matrix);//原始方向
		mPennableLayout.setTransform(new android.graphics.Matrix());
		mPennableLayout.getTransform().setExportTransform(new android.graphics.Matrix());
		android.graphics.Matrix matrix1 = new android.graphics.Matrix();
		// An explicit identity matrix is installed so that page bounds in unscaled view
		// coordinates line up with the strokes during selection and export.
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
			// Each bound is divided by the scale, and the top and bottom are also shifted by i *
			// (scale * 5 - 5) to take out the spacing between pages that grows with zoom. For
			// example, with scale 2, page index 3 and top 1000, the new top is (1000 + 3 * 5) / 2
			// = 507.5.
			if (scaleOfScreen > 1) {
				// 按缩放率还原页面区域，并扣除各页间隔随缩放产生的偏移
				rectF1F.set(rectF1F.left / scaleOfScreen, (rectF1F.top + i * (scaleOfScreen * 5f - 5)) / scaleOfScreen,
						rectF1F.right / scaleOfScreen, (rectF1F.bottom + i * (scaleOfScreen * 5f - 5)) / scaleOfScreen);
				Log.i("IAppPDFView", "====rectF1F after: " + rectF1F);
				view.set((int) rectF1F.left, (int) rectF1F.top, (int) rectF1F.right, (int) rectF1F.bottom);
			}

			// Only pages whose area intersects at least one stroke get an entry, so the returned
			// array is sparse and keyed by zero-based page index.
			int size = mPennableLayout.select(rectF1F, PennableLayout.SelectMode.INTERSECT).length;
			if (size != 0) {

				spa.put(i, mPennableLayout.export(view, (int) view.width(), (int) view.height()));
			}
		}
		// Clearing happens after every page has been exported, so the bitmaps above still contain
		// the strokes.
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
	 * OFD documents only show a toast and yield an empty list. A non-PDF, non-OFD document also
	 * yields an empty list, never null.
	 */
	public ArrayList<SearchTextInfo> getSearchTextInfo(String str, int pageNo) {
		Log.d("IAppPDFView", "getSearchTextInfo(): called");
		ArrayList<SearchTextInfo> searchTextInfos = new ArrayList<>();
		if (mDocType == SPView.DocType.PDF) {
			// The pageNo argument is one-based. Any value outside 1..page count, including 0 or a
			// negative number, searches every page instead of one.
			pageNo = pageNo - 1;
			if (pageNo < 0 || pageNo >= pdfDoc.getPages().getCount()) {
				for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
					if (pdfDoc.getPages().getPage(i).searchFirst(str, false, false)) {
						while (pdfDoc.getPages().getPage(i).searchNext()) {
							SPRect rect2 = pdfDoc.getPages().getPage(i).searchResultRect();
							// Each result holds the raw llx, lly, urx, ury in user space, plus the
							// centre point of that rectangle. Page indices in the results are
							// zero-based.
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
					// The rectangles are converted from page to view coordinates in place. Calling
					// this twice with the same OutlineLink converts them again.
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

				// The jump target is the first rectangle on the lowest-numbered page that has text
				// rectangles.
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
		Log.d("IAppPDFView", "hasFieldInDocument(): called");
		if (isReadOnly) {
			return false;
		}
		if (mDocType == SPView.DocType.PDF) {
			// Returns true when at least one field has this exact name.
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
}
