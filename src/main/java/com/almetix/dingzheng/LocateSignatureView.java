/*
 * A transparent overlay that draws a rectangle on top of a PDF view and lets the user drag it by
 * touch, while keeping it inside a fixed screen area. floatFrame holds the rectangle in the PDF
 * view's unmapped coordinates. areaFrame is that rectangle mapped through the view's matrix and
 * rounded to pixels, and it is what gets drawn. On each move event, the finger delta is scaled
 * back into frame units, and the frame is shifted and clamped. After every touch event the current
 * frame is passed to an ILocatePosition listener.
 */
package com.almetix.dingzheng;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class LocateSignatureView extends View {
	public static final String LOG_TAG = "LocateSignatureView";
	
	/**
	 * Each edge flag is a separate bit, so handleMotion can test edges with a mask. GROW_NONE
	 * means no drag is in progress.
	 */
	private static final int GROW_NONE = 1;
	private static final int GROW_LEFT_EDGE = 2;
	private static final int GROW_RIGHT_EDGE = 4;
	private static final int GROW_TOP_EDGE = 8;
	private static final int GROW_BOTTOM_EDGE = 16;
	private static final int MOVE = 32;
	private Rect areaFrame = new Rect();
	/**
	 * The rectangle in unmapped PDF view units; this is the value reported to the listener.
	 */
	private RectF floatFrame = new RectF();
	
	private ModifyMode touchMode = ModifyMode.NONE;
	private int motionEdge = GROW_NONE;
	/**
	 * Clamping area built from the PDF view's left and top plus the width and height passed to the
	 * constructor.
	 */
	private float screenLeft, screenTop, screenW, screenH;
	private RectF screenRect;
	
	private int frameColor;
	private int growColor;
	private Paint paint = new Paint();
	private Matrix matrix;
	private float lastX, lastY;
	
	/**
	 * The initial frame uses the same units as floatFrame. The PDF view's matrix is copied once
	 * here, so later changes to that view's transform are not followed.
	 */
	public LocateSignatureView(Context context, View pdfView, int width, int height, RectF initFrame) {
		super(context);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
		screenW = width;
		screenH = height;
		
		Log.i(LOG_TAG, "====parent screenW & screenH:" + screenW + ", " + screenH);
		
		screenLeft = pdfView.getLeft();
		screenTop = pdfView.getTop();
		
		Log.i(LOG_TAG, "====parent left & top:" + screenLeft + ", " + screenTop);
		
		getAreaMatrix(pdfView);
		init(initFrame);
	}
	
	enum ModifyMode {
		NONE,
		MOVE,
		GROW
	}
	
	/**
	 * Without a matrix the frame is only rounded: 10.4,20.6 becomes 10,21.
	 */
	private Rect computeLayout() {
		RectF r = new RectF(floatFrame.left, floatFrame.top, floatFrame.right, floatFrame.bottom);
		if (matrix != null) {
			matrix.mapRect(r);
		}
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
	
	private void getAreaMatrix(View pdfView) {
		// View.getMatrix needs API 11. On older versions matrix stays null and computeLayout skips
		// the mapping.
		if (11 <= Build.VERSION.SDK_INT) {
			matrix = new Matrix(pdfView.getMatrix());
		}
	}
	
	/**
	 * Hit test with a 15 px margin. Later checks override earlier ones, so near a corner bottom
	 * wins over top, top over right, and right over left: a point within 15 px of both left and
	 * top returns GROW_TOP_EDGE. A point inside the rectangle returns MOVE, and anything else
	 * returns GROW_NONE.
	 */
	private int getFrameState(float x, float y) {
		Rect r = computeLayout();
		boolean yy = false, xx = false;
		int conformEdge = GROW_NONE;
		
		/*
		 * 超出区域角范围
		 */
		int e = 15;
		if (y >= r.top - e && y < r.bottom + e) {
			yy = true;
		}
		if (x >= r.left - e && x < r.right + e) {
			xx = true;
		}
		
		if (Math.abs(r.left - x) < e && yy) {
			conformEdge = GROW_LEFT_EDGE;
		}
		
		if (Math.abs(r.right - x) < e && yy) {
			conformEdge = GROW_RIGHT_EDGE;
		}
		
		if (Math.abs(r.top - y) < e && xx) {
			conformEdge = GROW_TOP_EDGE;
		}
		
		if (Math.abs(r.bottom - y) < e && xx) {
			conformEdge = GROW_BOTTOM_EDGE;
		}
		
		if (conformEdge == GROW_NONE) {
			if (r.contains((int)x, (int)y)) {
				conformEdge = MOVE;
			}
		}
		return conformEdge;
	}
	
	/**
	 * Built once and cached. It stays null until both width and height are non-zero.
	 */
	private RectF getScreenRect() {
		if (screenRect == null && screenW != 0 && screenH != 0) {
			screenRect = new RectF(screenLeft, screenTop, screenLeft + screenW, screenTop + screenH);
		}
		return screenRect;
	}
	
	/**
	 * Negative insets widen both sides equally. Growth is capped so the frame never gets wider
	 * than the screen area: with a 400 wide area, a 380 wide frame and dx 20, dx becomes 10 and
	 * the result is 400 wide.
	 */
	private void growBy(float dx, float dy) {
		RectF r = new RectF(floatFrame);
		getScreenRect();
		
		if (dx > 0 && r.width() + 2 * dx > screenRect.width()) {
			float width = screenRect.width() - r.width();
			dx = width / 2;
		}
		
		if (dy > 0 && r.height() + 2 * dy > screenRect.height()) {
			float height = screenRect.height() - r.height();
			dy = height / 2;
		}
		
		r.inset(-dx, -dy);
		// Each side has a minimum of 25 units, restored by widening evenly around the centre.
		float widthCap = 25f;
		if (r.width() < widthCap) {
			r.inset(-(widthCap - r.width()) / 2, 0);
		}
		float heightCap = widthCap;
		if (r.height() < heightCap) {
			r.inset(0, -(heightCap - r.height()) / 2);
		}
		//left
		if (r.left < screenRect.left) {
			float expand = screenRect.left - r.left;
			r.offset(expand, 0);
		} else if (r.right > screenRect.right) {
			float expand = -(r.right - screenRect.right);
			r.offset(expand, 0);
		}
		
		//top
		if (r.top < screenRect.top) {
			float expand = screenRect.top - r.top;
			r.offset(0, expand);
		} else if (r.bottom > screenRect.bottom) {
			float expand = -(r.bottom - screenRect.bottom);
			r.offset(0, expand);
		}
		
		floatFrame.set(r);
		areaFrame = computeLayout();
		invalidate();
	}
	
	/**
	 * Turns a screen-pixel delta into frame units using the ratio of floatFrame to its mapped
	 * size. A frame 100 units wide shown at 200 px turns a 10 px drag into 5.
	 */
	private void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE) {
			return;
		} else if (edge == MOVE) {
			// move rect
			moveBy(dx * (floatFrame.width() / r.width()), dy * (floatFrame.height() / r.height()));
		} else {
			dx = dx * (floatFrame.width() / r.width());
			dy = dy * (floatFrame.height() / r.height());
			// Growing is skipped when either component is zero. Top and bottom edges use dy for
			// both axes and side edges use dx, so the frame grows evenly. The sign flips for top
			// and left so that dragging outward enlarges the frame.
			if (dx == 0 || dy == 0) {
			} else if (edge == GROW_TOP_EDGE || edge == GROW_BOTTOM_EDGE) {
				growBy((edge & GROW_TOP_EDGE) != 0 ? -dy : dy, (edge & GROW_TOP_EDGE) != 0 ? -dy : dy);
			} else {
				growBy((edge & GROW_LEFT_EDGE) != 0 ? -dx : dx, (edge & GROW_LEFT_EDGE) != 0 ? -dx : dx);
			}
		}
	}
	
	private void init(RectF initFrame) {
		frameColor = Color.parseColor("#7B68EE");
		growColor = Color.parseColor("#87CEEB");
		floatFrame.set(initFrame);
		areaFrame = computeLayout();
		invalidate();
	}
	
	/**
	 * After the offset, the frame is pushed right or down if it passed the left or top of the
	 * area, then left or up if it passed the right or bottom. Only the union of the old and new
	 * rectangles, widened by 10 px, is redrawn.
	 */
	private void moveBy(float dx, float dy) {
		Rect r = new Rect(areaFrame);
		getScreenRect();
		
		floatFrame.offset(dx, dy);
		floatFrame.offset(Math.max(0, screenRect.left - floatFrame.left), Math.max(0, screenRect.top - floatFrame.top));
		floatFrame.offset(Math.min(0, screenRect.right - floatFrame.right), Math.min(0, screenRect.bottom - floatFrame.bottom));
		areaFrame = computeLayout();
		r.union(areaFrame);
		r.inset(-10, -10);
		invalidate(r);
	}
	
	/**
	 * Redraws only when the mode actually changes, because onDraw picks the stroke colour from the
	 * mode.
	 */
	private void setMode(ModifyMode mode) {
		if (mode != touchMode) {
			touchMode = mode;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(touchMode != ModifyMode.GROW ? frameColor : growColor); 
		canvas.drawRect(areaFrame, paint);
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Touch-down always starts a move wherever the finger lands. Touch-up clears the edge so
		// further move events are ignored.
		case MotionEvent.ACTION_DOWN:
			motionEdge = MOVE;
			lastX = event.getX();
			lastY = event.getY();
			setMode(ModifyMode.MOVE);
			break;
		case MotionEvent.ACTION_MOVE:
			if (GROW_NONE != motionEdge) {
				handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			motionEdge = GROW_NONE;
			setMode(ModifyMode.NONE);
		}
		
		// Called after every action, down and up included, with floatFrame itself rather than a
		// copy and the raw action code.
		if (locatePosition != null) {
			locatePosition.setLocatePosition(floatFrame, event.getAction());
		}
		
		return true;
	}
	
	private ILocatePosition locatePosition;
	
	public void setLocatePosition(ILocatePosition locatePosition) {
		this.locatePosition = locatePosition;
	}

	public interface ILocatePosition {
		public void setLocatePosition(RectF locateRect, int action);
	}
}
