/*
 * Represents one document page in the viewer. It keeps the page's rectangle in view coordinates,
 * its size and scale, and a tree of rendered tiles rooted at rootNode. draw paints a white
 * background, then the tile tree, then signature field boxes, search matches and custom tag rects
 * taken from the owning view's maps. updateBounds must run whenever the page's rect changes so the
 * tiles rebuild their cached screen rects. loadFieldRects refreshes the tiles and, when the zoom
 * has changed, recomputes the field boxes on a background thread. The eraser handlers trim or
 * delete stamp annotations owned by the current user.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class PageView {

	private static final String PAGE_VIEW_TAG = "SPPageView";
	/**
	 * Root of the tile tree; it covers the whole page as the unit rect (0,0)-(1,1).
	 */
	private final PageViewNode rootNode;
	private final Paint backgroundPaint = createBackgroundPaint();
	private final Paint fieldPaint = createFieldPaint();
	private final Paint highlightPaint = createHighlightPaint();
	private final Paint focusPaint = createFocusPaint();
	/**
	 * Scratch buffer for two corner points, reused for each field rect and converted in place from
	 * user to view coordinates.
	 */
	private float[][] corners = new float[2][2];

	// paint for sign hint
	private final Paint signHintPaint = createSignHintPaint();

	/**
	 * Replaced as a whole list by collectUnsignedFieldRects; draw copies the reference first, so a
	 * swap in the middle of a loop does not change the list being drawn.
	 */
	private volatile ArrayList<RectF> unsignedFieldRects = new ArrayList<RectF>();
	private volatile ArrayList<RectF> highlightedFieldRects = new ArrayList<RectF>();
	private ArrayList<AnnotationChange> annotationItems = new ArrayList<AnnotationChange>();
	/**
	 * Zoom at the last field-rect load. It starts at 0, so the first visible loadFieldRects call
	 * always loads.
	 */
	float lastZoom;
	int pageIndex;
	/**
	 * Page bounds in view pixels, set by updateBounds; it stays null until the first call.
	 */
	RectF pageRect;
	private RectF previousRect;	
	private RectF zoomedRect;
	/**
	 * Multiplier from page units to view pixels at zoom 1; toViewX/Y and the tile render scale
	 * multiply it by the zoom.
	 */
	private float scale;
	private float pageWidth;
	private float pageHeight;
	private SPView view;

	PageView(SPView view, int pageIndex, TileCache options) {
		this.view = view;
		this.pageIndex = pageIndex;

		rootNode = new PageViewNode(view, new RectF(0, 0, 1, 1), this, 1, null, options);
		lastZoom = 0;
	}

	/**
	 * Linear search by PDF object number; it returns the first matching position in
	 * annotationItems, or -1.
	 */
	private int findAnnotationIndex(SPAnnotation annot) {
		int annotNum = annot.getObjNumber();
		if (annotationItems.size() != 0) {
			for (int i = 0; i < annotationItems.size(); i++) {
				if (annotationItems.get(i).getAnnotation().getObjNumber() == annotNum) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns -1 without touching the annotation when its title differs from the current user name
	 * (case-insensitive). Otherwise it returns whatever deletePenNearPoint reports for the given
	 * radius.
	 */
	private int eraseNearPoint(SPAnnotation annot, float x, float y, int width) {
		int i = -1;
		if (!annot.getTitle().equalsIgnoreCase(view.mUserName)) {
			return i;
		}
		i = annot.deletePenNearPoint(x, y, width);
		return i;
	}

	/**
	 * rectList maps page index to rects already in view coordinates. When the view's
	 * highLightColor is nonzero, its RGB replaces the paint colour (alpha 100 for matches, 110 for
	 * focus); otherwise the green set at creation is kept. The paints are modified in place, so a
	 * colour stays set for later draws.
	 */
	private void drawHighlights(Canvas canvas, HashMap<Integer, ArrayList<RectF>> rectList, RectF rectToFocus) {
		int red, green, blue;
		// Draw highlighted rects of this page.
		if (rectList != null) {
			if (rectList.containsKey(pageIndex)) {
				if (view.highLightColor != 0) {

					red = Color.red(view.highLightColor);
					green = Color.green(view.highLightColor);
					blue = Color.blue(view.highLightColor);
					highlightPaint.setARGB(100, red, green, blue);
				}
				ArrayList<RectF> rectArray = rectList.get(pageIndex);
				for (int i = 0, size = rectArray.size(); i < size; i++) {
					canvas.drawRect(rectArray.get(i), highlightPaint);
				}
			}
		}

		// Draw focused search match.
		if (rectToFocus != null && pageRect.contains(rectToFocus)) {
			if (view.highLightColor != 0) {

				red = Color.red(view.highLightColor);
				green = Color.green(view.highLightColor);
				blue = Color.blue(view.highLightColor);
				focusPaint.setARGB(110, red, green, blue);
			}
			RectF r = new RectF(rectToFocus);
			canvas.drawRect(r, focusPaint);
		}
	}

	/**
	 * Converts a device point in place into user space at the current scale. The point is left
	 * unchanged if the page fails to load.
	 */
	private void toPageCoords(PointF p) {
		float zoom = getScale() * 1;
		float[] pt = { p.x, p.y };

		SPPage page = view.getDocument().getPages().getPage(pageIndex);
		if (!page.load()) {
			return;
		}

		page.transformDevToPage(zoom, 0, pt);
		page.transformPointPageToUser(pt);
		p.set(pt[0], pt[1]);
	}

	/** 创建画笔，用于填充页面背景。 */
	private Paint createBackgroundPaint() {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	/** 创建画笔，用于填充域矩形。 */
	private Paint createFieldPaint() {
		Paint paint = new Paint();
		paint.setARGB(50, 105, 158, 255);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}
	/** 创建画笔，用于绘制签章提示。 */
	private Paint createSignHintPaint() {
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(10);
		paint.setTypeface(Typeface.DEFAULT_BOLD); // 加粗
		paint.setStyle(Paint.Style.STROKE); // 描边
		return paint;
	}

	/**
	 * Radius 8 is passed to the erase call. A result of 0 rewrites the pen points. A result of -1
	 * deletes the whole annotation, but only after re-checking ownership, because eraseNearPoint
	 * also returns -1 for other users' annotations. Any other result returns without refreshing.
	 * Example: the user's own stamp with nothing near the point gives -1 and is deleted.
	 */
	private void eraseAnnotationAt(SPAnnotation annotation, PointF pos) {
		int index = annotation.getPageIndex();
		Log.i(PAGE_VIEW_TAG, "====deleteAnnotPenPoint annot index:" + index);

		int ret = eraseNearPoint(annotation, pos.x, pos.y, 8);
		Log.i(PAGE_VIEW_TAG, "====deleteAnnotPenPoint i:" + ret);
		if (ret == 0) {
			annotation.updatePenPoint();
			Log.i(PAGE_VIEW_TAG, "====updatePenPoint");
		} else if (ret == -1) {
			if (!annotation.getTitle().equalsIgnoreCase(view.mUserName)) {
				return;
			}
			annotation.delete();
			Log.i(PAGE_VIEW_TAG, "====delete");
		} else {
			return;
		}

		// Re-render the page in the document, then ask the view to redraw it.
		view.getDocument().refreshPage(index, false);

		// 更新注释区域
		view.refresh(index);
	}

	private void deleteOwnAnnotation(SPAnnotation annot) {
		if (annot.getTitle().equalsIgnoreCase(view.mUserName)) {
			annot.delete();
		}
	}

	/**
	 * Only PDF stamp annotations hit by the touch point are erased. When a timeline is set, only
	 * stamps whose creation date isTimeAfterTimeLine accepts are erased; with no timeline, any hit
	 * stamp is erased.
	 */
	public void onEraserDown(float x, float y, MotionEvent event) {
		if (view.mDocType != SPView.DocType.PDF) return;
		PointF pos = new PointF(event.getX(), event.getY());
		SPAnnotation annot = view.stampAnnotationOnTouch(pos);
		if ((null != annot) && (annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())) {
			if (!TextUtils.isEmpty(view.timeLine)) {
				if (view.isTimeAfterTimeLine(view.timeLine, annot.getCreationDate())) {
					eraseAnnotationAt(annot, pos);
				}
			} else {
				Log.i(PAGE_VIEW_TAG, "====eraserAnnotDown call");
				eraseAnnotationAt(annot, pos);
			}
		}
	}

	/**
	 * Same rules as onEraserDown, applied at each move event.
	 */
	public void onEraserMove(float x, float y, MotionEvent event, float erasewidth) {

		if (view.mDocType != SPView.DocType.PDF) return;
		PointF pos = new PointF(event.getX(), event.getY());
		SPAnnotation annot = view.stampAnnotationOnTouch(pos);
		if ((null != annot) && (annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())) {
			if (!TextUtils.isEmpty(view.timeLine)) {
				if (view.isTimeAfterTimeLine(view.timeLine, annot.getCreationDate())) {
					eraseAnnotationAt(annot, pos);
				}
			} else {
				Log.i(PAGE_VIEW_TAG, "====eraserAnnotMove call");
				eraseAnnotationAt(annot, pos);
			}
		}
	}

	/**
	 * Same rules as onEraserDown, applied when the finger lifts.
	 */
	public void onEraserUp(float x, float y, MotionEvent event) {
		if (view.mDocType != SPView.DocType.PDF) return;
		PointF pos = new PointF(event.getX(), event.getY());
		SPAnnotation annot = view.stampAnnotationOnTouch(pos);
		if ((null != annot) && (annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())) {
			if (!TextUtils.isEmpty(view.timeLine)) {
				if (view.isTimeAfterTimeLine(view.timeLine, annot.getCreationDate())) {
					eraseAnnotationAt(annot, pos);
				}
			} else {
				Log.i(PAGE_VIEW_TAG, "====eraserAnnotUp call");
				eraseAnnotationAt(annot, pos);
			}
		}
	}

	/**
	 * Called to draw this <code>PageView</code>. This method is responsible for drawing the blank page first and then at
	 * appropriate zoom level the zoomed image on demand.
	 * 
	 * @param canvas
	 *            the passed in canvas to draw on
	 */
	public void draw(Canvas canvas) {
		canvas.drawRect(pageRect, backgroundPaint);
		rootNode.draw(canvas);

		// Draw signature fields if field highlighting is on
		if (view.isHighLightField) {
			if (view.mFieldsRect.containsKey(pageIndex)) {
				ArrayList<RectF> highlighted = highlightedFieldRects;
				for (int i = 0; i < highlighted.size(); i++) {
					RectF rect = highlighted.get(i);
					canvas.drawRect(rect, fieldPaint);
				}
			}

			// Draw unsigned fields of current page
			ArrayList<RectF> unsigned = unsignedFieldRects;
			for (int i = 0; i < unsigned.size(); i++) {
				RectF rect = unsigned.get(i);
				canvas.drawRect(rect, fieldPaint);
				
				// draw hint texts
				canvas.drawText("在此处签名", rect.left, rect.bottom, signHintPaint);
				
				// draw rectangle with dash line
				DashPathEffect effect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
				signHintPaint.setPathEffect(effect);
				canvas.drawRect(rect, signHintPaint);
				signHintPaint.setPathEffect(null);
			}
		}

		// Draw search results.
		drawHighlights(canvas, view.mSearchTextRect, view.mCurrRect);

		// custom tag
		drawHighlights(canvas, view.mOfdCustomtagRect, null);
	}

	/** Called when the bounds of this <code>PageView</code> change. */
	void updateBounds(RectF pageRect) {
		// On the first call there is no earlier rect, so previousRect falls back to the new one.
		previousRect = this.pageRect;
		this.pageRect = pageRect;

		if (previousRect == null) {
			previousRect = pageRect;
		}

		// The zoomed rect is pageRect divided by the zoom. Example: pageRect (100,200,500,800) at
		// zoom 2 gives (50,100,250,400). In SERIAL mode page 0 keeps left and top at 0, giving
		// (0,0,250,400).
		if (view.getZoom() == 1.0) {
			zoomedRect = pageRect;
		} else {
			final float zoom = view.getZoom();
			float leftInsetFromPreviousWidth = 0f;
			float topInsetFromPreviousHeight = 0f;
			float rightInsetFromPreviousWidth = 0f;
			float bottomInsetFromPreviousHeight = 0f;
			if (view.getReadMode() == SPView.ReadMode.SERIAL) {
				if (pageIndex == 0) {
					rightInsetFromPreviousWidth = this.pageRect.right / zoom ;
					bottomInsetFromPreviousHeight = this.pageRect.bottom / zoom;
				} else {
					leftInsetFromPreviousWidth = this.pageRect.left / zoom;
					topInsetFromPreviousHeight = this.pageRect.top / zoom;
					rightInsetFromPreviousWidth = this.pageRect.right / zoom;
					bottomInsetFromPreviousHeight = this.pageRect.bottom / zoom;
				}
			} else if (view.getReadMode() == SPView.ReadMode.SINGLE) {
				if (pageIndex == pageIndex) {
					leftInsetFromPreviousWidth = this.pageRect.left / zoom;
					topInsetFromPreviousHeight = this.pageRect.top / zoom;
					rightInsetFromPreviousWidth = this.pageRect.right / zoom;
					bottomInsetFromPreviousHeight = this.pageRect.bottom / zoom;
				}
			}

			zoomedRect = new RectF(leftInsetFromPreviousWidth, topInsetFromPreviousHeight, rightInsetFromPreviousWidth,
					bottomInsetFromPreviousHeight);
		}
		// drop the cached screen rects of all nodes
		rootNode.reset();
	}

	public float toViewX(float zoom) {
		// The page's width in view pixels at the given zoom; shouldSplit uses toViewY as part
		// of its size estimate.
		return pageWidth * scale * zoom;
	}

	public float toViewY(float zoom) {
		return pageHeight * scale * zoom;
	}

	public RectF getPageRect() {
		return pageRect;
	}

	public RectF getZoomedRect() {
		return zoomedRect;
	}
	
	public int getTop() {
        return Math.round(pageRect.top);
    }

	public int getBottom() {
        return Math.round(pageRect.bottom);
    }

	public int getLeft() {
        return Math.round(pageRect.left);
    }

	public int getRight() {
        return Math.round(pageRect.right);
    }

	public float getScale() { 
        return scale; 
    }

	public void setScale(float newScale) { 
    	// The equality check only skips a redundant write; the tiles read the scale at render
    	// time.
    	if(this.scale != newScale) this.scale = newScale; 
    }

	/**
	 * True when any part of the page overlaps the view's current visible rect.
	 */
	public boolean isVisible() {
		return RectF.intersects(view.getViewRect(), pageRect);
	}

	public float getPageWidth() {
		return pageWidth;
	}

	public float getPageHeight() {
		return pageHeight;
	}

	void setPageSize(float pageWidth, float pageHeight) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}

	/** 
	 * Query all signature field rectangles.
	 * */
	public void loadFieldRects() {
		// The tile tree is refreshed on every call, even when the field boxes are not reloaded.
		rootNode.refresh();
		if (!isVisible() || lastZoom == view.getZoom()) {
			return;
		}
		// Cleared on the calling thread before the background task replaces it; draw may run in
		// between and show no field rects.
		highlightedFieldRects.clear();
		lastZoom = view.getZoom();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (view.isHighLightField) {
					collectUnsignedFieldRects();
					// Converts each stored field from user space to view space. The top-left
					// corner comes from (llx, ury) and the bottom-right from (urx, lly), because y
					// grows upward in user space. The list is assigned only after it is fully
					// built.
					if (view.mFieldsRect.containsKey(pageIndex)) {
						ArrayList<SPRect> rectArray = view.mFieldsRect.get(pageIndex);
						ArrayList<RectF> rects = new ArrayList<RectF>();
						for (int i = 0; i < rectArray.size(); i++) {
							SPRect rect = rectArray.get(i);
							corners[0][0] = rect.llx;
							corners[0][1] = rect.ury;
							corners[1][0] = rect.urx;
							corners[1][1] = rect.lly;
							view.coordinateUserToView(pageIndex, corners[0]);
							view.coordinateUserToView(pageIndex, corners[1]);
							RectF rect2 = new RectF();
							rect2.set(corners[0][0], corners[0][1], corners[1][0], corners[1][1]);
							rects.add(rect2);
						}
						highlightedFieldRects = rects;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				onFieldRectsLoaded();
			}
		}.execute();
	}
	
	public void onFieldRectsLoaded() {
		// Marks all tiles stale and re-renders them, so the tiles are redrawn after the field
		// boxes are rebuilt.
		rootNode.update();
	}

	/** 
	 * Query all empty signature field rectangles for this page.
	 * */
	public void collectUnsignedFieldRects() {
		// Other document types keep their previous list.
		if (view.mDocType != SPView.DocType.PDF) return;
		ArrayList<RectF> rects = new ArrayList<RectF>();
		TreeMap<Integer, ArrayList<SPRect>> unsignedFieldsRects = view.getDocument()
				.getFields()
				.getUnsignedFieldsRects(false);
		// Get unsigned fields of current page
		if (!unsignedFieldsRects.containsKey(pageIndex)) {
			unsignedFieldRects = rects;
			return;
		}
		ArrayList<SPRect> rectArray = unsignedFieldsRects.get(pageIndex);
		for (int i = 0; i < rectArray.size(); i++) {
			SPRect rect = rectArray.get(i);
			corners[0][0] = rect.llx;
			corners[0][1] = rect.ury;
			corners[1][0] = rect.urx;
			corners[1][1] = rect.lly;
			view.coordinateUserToView(pageIndex, corners[0]);
			view.coordinateUserToView(pageIndex, corners[1]);
			RectF rect2 = new RectF();
			rect2.set(corners[0][0], corners[0][1], corners[1][0], corners[1][1]);
			rects.add(rect2);
		}
		unsignedFieldRects = rects;
	}

	private Paint createFocusPaint() {
		Paint paint = new Paint();
		// Default green for the focused match, slightly more opaque (110) than other matches;
		// drawHighlights may replace the colour.
		paint.setARGB(110, 34, 132, 34);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	private Paint createHighlightPaint() {
		Paint paint = new Paint();
		// Default green at alpha 100 for search matches and custom tags, until drawHighlights
		// applies the view's highlight colour.
		paint.setARGB(100, 34, 132, 34);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}
}
