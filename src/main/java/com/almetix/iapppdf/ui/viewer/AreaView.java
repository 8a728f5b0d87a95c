/*
 * Draws a stroked rectangle over a view and lets the user drag it whole, or by an edge or corner,
 * to move or resize it. The frame is kept in floatFrameRect in the view's own coordinates. Every
 * change is mapped through the view matrix captured at construction into the integer
 * areaFrameRect, which onDraw strokes. On ACTION_DOWN onTouchEvent classifies the touch with
 * hitTest, and each ACTION_MOVE step goes through applyDelta to moveFrame or resizeFrame, both
 * clamped to the bounds from getScreenRect.
 */
package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class AreaView extends View {
	/**
	 * Only GROW changes the stroke colour in onDraw; MOVE and NONE both draw moveColor.
	 */
	enum AreaDragMode {
		NONE, MOVE, GROW
	}

	/**
	 * Distinct bits: hitTest ORs edge bits onto HIT_NONE, so a matched edge still carries bit 1
	 * and a corner carries two edge bits, while HIT_MOVE stands alone.
	 */
	private static final int HIT_NONE = 1;
	private static final int HIT_LEFT = 2;
	private static final int HIT_RIGHT = 4;
	private static final int HIT_TOP = 8;
	private static final int HIT_BOTTOM = 16;
	private static final int HIT_MOVE = 32;

	private float viewWidth;
	private float viewHeight;
	private Context context;
	private Matrix matrix;
	private Paint paint;
	private int moveColor;
	private int growColor;

	private float lastX, lastY;

	/**
	 * captureMatrix must run before initFrame, which maps the default frame through the matrix.
	 */
	public AreaView(Context context, View view, float viewWidth, float viewHeight) {
		super(context);
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		captureMatrix(view);
		initFrame();
	}

	/**
	 * Edges match within a 15 px band around the mapped rectangle. Example: with left 100, top 50
	 * and bottom 150, a touch at (110, 60) lies within 15 px of both left and top, giving
	 * HIT_NONE|HIT_LEFT|HIT_TOP. HIT_MOVE comes back only when no edge matched and the point is
	 * inside.
	 */
	private int hitTest(float x, float y) {
		Rect r = computeAreaRect();
		boolean yHit = (y >= r.top - 15) && (y < r.bottom + 15);
		boolean xHit = (x >= r.left - 15) && (x < r.right + 15);

		int edge = HIT_NONE;
		if (yHit && Math.abs(r.left - x) < 15) {
			edge |= HIT_LEFT;
		}
		if (yHit && Math.abs(r.right - x) < 15) {
			edge |= HIT_RIGHT;
		}

		if (xHit && Math.abs(r.top - y) < 15) {
			edge |= HIT_TOP;
		}
		if (xHit && Math.abs(r.bottom - y) < 15) {
			edge |= HIT_BOTTOM;
		}

		if ((edge == HIT_NONE) && (r.contains((int) x, (int) y))) {
			edge = HIT_MOVE;
		}
		return edge;
	}

	private RectF floatFrameRect = new RectF();

	private void initFrame() {
		moveColor = Color.parseColor("#7B68EE");
		growColor = Color.parseColor("#87CEEB");
		// The default frame is a quarter of the width and a twelfth of the height, centred
		// horizontally and centred vertically in the upper two thirds. For an 800 × 1200 view that
		// gives width 200, height 100, left 300 and top (800 − 100) / 2 = 350.
		float width = viewWidth / 4;
		float height = viewHeight / 12;
		float left = (viewWidth - width) / 2;
		float top = (viewHeight * 2 / 3 - height) / 2;

		floatFrameRect.set(left, top, left + width, top + height);
		areaFrameRect = computeAreaRect();
		invalidate();
	}

	private void applyDelta(int edge, float x, float y) {
		Rect r = computeAreaRect();
		if (edge == HIT_NONE) {
			return;
		}
		// Pixel steps are scaled to frame units by the ratio of float size to mapped size; under a
		// matrix that doubles the size, a 20 px drag moves the frame 10 units.
		if (edge == HIT_MOVE) {
			moveFrame((x * (floatFrameRect.width() / r.width())),
					y * (floatFrameRect.height() / r.height()));
		} else {
			// A pure side edge zeroes the other axis, so the frame only grows along the dragged
			// axis; a corner keeps both components.
			if ((edge & (HIT_LEFT | HIT_RIGHT)) == 0) {
				x = 0;
			} else if ((edge & (HIT_TOP | HIT_BOTTOM)) == 0) {
				y = 0;
			}

			// Convert to screen space before applying. This give
			// a uniform screen-space scale feel.
			x = x * (floatFrameRect.width() / r.width());
			y = y * (floatFrameRect.height() / r.height());

			// Dragging the left or top edge outwards gives a negative step, so it is negated into
			// growth. resizeFrame moves both sides by the step, so a step of 10 widens the frame
			// by 20.
			x *= (edge & HIT_LEFT) != 0 ? -1 : 1;
			y *= (edge & HIT_TOP) != 0 ? -1 : 1;
			resizeFrame(x, y);
		}
	}

	/**
	 * Below API 11 the matrix stays null and frames are used unmapped.
	 */
	private void captureMatrix(View view) {
		if (11 <= android.os.Build.VERSION.SDK_INT) {
			matrix = new Matrix(view.getMatrix());
		}
	}

	private Rect areaFrameRect = new Rect();

	private Rect computeAreaRect() {
		RectF areaRect = new RectF(floatFrameRect.left, floatFrameRect.top,
				floatFrameRect.right, floatFrameRect.bottom);
		if (matrix != null) {
			matrix.mapRect(areaRect);
		}

		return new Rect(Math.round(areaRect.left), Math.round(areaRect.top),
				Math.round(areaRect.right), Math.round(areaRect.bottom));
	}

	private void moveFrame(float dx, float dy) {
		Rect oldAreaFrameRect = new Rect(areaFrameRect);
		getScreenRect();
		floatFrameRect.offset(dx, dy);

		// The first offset pushes the frame back right or down past the left or top bound, and the
		// second pulls it left or up, so a frame larger than the bounds ends aligned right and
		// bottom.
		floatFrameRect.offset(Math.max(0, screenRect.left - floatFrameRect.left),
				Math.max(0, screenRect.top - floatFrameRect.top));

		floatFrameRect.offset(Math.min(0, screenRect.right - floatFrameRect.right),
				Math.min(0, screenRect.bottom - floatFrameRect.bottom));

		areaFrameRect = computeAreaRect();

		oldAreaFrameRect.union(areaFrameRect);

		// Repaints only the union of the old and new rectangles, widened by 10 px so the 5 px
		// stroke straddling each edge is covered.
		oldAreaFrameRect.inset(-10, -10);

		invalidate(oldAreaFrameRect);
	}

	private void resizeFrame(float ghostX, float ghostY) {
		RectF r = new RectF(floatFrameRect);
		getScreenRect();
		float width = r.width();
		float height = r.height();

		// Caps outward growth so the width reaches at most the bounds' width. With bounds 400 wide
		// and a frame 380 wide, a step of 20 would give 420, so it becomes (400 − 380) / 2 = 10.
		if (ghostX > 0f && ((2f * ghostX) + width) > screenRect.width()) {
			ghostX = (screenRect.width() - width) / 2f;
		}
		if (ghostY > 0f && ((2f * ghostY) + height) > screenRect.height()) {
			ghostY = (screenRect.height() - height) / 2f;
		}

		r.inset(-ghostX, -ghostY);
		width = r.width();
		height = r.height();

		final int minWid = 25;
		final int minHgt = 25;

		// A frame narrower than 25 is widened equally on both sides; a width of 15 becomes 25 by
		// moving each side out by 5.
		if (width < minWid) {
			r.inset(-(minWid - width) / 2, 0);
		}
		if (height < minHgt) {
			r.inset(0, -(minHgt - height) / 2);
		}

		if (r.left < screenRect.left) {
			r.offset(screenRect.left - r.left, 0);
		} else if (r.right > screenRect.right) {
			r.offset(-(r.right - screenRect.right), 0);
		}
		if (r.top < screenRect.top) {
			r.offset(0, screenRect.top - r.top);
		} else if (r.bottom > screenRect.bottom) {
			r.offset(0, -(r.bottom - screenRect.bottom));
		}

		floatFrameRect.set(r);
		areaFrameRect = computeAreaRect();

		invalidate();
	}

	private RectF screenRect;

	/**
	 * Built lazily from the view size unless setScreenRect set bounds first. It stays null while
	 * either dimension is zero, and the move and resize code read its fields directly.
	 */
	private RectF getScreenRect() {
		if ((null == screenRect) && (0 != viewWidth) && (0 != viewHeight)) {
			screenRect = new RectF(0, 0, viewWidth, viewHeight);
		}
		return screenRect;
	}

	private AreaDragMode mode = AreaDragMode.NONE;

	private void setMode(AreaDragMode newMode) {
		if (newMode != mode) {
			mode = newMode;
			invalidate();
		}
	}

	private int activeHit = HIT_NONE;

	public Rect getAreaFrameRect() {

		return null == areaFrameRect ? computeAreaRect() : areaFrameRect;
	}

	public RectF getFloatFrameRect() {

		return floatFrameRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (null == areaFrameRect) {
			Log.v("tbz", "frame is null");
		}
		paint.setColor(mode != AreaDragMode.GROW ? moveColor : growColor);
		canvas.drawRect(areaFrameRect, paint);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed, including touches that miss the frame. Each ACTION_MOVE applies
		// only the step since the previous event, then makes the current position the new base.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int edge = hitTest(event.getX(), event.getY());
			if (edge != HIT_NONE) {
				activeHit = edge;
				lastX = event.getX();
				lastY = event.getY();
				setMode(edge == HIT_MOVE ? AreaDragMode.MOVE
						: AreaDragMode.GROW);
			} else {
				return true;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (activeHit != HIT_NONE) {
				applyDelta(activeHit, event.getX() - lastX, event.getY()
						- lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			activeHit = HIT_NONE;
			setMode(AreaDragMode.NONE);
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * The given object is stored as the clamping bounds and read directly by later moves and
	 * resizes.
	 */
	public void setScreenRect(RectF screenRect) {
		this.screenRect = screenRect;
	}

}
