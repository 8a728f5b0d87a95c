/*
 * A drawing view for handwritten signatures in which each touch gesture becomes one stroke.
 * ACTION_DOWN starts the stroke, each move (including batched historical samples) draws a segment
 * onto an offscreen bitmap and records a timed point, and ACTION_UP ends it. onDraw only copies
 * that bitmap to the screen, so the ink survives redraws, and a running bounding box of all points
 * is kept for export. getPDFVectorData turns the recorded points into PDF path operators, and
 * copyBitmap crops the ink to the bounding box.
 */
package com.sydanor.pdf.brushes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.handwriting.SPTimedPoint;

import java.util.LinkedList;

/**
 * Signature pad: strokes drawn with a finger or stylus (width between the minimum and maximum pen
 * size, by pressure), kept both as ink on a bitmap and as points for the PDF vector data.
 */
public class SPSlate extends View {
	/**
	 * One entry per gesture, in drawing order. An empty list is what isEmpty, getPDFVectorData and
	 * copyBitmap take to mean nothing is drawn.
	 */
	private final LinkedList<SPStrokeTimedPoint> strokes = new LinkedList<SPStrokeTimedPoint>();
	private final Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Grows with every point by a square the size of the pen width; only clear resets it.
	 */
	private final RectF usedRange = new RectF();
	/**
	 * Non-null only during a gesture, so move or up events that arrive without a down are refused.
	 */
	private SPStrokeTimedPoint currentStroke;
	private Bitmap inkBitmap;
	private Canvas inkCanvas;
	private float minPenSize = 1.0F;
	private float maxPenSize = 10.0F;
	private int penColor = Color.BLACK;
	/**
	 * The last recorded point, where the next segment starts.
	 */
	private float lastX;
	private float lastY;

