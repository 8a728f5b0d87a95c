/*
 * Lets the user drag out red outlined rectangles, or ovals for any other shape type, and keeps
 * finished shapes in a list that is redrawn on each frame. Touches move a start and end point,
 * from which updateBounds derives the live bounds; on lift these bounds are stored and reset.
 * Undo, redo and clear set one-shot flags that draw checks in that order: clear, then undo, then
 * redo. Only one of these branches runs per pass, and its flag is reset afterwards.
 */
package com.almetix.iapppdf.graphicannotview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SPDrawRectView extends View {
	/** 1 为矩形，其他为椭圆 */
	private int shapeType;

	private RectF dirtyRect;
	/** 当前图形的边界 */
	private int left, top, right, bottom;
	private Paint mPaint;
	private Point startPoint = new Point(0, 0);
	private Point endPoint = new Point(0, 0);

	private Context mContext;

	private List<RectF> rects;
	private List<RectF> redoRects;
	private int clearState = 0; // 记录屏幕是否清空
	private int undoState = 0;
	private int redoState = 0;

	public SPDrawRectView(Context context, int shapeType) {
		super(context);
		super.setOnTouchListener(new TouchHandler());
		this.mContext = context;
		this.shapeType = shapeType;

		rects = new ArrayList<RectF>();
		redoRects = new ArrayList<RectF>();
		mPaint = new Paint();
		mPaint.setStrokeWidth(3f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xffff0000);
		mPaint.setStyle(Paint.Style.STROKE);

	}

	@Override
	public void draw(Canvas canvas) {

		// Clearing paints only a zero-size shape and returns, so this frame shows no shapes;
		// clearView has already emptied rects and redoRects.
		if (clearState == 1) {// 清除全部
			if (shapeType == 1) {// 矩形
				canvas.drawRect(0, 0, 0, 0, mPaint);
			} else {// 圆形
				canvas.drawOval(new RectF(0, 0, 0, 0), mPaint);
			}

			this.clearState = 0;
			return;
		}

		if (undoState == 2) {// 撤销重绘
			if (rects != null) {
				for (int i = 0; i < rects.size(); i++) {
					if (shapeType == 1) {// 矩形
						canvas.drawRect(rects.get(i), mPaint);
					} else {// 圆形
						canvas.drawOval(rects.get(i), mPaint);
					}

				}
			}
			this.undoState = 0;
			return;
		}

		// The redo stack is popped here, inside draw, not in reDo, so a shape moves back only when
		// a draw pass runs, at most one per pass.
		if (redoState == 3) {// 返回重绘
			if (rects != null) {
				for (int i = 0; i < rects.size(); i++) {
					if (shapeType == 1) {// 矩形
						canvas.drawRect(rects.get(i), mPaint);
					} else {// 圆形
						canvas.drawOval(rects.get(i), mPaint);
					}

				}
			}

			if (redoRects.size() != 0) {
				// 画上个值
				RectF foot = redoRects.get(redoRects.size() - 1);
				rects.add(foot);
				if (shapeType == 1) {// 矩形
					canvas.drawRect(foot, mPaint);
				} else {// 圆形
					canvas.drawOval(foot, mPaint);
				}

				redoRects.remove(redoRects.size() - 1);
			} else {
				Toast.makeText(mContext, "\ufffd\u07b7\ufffd\ufffd\u05b8\ufffd", Toast.LENGTH_SHORT).show();
			}

			this.redoState = 0;
			return;
		}
		if (rects != null) {
			for (int i = 0; i < rects.size(); i++) {
				if (shapeType == 1) {// 矩形
					canvas.drawRect(rects.get(i), mPaint);
				} else {// 圆形
					canvas.drawOval(rects.get(i), mPaint);
				}

			}
		}
		// After ACTION_UP the bounds are reset to zero, so this draws an empty shape at the origin
		// until the next drag begins.
		RectF drawR = new RectF(left, top, right, bottom);
		if (shapeType == 1) {// 矩形
			canvas.drawRect(drawR, mPaint);
		} else {// 圆形
			canvas.drawOval(drawR, mPaint);
		}

	}

	// 始终返回 null
	public RectF getDirtyRectF() {
		return null;

	}

	/**
	 * Returns the live list, so callers see, and can change, the same shapes that draw uses.
	 */
	public List<RectF> getRects() {
		return rects;
	}

	public void reDo() {// 返回
		this.redoState = 3;
		this.invalidate();
	}

	public void unDo() {// 撤销
		this.undoState = 2;
		// When nothing is stored no invalidate follows, so undoState stays 2 until the next draw.
		// That draw takes the undo branch and skips the live drag bounds.
		if (rects.size() != 0) {

			redoRects.add(rects.get(rects.size() - 1));
			rects.remove(rects.size() - 1);
			this.invalidate();

		} else {
			Toast.makeText(mContext, "\ufffd\u07b7\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
		}

	}

	public void clearView() {// 清除全部
		this.clearState = 1;

		rects.clear();
		redoRects.clear();
		this.invalidate();
	}

	/**
	 * Only the Context and shape-type constructor creates the lists, paint and touch handler; this
	 * one leaves them unset.
	 */
	public SPDrawRectView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	private class TouchHandler implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startPoint.set((int) event.getX(), (int) event.getY());
				endPoint.set((int) event.getX(), (int) event.getY());
				updateBounds();
				postInvalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				endPoint.set((int) event.getX(), (int) event.getY());
				updateBounds();
				postInvalidate();
				break;
			case MotionEvent.ACTION_UP:
				endPoint.set((int) event.getX(), (int) event.getY());
				updateBounds();
				rects.add(new RectF(left, top, right, bottom));// 添加图形
				left = top = right = bottom = 0;
				postInvalidate();
				break;
			}

			// Returning true keeps MOVE and UP events coming to this handler after DOWN.
			return true;
		}
	}

	/**
	 * Orders the two corners so that left <= right and top <= bottom. For example, start (50, 80)
	 * and end (20, 100) give left 20, top 80, right 50, bottom 100.
	 */
	private void updateBounds() {
		left = startPoint.x > endPoint.x ? endPoint.x : startPoint.x;
		right = startPoint.x > endPoint.x ? startPoint.x : endPoint.x;
		if (startPoint.y > endPoint.y) {
			top = endPoint.y;
			bottom = startPoint.y;
		} else {
			bottom = endPoint.y;
			top = startPoint.y;
		}

	}

}
