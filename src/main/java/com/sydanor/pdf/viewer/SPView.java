/*
 * Shows a PDF or OFD document as a scrollable, zoomable Android view, maps touch points between
 * view, page and user coordinates, and records stylus handwriting as strokes that can be undone,
 * redone, erased and saved as page annotations. showDocument posts initPdfPages or initOfdPages,
 * which build one PageView per page; layoutPages then gives each page a rectangle in a content
 * space scaled by the zoom model's factor, and scrollTo clamps every scroll into that space.
 * zoomChanged and onLayout rebuild the layout and rescale the scroll position and the stored
 * search rectangles. Strokes are kept in content coordinates divided by the zoom at capture, and
 * are replayed through mHandwriting into an off-screen bitmap that onDraw paints over the pages.
 * Each replay first installs a line listener on mHandwriting, which decides whether the points
 * draw, erase or write PDF/OFD path text.
 */
package com.sydanor.pdf.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.zoom.SPMultiTouchZoom;
import com.sydanor.pdf.viewer.zoom.SPZoomListener;
import com.sydanor.pdf.viewer.zoom.SPZoomModel;
import com.almetix.ireader.core.KgOfdAnnotSubType;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdPage;
import com.almetix.sdk.handwriting.KGHandwritingFactory;
import com.almetix.sdk.handwriting.KGHandwritingListener;
import com.almetix.sdk.handwriting.KGHandwritingPoint;
import com.almetix.sdk.handwriting.KGHandwritingStroke;
import com.almetix.sdk.handwriting.AlmetixHandwriting;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SPView extends View implements SPZoomListener {
	private static final String TAG = "SPView";
	/**
	 * Milliseconds between two ACTION_DOWN events below which onTouchEvent treats the second one
	 * as a double tap and sets DBCLICK instead of MOVE.
	 */
	private static final int DOUBLE_TAP_INTERVAL = 500;
	/**
	 * Gap between pages in unzoomed pixels; layoutPages multiplies it by the zoom, so at zoom 2
	 * the gap is 10 pixels.
	 */
	private static final int PAGE_GAP = 5;
	public static final int ID_ONPREPAREPATH = 0x00;
	public static final int ID_ONADDMOVETO = 0x01;
	public static final int ID_ONADDBEZIERPATH = 0x02;
	public static final int ID_ONCLOSEPATH = 0x03;
	public static final int ID_ONFILLPATH = 0x04;
	/**
	 * Keyed by page index from 0 to count-1; every loop reads get(i) for i below size(), so the
	 * keys must stay dense.
	 */
	private final SparseArray<PageView> pageViews;
	private TouchState touchState;
	private VelocityTracker velocityTracker;
	private final Scroller scroller;
	private float lastX;
	private float lastY;
	private long lastTouchTime;
	/**
	 * Only source of the zoom factor; this view registers as its listener, so setZoom and pinch
	 * gestures arrive in zoomChanged and commitZoom.
	 */
	private final SPZoomModel zoomModel;
	/**
	 * Width of the laid-out content in view pixels at the current zoom; getRightLimit subtracts
	 * the view width from it.
	 */
	private float totalWidth;
	/**
	 * Height of the scrollable content: in SERIAL the stacked page heights, raised to at least the
	 * view height; in SINGLE the height of the last page laid out.
	 */
	private float mScrollSizeY;
	private SPMultiTouchZoom multiTouchZoom;
	/**
	 * True from zoomChanged until commitZoom; onScrollChanged skips page tracking meanwhile, since
	 * zoom scrolls move the view centre over other pages.
	 */
	private boolean zooming;
	private OnViewMovedListener viewMovedListener;
	private OnSingleViewSaveListener singleViewSaveListener;
	private OnSPViewMovedListener spViewMovedListener;
	private OnPageChangeListener pageChangeListener;
	private OnPageLoadFinishListener pageLoadFinishListener;//是否加载完当前页面
	private int currentPage;//显示的当前页面  ,记录滚动到哪一页了
	private PageView activePage;
	/**
	 * Gates layoutPages, applyScrollScale and goToPage; set by the page init methods and cleared
	 * by reLoadView so init can run again.
	 */
	private boolean pagesReady = false;
	public String timeLine;
	/**
	 * Last ratio of landscapeWidth to portraitWidth that applyScrollScale passed to the
	 * size-changed listener.
	 */
	private float screenRotate;
	private int landscapeWidth; //横屏pageview的宽度
	/**
	 * landscapeWidth is overwritten with getWidth on every layout, while portraitWidth is set only
	 * while it is zero or through resetRotateParams, so their ratio measures how much the width
	 * changed since the last reset.
	 */
	private int portraitWidth; //竖屏pageview的宽度
	/**
	 * Position in mRectLists of the search hit currently shown in mCurrRect.
	 */
	private int searchIndex;
	public RectF mCurrRect;
	public ArrayList<RectF> mRectLists;
	/**
	 * Form field rectangles per page index, fetched from the PDF document when isHighLightField is
	 * set.
	 */
	public TreeMap<Integer, ArrayList<SPRect>> mFieldsRect;
	private SPDocument pdfDocument;
	private KgOfdDocument ofdDocument;
	private ReadMode readMode;
	public DocType mDocType;
	public String mUserName;
	private Context context;
	/**
	 * Search hit rectangles per page index in content coordinates; refreshSearchTextRect rescales
	 * them in place when the zoom changes.
	 */
	public HashMap<Integer, ArrayList<RectF>> mSearchTextRect;
	public int highLightColor;
	/**
	 * Shared by every PageView, since each one receives it in its constructor.
	 */
	private TileCache renderCache;
	/**
	 * Page index last reported to pageChangeListener; starting at -1 makes the first report fire
	 * even for page 0.
	 */
	private int lastNotifiedPage;
	private int lastScrollY;
	int mSeq;
	public boolean isHighLightField;
	private boolean zoomEnabled;
	private boolean annotLock;
	/**
	 * Set on every ACTION_UP; computeScroll clears it once the Scroller has finished, then settles
	 * the touch state and reports the final page.
	 */
	private boolean scrollEndPending;
	/**
	 * Highlight rectangles set by gotoCustomtag; onTouchEvent clears and drops them on the next
	 * touch.
	 */
	public HashMap<Integer, ArrayList<RectF>> mOfdCustomtagRect;
	/**
	 * Set by goToPage; while it is true onScrollChanged keeps currentPage instead of recomputing
	 * it from the scroll position, and scrollToPage clears it after its scroll.
	 */
	private boolean pendingPageScroll;
	private boolean scrollEnabled;
	private boolean pendingRedraw;
	/**
	 * Lets eraser input also reach the PageView under the finger (onEraserDown, onEraserMove,
	 * onEraserUp).
	 */
	private boolean canEraser;
	/**
	 * When true every touch goes to eraserEvent, whatever tool produced it.
	 */
	private boolean eraserEnabled;
	private boolean handwritingEnabled;


	/**
	 * View-sized ARGB overlay holding the strokes rendered for the current viewport; onDraw paints
	 * it at the visible origin.
	 */
	private Bitmap signatureBitmap;
	private Canvas signatureCanvas;
	/**
	 * Stroke being drawn between touch_down and touch_up; it is already in mKGHandwritingStrokes
	 * from the first point on.
	 */
	private KGHandwritingStroke currentStroke;
	private KGHandwritingStroke lastStroke;
	AlmetixHandwriting mHandwriting;

	private boolean showEben;
	private boolean hideEben;
	/**
	 * Receives the path text written by the SAVEPDF or SAVEOFD listener through setPDFStr; emptied
	 * after each page's annotation is created.
	 */
	private StringBuilder pdfVectorBuffer;
	/**
	 * Strokes taken away by undo or by the eraser; redoHandwriting moves the last one back.
	 */
	public LinkedList<KGHandwritingStroke> mRedoStrokes;
	private Paint clearPaint;
	/**
	 * Bounding box of the current stroke in zoom-free coordinates; a box still at 0,0,0,0 counts
	 * as empty in extendDirtyRect.
	 */
	public RectF mDirtyStrokeRect;
	public LinkedList<KGHandwritingStroke> mKGHandwritingStrokes; //用来保存签字信息，撤销，恢复用List
	/**
	 * Pen width for new strokes, also used as padding around stroke bounds when clearing,
	 * redrawing and sizing saved annotations.
	 */
	public float mMaxWidth;
	public int mPenType;
	public int mColor;
	/**
	 * Path handed to the DRAW and ERASER listeners; eraseStrokesAt reads its bounds after
	 * replaying a stroke.
	 */
	private Path strokePath;
	private Paint penPaint;
	/**
	 * While true renderStrokes returns at once, so a redraw cannot swap the save listener off
	 * mHandwriting in the middle of a save.
	 */
	private boolean saving;


	/**
	 * SERIAL stacks pages vertically, each fitted to the view width; SINGLE places pages side by
	 * side, each fitted wholly inside the view.
	 */
	public enum ReadMode {
		SERIAL, SINGLE
	}

	public enum DocType {
		PDF, OFD
	}

	/**
	 * IDLE once a scroll has settled, MOVE while dragging, ZOOM while the pinch handler consumes
	 * events, DBCLICK after a second tap; onDraw rebuilds the stroke overlay in every state but
	 * IDLE.
	 */
	private enum TouchState {
		IDLE, MOVE, ZOOM, DBCLICK
	}

	/**
	 * Builds a view for a PDF document, differing from the OFD constructor only in the document
	 * field and mDocType. No pages exist until showDocument runs, and multiTouchZoom stays null if
	 * its implementation class cannot be loaded.
	 */
	public SPView(Context context, SPDocument document, String userName) {
		super(context);
		this.pageViews = new SparseArray<PageView>();
		this.touchState = TouchState.IDLE;
		this.mFieldsRect = new TreeMap<Integer, ArrayList<SPRect>>();
		this.readMode = ReadMode.SERIAL;
		this.mDocType = DocType.PDF;
		this.mSearchTextRect = new HashMap<Integer, ArrayList<RectF>>();
		this.renderCache = new TileCache();
		this.lastNotifiedPage = -1;
		this.lastScrollY = 0;
		this.zoomEnabled = true;
		this.scrollEndPending = false;
		this.mOfdCustomtagRect = new HashMap<Integer, ArrayList<RectF>>();
		this.pendingPageScroll = false;
		this.scrollEnabled = true;
		this.pendingRedraw = false;
		this.handwritingEnabled = false;
		this.eraserEnabled = false;
		this.canEraser = false;
		this.showEben = false;
		this.hideEben = false;
		this.pdfVectorBuffer = new StringBuilder();
		this.mRedoStrokes = new LinkedList<KGHandwritingStroke>();
		this.clearPaint = new Paint();
		this.mDirtyStrokeRect = new RectF();
		this.mKGHandwritingStrokes = new LinkedList<KGHandwritingStroke>();
		this.mMaxWidth = 10;
		this.mPenType = 0;
		this.mColor = Color.BLACK;
		this.strokePath = new Path();
		this.saving = false;
		Log.i(TAG, "====pdf new SPView");
		this.context = context;
		this.zoomModel = new SPZoomModel();
		this.pdfDocument = document;
		this.mUserName = userName;
		this.scroller = new Scroller(this.getContext());
		setKeepScreenOn(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(0xFFCCCCCC);
		this.penPaint = createPenPaint();
		initMultiTouchZoom(this.zoomModel);
		this.zoomModel.addEventListener(this);
	}

	/**
	 * OFD counterpart of the PDF constructor; ofdDocument is set and pdfDocument is left null.
	 */
	public SPView(Context context, KgOfdDocument document, String userName) {
		super(context);
		this.pageViews = new SparseArray<PageView>();
		this.touchState = TouchState.IDLE;
		this.mFieldsRect = new TreeMap<Integer, ArrayList<SPRect>>();
		this.readMode = ReadMode.SERIAL;
		this.mDocType = DocType.OFD;
		this.mSearchTextRect = new HashMap<Integer, ArrayList<RectF>>();
		this.renderCache = new TileCache();
		this.lastNotifiedPage = -1;
		this.lastScrollY = 0;
		this.zoomEnabled = true;
		this.scrollEndPending = false;
		this.mOfdCustomtagRect = new HashMap<Integer, ArrayList<RectF>>();
		this.pendingPageScroll = false;
		this.scrollEnabled = true;
		this.pendingRedraw = false;
		this.handwritingEnabled = false;
		this.eraserEnabled = false;
		this.canEraser = false;
		this.showEben = false;
		this.hideEben = false;
		this.pdfVectorBuffer = new StringBuilder();
		this.mRedoStrokes = new LinkedList<KGHandwritingStroke>();
		this.clearPaint = new Paint();
		this.mDirtyStrokeRect = new RectF();
		this.mKGHandwritingStrokes = new LinkedList<KGHandwritingStroke>();
		this.mMaxWidth = 10;
		this.mPenType = 0;
		this.mColor = Color.BLACK;
		this.strokePath = new Path();
		this.saving = false;
		Log.i(TAG, "====ofd new SPView");
		this.context = context;
		this.zoomModel = new SPZoomModel();
		this.ofdDocument = document;
		this.mUserName = userName;
		this.scroller = new Scroller(this.getContext());
		setKeepScreenOn(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(0xFFCCCCCC);
		this.penPaint = createPenPaint();
		initMultiTouchZoom(this.zoomModel);
		this.zoomModel.addEventListener(this);
	}


	/**
	 * Returns the factor from page units to view pixels at zoom 1. SERIAL fits the width; SINGLE
	 * takes the smaller of the width and height factors so the whole page fits. For a 1080x1920
	 * view and a 612x792 page both modes give 1080/612, about 1.765; for a 792x612 page SINGLE
	 * gives min(1.364, 3.137) = 1.364.
	 */
	private float computePageScale(int w, float pageW, int h, float pageH) {
		float scale = 0.0F;
		if (this.readMode == ReadMode.SERIAL) {
			scale = w / pageW;
		} else if (this.readMode == ReadMode.SINGLE) {
			float scaleW = w / pageW;
			float scaleH = h / pageH;

			if (scaleW < scaleH) {
				scale = scaleW;
			} else {
				scale = scaleH;
			}
		}
		return scale;
	}


	/**
	 * Runs from onLayout after layoutPages, with a ratio measured before the layout, and scales
	 * the scroll position so the same content stays in view after a size change. In SINGLE mode it
	 * then re-centres the current page horizontally unless one of the one-shot showEben or
	 * hideEben flags is set.
	 */
	private void applyScrollScale(float scrollScaleRatio) {

		if (!this.pagesReady) {
			return;
		}
		float rotateScaleRatio = 1.0F;
		if (this.spViewMovedListener != null) {
			// A zero portraitWidth would divide by zero, so the ratio stays 1 until a layout has
			// recorded a width.
			if (this.portraitWidth != 0) {
				rotateScaleRatio = (float) this.landscapeWidth / this.portraitWidth;
				this.screenRotate = (rotateScaleRatio);
			}
			this.spViewMovedListener.onSPViewSizeChanged(rotateScaleRatio);
		}
		stopScroller();
		PageView pageView = this.pageViews.get(0);
		if ((pageView == null) || (pageView.pageRect == null)) {
			return;
		}
		scrollTo((int) (getScrollX() * scrollScaleRatio),
				(int) (getScrollY() * scrollScaleRatio));
		// showEben and hideEben are consumed here, so each suppresses the re-centring for one
		// layout only.
		boolean isNeedScroll = true;
		if (this.showEben) {
			isNeedScroll = false;
			this.showEben = false;
		}
		if (this.hideEben) {
			isNeedScroll = false;
			this.hideEben = false;
		}
		Log.i(TAG, "isNeedScroll:" + isNeedScroll);
		if ((this.readMode == ReadMode.SINGLE) && (isNeedScroll)) {
			RectF rectF = getPageViewBounds(this.currentPage);
			Point viewOffset = subScreenSizeOffset((int) rectF.width(),
					(int) rectF.height());

			// Scrolls to the page's left edge minus its centring offset; for a 1080-wide view and
			// a 900-wide page the offset is 90, so scrollX is left-90 and the page sits centred.
			int scrollX = (int) rectF.left - viewOffset.x;
			if (rectF.width() > getWidth()) {
				Log.i(TAG, "scroll x到页面中心");
				// A page wider than the view has no offset, so the scroll moves to its middle: a
				// 1500-wide page in a 1080-wide view gives left+210.
				scrollX = scrollX + (int) (rectF.width() - getWidth()) / 2;
			}
			int scrollY = getScrollY();

			scrollX = Math.min(Math.max(scrollX, getLeftLimit()),
					getRightLimit());
			scrollY = Math.min(Math.max(scrollY, getTopLimit()),
					getBottomLimit());

			scrollTo(scrollX, scrollY);
		}
	}

	/**
	 * Grows mDirtyStrokeRect to cover the point. A rectangle still at 0,0,0,0 counts as unset and
	 * is replaced by the degenerate rectangle at the point.
	 */
	private void extendDirtyRect(float x, float y) {
		if ((this.mDirtyStrokeRect.left == 0.0F) &&
				(this.mDirtyStrokeRect.top == 0.0F) &&
				(this.mDirtyStrokeRect.right == 0.0F) &&
				(this.mDirtyStrokeRect.bottom == 0.0F)) {
			this.mDirtyStrokeRect.left = x;
			this.mDirtyStrokeRect.top = y;
			this.mDirtyStrokeRect.right = x;
			this.mDirtyStrokeRect.bottom = y;
		} else {
			if (x < this.mDirtyStrokeRect.left) {
				this.mDirtyStrokeRect.left = x;
			} else if (x > this.mDirtyStrokeRect.right) {
				this.mDirtyStrokeRect.right = x;
			}
			if (y < this.mDirtyStrokeRect.top) {
				this.mDirtyStrokeRect.top = y;
			} else {
				if (!(y > this.mDirtyStrokeRect.bottom)) {
					return;
				}
				this.mDirtyStrokeRect.bottom = y;
			}
		}
	}

	/**
	 * Erases the newest stroke whose drawn shape contains the touch point. Each stroke on screen
	 * is replayed through the ERASER listener to rebuild strokePath, the path is turned into a
	 * Region, and the touch is tested against it. The loop runs from the last index down so
	 * removing entry i leaves the unvisited indices unchanged.
	 */
	private void eraseStrokesAt(float x, float y, MotionEvent event) {
		KGHandwritingListener eraser = KGHandwritingFactory.getInstance().getListener(KGHandwritingFactory.Type.ERASER);
		eraser.setPath(this.strokePath);
		this.mHandwriting.setLineListener(eraser);
		if ((this.mKGHandwritingStrokes == null) || (this.mKGHandwritingStrokes.size() <= 0))
			return;
		RectF vRect = getViewRect();
		float zoom = getZoom();
		float xx = 0.0F;
		float yy = 0.0F;
		for (int i = this.mKGHandwritingStrokes.size() - 1; i >= 0; i--) {
			Log.i(TAG, "====eraseHandwriting for i:" + i);
			KGHandwritingStroke stroke = this.mKGHandwritingStrokes.get(i);
			RectF dirtyRect = stroke.getDirtyRect();
			Log.i(TAG, "====eraseHandwriting for i:" + i + " diryRect：" + dirtyRect);

			// Stroke bounds are stored zoom-free, so they are multiplied by the current zoom and
			// shifted by the viewport origin: left 100 at zoom 2 with scrollX 150 becomes 50.
			RectF viewDirtyRect = new RectF(dirtyRect.left * zoom -
					vRect.left, dirtyRect.top * zoom -
					vRect.top, dirtyRect.right * zoom -
					vRect.left, dirtyRect.bottom * zoom -
					vRect.top);
			RectF viewRect = new RectF(0.0F, 0.0F, vRect.width(), vRect.height());
			if (RectF.intersects(viewDirtyRect, viewRect)) {
				Log.i(TAG, "====eraseHandwriting intersects for i:" + i);
				// Pressure was recorded at the stroke's capture zoom; multiplying by the ratio
				// keeps the line width in step, so a stroke captured at zoom 1 and shown at zoom 2
				// is replayed with twice its pressure.
				float zoomRatio = zoom / stroke.getStrokeZoom();
				for (KGHandwritingPoint point2 : stroke.getPoints()) {
					xx = point2.x * zoom - vRect.left;
					yy = point2.y * zoom - vRect.top;
					if (point2.action == MotionEvent.ACTION_DOWN) {
						this.mHandwriting.lineDown(xx, yy, point2.p * zoomRatio);
					} else if (point2.action == MotionEvent.ACTION_MOVE) {
						this.mHandwriting.lineMove(xx, yy, point2.p * zoomRatio, false);
					} else if (point2.action == MotionEvent.ACTION_UP) {
						this.mHandwriting.lineUp(xx, yy, point2.p * zoomRatio, true);
					}
				}
				Log.i(TAG, "====eraseHandwriting start contains i:" + i);
				RectF pathBounds = new RectF();
				// Region.setPath needs a clip region, so the path's own bounds serve as the clip
				// and nothing of the path is cut away.
				this.strokePath.computeBounds(pathBounds, true);
				Log.i(TAG, "====eraseHandwriting start contains path bounds:" + pathBounds);
				Region region = new Region();
				Region clip = new Region((int) pathBounds.left,
						(int) pathBounds.top, (int) pathBounds.right,
						(int) pathBounds.bottom);
				region.setPath(this.strokePath, clip);
				// x and y arrive in content coordinates, so subtracting the viewport origin
				// returns them to the view space the path was built in.
				if (region.contains((int) (x - vRect.left), (int) (y - vRect.top))) {
					Log.i(TAG, "====eraseHandwriting contains i:" + i);
					// renderStrokes installs DRAW listeners while redrawing, so the ERASER
					// listener is installed again for the strokes still to be tested.
					this.mRedoStrokes.add(this.mKGHandwritingStrokes.remove(i));
					renderStrokes(vRect);
					this.mHandwriting.setLineListener(KGHandwritingFactory.getInstance().getListener(KGHandwritingFactory.Type.ERASER));
				}
			}
		}
	}

	/**
	 * SERIAL scrolls to the page top at x 0; SINGLE scrolls to the page's centred left edge at y
	 * 0. scrollTo clamps both.
	 */
	private void scrollToPage(int index) {
		PageView pageView = this.pageViews.get(index);
		if (this.readMode == ReadMode.SERIAL) {
			int top = pageView.getTop();
			int scrollX = 0;
			scrollTo(scrollX, top);
		} else if (this.readMode == ReadMode.SINGLE) {
			Point viewOffset = subScreenSizeOffset(
					(int) pageView.getPageRect().width(),
					(int) pageView.getPageRect().height());
			int scrollX = pageView.getLeft() - viewOffset.x;
			int scrollY = 0;
			scrollTo(scrollX, scrollY);
		}
		// Cleared only after the scroll, so the onScrollChanged call made inside scrollTo still
		// keeps the page set by goToPage.
		this.pendingPageScroll = false;
	}

	/**
	 * Centres the view on the rectangle's top-left corner. In SINGLE mode the horizontal scroll is
	 * also kept inside the page holding that corner, and that page becomes currentPage.
	 */
	private void scrollToRect(RectF rect) {
		if (this.readMode == ReadMode.SERIAL) {
			int scrollX = Math.round(rect.left - getWidth() / 2);
			int scrollY = Math.round(rect.top) - getHeight() / 2;
			scrollTo(scrollX, scrollY);
		} else if (this.readMode == ReadMode.SINGLE) {
			int index = pageIndexFromPagePoint(rect.left, rect.top);
			RectF rectF = getPageViewBounds(index);
			Point viewOffset = subScreenSizeOffset((int) rectF.width(),
					(int) rectF.height());

			// For a 900-wide page in a 1080-wide view the offset is 90, so both bounds equal page
			// left minus 90 and the page stays centred wherever the hit lies on it.
			int scrollX = Math.round(rect.left - getWidth() / 2);
			scrollX = Math.min(Math.max(scrollX,
					(int) rectF.left - viewOffset.x),
					(int) rectF.right + viewOffset.x - getWidth());
			int scrollY = Math.round(rect.top) - getHeight() / 2;
			scrollY = Math.min(Math.max(scrollY, getTopLimit()),
					getBottomLimit());
			scrollTo(scrollX, scrollY);
			this.currentPage = index;
		}
	}

	/**
	 * Grows bounds to cover rect; bounds still at 0,0,0,0 count as empty and are replaced by rect,
	 * which is how the save methods start each page.
	 */
	private void unionRect(RectF bounds, RectF rect) {
		if ((bounds.left == 0.0F) && (bounds.top == 0.0F) &&
				(bounds.right == 0.0F) && (bounds.bottom == 0.0F)) {
			bounds.set(rect);
		} else {
			if (rect.left < bounds.left) {
				bounds.left = rect.left;
			}
			if (rect.top < bounds.top) {
				bounds.top = rect.top;
			}
			if (rect.right > bounds.right) {
				bounds.right = rect.right;
			}
			if (rect.bottom > bounds.bottom) {
				bounds.bottom = rect.bottom;
			}
		}
	}

	/**
	 * Turns stylus input into content coordinates by adding the scroll offset and passes it to
	 * touch_down, touch_move or touch_up; actions other than plain DOWN, MOVE and UP only
	 * invalidate.
	 */
	private void handleStylusEvent(MotionEvent motionEvent) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		float touchX = motionEvent.getX() + scrollX;
		float touchY = motionEvent.getY() + scrollY;
		float touchPressure = motionEvent.getPressure();
		int touchSource = motionEvent.getToolType(motionEvent.getActionIndex());
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_down(motionEvent, touchX, touchY, touchPressure, touchSource, null, scrollX, scrollY);
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(touchX, touchY, touchPressure, touchSource, null, motionEvent, scrollX, scrollY);
			break;
		case MotionEvent.ACTION_UP:
			touch_up(motionEvent, touchX, touchY, touchPressure, touchSource, null, scrollX, scrollY);
		}
		invalidate();
	}

	/**
	 * Loads the pinch-zoom implementation by class name through reflection; on any failure
	 * multiTouchZoom stays null and onTouchEvent skips pinch handling.
	 */
	private void initMultiTouchZoom(SPZoomModel zoomModel) {
		try {
			String className = "com.sydanor.pdf.viewer.zoom.SPMultiTouchZoomImpl";
			Constructor constructor = Class.forName(className)
					.getConstructor(new Class[]{SPZoomModel.class});
			this.multiTouchZoom = ((SPMultiTouchZoom) constructor
					.newInstance(new Object[]{zoomModel}));
		} catch (Exception e) {
			Log.i(TAG, "Multi touch zoom is not available: " + e);
		}
	}



	/**
	 * Replays one stroke in view coordinates through whatever listener mHandwriting has, skipping
	 * strokes whose scaled bounds miss the viewport. Pressure is scaled by current zoom over
	 * capture zoom, and b asks for mHandwriting.invalidate afterwards.
	 */
	private void drawStroke(KGHandwritingStroke stroke, boolean b, float zoom, RectF visibleRect) {
		RectF dirtyRect = stroke.getDirtyRect();
		RectF strokeRectF = new RectF(dirtyRect.left * zoom -
				visibleRect.left, dirtyRect.top * zoom -
				visibleRect.top, dirtyRect.right * zoom -
				visibleRect.left, dirtyRect.bottom * zoom -
				visibleRect.top);
		RectF strokeVisibleRectF = new RectF(0.0F, 0.0F,
				visibleRect.width(), visibleRect.height());
		if (RectF.intersects(strokeRectF, strokeVisibleRectF)) {
			float zoomStroke = zoom / stroke.getStrokeZoom();
			this.penPaint.setColor(stroke.getStrokeColor());
			this.mHandwriting.setPenWidth(stroke.getPenWidth());
			for (KGHandwritingPoint p : stroke.getPoints()) {
				float xx = p.x * zoom - visibleRect.left;
				float yy = p.y * zoom - visibleRect.top;
				if (p.action == MotionEvent.ACTION_DOWN) {
					this.mHandwriting.lineDown(xx, yy, p.p * zoomStroke);
				} else if (p.action == MotionEvent.ACTION_MOVE) {
					this.mHandwriting.lineMove(xx, yy, p.p * zoomStroke, false);
				} else if (p.action == MotionEvent.ACTION_UP) {
					this.mHandwriting.lineUp(xx, yy, p.p * zoomStroke, false);
				}
			}
			if (b)
				this.mHandwriting.invalidate();
		}
	}

	/**
	 * Settles a SINGLE-mode drag. It moves to the next page once the viewport's right edge passes
	 * the next page's left edge by more than half a view width, to the previous page by the
	 * mirrored test, and otherwise pulls back any part of the current page's margin that was
	 * dragged out of place.
	 */
	private void snapToPage() {
		RectF nextBounds = getPageViewBounds(this.currentPage + 1);
		RectF previousBounds = getPageViewBounds(this.currentPage - 1);
		RectF currentBounds = getPageViewBounds(this.currentPage);

		Point currentViewOffset = null;
		Point nextViewOffset = null;
		Point preViewOffset = null;

		if (nextBounds != null) {
			nextViewOffset = subScreenSizeOffset((int) nextBounds.width(),
					(int) nextBounds.height());
		}

		if (previousBounds != null) {
			preViewOffset = subScreenSizeOffset((int) previousBounds.width(),
					(int) previousBounds.height());
		}

		if (currentBounds != null)
			currentViewOffset = subScreenSizeOffset(
					(int) currentBounds.width(), (int) currentBounds.height());
		int index;
		int scrollY;
		int scrollX;
		if (nextBounds != null) {
			// With a 1080-wide view and the next page starting at 2200, this holds once scrollX
			// exceeds 1660.
			if (getScrollX() + getWidth() > nextBounds.left + getWidth() / 2)//滑动到下一页
			{
				scrollX = (int) nextBounds.left - nextViewOffset.x;
				scrollX = Math.min(Math.max(scrollX, getLeftLimit()),
						getRightLimit());
				int scrollY2 = getScrollY();
				scrollY = Math.min(Math.max(scrollY2, getTopLimit()),
						getBottomLimit());
				scrollTo(scrollX, scrollY);
				index = currentPage;
				index++;
				currentPage = index;
				return;
			}
		}
		if (previousBounds != null) {
			if (getScrollX() < previousBounds.right
					+ preViewOffset.x - getWidth() / 2) {
				scrollX = (int) previousBounds.left - preViewOffset.x;
				scrollX = Math.min(Math.max(scrollX, getLeftLimit()),
						getRightLimit());
				scrollY = getScrollY();
				scrollY = Math.min(Math.max(scrollY, getTopLimit()),
						getBottomLimit());
				scrollTo(scrollX, scrollY);
				index = currentPage;
				index--;
				currentPage = index;
				return;
			}
		}
		// Neither neighbour won, so an overshoot past the current page's right or left edge is
		// snapped back; a viewport already inside the page returns without scrolling.
		if (currentBounds != null) {
			if (getScrollX() + getWidth() > currentBounds.right
					+ currentViewOffset.x) {
				scrollX = (int) currentBounds.right + currentViewOffset.x
						- getWidth();
			} else {
				if (!(getScrollX() < currentBounds.left
						- currentViewOffset.x))
					return;
				scrollX = (int) currentBounds.left - currentViewOffset.x;
			}

			scrollX = Math.min(Math.max(scrollX, getLeftLimit()),
					getRightLimit());
			scrollY = getScrollY();
			scrollY = Math.min(Math.max(scrollY, getTopLimit()),
					getBottomLimit());
			scrollTo(scrollX, scrollY);
		}
	}

	/**
	 * Rebuilds the overlay from scratch: a new bitmap is transparent, so undone or erased strokes
	 * vanish, and every remaining stroke is replayed with a DRAW listener for the given viewport.
	 */
	private void renderStrokes(RectF vRect) {
		if (this.saving) {
			return;
		}
		Log.i(TAG, "====renderCanvas");
		if (this.signatureBitmap != null) {
			this.signatureBitmap.recycle();
			this.signatureBitmap = null;
			System.gc();
		}
		ensureSignatureBitmap();
		float zoom = getZoom();
		Log.i(TAG, "====renderCanvas visibleRectF:" + vRect);
		Log.i(TAG, "====renderCanvas strokes size:" + this.mKGHandwritingStrokes.size());
		for (KGHandwritingStroke stroke : this.mKGHandwritingStrokes) {
			KGHandwritingListener l = KGHandwritingFactory.getInstance().getListener(KGHandwritingFactory.Type.DRAW);
			l.setCanvas(this.signatureCanvas);
			l.setPath(this.strokePath);
			l.setPaint(this.penPaint);
			this.mHandwriting.setLineListener(l);
			drawStroke(stroke, true, zoom, vRect);
		}
		Log.i(TAG, "====renderCanvas end");
	}

	/**
	 * Calls loadFieldRects on every page; hasVisible only controls logging of the first visible
	 * page.
	 */
	private void updateVisiblePages() {
		boolean hasVisible = false;
		for (int i = 0; i < this.pageViews.size(); i++) {
			PageView pageView = this.pageViews.get(i);
			if ((!hasVisible) && (pageView.isVisible())) {
				hasVisible = true;
				if (this.readMode == ReadMode.SERIAL) {
					Log.i(TAG, "====updateVisible mCurrentPage: " + this.currentPage);
				}
			}
			pageView.loadFieldRects();
		}
	}

	/**
	 * Creates one PageView per PDF page, sized by the crop box or, when that box has zero width or
	 * height, by the media box. Scales need a measured view, since they come from getWidth and
	 * getHeight. Once pages exist it lays them out, scrolls to currentPage and, if highlighting is
	 * on, loads the field rectangles.
	 */
	private void initPdfPages() {
		if (this.pagesReady) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		long pc = this.pdfDocument.getPages().getCount();
		for (int index = 0; index < pc; index++) {
			PageView page = new PageView(this, index, this.renderCache);
			this.pageViews.put(index, page);
			SPRect rect = this.pdfDocument.getPageBounds(index, SPBoxEnum.CROP);
			if ((rect.width() == 0.0F) || (rect.height() == 0.0F)) {
				rect = this.pdfDocument.getPageBounds(index, SPBoxEnum.MEDIA);
			}

			// Negative rotations are normalised first, so -90 becomes 270 and gets the width and
			// height swap.
			long rotation = this.pdfDocument.getPageRotate(index);
			if (rotation < 0L) {
				rotation += 360L;
			}
			float width;
			float height;
			// Taking the rotation modulo 360 treats 450 like 90, so the page's displayed width is
			// its box height.
			if ((rotation % 360L != 90L) && (rotation % 360L != 270L)) {
				height = rect.height();
				width = rect.width();
			} else {
				width = rect.height();
				height = rect.width();
			}

			page.setPageSize(width, height);
			float scale = computePageScale(w, width, h, height);
			page.setScale(scale);
		}
		this.pagesReady = true;
		layoutPages();
		goToPage(this.currentPage);
		if (this.isHighLightField) {
			this.mFieldsRect = this.pdfDocument.getFields().getFieldsRects();
		}
		// Resets the highlight colour, so searchText falls back to 0 unless it is given a non-zero
		// colour.
		this.highLightColor = 0;
	}

	/**
	 * OFD counterpart of initPdfPages, reading each page's width and height from entries 2 and 3
	 * of the bounds array; no rotation is applied.
	 */
	private void initOfdPages() {
		Log.i(TAG, "====ofd init start");
		if (this.pagesReady) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		int pc = this.ofdDocument.countPages();
		this.ofdDocument.setDpi(1.0F, 0.0F);
		for (int index = 0; index < pc; index++) {
			PageView page = new PageView(this, index, this.renderCache);
			this.pageViews.put(index, page);
			float[] rect = this.ofdDocument.getPageBounds(index);
			float width = rect[2];
			float height = rect[3];

			page.setPageSize(width, height);
			float scale = computePageScale(w, width, h, height);
			page.setScale(scale);
		}
		this.pagesReady = true;
		layoutPages();
		goToPage(this.currentPage);
	}

	/**
	 * Places every page in content space at the current zoom. SERIAL stacks full-width pages
	 * separated by the zoomed gap and centres the stack vertically when it is shorter than the
	 * view. SINGLE gives each page a slot one view wide (or the page's width if wider), centres
	 * the page in that slot and joins the slots with the gap.
	 */
	private void layoutPages() {
		if (!this.pagesReady) {
			return;
		}
		int invalidWidth = getWidth();
		this.landscapeWidth = invalidWidth;
		if (this.portraitWidth == 0) {
			this.portraitWidth = invalidWidth;
		}
		Log.i(TAG, "====landscapeWidth: " + this.landscapeWidth);
		Log.i(TAG, "====portraitWidth:" + this.portraitWidth);
		int invalidHeight = getHeight();
		float zoom = getZoom();
		float invalidY;
		if (this.readMode == ReadMode.SERIAL) {
			// If toViewY gives 1400 for two pages at zoom 1, their bounds become 0 to 1400 and
			// 1405 to 2805, and mScrollSizeY ends at 2805.
			this.totalWidth = (invalidWidth * zoom);
			float gap = PAGE_GAP * zoom;
			invalidY = 0.0F;
			for (int i = 0; i < this.pageViews.size(); i++) {
				PageView page = this.pageViews.get(i);
				float oldScale = page.getScale();
				float scale = computePageScale(invalidWidth, page.getPageWidth(),
						invalidHeight, page.getPageHeight());
				// A changed scale, for example after a size change, is stored before toViewY reads
				// it for the new bounds.
				if ((page.getScale() == 0.0F) || (oldScale != scale)) {
					page.setScale(scale);
				}
				float invalidH = page.toViewY(zoom);
				page.updateBounds(new RectF(0.0F, invalidY, this.totalWidth,
						invalidY + invalidH));

				Log.i(TAG, "====invalidatePageSize page " + i + " bounds:" + "(0, "
						+ invalidY + ", " + this.totalWidth + ", "
						+ (invalidY + invalidH) + ")");
				invalidY = invalidY + invalidH + gap;
			}
			// Drops the gap added after the last page so the content ends at its bottom edge.
			invalidY -= gap;
			this.mScrollSizeY = invalidY;
			// center the pages vertically when they are shorter than the view
			if (invalidHeight > this.mScrollSizeY) {
				// A single 1400-high page in a 1920-high view gets an inset of 260 and spans 260
				// to 1660, and the scroll height becomes the view height.
				float inset = (invalidHeight - this.mScrollSizeY) / 2.0F;
				for (int i = 0; i < this.pageViews.size(); i++) {
					PageView page = this.pageViews.get(i);
					float y = page.toViewY(zoom);
					page.updateBounds(new RectF(0.0F, inset, this.totalWidth,
							inset + y));

					inset = inset + y + gap;
				}
				this.mScrollSizeY = invalidHeight;
			}
		} else if (this.readMode == ReadMode.SINGLE) {
			// In SINGLE mode invalidY holds the zoomed gap between slots, not a vertical position.
			invalidY = PAGE_GAP * zoom;
			float invalidX = 0.0F;
			for (int i = 0; i < this.pageViews.size(); i++) {
				PageView page = this.pageViews.get(i);
				float oldScale = page.getScale();
				float scale = computePageScale(invalidWidth, page.getPageWidth(),
						invalidHeight, page.getPageHeight());

				if ((page.getScale() == 0.0F) || (oldScale != scale)) {
					page.setScale(scale);
				}
				float invalidW = page.toViewX(zoom);
				float invalidH = page.toViewY(zoom);
				System.out.println("====invalidatePageSize pageView " + i
						+ " w & h:" + "(" + invalidW + ", " + invalidH + ")");
				// A 1080x1400 page in a 1080x1920 view gets top 260 and left 0, so two such pages
				// span 0 to 1080 and 1085 to 2165, and totalWidth is 2165.
				int left = 0;
				int top = 0;
				if (invalidH < invalidHeight) {
					int deltaHeight = invalidHeight - (int) invalidH;
					top = deltaHeight / 2;
				}
				if (invalidW < invalidWidth) {
					int deltaWidth = invalidWidth - (int) invalidW;
					left = deltaWidth / 2;
				}
				this.mScrollSizeY = invalidH;

				page.updateBounds(new RectF(left + invalidX, top, left + invalidX + invalidW,
						top + invalidH));

				System.out.println("====invalidatePageSize pageView " + i
						+ " bounds:" + "(" + (left + invalidX) + ", " + (top)
						+ ", " + (left + invalidX + invalidW) + ", "
						+ (top + invalidH) + ")");

				// The slot width includes the centring margin on both sides, so the next page
				// starts after this page's full slot plus the gap.
				invalidX = invalidX + (invalidW + 2 * left) + invalidY;
			}
			this.totalWidth = (invalidX - invalidY);
		}
	}

	private void stopScroller() {
		if (!this.scroller.isFinished()) {
			this.scroller.abortAnimation();
		}
	}

	/**
	 * Measures, before layoutPages runs, how much the content will grow relative to the current
	 * page size, comparing the current view size times the zoom with the page's existing
	 * rectangle. In SERIAL, a width going from 1080 to 1920 at zoom 1 over a 1080-wide page gives
	 * about 1.778, so a scroll of 900 becomes 1600. It returns 0 before the first page has a
	 * rectangle.
	 */
	private float getScrollScaleRatio() {
		PageView pageView = this.pageViews.get(0);
		if ((pageView == null) || (pageView.pageRect == null)) {
			return 0.0F;
		}
		float scrollScaleRatio = 0.0F;
		float currentZoom = this.zoomModel.getZoom();
		if (this.readMode == ReadMode.SERIAL) {
			scrollScaleRatio = getWidth() * currentZoom / pageView.pageRect.width();
		} else if (this.readMode == ReadMode.SINGLE) {
			Point point = subScreenSizeOffset((int) pageView.pageRect.width(),
					(int) pageView.pageRect.height());
			Log.e(TAG, "viewOffset:" + point.toString());
			Log.e(TAG, "page.mBounds:" + pageView.pageRect.toString());
			Log.e(TAG, "getHeight:" + getHeight());
			Log.e(TAG, "getWidth():" + getWidth());
			int viewHeight;
			float pageHeight;
			// Portrait pages compare heights including the vertical centring margins; landscape
			// pages compare widths in a portrait view and heights otherwise.
			if (pageView.pageRect.height() > pageView.pageRect.width()) {
				viewHeight = getHeight();
				pageHeight = pageView.pageRect.height();
				scrollScaleRatio = viewHeight * currentZoom /
						(pageHeight + point.y * 2);
			} else {
				if (getHeight() > getWidth()) {
					int viewWidth = getWidth();
					pageHeight = pageView.pageRect.width();
					scrollScaleRatio = viewWidth * currentZoom /
							(pageHeight + point.x * 2);
				} else {
					scrollScaleRatio = getHeight() * currentZoom / pageView.pageRect.height();
				}
			}
		}
		return scrollScaleRatio;
	}

	/**
	 * Left fling bound for a zoomed SINGLE view: the current page's left edge, or 0 when that edge
	 * lies within the first view width.
	 */
	private int getZoomLeftLimit() {
		if ((this.readMode == ReadMode.SINGLE) && (getZoom() > 1.0F)) {
			RectF rectF = null;
			System.out.println("====getZoomLeftLimit mCurrentPage:"
					+ this.currentPage);
			rectF = getPageViewBounds(this.currentPage);
			float left = rectF.left;
			System.out.println("====getZoomLeftLimit left:" + left);
			if (left < getWidth()) {
				System.out.println("====getBottomLimit:0");
				return 0;
			}

			return Math.round(left);
		}
		return 0;
	}

	/**
	 * Right fling bound for a zoomed SINGLE view: the current page's right edge minus the view
	 * width, or 0 when the edge lies within the first view width; otherwise the general right
	 * limit.
	 */
	private int getZoomRightLimit() {
		if ((this.readMode == ReadMode.SINGLE) && (getZoom() > 1.0F)) {
			RectF rectF = null;
			System.out.println("====getZoomRightLimit mCurrentPage:"
					+ this.currentPage);
			rectF = getPageViewBounds(this.currentPage);
			float right = rectF.right;
			System.out.println("====getZoomRightLimit right:" + right);
			if (right < getWidth()) {
				System.out.println("====getBottomLimit:0");
				return 0;
			}

			return Math.round(right) - getWidth();
		}
		return Math.round(this.totalWidth) - getWidth();
	}

	/**
	 * SRC transfer mode makes stroke pixels replace overlay pixels instead of blending with them.
	 */
	private Paint createPenPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(this.mColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		return paint;
	}

	/**
	 * Redraws the overlay while a stroke is being drawn. The canvas is clipped to the current
	 * stroke's bounds (zoomed, shifted to view space, padded by the pen width) and cleared there,
	 * then every stroke meeting the clip is replayed so overlapping earlier strokes are repainted.
	 * Unlike drawStroke, pressure is replayed without zoom scaling.
	 */
	private void drawCurrentStroke() {
		this.signatureCanvas.save();
		float zoom = getZoom();
		RectF vRect = getViewRect();
		RectF dirtyRect = new RectF(this.currentStroke.getDirtyRect());
		dirtyRect.set(dirtyRect.left * zoom -
				this.mMaxWidth -
				vRect.left, dirtyRect.top * zoom -
				this.mMaxWidth -
				vRect.top, dirtyRect.right * zoom +
				this.mMaxWidth -
				vRect.left, dirtyRect.bottom * zoom +
				this.mMaxWidth -
				vRect.top);
		// Clipping before the clear limits both the transparent fill and the replays to this area:
		// bounds 100 to 200 at zoom 2 with pen width 10 and scroll 0 give 190 to 410.
		this.signatureCanvas.clipRect(dirtyRect);
		this.signatureCanvas.drawRect(dirtyRect, this.clearPaint);
		for (KGHandwritingStroke stroke : this.mKGHandwritingStrokes) {
			this.lastStroke = stroke;
			RectF strokeDirtyRect = new RectF(stroke.getDirtyRect());
			RectF rect = new RectF(strokeDirtyRect.left * zoom -
					this.mMaxWidth -
					vRect.left, strokeDirtyRect.top * zoom -
					this.mMaxWidth -
					vRect.top, strokeDirtyRect.right * zoom +
					this.mMaxWidth -
					vRect.left, strokeDirtyRect.bottom * zoom +
					this.mMaxWidth -
					vRect.top);
			if (this.signatureCanvas.quickReject(rect, Canvas.EdgeType.AA)) //返回true,将会跳过绘图，这样可删除大部分所测试的路径，从而加快渲染勾画过程
				continue;
			this.mHandwriting.setPenWidth(stroke.getPenWidth());
			for (KGHandwritingPoint p : stroke.getPoints()) {
				this.penPaint.setColor(stroke.getStrokeColor());
				if (p.action == MotionEvent.ACTION_DOWN) {
					this.mHandwriting.lineDown(p.x * zoom -
							vRect.left, p.y * zoom -
							vRect.top, p.p);
				} else if (p.action == MotionEvent.ACTION_MOVE) {
					this.mHandwriting.lineMove(p.x * zoom -
							vRect.left, p.y * zoom -
							vRect.top, p.p, false);
				} else if (p.action == MotionEvent.ACTION_UP) {
					this.mHandwriting.lineUp(p.x * zoom -
							vRect.left, p.y * zoom -
							vRect.top, p.p, false);
				}
			}
			this.mHandwriting.invalidate();
		}

		this.signatureCanvas.restore();
		// Reads the stroke bounds again after restore to request a redraw of the area the stroke
		// covers.
		dirtyRect = new RectF(this.currentStroke.getDirtyRect());
		invalidate(new Rect((int) (dirtyRect.left * zoom),
				(int) dirtyRect.top, (int) (dirtyRect.right * zoom),
				(int) (dirtyRect.bottom * zoom)));
	}

	/**
	 * Obtains the handwriting engine once; compose mode and pen width are set only when
	 * createHandwriting succeeds. Strokes only come into being in touch_down, which calls this
	 * first, so every method that replays strokes finds mHandwriting set.
	 */
	private void initHandwriting() {
		if (this.mHandwriting != null) {
			return;
		}
		this.mHandwriting = AlmetixHandwriting.getInstance();
		if (this.mHandwriting.createHandwriting()) {
			this.mHandwriting.setCompose(true);
			this.mHandwriting.setPenWidth(this.mMaxWidth);
		}
	}

	/**
	 * Keeps raw view coordinates, without scroll, because drag deltas are differences between raw
	 * positions.
	 */
	private void setLastPosition(MotionEvent motionEvent) {
		this.lastX = motionEvent.getX();
		this.lastY = motionEvent.getY();
	}

	/**
	 * Takes a point in view coordinates and rewrites it in place to PDF user coordinates before
	 * the lookup; returns null off any page or while the document is rendering.
	 */
	public SPAnnotation annotationOnTouch(PointF point) {
		int pageIndex = pageIndexFromPoint(point);
		Log.d(TAG, "pageIndex is " + pageIndex);
		if (pageIndex < 0)
			return null;
		if (this.pdfDocument.isRendering()) {
			return null;
		}
		coordinateViewToUser(pageIndex, point);
		SPPage page = this.pdfDocument.getPages().getPage(pageIndex);
		return page.annotationFromPoint(point.x, point.y);
	}

	public boolean canRedo() {
		return this.mRedoStrokes.size() > 0;
	}

	public boolean canUndo() {
		return this.mKGHandwritingStrokes.size() > 0;
	}

	/**
	 * Drops the overlay bitmap and all strokes but keeps the redo list; with isRefresh false the
	 * old frame stays on screen until the next invalidate.
	 */
	public void clearHandwriting(boolean isRefresh) {
		if (this.signatureBitmap != null) {
			this.signatureBitmap.recycle();
			this.signatureCanvas = null;
			this.signatureBitmap = null;
			System.gc();
		}
		if (this.mKGHandwritingStrokes.size() > 0) {
			this.mKGHandwritingStrokes.clear();
			this.mDirtyStrokeRect.setEmpty();
		}
		if (isRefresh)
			invalidate();
	}

	/**
	 * Ends a zoom: each page's field rectangles are rebuilt and zooming is cleared so
	 * onScrollChanged resumes tracking the current page. onLayout also calls it after every
	 * layout.
	 */
	@Override
	public void commitZoom() {
		for (int i = 0; i < this.pageViews.size(); i++) {
			PageView pageView = this.pageViews.get(i);
			pageView.onFieldRectsLoaded();
			pageView.loadFieldRects();
		}
		this.zooming = false;
		invalidate();
		Log.d(TAG, "zoomChanged - commitZoom");
	}

	/**
	 * Moves the scroll along an active fling or animation each frame. Once the Scroller is done
	 * and a touch has ended, it returns to IDLE, redraws the overlay at the final viewport and
	 * reports the page once if it changed.
	 */
	@Override
	public void computeScroll() {
		if (this.scroller.computeScrollOffset()) {
			scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
			invalidate();
		} else if (this.scrollEndPending) {
			this.scrollEndPending = false;
			this.touchState = TouchState.IDLE;
			if (this.mKGHandwritingStrokes.size() > 0) {
				renderStrokes(getViewRect());
			}
			Log.i(TAG, "====scroll end computeScroll");
			Log.i(TAG, "====scroll end currentPage:" + this.currentPage);
			if (this.lastNotifiedPage != this.currentPage) {
				this.lastNotifiedPage = this.currentPage;
				if (this.pageChangeListener != null)
					this.pageChangeListener.onPageChange(String
							.valueOf(this.currentPage));
			}
		}
	}

	/**
	 * Unlike coordinateViewToUser, the point is taken as already relative to the page origin, with
	 * no scroll or page offset removed; it stays unchanged when the index is out of range or the
	 * page fails to load.
	 */
	public void coorViewToUser(int pageIndex, PointF point) {
		if ((pageIndex < 0) || (pageIndex >= this.pageViews.size())) {
			return;
		}
		float x = point.x;
		float y = point.y;
		float dpi = this.pageViews.get(pageIndex).getScale() * getZoom();
		float[] points = new float[]{x, y};
		SPPage page = this.pdfDocument.getPages().getPage(pageIndex);
		if (page.load()) {
			page.transformDevToPage(dpi, 0L, points);
			page.transformPointPageToUser(points);
			point.set(points[0], points[1]);
		}
	}

	/**
	 * Maps page units to content coordinates: multiply by scale times zoom, then add the page's
	 * top-left. (100, 50) with scale 1.765, zoom 2 and origin (0, 1405) gives (353, 1581.5).
	 */
	public void coordinatePageToView(int pageIndex, float[] point) {
		PageView pageView = this.pageViews.get(pageIndex);
		RectF rect = pageView.getPageRect();
		float scale = pageView.getScale() * getZoom();
		point[0] *= scale;
		point[1] *= scale;
		point[0] += rect.left;
		point[1] += rect.top;
	}

	/**
	 * Maps PDF user coordinates through page and device space to content coordinates. With no PDF
	 * document, or when the page fails to load, only the page origin is added.
	 */
	public void coordinateUserToView(int pageIndex, float[] point) {
		PageView pageView = this.pageViews.get(pageIndex);
		RectF rect = pageView.getPageRect();
		float scale = pageView.getScale() * getZoom();
		if (this.pdfDocument != null) {
			SPPage page = this.pdfDocument.getPages().getPage(pageIndex);
			if (page.load()) {
				page.transformPointUserToPage(point);
				page.transformPageToDev(scale, 0L, point);
			}
		}
		point[0] += rect.left;
		point[1] += rect.top;
	}

	/**
	 * Reverses coordinatePageToView for a view point: touch (540, 300) with scroll (0, 2000), page
	 * top 1405, scale 1.765 and zoom 1 gives a page y of about 507.
	 */
	public void coordinateViewToPage(int pageIndex, PointF point) {
		if ((pageIndex < 0) || (pageIndex >= this.pageViews.size())) {
			return;
		}
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		float absX = scrollX + point.x;
		float absY = scrollY + point.y;
		PageView pageView = this.pageViews.get(pageIndex);
		RectF bounds = pageView.getPageRect();
		float pageX = absX - bounds.left;
		float pageY = absY - bounds.top;
		float dpi = pageView.getScale() * getZoom();
		pageX /= dpi;
		pageY /= dpi;
		point.set(pageX, pageY);
	}

	/**
	 * Removes the scroll and page origin, then converts device pixels at scale times zoom to page
	 * space and page space to PDF user space; the point is rewritten only when the page loads.
	 */
	public void coordinateViewToUser(int pageIndex, PointF point) {
		if ((pageIndex < 0) || (pageIndex >= this.pageViews.size())) {
			return;
		}
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		float absX = scrollX + point.x;
		float absY = scrollY + point.y;
		PageView pageView = this.pageViews.get(pageIndex);
		RectF bounds = pageView.getPageRect();
		float pageX = absX - bounds.left;
		float pageY = absY - bounds.top;
		float dpi = pageView.getScale() * getZoom();
		float[] points = new float[]{pageX, pageY};
		SPPage page = this.pdfDocument.getPages().getPage(pageIndex);
		if (page.load()) {
			long ret1 = page.transformDevToPage(dpi, 0L, points);
			long ret2 = page.transformPointPageToUser(points);
			Log.d(TAG, "coordinateViewToUser::result1 = " + ret1 +
					",  result2 = " + ret2);
			point.set(points[0], points[1]);
		}
	}

	/**
	 * Converts the two corners separately; because user space may flip the y axis, the result can
	 * have top above bottom.
	 */
	public void coordinateViewToUser(int pageIndex, RectF rect) {
		PointF point1 = new PointF(rect.left, rect.top);
		PointF point2 = new PointF(rect.right, rect.bottom);
		coordinateViewToUser(pageIndex, point1);
		coordinateViewToUser(pageIndex, point2);
		rect.set(point1.x, point1.y, point2.x, point2.y);
	}

	/**
	 * Array form of the PointF conversion, writing the result back into the same array.
	 */
	public void coordinateViewToUser(int pageIndex, float[] point) {
		PointF pointF = new PointF(point[0], point[1]);
		coordinateViewToUser(pageIndex, pointF);
		point[0] = pointF.x;
		point[1] = pointF.y;
	}

	/**
	 * Creates the overlay only when missing, sized to the view, so the view must already be
	 * measured. clearPaint gets colour 0 with SRC so drawing it erases pixels to transparent.
	 */
	public void ensureSignatureBitmap() {
		if (this.signatureBitmap == null) {
			this.signatureBitmap = Bitmap.createBitmap(
					getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			this.signatureCanvas = new Canvas(this.signatureBitmap);
			// 抗锯齿
			PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			this.signatureCanvas.setDrawFilter(pfd);
			this.clearPaint.setColor(0);
			this.clearPaint.setStyle(Paint.Style.FILL);
			this.clearPaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC));
		}
	}

	/**
	 * Each DOWN, MOVE and UP first tries to erase a stroke at the touch, then, if canEraser is
	 * set, hands the event to the page under the finger. The page is chosen on DOWN and reused
	 * until UP; other actions return without redrawing.
	 */
	public void eraserEvent(MotionEvent motionEvent) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		float touchX = motionEvent.getX() + scrollX;
		float touchY = motionEvent.getY() + scrollY;
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			if (this.mKGHandwritingStrokes.size() > 0) {
				eraseStrokesAt(touchX, touchY, motionEvent);
			}

			if (this.canEraser) {
				// pageIndexFromPoint adds the scroll itself, so the raw event coordinates are
				// passed rather than touchX and touchY.
				int index = pageIndexFromPoint(motionEvent.getX(), motionEvent.getY());
				Log.i(TAG, "====onTouchEvent down index:" + index);
				if (index != -1) {
					this.activePage = this.pageViews.get(index);
					this.activePage.onEraserDown(touchX, touchY, motionEvent);
				}
			}

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (this.mKGHandwritingStrokes.size() > 0) {
				eraseStrokesAt(touchX, touchY, motionEvent);
			}

			if ((this.canEraser) && (this.activePage != null)) {
				this.activePage.onEraserMove(touchX, touchY, motionEvent, getScrollY());
				invalidate();
			}

			break;
		}
		case MotionEvent.ACTION_UP: {
			if (this.mKGHandwritingStrokes.size() > 0) {
				eraseStrokesAt(touchX, touchY, motionEvent);
			}

			if ((this.canEraser) && (this.activePage != null)) {
				this.activePage.onEraserUp(touchX, touchY, motionEvent);
				invalidate();
			}
			break;
		}
		default:
			return;
		}
		invalidate();
	}

	/**
	 * Walks the sibling chain from the root field and returns the visible field whose rectangle
	 * contains the point, after converting it in place to user coordinates. When several match, a
	 * later field replaces the pick only if it lies strictly inside it, so the innermost nested
	 * field wins and, among overlapping but unnested fields, the first one found stays.
	 */
	public SPField fieldOnTouch(PointF point) {
		int pageIndex = pageIndexFromPoint(point);
		Log.d(TAG, "pageIndex is " + pageIndex);
		if (pageIndex < 0)
			return null;
		if (this.pdfDocument.isRendering()) {
			return null;
		}
		SPField ret = null;
		coordinateViewToUser(pageIndex, point);
		SPField field = this.pdfDocument.getFields().getRootField();
		RectF maxRect = null;
		for (SPField tmp = field; tmp != null; tmp = tmp.getNext()) {
			SPRect rect;
			if (!tmp.isInvisible()) {
				rect = tmp.getRect();
				if ((point.x >= rect.llx) && (point.x <= rect.urx) &&
						(point.y >= rect.lly) && (point.y <= rect.ury)) {
					if (ret == null) {
						ret = tmp;
						maxRect = new RectF(rect.llx, rect.lly, rect.urx, rect.ury);
					} else if ((rect.llx > maxRect.left) &&
							(rect.urx < maxRect.right) &&
							(rect.lly > maxRect.top) &&
							(rect.ury < maxRect.bottom)) {
						ret = tmp;
						maxRect.set(rect.llx, rect.lly, rect.urx, rect.ury);
					}
				}
			}
		}
		return ret;
	}

	public boolean getAnnotLock() {
		return this.annotLock;
	}

	/**
	 * Decodes an image from the app's assets; returns null when the asset cannot be opened or
	 * read.
	 */
	public Bitmap getBitmapByStream(String fName) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = this.context.getAssets().open(fName);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Bottom scroll bound. SINGLE uses the current page's height minus the view height, 0 when the
	 * page fits; SERIAL uses the content height, which layoutPages keeps at least the view height.
	 */
	public int getBottomLimit() {
		System.out.println("====getBottomLimit mScrollSizeY:" + this.mScrollSizeY);
		System.out.println("====getBottomLimit getHeight:" + getHeight());
		if (this.readMode == ReadMode.SINGLE) {
			RectF rectF = getPageViewBounds(this.currentPage);
			float height = rectF.height();
			if (height < getHeight()) {
				System.out.println("====getBottomLimit:0");
				return 0;
			}
			return Math.round(height) - getHeight();
		}
		return Math.round(this.mScrollSizeY) - getHeight();
	}

	public int getCurrentPage() {
		return this.currentPage;
	}

	public SPDocument getDocument() {
		return this.pdfDocument;
	}

	public boolean getEraserStatus() {
		return this.eraserEnabled;
	}

	/**
	 * Same value as PAGE_GAP, without the zoom factor.
	 */
	public int getGap() {
		return 5;
	}

	/**
	 * For each visible page, returns a full-width rectangle in view coordinates from its top to
	 * its bottom relative to the scroll, with both edges raised to at least 0.
	 */
	public List<Rect> getHandwriteBounds() {
		List<Rect> pageBounds = new ArrayList<Rect>();
		int scrollY = getScrollY();
		int width = getWidth();
		for (int i = 0; i < this.pageViews.size(); i++) {
			PageView page = this.pageViews.get(i);
			if (!page.isVisible()) {
				continue;
			}
			RectF rect = page.getPageRect();
			float top = rect.top;
			float bottom = rect.bottom;
			Rect pageRect = new Rect(0,
					(int) Math.max(top - scrollY, 0.0F),
					width,
					(int) Math.max(bottom - scrollY, 0.0F));
			pageBounds.add(pageRect);
		}

		return pageBounds;
	}

	public int getLeftLimit() {
		return 0;
	}

	public KgOfdDocument getOFDDocument() {
		return this.ofdDocument;
	}

	public int getPageCounts() {
		if (this.pageViews != null) {
			return this.pageViews.size();
		}
		return 0;
	}

	/**
	 * Total factor from page units to view pixels, combining the page's fit scale with the zoom.
	 */
	public float getPageRealZoom(int index) {
		PageView pageView = this.pageViews.get(index);
		float scale = pageView.getScale();

		float zoom = getZoom() * scale;
		return zoom;
	}

	public RectF getPageView1fBounds(int pageIndex) {
		PageView pageView = this.pageViews.get(pageIndex);
		return pageView.getZoomedRect();
	}

	/**
	 * Returns the page's fit scale, not a width to height ratio.
	 */
	public float getPageViewAspectRatio(int index) {
		PageView pageView = this.pageViews.get(index);
		return pageView.getScale();
	}

	/**
	 * Returns null for an index outside the pages, which the neighbour checks in snapToPage and
	 * scrollToNeighbourPage rely on.
	 */
	public RectF getPageViewBounds(int pageIndex) {
		if ((pageIndex < 0) || (pageIndex >= this.pageViews.size())) {
			return null;
		}
		PageView pageView = this.pageViews.get(pageIndex);
		return pageView.getPageRect();
	}

	public int getPenColor() {
		return this.mColor;
	}

	public float getPenWidth() {
		return this.mMaxWidth;
	}

	public ReadMode getReadMode() {
		return this.readMode;
	}

	public int getRightLimit() {
		return Math.round(this.totalWidth) - getWidth();
	}

	public float getScreenRotate() {
		return this.screenRotate;
	}

	public int getTopLimit() {
		return 0;
	}

	/**
	 * Viewport in content coordinates, cached until scrollTo clears the cache, so callers share
	 * one instance until the next scroll.
	 */
	public RectF getViewRect() {
		if (this.viewRectCache == null) {
			this.viewRectCache = new RectF(getScrollX(), getScrollY(),
					getScrollX() + getWidth(), getScrollY() + getHeight());
		}
		return this.viewRectCache;
	}

	public float getZoom() {
		return this.zoomModel.getZoom();
	}

	private RectF viewRectCache;

	/**
	 * Ignored before pages exist or for an index out of range; the pending flag keeps
	 * onScrollChanged from overwriting the requested page during the scroll.
	 */
	public void goToPage(int index) {
		if ((!this.pagesReady) ||
				(index < 0) || (index >= this.pageViews.size()))
			return;
		this.currentPage = index;
		this.pendingPageScroll = true;
		scrollToPage(index);
	}

	/**
	 * The map stays only until the next touch, which clears it.
	 */
	public void gotoCustomtag(
			HashMap<Integer, ArrayList<RectF>> mOfdCustomtagRect, RectF currRect) {
		this.mOfdCustomtagRect = mOfdCustomtagRect;
		scrollToRect(currRect);
		invalidate();
	}

	/**
	 * Handles only GOTO destinations. A rectangle with all four fields at the default value just
	 * opens the page; otherwise the missing fields are filled, negatives clamped to 0, and the
	 * top-left corner (llx, ury) is converted to content coordinates and used as an animated
	 * scroll target.
	 */
	public void gotoDestination(SPDestination dest) {
		if ((dest == null) ||
				(dest.getType() != SPDestination.ActionType.GOTO.ordinal()))
			return;
		int pageIndex = dest.getGotoPageIndex();
		SPRect pageRect = dest.getGotoPageRect();
		if ((pageIndex < 0) || (pageIndex >= this.pdfDocument.getPages().getCount()))
			return;
		if ((pageRect.llx == SPDestination.DEST_USE_DEFAULT) &&
				(pageRect.lly == SPDestination.DEST_USE_DEFAULT) &&
				(pageRect.urx == SPDestination.DEST_USE_DEFAULT) &&
				(pageRect.ury == SPDestination.DEST_USE_DEFAULT)) {
			goToPage(pageIndex);
		} else {
			// A missing left or bottom becomes 0, and a missing right or top copies left or
			// bottom, giving a point rather than a box.
			if (pageRect.llx == SPDestination.DEST_USE_DEFAULT) {
				pageRect.llx = 0.0F;
			}
			if (pageRect.lly == SPDestination.DEST_USE_DEFAULT) {
				pageRect.lly = 0.0F;
			}
			if (pageRect.urx == SPDestination.DEST_USE_DEFAULT) {
				pageRect.urx = pageRect.llx;
			}
			if (pageRect.ury == SPDestination.DEST_USE_DEFAULT) {
				pageRect.ury = pageRect.lly;
			}
			if (pageRect.llx < 0.0F) {
				pageRect.llx = 0.0F;
			}
			if (pageRect.lly < 0.0F) {
				pageRect.lly = 0.0F;
			}
			if (pageRect.urx < 0.0F) {
				pageRect.urx = 0.0F;
			}
			if (pageRect.ury < 0.0F) {
				pageRect.ury = 0.0F;
			}
			float[] pointF = {pageRect.llx, pageRect.ury};
			coordinateUserToView(pageIndex, pointF);
			// If the view centre would reach the next page, the target moves up until the centre
			// sits 3 pixels above that page: y 2600 with half height 960 and next top 2805 becomes
			// 1842.
			if (pageIndex + 1 < this.pageViews.size()) {
				int height = getHeight() / 2;
				PageView pageView = this.pageViews.get(pageIndex + 1);
				RectF rect = pageView.getPageRect();
				float y = pointF[1];

				if (y + height >= rect.top) {
					pointF[1] -= y + height - rect.top + 3.0F;
				}
			}
			// The Scroller starts at 0,0 with the target as its distance, so the animation always
			// runs from the origin to the absolute target.
			this.scroller.startScroll(0, 0, (int) pointF[0], (int) pointF[1]);
			invalidate();
		}
	}

	public boolean isHaveHandwriting() {
		return this.mKGHandwritingStrokes.size() > 0;
	}

	public void isHideEben(boolean isFromSign) {
		this.hideEben = (isFromSign);
	}

	public void isShowEben(boolean isFromSign) {
		this.showEben = (isFromSign);
	}

	/**
	 * Returns true only when both strings are non-empty, both parse with the pattern below, and
	 * timeLine is strictly earlier than annotTime; a parse failure gives false.
	 */
	public boolean isTimeAfterTimeLine(String timeLine, String annotTime) {
		boolean result = false;
		try {
			Log.i(TAG, "====isTimeAfterTimeLine timeLine:" + timeLine);
			Log.i(TAG, "====isTimeAfterTimeLine annotTime:" + annotTime);
			if ((!TextUtils.isEmpty(annotTime)) &&
					(!TextUtils.isEmpty(timeLine))) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = simpleDateFormat.parse(annotTime);
				Date curDate = simpleDateFormat.parse(timeLine);
				Log.i(TAG, "====isTimeAfterTimeLine date1:" + date);
				Log.i(TAG, "====isTimeAfterTimeLine curDate:" + curDate);
				result = curDate.before(date);
				Log.i(TAG, "====isTimeAfterTimeLine first result:" + result);
			} else {
				Log.i(TAG, "====isTimeAfterTimeLine second result:" + result);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			Log.i(TAG, "====isTimeAfterTimeLine execption result:" + result);
		}
		return result;
	}

	/**
	 * OFD lookups use page coordinates rather than user coordinates, and the point is truncated to
	 * whole units.
	 */
	public KgOfdAnnotation ofdAnnotationOnTouch(PointF point) {
		int pageIndex = pageIndexFromPoint(point);
		Log.d(TAG, "pageIndex is " + pageIndex);
		if (pageIndex < 0)
			return null;
		if (this.ofdDocument.isRendering()) {
			return null;
		}
		coordinateViewToPage(pageIndex, point);
		KgOfdPage page = this.ofdDocument.getPages().getPage(pageIndex);
		return page.annotationFromPoint((int) point.x,
				(int) point.y);
	}

	/**
	 * Draws every page, then the stroke overlay. While scrolling, zooming or after a double tap
	 * the overlay is rebuilt each frame for the moving viewport; in IDLE the stored bitmap is
	 * drawn as it is. Stylus input leaves touchState unchanged, so strokes drawn at rest use the
	 * incrementally updated bitmap.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < this.pageViews.size(); i++) {
			PageView view = this.pageViews.get(i);
			view.draw(canvas);
		}
		// The canvas is in content coordinates, so drawing the bitmap at the viewport's origin
		// places it over the visible area.
		RectF vRect = getViewRect();
		canvas.clipRect(vRect);
		if ((this.touchState == TouchState.ZOOM) ||
				(this.touchState == TouchState.MOVE) ||
				(this.touchState == TouchState.DBCLICK)) {
			if (this.mKGHandwritingStrokes.size() <= 0) {
				return;
			} else {
				renderStrokes(vRect);
				canvas.drawBitmap(this.signatureBitmap, vRect.left, vRect.top, null);
			}
		} else if (this.touchState == TouchState.IDLE) {
			if (this.signatureBitmap == null)
				return;
			canvas.drawBitmap(this.signatureBitmap, vRect.left, vRect.top, null);
		}
	}

	/**
	 * The scroll ratio must be measured before layoutPages changes the page rectangles, since it
	 * compares the new view size with the old page size.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Log.i(TAG, "====onLayout called; changed" + changed);
		super.onLayout(changed, left, top, right, bottom);
		float scrollScaleRatio = getScrollScaleRatio();
		layoutPages();
		applyScrollScale(scrollScaleRatio);
		commitZoom();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * In SERIAL mode the current page becomes the last one whose top is at or above the view's
	 * vertical centre: a centre at 2300 with tops 0 and 1405 gives page 1. Visible-page updates
	 * are posted so they run after the scroll completes.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (this.zooming) {
			return;
		}
		if (this.readMode == ReadMode.SERIAL) {
			if (!this.pendingPageScroll) {
				int midY = getScrollY() + getHeight() / 2;
				for (int i = 0; i < this.pageViews.size(); i++) {
					PageView page = this.pageViews.get(i);
					RectF rect = page.getPageRect();
					if (midY < rect.top) {
						break;
					}
					this.currentPage = i;
				}

				this.lastScrollY = getScrollY();
			}
			if (this.lastNotifiedPage != this.currentPage) {
				this.lastNotifiedPage = this.currentPage;
				if (this.pageChangeListener != null) {
					this.pageChangeListener.onPageChange(String.valueOf(this.currentPage));
				}
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				SPView.this.updateVisiblePages();
			}
		});
	}

	/**
	 * Routes a touch by priority: eraser tool or eraser mode, stylus while handwriting is enabled,
	 * multi-finger save in SINGLE mode, pinch zoom, then dragging and flinging when scrolling is
	 * enabled. Any touch first clears the custom-tag highlight.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		super.onTouchEvent(motionEvent);
		performClick();
		if (this.mOfdCustomtagRect != null) {
			this.mOfdCustomtagRect.clear();
			this.mOfdCustomtagRect = null;
		}

		// Tool types 4 and 2 are MotionEvent.TOOL_TYPE_ERASER and TOOL_TYPE_STYLUS.
		if ((motionEvent.getToolType(motionEvent.getActionIndex()) == 4) ||
				(this.eraserEnabled)) {
			eraserEvent(motionEvent);
			return true;
		}
		if ((this.handwritingEnabled) &&
				(motionEvent.getToolType(motionEvent.getActionIndex()) == 2)) {
			handleStylusEvent(motionEvent);
			return true;
		}
		if ((motionEvent.getPointerCount() >= 2) &&
				(this.singleViewSaveListener != null) &&
				(this.readMode == ReadMode.SINGLE) &&
				(this.singleViewSaveListener.canSave())) {
			this.singleViewSaveListener.onSingleViewSave();
			return true;
		}
		if (this.multiTouchZoom != null) {
			if (this.zoomEnabled) {
				if (this.multiTouchZoom.onTouchEvent(motionEvent)) {
					this.touchState = TouchState.ZOOM;
					return true;
				}

				// After a pinch the drag origin is reset to the current finger so the next move
				// does not jump by the distance travelled while zooming.
				if (this.multiTouchZoom.isResetLastPointAfterZoom()) {
					setLastPosition(motionEvent);
					this.multiTouchZoom.setResetLastPointAfterZoom(false);
				}
			}
		}
		if (!this.scrollEnabled) {
			return true;
		}
		if (this.velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		}
		this.velocityTracker.addMovement(motionEvent);

		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			stopScroller();
			setLastPosition(motionEvent);
			// lastTouchTime is updated only on taps that are not double taps, so a third quick tap
			// is measured against the first.
			if (motionEvent.getEventTime() - this.lastTouchTime < DOUBLE_TAP_INTERVAL) {
				this.touchState = TouchState.DBCLICK;
			} else {
				this.lastTouchTime = motionEvent.getEventTime();
				this.touchState = TouchState.MOVE;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Dragging scrolls by the finger's movement since the last event; scrollBy goes
			// through scrollTo, which clamps.
			if (this.touchState == TouchState.MOVE) {
				int dx = (int) (this.lastX - motionEvent.getX());
				int dy = (int) (this.lastY - motionEvent.getY());
				scrollBy(dx, dy);
				setLastPosition(motionEvent);
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// Velocity is in pixels per second; above 10 on either axis the gesture counts as a
			// fling. In SINGLE mode a zoomed page that still has room in the fling direction
			// flings within the page, otherwise above 1000 pixels per second moves to a neighbour
			// page and slower drags snap.
			this.scrollEndPending = true;
			this.velocityTracker.computeCurrentVelocity(1000);
			if ((Math.abs(this.velocityTracker.getXVelocity()) > 10.0F) || (Math.abs(this.velocityTracker.getYVelocity()) > 10.0F)) {
				if (this.readMode == ReadMode.SERIAL) {
					this.scroller.fling(getScrollX(), getScrollY(),
							(int) -this.velocityTracker.getXVelocity(),
							(int) -this.velocityTracker.getYVelocity(),
							getLeftLimit(), getRightLimit(), getTopLimit(),
							getBottomLimit());
				} else if (this.readMode == ReadMode.SINGLE) {
					if (((getZoom() > 1.0F) && (getScrollX() < getZoomRightLimit()) &&
							(this.velocityTracker.getXVelocity() < 0.0F)) ||
							((getZoom() > 1.0F) &&
									(getScrollX() > getZoomLeftLimit()) &&
									(this.velocityTracker.getXVelocity() > 0.0F))) {
						this.scroller.fling(getScrollX(), getScrollY(),
								(int) -this.velocityTracker.getXVelocity(),
								(int) -this.velocityTracker.getYVelocity(),
								getZoomLeftLimit(), getZoomRightLimit(),
								getTopLimit(), getBottomLimit());
					} else {
						if (Math.abs(this.velocityTracker.getXVelocity()) > 1000.0F) {
							scrollToNeighbourPage();
						} else {
							if ((Math.abs(this.velocityTracker.getXVelocity()) < 1000.0F) && (this.touchState == TouchState.MOVE)) {
								snapToPage();
							}
						}
					}
				}
			} else if (this.touchState == TouchState.MOVE) {
				// Without a fling, SINGLE mode snaps once, or twice when zoomed and already at the
				// right fling bound.
				Log.i(TAG, "====scroll end touch up ");
				if (this.readMode == ReadMode.SINGLE) {
					if ((getZoom() > 1.0F) && (getScrollX() >= getZoomRightLimit())) {
						snapToPage();
					}
					snapToPage();
				}
			}
			this.velocityTracker.recycle();
			this.velocityTracker = null;
		}
		}
		invalidate();
		return true;
	}

	/**
	 * Animates horizontally to the neighbour's centred position and changes currentPage at once. A
	 * negative X velocity (finger moving left) means the next page; the move is skipped when that
	 * neighbour does not exist.
	 */
	private void scrollToNeighbourPage() {
		RectF nextBounds = getPageViewBounds(this.currentPage + 1);
		RectF previousBounds = getPageViewBounds(this.currentPage - 1);

		Point nextViewOffset = null;
		Point preViewOffset = null;
		if (nextBounds != null) {
			nextViewOffset = subScreenSizeOffset((int) nextBounds.width(),
					(int) nextBounds.height());
		}

		if (previousBounds != null) {
			preViewOffset = subScreenSizeOffset((int) previousBounds.width(),
					(int) previousBounds.height());
		}
		if (this.velocityTracker.getXVelocity() < 0.0F) {
			if (nextBounds == null)
				return;
			this.scroller.startScroll(getScrollX(), getScrollY(), (int) nextBounds.left - nextViewOffset.x - getScrollX(), 0);
			this.currentPage += 1;
		} else if ((this.velocityTracker.getXVelocity() > 0.0F) && (previousBounds != null)) {
			this.scroller.startScroll(getScrollX(), getScrollY(), (int) previousBounds.left - preViewOffset.x - getScrollX(), 0);
			this.currentPage -= 1;
		}
	}

	/**
	 * Takes content coordinates and returns -1 when no page contains them. RectF.contains excludes
	 * the right and bottom edges; the test on truncated values also accepts points less than a
	 * pixel before a fractional left or top edge, such as x 0.2 against a left of 0.5.
	 */
	public int pageIndexFromPagePoint(float x, float y) {
		for (int i = 0; i < this.pageViews.size(); i++) {
			PageView pageView = this.pageViews.get(i);
			RectF bounds = pageView.getPageRect();
			Rect cacheBounds = new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right,
					(int) bounds.bottom);
			if (bounds.contains(x, y)) {
				return i;
			}
			if (cacheBounds.contains((int) x, (int) y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * View-coordinate version: adds the scroll before the same two containment tests.
	 */
	public int pageIndexFromPoint(float pointX, float pointY) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		float absX = scrollX + pointX;
		float absY = scrollY + pointY;
		for (int i = 0; i < this.pageViews.size(); i++) {
			PageView pageView = this.pageViews.get(i);
			RectF bounds = pageView.getPageRect();
			Rect cacheBounds = new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right,
					(int) bounds.bottom);
			if (bounds.contains(absX, absY)) {
				return i;
			}
			if (cacheBounds.contains((int) absX, (int) absY)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Uses only the float containment test, so points in gaps or on right and bottom edges give
	 * -1.
	 */
	public int pageIndexFromPoint(PointF point) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		float absX = scrollX + point.x;
		float absY = scrollY + point.y;
		for (int i = 0; i < this.pageViews.size(); i++) {
			PageView pageView = this.pageViews.get(i);
			RectF bounds = pageView.getPageRect();
			if (bounds.contains(absX, absY)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	public void reLoadFieldRects() {
		this.mFieldsRect.clear();
		this.mFieldsRect = this.pdfDocument.getFields().getFieldsRects();
	}

	/**
	 * Drops every PageView and rebuilds them through showDocument. currentPage is kept unless
	 * isReLayoutPage is set, so the rebuilt layout returns to the same page.
	 */
	public void reLoadView(ReadMode readMode, boolean isReLayoutPage) {
		this.readMode = readMode;

		this.pageViews.clear();
		this.pagesReady = false;

		stopScroller();
		if (isReLayoutPage) {
			this.currentPage = 0;
		}
		showDocument(this.readMode, this.mDocType);
	}

	/**
	 * Moves the most recently undone or erased stroke back and redraws the overlay.
	 */
	public void redoHandwriting() {
		if (this.mRedoStrokes.size() > 0) {
			this.mKGHandwritingStrokes.add(this.mRedoStrokes.removeLast());
			renderStrokes(getViewRect());
			invalidate();
		}
	}

	public void refresh(int pageIndex) {
		PageView pageView = this.pageViews.get(pageIndex);
		if (pageView != null) {
			pageView.onFieldRectsLoaded();
		}
		invalidate();
	}

	/**
	 * Keeps stored search rectangles aligned with the new layout after a zoom, pageScale being new
	 * zoom over old. SERIAL scales every coordinate: left 100 at zoom 1 becomes 200 at zoom 2.
	 * SINGLE removes the old centring margins (two per earlier page slot plus one), scales, and
	 * adds the new margins back.
	 */
	public void refreshSearchTextRect(float newZoom, float oldZoom,
			float pageScale) {
		for (Map.Entry<Integer, ArrayList<RectF>> entry : this.mSearchTextRect
				.entrySet()) {
			int pageIndex = entry.getKey().intValue();
			ArrayList<RectF> searchTextRect = entry.getValue();
			int size = searchTextRect.size();
			for (int i = 0; i < size; i++) {
				RectF rect = searchTextRect.get(i);
				// A ratio of exactly 1 means no zoom change, so the rectangle is left as it is.
				if (pageScale == 1.0F)
					continue;
				if (getReadMode() == ReadMode.SERIAL) {
					float newLeft = rect.left * pageScale;
					float newTop = rect.top * pageScale;
					float newRight = rect.right * pageScale;
					float newBottom = rect.bottom * pageScale;

					rect.left = newLeft;
					rect.top = newTop;
					rect.right = newRight;
					rect.bottom = newBottom;
				} else if (getReadMode() == ReadMode.SINGLE) {
					PageView pageView = this.pageViews.get(pageIndex);

					float oldPageWidth = pageView.toViewX(oldZoom);
					float oldPageHeight = pageView.toViewY(oldZoom);

					Point oldViewOffset = subScreenSizeOffset((int) oldPageWidth,
							(int) oldPageHeight);

					int viewOffsetWidth = oldViewOffset.x * 2;

					float newPageWidth = pageView.toViewX(newZoom);
					float newPageHeight = pageView.toViewY(newZoom);

					Point currentViewOffset = subScreenSizeOffset(
							(int) newPageWidth, (int) newPageHeight);
					int offsetWidth = currentViewOffset.x;
					int offsetHeight = currentViewOffset.y;
					int newViewOffsetWidth = offsetWidth * 2;

					float newLeft = 0.0F;
					// Page 0 has no earlier slots, so only its own left margin is swapped for the
					// new one.
					if (pageIndex == 0)
						newLeft = rect.left * pageScale - oldViewOffset.x * pageScale +
						offsetWidth;
					else {
						newLeft = rect.left * pageScale - viewOffsetWidth *
								pageIndex * pageScale - oldViewOffset.x *
								pageScale;
						newLeft =
								newViewOffsetWidth * pageIndex + offsetWidth + newLeft;
					}
					float newTop = rect.top * pageScale - oldViewOffset.y *
							pageScale + offsetHeight;
					float newRight = rect.width() * pageScale + newLeft;
					float newBottom = rect.height() * pageScale + newTop;

					rect.left = newLeft;
					rect.top = newTop;
					rect.right = newRight;
					rect.bottom = newBottom;
				}
			}
		}
	}

	public void refreshUnsignedRect(int pageIndex) {
		PageView pageView = this.pageViews.get(pageIndex);
		pageView.collectUnsignedFieldRects();
		pageView.onFieldRectsLoaded();
	}

	/**
	 * Makes the current width the new baseline, so the next size ratio is measured from here.
	 */
	public void resetRotateParams() {
		this.portraitWidth = this.landscapeWidth;
	}

	/**
	 * Saves strokes as PDF stamp annotations, one per page that has strokes. For each page,
	 * strokes whose bounds meet the page are collected, their union padded by the pen width sets
	 * the annotation box, and each stroke is replayed through the SAVEPDF listener to write path
	 * text into pdfVectorBuffer. Afterwards the overlay and all strokes are dropped; every path
	 * returns null.
	 */
	public ArrayList<Integer> saveHandwriting(String subject, String annotID,
			String authorName) {
		ArrayList integerList = null;
		if (this.mKGHandwritingStrokes.size() <= 0) {
			return integerList;
		}

		this.saving = true;
		KGHandwritingListener l;
		PageTransform transform = new PageTransform(this.pdfDocument);
		l = KGHandwritingFactory.getInstance().getListener(KGHandwritingFactory.Type.SAVEPDF);
		Log.i(TAG, "====pdf setPDFStr ");
		l.setPDFStr(this.pdfVectorBuffer);
		Log.i(TAG, "====pdf setLineListener");
		this.mHandwriting.setLineListener(l);
		List strokes = new LinkedList();
		PointF localPoint;
		for (int i = 0; i < this.pageViews.size(); i++) {
			Log.i(TAG, "====pdf pageviews: " + i);
			PageView pageView = this.pageViews.get(i);
			RectF pageBounds = pageView.getZoomedRect();
			RectF rect = new RectF();

			strokes.clear();
			for (int j = 0; j < this.mKGHandwritingStrokes.size(); j++) {
				Log.i(TAG, "====pdf mKGHandwritingStrokes: " + j);
				KGHandwritingStroke stroke = this.mKGHandwritingStrokes.get(j);
				RectF strokeRect = stroke.getDirtyRect();
				if (RectF.intersects(pageBounds, strokeRect)) {
					Log.i(TAG, "====pdf stroke intersects");
					unionRect(rect, strokeRect);
					strokes.add(stroke);
				}
			}

			if (strokes.size() > 0) {
				// start takes the union's lower-left and stop its upper-right, both relative to
				// the page, so after mapping they form the annotation rectangle in PDF space.
				PointF start = new PointF(rect.left -
						pageBounds.left - this.mMaxWidth, rect.bottom -
						pageBounds.top + this.mMaxWidth);
				PointF stop = new PointF(rect.right -
						pageBounds.left + this.mMaxWidth, rect.top -
						pageBounds.top - this.mMaxWidth);
				transform.setLayout(this.pageViews.get(i));
				transform.mapPoint(start, i);
				transform.mapPoint(stop, i);
				// The text uses PDF content operators: q and Q save and restore the graphics
				// state, BMC and EMC mark each stroke, RG and rg set stroke and fill colours, and
				// 1 j 1 J select round joins and caps.
				this.pdfVectorBuffer.append("q\n");
				for (int j = 0; j < strokes.size(); j++) {
					KGHandwritingStroke stroke = (KGHandwritingStroke) strokes.get(j);
					localPoint = new PointF();
					// Converts pressure to page units by undoing both the capture zoom and the fit
					// scale: a stroke captured at zoom 2 on a page with scale 1.765 is replayed at
					// about 0.283 of its pressure.
					float zoomStroke = 1.0F / stroke.getStrokeZoom() / pageView.getScale();
					int strokeColor = stroke.getStrokeColor();
					float red = Color.red(strokeColor) / 255.0F;
					float green = Color.green(strokeColor) / 255.0F;
					float blue = Color.blue(strokeColor) / 255.0F;

					this.pdfVectorBuffer.append("/Handwriting BMC\n");
					this.pdfVectorBuffer.append(SPTimedPoint.fastFormat(red, 2));
					this.pdfVectorBuffer.append(" ");
					this.pdfVectorBuffer.append(SPTimedPoint.fastFormat(green, 2));
					this.pdfVectorBuffer.append(" ");
					this.pdfVectorBuffer.append(SPTimedPoint.fastFormat(blue, 2));
					this.pdfVectorBuffer.append(" RG\n");
					this.pdfVectorBuffer.append(SPTimedPoint.fastFormat(red, 2));
					this.pdfVectorBuffer.append(" ");
					this.pdfVectorBuffer.append(SPTimedPoint.fastFormat(green, 2));
					this.pdfVectorBuffer.append(" ");
					this.pdfVectorBuffer.append(SPTimedPoint.fastFormat(blue, 2));
					this.pdfVectorBuffer.append(" rg\n");
					this.pdfVectorBuffer.append(" 1 j 1 J\n");
					this.mHandwriting.setPenWidth(stroke.getPenWidth());
					for (KGHandwritingPoint p : stroke.getPoints()) {
						localPoint.set(p.x - pageBounds.left, p.y - pageBounds.top);
						transform.mapPoint(localPoint, i);
						float offsetX = 0.0F;
						float offsetY = 0.0F;
						// The corner of the annotation box used as origin depends on the page
						// rotation, so paths are written relative to the box corner that the
						// rotated page treats as its origin.
						int rotate = (int) this.pdfDocument.getPageRotate(i);
						switch (rotate) {
						case 90:
							offsetX = stop.x;
							offsetY = start.y;
							break;
						case 180:
							offsetX = stop.x;
							offsetY = stop.y;
							break;
						case 270:
							offsetX = start.x;
							offsetY = stop.y;
							break;
						default:
							offsetX = start.x;
							offsetY = start.y;
						}

						localPoint.set(localPoint.x - offsetX, localPoint.y - offsetY);
						if (p.action == MotionEvent.ACTION_DOWN) {
							this.mHandwriting.lineDown(localPoint.x, localPoint.y, p.p * zoomStroke);
						} else if (p.action == MotionEvent.ACTION_MOVE) {
							this.mHandwriting.lineMove(localPoint.x, localPoint.y, p.p * zoomStroke, false);
						} else if (p.action == MotionEvent.ACTION_UP) {
							this.mHandwriting.lineUp(localPoint.x, localPoint.y, p.p * zoomStroke, true);
						}
					}

					this.pdfVectorBuffer.append("\n");
					this.pdfVectorBuffer.append("EMC\n");
				}
				this.pdfVectorBuffer.append("S f\n");
				this.pdfVectorBuffer.append("Q");
				Log.i(TAG, "====pdf pdfVectorStr:: " + this.pdfVectorBuffer);

				SPPage mPage = this.pdfDocument.getPages().getPage(i);
				if (mPage != null) {
					// Multiply blending lets the page content show through the ink, and the box
					// set by setRect matches the one passed with the vector data.
					SPAnnotation annot = mPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
					annot.setBlendMode("Multiply");
					annot.setTitle(subject);
					annot.setUniqueName(annotID);
					annot.setAnnotInfo(authorName);
					annot.setAnnotID(null);
					annot.setRect(new float[] { start.x,
							start.y, stop.x, stop.y });
					annot.setVertorData(start.x, start.y,
							stop.x, stop.y,
							this.pdfVectorBuffer.toString());
					mPage.free();
					this.pdfDocument.refreshPage(i, false);
				}

				// Emptied so the next page's annotation holds only its own strokes.
				this.pdfVectorBuffer.setLength(0);
				transform.setInitialized(false);
			}
		}

		if (this.signatureBitmap != null) {
			this.signatureBitmap.recycle();
			this.signatureCanvas = null;
			this.signatureBitmap = null;
			System.gc();
		}

		if (this.mKGHandwritingStrokes.size() > 0) {
			this.mKGHandwritingStrokes.clear();
			this.mDirtyStrokeRect.setEmpty();
		}

		this.saving = false;
		return null;
	}

	/**
	 * Saves strokes as OFD handwriting annotations, one per page with strokes. Points are
	 * converted with coordinateViewToPage and replayed through the SAVEOFD listener, whose path
	 * text becomes the annotation path. Colour, alpha and width come from the first stored stroke
	 * overall, even when it lies on another page; every path returns null.
	 */
	public ArrayList<Integer> saveHandwritingVector(String subject) {
		ArrayList integerList = null;
		if (this.mKGHandwritingStrokes.size() <= 0) {
			return integerList;
		}

		this.saving = true;
		KGHandwritingListener l;
		l = KGHandwritingFactory.getInstance().getListener(KGHandwritingFactory.Type.SAVEOFD);
		Log.i(TAG, "====ofd setPDFStr ");
		l.setPDFStr(this.pdfVectorBuffer);
		Log.i(TAG, "====ofd setLineListener");
		this.mHandwriting.setLineListener(l);
		List strokes = new LinkedList();
		PointF localPoint;
		for (int i = 0; i < this.pageViews.size(); i++) {
			Log.i(TAG, "====ofd pageviews: " + i);
			PageView pageView = this.pageViews.get(i);
			RectF pageBounds = pageView.getZoomedRect();
			Log.i(TAG, "===ofd pageBounds: " + pageBounds.toString());
			RectF rect = new RectF();
			strokes.clear();
			for (int j = 0; j < this.mKGHandwritingStrokes.size(); j++) {
				Log.i(TAG, "====ofd mKGHandwritingStrokes: " + j);
				KGHandwritingStroke stroke = this.mKGHandwritingStrokes.get(j);
				RectF strokeRect = stroke.getDirtyRect();
				if (RectF.intersects(pageBounds, strokeRect)) {
					Log.i(TAG, "====ofd stroke intersects");
					unionRect(rect, strokeRect);
					strokes.add(stroke);
				}
			}
			if (strokes.size() > 0) {
				// Here start is the union's top-left and stop its bottom-right, because OFD page
				// coordinates grow downwards like view coordinates.
				PointF start = new PointF(rect.left -
						this.mMaxWidth, rect.top -
						this.mMaxWidth);
				PointF stop = new PointF(rect.right +
						this.mMaxWidth, rect.bottom +
						this.mMaxWidth);

				coordinateViewToPage(i, start);
				coordinateViewToPage(i, stop);
				for (int j = 0; j < strokes.size(); j++) {
					KGHandwritingStroke stroke = (KGHandwritingStroke) strokes.get(j);
					localPoint = new PointF();
					// Same conversion from capture pressure to page units as in the PDF save.
					float strokeZoom = 1.0F / stroke.getStrokeZoom() / pageView.getScale();
					for (KGHandwritingPoint p1 : stroke.getPoints()) {
						localPoint.set(p1.x, p1.y);
						coordinateViewToPage(i, localPoint);
						if (p1.action == MotionEvent.ACTION_DOWN) {
							this.mHandwriting.lineDown(localPoint.x, localPoint.y,
									p1.p * strokeZoom);
						} else if (p1.action == MotionEvent.ACTION_MOVE) {
							this.mHandwriting.lineMove(localPoint.x, localPoint.y,
									p1.p * strokeZoom, false);
						} else if (p1.action == MotionEvent.ACTION_UP) {
							this.mHandwriting.lineUp(localPoint.x, localPoint.y,
									p1.p * strokeZoom, true);
						}
					}
				}

				KgOfdPage mOFDPage = this.ofdDocument.getPages().getPage(i);
				if (mOFDPage != null) {
					KgOfdAnnotation mOfdAnnot = mOFDPage.addAnnotation(
							KgOfdAnnotSubType.KRC_ANNOT_HANDWRITTING);
					mOfdAnnot.setAnnotRect(new float[]{start.x, start.y,
							stop.x, stop.y});
					KGHandwritingStroke stroke = this.mKGHandwritingStrokes.get(0);
					int annotColor = stroke.getStrokeColor();
					float annotAlpha = Color.alpha(annotColor) / 255.0F;
					mOfdAnnot.setAnnotPathColor(annotColor);
					mOfdAnnot.setAnnotFontColor(annotColor);
					mOfdAnnot.setAnnotAlpha(annotAlpha);
					mOfdAnnot.setAnnotPathWidth(stroke.getPenWidth());
					mOfdAnnot.setAnnotPath(
							this.pdfVectorBuffer.toString());
					mOfdAnnot.setTitle(subject);
					// The creation time uses the device's local time in the same pattern that
					// isTimeAfterTimeLine parses.
					String creationDate = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").format(new Date());
					mOfdAnnot.setCreationDate(creationDate);
					mOFDPage.free();
				}

				this.pdfVectorBuffer.setLength(0);
			}
		}

		if (this.signatureBitmap != null) {
			this.signatureBitmap.recycle();
			this.signatureCanvas = null;
			this.signatureBitmap = null;
			System.gc();
		}

		if (this.mKGHandwritingStrokes.size() > 0) {
			this.mKGHandwritingStrokes.clear();
			this.mDirtyStrokeRect.setEmpty();
		}

		this.saving = false;
		return null;
	}

	/**
	 * Every scroll passes through here, including scrollBy, Scroller steps and layout adjustments.
	 * Both coordinates are clamped to the limits, listeners get the delta that will really be
	 * applied, and the viewport cache is cleared. With mScrollSizeY 2805 and a 1920-high view, a
	 * request for y 1000 from 800 gives 885 and dy 85.
	 */
	@Override
	public void scrollTo(int x, int y) {
		Log.i(TAG, "====scrollTo x&y(" + x + ", " + y + ")");
		Log.i(TAG, "====scrollTo getScrollX&Y:" + "(" + getScrollX() + ", " + getScrollY() + ")");
		Log.i(TAG, "====scrollTo pageIndex:" + this.currentPage);
		x = Math.min(Math.max(x, getLeftLimit()), getRightLimit());
		y = Math.min(Math.max(y, getTopLimit()), getBottomLimit());
		int dx = x - getScrollX();
		int dy = y - getScrollY();
		if (this.spViewMovedListener != null) {
			this.spViewMovedListener.onSPViewMoved(dx, dy);
		}
		super.scrollTo(x, y);
		if (this.viewMovedListener != null) {
			this.viewMovedListener.onViewMoved(dx, dy);
		}
		this.viewRectCache = null;
	}

	/**
	 * Searches every page and collects hits in content coordinates, both per page and as one list
	 * in page order, then scrolls to the first hit. Returns null when nothing is found; a colour
	 * of 0 keeps the previous highlight colour.
	 */
	public ArrayList<RectF> searchText(String searchText, int highLightColor) {
		if (highLightColor != 0) {
			this.highLightColor = highLightColor;
		}
		this.mRectLists = new ArrayList();

		if (this.mSearchTextRect.size() != 0) {
			this.mSearchTextRect.clear();
		}

		if (this.mCurrRect != null) {
			this.mCurrRect = null;
			this.searchIndex = 0;
		}
		float[][] point = (float[][]) Array.newInstance(Float.TYPE, 2, 2);
		RectF rectF;
		int index;
		if (this.mDocType == DocType.PDF) {
			for (index = 0; index < this.pdfDocument.getPages().getCount(); index++) {
				ArrayList strokeRects = new ArrayList();

				SPPage mPage = this.pdfDocument.getPages().getPage(index);
				mPage.searchFirst(searchText, false, false);
				while (this.pdfDocument.getPages().getPage(index)
						.searchNext()) {
					SPRect mSPRect = this.pdfDocument.getPages().getPage(index)
							.searchResultRect();
					// PDF user space grows upwards, so (llx, ury) and (urx, lly) become the
					// top-left and bottom-right after conversion.
					point[0][0] = mSPRect.llx;
					point[0][1] = mSPRect.ury;
					point[1][0] = mSPRect.urx;
					point[1][1] = mSPRect.lly;
					coordinateUserToView(index,
							point[0]);
					coordinateUserToView(index,
							point[1]);
					rectF = new RectF(point[0][0], point[0][1], point[1][0],
							point[1][1]);
					strokeRects.add(rectF);
				}
				if (strokeRects.size() != 0) {
					this.mSearchTextRect.put(Integer.valueOf(index), strokeRects);
					this.mRectLists.addAll(strokeRects);
				}
			}
		} else if (this.mDocType == DocType.OFD) {
			for (index = 0; index < this.ofdDocument.countPages(); index++) {
				ArrayList localArrayList = new ArrayList();
				Log.i(TAG, "====search Text page");
				KgOfdPage ofdPage = this.ofdDocument.getPages().getPage(index);
				// Unlike the PDF loop, the first OFD hit is read right after searchFirst and
				// searchNext is called only for later hits.
				ofdPage.searchFirst(searchText, false, false, false);
				float[] searchRect = ofdPage.searchResultRect();
				if (searchRect != null) {
					point[0][0] = searchRect[0];
					point[0][1] = searchRect[1];
					point[1][0] = searchRect[2];
					point[1][1] = searchRect[3];
					coordinatePageToView(index, point[0]);
					coordinatePageToView(index, point[1]);
					RectF strokeRect = new RectF(point[0][0],
							point[0][1], point[1][0], point[1][1]);
					while (true) {
						localArrayList.add(strokeRect);
						if (!ofdPage.searchNext()) {
							break;
						}
						searchRect = ofdPage.searchResultRect();
						point[0][0] = searchRect[0];
						point[0][1] = searchRect[1];
						point[1][0] = searchRect[2];
						point[1][1] = searchRect[3];
						coordinatePageToView(index, point[0]);
						coordinatePageToView(index, point[1]);
						strokeRect = new RectF(point[0][0],
								point[0][1], point[1][0],
								point[1][1]);
					}
				}
				if (localArrayList.size() != 0) {
					this.mSearchTextRect.put(Integer.valueOf(index), localArrayList);
					this.mRectLists.addAll(localArrayList);
				}
			}
		}

		if ((this.mSearchTextRect.size() != 0) &&
				(this.mRectLists.size() != 0)) {
			rectF = this.mRectLists.get(0);
			this.mCurrRect = rectF;
			this.searchIndex = 0;
			scrollToRect(rectF);
		} else {
			this.mRectLists = null;
		}
		invalidate();
		return this.mRectLists;
	}

	/**
	 * Advances to the next hit and scrolls to it; at the last hit it wraps to 0 only with isRepeat
	 * and otherwise stays. Returns -1 when there are no hits.
	 */
	public int searchTextNext(boolean isRepeat) {
		if ((this.mRectLists == null) || (this.mRectLists.size() == 0)) {
			return -1;
		} else {
			if (this.mCurrRect == null) {
				this.mCurrRect = new RectF();
			}
			if (this.searchIndex + 1 < this.mRectLists.size()) {
				this.searchIndex += 1;
				this.mCurrRect = this.mRectLists.get(this.searchIndex);
				scrollToRect(this.mCurrRect);
				invalidate();
			} else if ((isRepeat)
					&& (this.searchIndex + 1 >= this.mRectLists.size())) {
				this.searchIndex = 0;
				this.mCurrRect = this.mRectLists.get(this.searchIndex);
				scrollToRect(this.mCurrRect);
				invalidate();
			}
		}
		return this.searchIndex;
	}

	/**
	 * Steps back to the previous hit; at index 0 with isRepeat it jumps to the last hit, otherwise
	 * it stays. Returns -1 when there are no hits.
	 */
	public int searchTextPrevious(boolean isRepeat) {
		RectF rectF;
		if ((this.mRectLists == null) || (this.mRectLists.size() == 0)) {
			return -1;
		}
		if (this.searchIndex - 1 >= 0) {
			this.searchIndex -= 1;
			rectF = this.mRectLists.get(this.searchIndex);
			this.mCurrRect = rectF;
			scrollToRect(rectF);
			invalidate();
		} else if ((isRepeat)) {
			this.searchIndex -= 1;
			if (this.searchIndex < 0) {
				this.searchIndex = (this.mRectLists.size() - 1);
				rectF = this.mRectLists.get(this.searchIndex);
				this.mCurrRect = rectF;
				scrollToRect(rectF);
				invalidate();
				this.searchIndex = (this.mRectLists.size() - 1);
			}
		}
		return this.searchIndex;
	}

	public void setAnnotLock(boolean isLocked) {
		this.annotLock = isLocked;
	}

	public void setCanEraser(boolean canEraser) {
		this.canEraser = (canEraser);
	}

	public void setCanScroll(boolean canScroll) {
		this.scrollEnabled = canScroll;
	}

	public void setDocument(SPDocument document) {
		this.pdfDocument = document;
	}

	public void setDocument(KgOfdDocument ofdDocument) {
		this.ofdDocument = ofdDocument;
	}

	public void setEraserStatus(boolean isShow) {
		this.eraserEnabled = isShow;
	}

	public void setHandwritingStatus(boolean handwritingStatus) {
		this.handwritingEnabled = (handwritingStatus);
	}

	public void setHighlightField(boolean isHighLightField) {
		this.isHighLightField = isHighLightField;
	}

	public void setMaxZoom(float maxZoom) {
		if (this.multiTouchZoom != null)
			this.multiTouchZoom.setMaxZoom(maxZoom);
	}

	public void setOnPageChangeListener(
			OnPageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	public void setOnPageLoadFinishListener(
			OnPageLoadFinishListener pageLoadFinishListener) {
		this.pageLoadFinishListener = pageLoadFinishListener;
	}

	/**
	 * The listener is also handed to the pinch handler, so both see the same save callbacks.
	 */
	public void setOnSingleViewSaveListener(
			OnSingleViewSaveListener singleViewSaveListener) {
		this.singleViewSaveListener = singleViewSaveListener;
		this.multiTouchZoom.setSingleViewSaveListener(singleViewSaveListener);
	}

	public void setOnViewMovedListener(OnViewMovedListener viewMovedListener) {
		this.viewMovedListener = viewMovedListener;
	}

	/**
	 * Affects only strokes started later; each stroke keeps the colour it was given in touch_down.
	 */
	public void setPenColor(int newColor) {
		this.mColor = newColor;
		if (this.penPaint != null)
			this.penPaint.setColor(this.mColor);
	}

	/**
	 * Each stroke keeps the width it was given in touch_down; the engine gets the new width only
	 * once it exists.
	 */
	public void setPenWidth(float newPenWidth) {
		this.mMaxWidth = newPenWidth;
		if (this.mHandwriting != null)
			this.mHandwriting.setPenWidth(this.mMaxWidth);
	}

	public void setSPViewMovedListener(
			OnSPViewMovedListener spViewMovedListener) {
		this.spViewMovedListener = spViewMovedListener;
	}

	public void setTimeLine(String timeLine) {
		this.timeLine = timeLine;
	}

	/**
	 * Goes through the zoom model, so the layout and scroll update in zoomChanged.
	 */
	public void setZoom(float zoom) {
		this.zoomModel.setZoom(zoom);
	}

	public void setZoomState(boolean zoomState) {
		this.zoomEnabled = zoomState;
	}

	/**
	 * Posts page creation so it runs on the UI thread after the current work, then updates visible
	 * pages and reports that loading has finished.
	 */
	public void showDocument(ReadMode readMode, DocType docType) {
		Log.d(TAG, "showDocument");
		this.readMode = readMode;
		this.mDocType = docType;

		post(new Runnable() {
			@Override
			public void run() {
				if (SPView.this.mDocType == DocType.PDF) {
					SPView.this.initPdfPages();
				} else if (SPView.this.mDocType == DocType.OFD) {
					SPView.this.initOfdPages();
				}
				SPView.this.updateVisiblePages();
				if (SPView.this.pageLoadFinishListener != null)
					SPView.this.pageLoadFinishListener.onPageLoadFinish();
			}
		});
	}

	/**
	 * Like annotationOnTouch, but asks the page for a stamp annotation at the converted user
	 * point.
	 */
	public SPAnnotation stampAnnotationOnTouch(PointF point) {
		int pageIndex = pageIndexFromPoint(point);
		Log.d(TAG, "pageIndex is " + pageIndex);
		if (pageIndex < 0)
			return null;
		if (this.pdfDocument.isRendering()) {
			return null;
		}
		coordinateViewToUser(pageIndex, point);
		SPAnnotation mAnnot = this.pdfDocument.getPages()
				.getPage(pageIndex)
				.stampAnnotationFromPoint(point.x, point.y);

		return mAnnot;
	}

	/**
	 * Clears collected samples so a later fling ignores motion recorded before this call.
	 */
	public void stopVelocity() {
		if (this.velocityTracker != null)
			this.velocityTracker.clear();
	}

	/**
	 * Returns half the leftover space on each axis, never below 0: a 900x1400 page in a 1080x1920
	 * view gives (90, 260).
	 */
	public Point subScreenSizeOffset(int screenWidth, int screenHegith) {
		int newOffsetX = Math.max((getWidth() - screenWidth) / 2, 0);
		int newOffsetY = Math.max((getHeight() - screenHegith) / 2, 0);

		return new Point(newOffsetX, newOffsetY);
	}

	/**
	 * Starts a stroke: installs a DRAW listener on the overlay, resets the dirty box and stamps
	 * the stroke with the current pen type, colour, zoom and width. The first point is divided by
	 * the zoom so it is stored zoom-free, and the stroke joins the list at once so redraws include
	 * it while it grows.
	 */
	public void touch_down(MotionEvent event, float x, float y, float pressure,
			int source, SPTimedPoint _myTimedPoint, int scrollX, int scrollY) {
		initHandwriting();
		ensureSignatureBitmap();
		KGHandwritingListener l = KGHandwritingFactory.getInstance()
				.getListener(KGHandwritingFactory.Type.DRAW);
		l.setCanvas(this.signatureCanvas);
		l.setPath(this.strokePath);
		l.setPaint(this.penPaint);
		this.mHandwriting.setLineListener(l);
		this.mDirtyStrokeRect.setEmpty();
		float zoom = getZoom();
		this.currentStroke = new KGHandwritingStroke();
		this.currentStroke.setPenType(this.mPenType);
		this.currentStroke.setStrokeColor(this.mColor);
		this.currentStroke.setStrokeZoom(zoom);
		this.currentStroke.setPenWidth(this.mMaxWidth);
		Log.i(TAG, "====touchDown x&y:" + x + "," + y);
		x = x / zoom;
		y = y / zoom;
		// 0, 2 and 1 are the values of MotionEvent.ACTION_DOWN, ACTION_MOVE and ACTION_UP, the
		// codes the replay loops compare p.action with.
		this.currentStroke.add(new KGHandwritingPoint(x, y, pressure, 0.0F));
		extendDirtyRect(x, y);
		this.mKGHandwritingStrokes.add(this.currentStroke);
	}

	/**
	 * Adds the event's batched historical samples, shifted by the scroll and divided by the zoom,
	 * then redraws the stroke area. With zoom 2 and scroll 100, a sample at x 300 is stored as
	 * 200.
	 */
	public void touch_move(float x, float y, float pressure, int source,
			SPTimedPoint _myTimedPoint, MotionEvent motionEvent,
			int scrollX, int scrollY) {
		Log.i(TAG, "====touchMove called.");
		int N = motionEvent.getHistorySize();
		float zoom = getZoom();
		for (int i = 0; i < N; i++) {
			float historicalX = motionEvent.getHistoricalX(i) + scrollX;
			float historicalY = motionEvent.getHistoricalY(i) + scrollY;
			float historicalPressure = motionEvent.getHistoricalPressure(i);
			this.currentStroke.add(new KGHandwritingPoint(historicalX / zoom, historicalY / zoom, historicalPressure, 2.0F));
		}
		// Only the current position widens the dirty box here; the historical samples are not
		// added to it.
		extendDirtyRect(x / zoom, y / zoom);
		this.currentStroke.setDirtyRect(this.mDirtyStrokeRect);
		drawCurrentStroke();
	}

	/**
	 * Adds the final point, zoom-free, sets the stroke's bounds and redraws, then releases
	 * currentStroke; the stroke stays in the list.
	 */
	public void touch_up(MotionEvent event, float x, float y, float pressure,
			int source, SPTimedPoint _myTimedPoint, int scrollX, int scrollY) {
		float zoom = getZoom();
		this.currentStroke.add(new KGHandwritingPoint(x /= zoom, y /= zoom, pressure, 1.0F));
		extendDirtyRect(x, y);
		this.currentStroke.setDirtyRect(this.mDirtyStrokeRect);
		drawCurrentStroke();
		this.currentStroke = null;
	}

	/**
	 * Moves the newest stroke to the redo list and rebuilds the overlay without it.
	 */
	public void undoHandwriting() {
		if (this.mKGHandwritingStrokes.size() > 0) {
			this.mRedoStrokes.add(this.mKGHandwritingStrokes.removeLast());
			renderStrokes(getViewRect());
			invalidate();
		}
	}

	/**
	 * Relayouts at the new zoom, rescales search rectangles, notifies listeners, and keeps the
	 * view centre on the same content. In SINGLE mode the current page is then re-centred
	 * horizontally as in applyScrollScale.
	 */
	@Override
	public void zoomChanged(float newZoom, float oldZoom) {
		this.zooming = true;
		stopScroller();
		float pageScale = newZoom / oldZoom;
		layoutPages();
		refreshSearchTextRect(newZoom, oldZoom, pageScale);
		if (this.spViewMovedListener != null) {
			this.spViewMovedListener.onSPViewZoomChanged(pageScale, pageScale);
		}
		if (this.viewMovedListener != null) {
			this.viewMovedListener.onViewZoomChanged(newZoom, oldZoom);
		}
		// The centre stays fixed: width 1080, scrollX 0 and zoom 1 to 2 give (0 + 540) * 2 - 540 =
		// 540.
		int x = (int) ((getScrollX() + getWidth() / 2) * pageScale - getWidth() / 2);
		int y = (int) ((getScrollY() + getHeight() / 2) * pageScale - getHeight() / 2);
		System.out.println("====zoomChanged x&y:" + "(" + x + ", " + y + ")");
		scrollTo(x, y);
		if (this.readMode == ReadMode.SINGLE) {
			RectF rectF = getPageViewBounds(this.currentPage);
			Point viewOffset = subScreenSizeOffset((int) rectF.width(),
					(int) rectF.height());

			x = (int) rectF.left - viewOffset.x;
			if (rectF.width() > getWidth()) {
				Log.e(TAG, "如果当前页面的宽比屏幕宽大，则scroll x到页面中心");
				x += (int) (rectF.width() - getWidth()) / 2;
			}
			x = Math.min(Math.max(x, getLeftLimit()), getRightLimit());
			y = Math.min(Math.max(getScrollY(), getTopLimit()),
					getBottomLimit());
			scrollTo(x, y);
		}
		Log.d(TAG, "zoomChanged + " + newZoom);
	}

	/**
	 * Receives clamped scroll deltas before each scroll is applied, zoom ratios (the same for both
	 * axes) after each relayout, and the width ratio after a size change.
	 */
	public static abstract interface OnSPViewMovedListener {
		public abstract void onSPViewMoved(int dx, int dy);

		public abstract void onSPViewZoomChanged(float scaleX,
				float scaleY);

		public abstract void onSPViewSizeChanged(float scaleRatio);
	}
}