	public SPSlate(Context context) {
		super(context);
		inkPaint.setStyle(Paint.Style.STROKE);
		inkPaint.setStrokeCap(Paint.Cap.ROUND);
		inkPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setPenSize(float min, float max) {
		this.minPenSize = min;
		this.maxPenSize = max;
	}

	public void setPenColor(int color) {
		this.penColor = color;
	}

	public boolean isEmpty() {
		return strokes.isEmpty();
	}

	/**
	 * The area the ink covers, in view pixels (pen width included); empty when nothing is drawn.
	 */
	public RectF getUsedRange() {
		return new RectF(usedRange);
	}

	/**
	 * Erases the existing bitmap in place instead of reallocating it, so its size is kept.
	 */
	public void clear() {
		strokes.clear();
		currentStroke = null;
		usedRange.setEmpty();
		if (inkBitmap != null) {
			inkBitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero-sized layout gets no bitmap; drawSegment then skips drawing, but points are still
		// recorded.
		if (w <= 0 || h <= 0) {
			return;
		}
		// The old ink is copied into the new bitmap at the same origin, so a resize keeps what was
		// drawn (cut off if the view shrinks), and the old bitmap is then recycled.
		Bitmap old = inkBitmap;
		inkBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		inkCanvas = new Canvas(inkBitmap);
		if (old != null) {
			inkCanvas.drawBitmap(old, 0, 0, null);
			old.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (inkBitmap != null) {
			canvas.drawBitmap(inkBitmap, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float width = penWidth(event.getPressure());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			currentStroke = new SPStrokeTimedPoint();
			currentStroke.setStrokeColor(penColor);
			strokes.add(currentStroke);
			// A zero-length segment paints a round dot, so a tap without movement still leaves
			// ink.
			addPoint(x, y, width, MotionEvent.ACTION_DOWN, event.getToolType(0));
			drawSegment(x, y, x, y, width);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (currentStroke == null) {
				return false;
			}
			// A move event carries a batch of earlier samples, and drawing each one keeps fast
			// strokes from turning into straight jumps; each sample is recorded as a move point.
			for (int i = 0; i < event.getHistorySize(); i++) {
				float hx = event.getHistoricalX(i);
				float hy = event.getHistoricalY(i);
				float hw = penWidth(event.getHistoricalPressure(i));
				drawSegment(lastX, lastY, hx, hy, hw);
				addPoint(hx, hy, hw, MotionEvent.ACTION_MOVE, event.getToolType(0));
			}
			drawSegment(lastX, lastY, x, y, width);
			// The final point keeps the event's real action, so an up event is recorded as
			// ACTION_UP.
			addPoint(x, y, width, event.getActionMasked(), event.getToolType(0));
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				currentStroke = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps the points already added; only further input is ignored.
			currentStroke = null;
			break;
		default:
			break;
		}
		invalidate();
		// Returning true for every event, the down included, is what lets the view receive the
		// rest of the gesture.
		return true;
	}

	private float penWidth(float pressure) {
		// Example: with pen sizes 1 and 10, pressure 0.5 gives 1 + 9*0.5 = 5.5, and pressures
		// above 1 are capped so the width stays at 10.
		float p = Math.max(0.0F, Math.min(pressure, 1.0F));
		return minPenSize + (maxPenSize - minPenSize) * p;
	}

	private void addPoint(float x, float y, float width, int action, int tool) {
		currentStroke.add(new SPTimedPoint(x, y, width, action, tool));
		float half = width / 2;
		// Example: a point at (100,50) with width 6 covers x 97..103 and y 47..53.
		RectF dot = new RectF(x - half, y - half, x + half, y + half);
		// The first point sets the box, and later points only widen it.
		if (usedRange.isEmpty()) {
			usedRange.set(dot);
		} else {
			usedRange.union(dot);
		}
		lastX = x;
		lastY = y;
	}

	private void drawSegment(float x0, float y0, float x1, float y1, float width) {
		if (inkCanvas == null) {
			return;
		}
		inkPaint.setColor(penColor);
		inkPaint.setStrokeWidth(width);
		inkCanvas.drawLine(x0, y0, x1, y1, inkPaint);
	}

	/**
	 * The strokes as PDF content operators, relative to the lower-left corner of the used range
	 * (y up), in the same form as saved handwriting: per stroke "/Handwriting BMC", colours, round
	 * joins and caps, then "w", "m" and "l" per point (a width change strokes and starts a new
	 * subpath), "EMC"; all wrapped in "q" ... "Q". Null when nothing is drawn.
	 */
	public String getPDFVectorData() {
		if (strokes.isEmpty()) {
			return null;
		}
		// The q/Q pair keeps the colours and widths set here from carrying over into the page's
		// graphics state.
		StringBuilder sb = new StringBuilder("q\n");
		boolean first = true;
		String lastWidth = "";
		for (SPStrokeTimedPoint stroke : strokes) {
			int c = stroke.getStrokeColor();
			// Each colour channel is scaled to 0..1 and written with two digits, so a channel of
			// 128 becomes about 0.50.
			String rgb = SPTimedPoint.fastFormat(Color.red(c) / 255.0F, 2) + " "
					+ SPTimedPoint.fastFormat(Color.green(c) / 255.0F, 2) + " "
					+ SPTimedPoint.fastFormat(Color.blue(c) / 255.0F, 2);
			// The same colour is used for stroking (RG) and filling (rg). 1 j and 1 J select round
			// joins and caps, matching the paint on screen.
			sb.append("/Handwriting BMC\n").append(rgb).append(" RG\n").append(rgb).append(" rg\n 1 j 1 J\n");
			first = true;
			for (SPTimedPoint p : stroke.getTimedPoints()) {
				// Points are shifted to the lower-left corner of the used range, and y is flipped
				// because PDF y grows upward. With a range left of 97 and bottom of 53, the point
				// (100,50) becomes (3,3).
				String xy = SPTimedPoint.fastFormat(p.x - usedRange.left, SPTimedPoint.precision) + " "
						+ SPTimedPoint.fastFormat(usedRange.bottom - p.y, SPTimedPoint.precision);
				// A down point starts a new subpath at its own width.
				if (p.action == MotionEvent.ACTION_DOWN) {
					if (!first) {
						sb.append("S f\n");
					}
					sb.append(p.sp).append(" w\n").append(xy).append(" m\n");
					lastWidth = p.sp;
				} else if (lastWidth.equals(p.sp)) {
					sb.append(xy).append(" l\n");
				} else {
					// A PDF path has a single line width, so a width change ends the path at this
					// point and starts a new one from the same point.
					sb.append(xy).append(" l\nS f\n").append(p.sp).append(" w\n").append(xy).append(" m\n");
					lastWidth = p.sp;
				}
				first = false;
			}
			// Paints this stroke's last path and closes its marked-content section.
			sb.append("S f\nEMC\n");
		}
		sb.append("Q");
		return sb.toString();
	}

	/**
	 * A copy of the ink, cut to the used range; null when nothing is drawn.
	 *
	 * @param withBackground true to put the ink on the view's background colour, false to keep
	 *                       the background transparent.
	 */
	public Bitmap copyBitmap(boolean withBackground) {
		if (strokes.isEmpty() || inkBitmap == null) {
			return null;
		}
		// Clipped to the bitmap, so a pen width that reaches past the view edge does not ask for
		// pixels outside it.
		RectF r = new RectF(usedRange);
		if (!r.intersect(0, 0, inkBitmap.getWidth(), inkBitmap.getHeight())) {
			return null;
		}
		// Flooring the start and taking the ceiling of the end keeps pixels that are only partly
		// covered, and Math.max keeps the copy at least 1x1.
		int left = (int) Math.floor(r.left);
		int top = (int) Math.floor(r.top);
		int w = Math.max(1, (int) Math.ceil(r.right) - left);
		int h = Math.max(1, (int) Math.ceil(r.bottom) - top);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Drawable background = getBackground();
		// Only a plain colour background is painted; with any other drawable the copy stays
		// transparent.
		if (withBackground && background instanceof ColorDrawable) {
			canvas.drawColor(((ColorDrawable) background).getColor());
		}
		// Drawing at the negative offset moves the used range to the new bitmap's origin.
		canvas.drawBitmap(inkBitmap, -left, -top, null);
		return out;
	}
}
