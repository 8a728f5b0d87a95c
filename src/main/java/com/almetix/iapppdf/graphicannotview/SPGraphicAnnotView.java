/*
 * Lets the user drag out a line, rectangle, oval or arrow, chosen through setDrawShape, and
 * previews it in onDraw while the finger moves. On lift, drawToCanvas paints the shape into a
 * lazily created off-screen bitmap. An SPShape holding the two points is then recorded, and the
 * owning SPGraphicAnnotViews is told to save and exit. Arrow geometry comes from drawAL, which
 * uses rotateAndGetPoint to place the barbs on the Path created at ACTION_DOWN.
 */
package com.almetix.iapppdf.graphicannotview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.almetix.iapppdf.SPGraphicAnnotViews;

import java.util.ArrayList;
import java.util.List;

public class SPGraphicAnnotView extends View {

	private Context context;
	private SPGraphicAnnotViews.DrawShape drawShape;
	private Paint paint;
	private int strokeWidth = 3; // 画笔宽度
	private int strokeColor = Color.RED;
	private PointF startPoint;
	private PointF endPoint;
	private List<PointF> points;
	private List<PointF> pointHistory;
	private List<SPShape> shapes;

	private Canvas canvas;
	private Bitmap bitmap;
	private SPGraphicAnnotViews annotViews;
	private Path path;

	public SPGraphicAnnotView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SPGraphicAnnotView(Context context, SPGraphicAnnotViews annotViews) {
		super(context);
		this.context = context;
		this.annotViews = annotViews;
		points = new ArrayList<PointF>();
		pointHistory = new ArrayList<PointF>();
		shapes = new ArrayList<SPShape>();
		paint = new Paint();
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(strokeColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * 按需创建离屏位图
	 */
	private void ensureBitmap() {
		// The bitmap takes the view size at first use, so this must not run before layout;
		// Bitmap.createBitmap rejects a zero width or height.
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
	}

	/**
	 * normalize swaps coordinates inside the passed points themselves, so for rectangles and ovals
	 * the SPShape recorded afterwards also holds sorted corners.
	 */
	private void drawToCanvas(PointF startPoint2, PointF endPoint2) {
		// 用户抬笔时将图形画到位图上
		ensureBitmap();
		if (drawShape == SPGraphicAnnotViews.DrawShape.LINE) {
			canvas.drawLine(startPoint2.x, startPoint2.y, endPoint2.x, endPoint2.y, paint);
		} else if (drawShape == SPGraphicAnnotViews.DrawShape.RECT) {
			normalize(startPoint2, endPoint2);
			canvas.drawRect(startPoint2.x, startPoint2.y, endPoint2.x, endPoint2.y, paint);
		} else if (drawShape == SPGraphicAnnotViews.DrawShape.OVAL) {
			normalize(startPoint2, endPoint2);
			canvas.drawOval(new RectF(startPoint2.x, startPoint2.y, endPoint2.x, endPoint2.y), paint);
		} else if (drawShape == SPGraphicAnnotViews.DrawShape.ARROW) {
			drawAL((int) startPoint2.x, (int) startPoint2.y, (int) endPoint2.x, (int) endPoint2.y);
			canvas.drawPath(path, paint);
		}
	}

	private void normalize(PointF point1, PointF point2) {
		// 交换坐标，使 point1 为左上角、point2 为右下角
		float tmp;
		if (point1.x > point2.x) {
			tmp = point1.x;
			point1.x = point2.x;
			point2.x = tmp;
		}
		if (point1.y > point2.y) {
			tmp = point1.y;
			point1.y = point2.y;
			point2.y = tmp;
		}
	}

	/** 箭头 */
	public void drawAL(int sx, int sy, int ex, int ey) {
		// With H 30 and L 15, angle is atan(0.5), about 0.464 radians, and each barb is
		// sqrt(1125), about 33.5 pixels long. For a shaft from (0, 0) to (100, 0), the rotated and
		// rescaled vectors are (30, 15) and (30, -15), so the barbs end at (70, -15) and (70, 15).
		double H = 30; // 箭头高度
		double L = 15; // 箭头底到中心点的距离

		Math.sqrt(Math.pow(Math.abs(ex - sx), 2) + Math.pow(Math.abs(ey - sy), 2));
		double angle = Math.atan(L / H); // 箭头角度
		double arrowLength = Math.sqrt(H * H + L * L); // 箭头斜边长

		double[] point1 = rotateAndGetPoint(ex - sx, ey - sy, angle, true, arrowLength);
		double[] point2 = rotateAndGetPoint(ex - sx, ey - sy, -angle, true, arrowLength);

		int rx1 = (int) (ex - point1[0]);
		int ry1 = (int) (ey - point1[1]);
		int rx2 = (int) (ex - point2[0]);
		int ry2 = (int) (ey - point2[1]);

		// Segments are appended to path without resetting it; the caller resets it, as onDraw does
		// before each preview.
		path.moveTo(sx, sy);
		path.lineTo(ex, ey);

		path.moveTo(rx1, ry1);
		path.lineTo(ex, ey);
		path.lineTo(rx2, ry2);
	}

	public List<SPShape> getShapes() {
		return shapes;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (startPoint != null && endPoint != null) {
			if (drawShape == SPGraphicAnnotViews.DrawShape.LINE) {
				canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
			} else if (drawShape == SPGraphicAnnotViews.DrawShape.RECT) {
				RectF rect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
				// sort orders this copy's edges so that a drag up or left still draws, leaving
				// startPoint and endPoint untouched for the commit.
				rect.sort();
				canvas.drawRect(rect, paint);
			} else if (drawShape == SPGraphicAnnotViews.DrawShape.OVAL) {
				RectF oval = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
				oval.sort();
				canvas.drawOval(oval, paint);
			} else if (drawShape == SPGraphicAnnotViews.DrawShape.ARROW) {
				// path exists only after an ACTION_DOWN made while ARROW was selected.
				if (path != null) {
					path.reset();
					drawAL((int) startPoint.x, (int) startPoint.y, (int) endPoint.x, (int) endPoint.y);
					canvas.drawPath(path, paint);
				}
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// With no shape selected, touches are consumed and ignored.
		if (drawShape == null) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// endPoint stays null until the first MOVE, so a DOWN alone shows no preview.
			startPoint = new PointF(x, y);

			if (drawShape == SPGraphicAnnotViews.DrawShape.ARROW) {

				path = new Path();

			}

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			endPoint = new PointF(x, y);

			break;
		}
		case MotionEvent.ACTION_UP: {
			// A tap with no MOVE arrives here with endPoint null and gets a new point at the lift
			// position.
			if (endPoint == null) {
				endPoint = new PointF(x, y);
			} else {
				endPoint.set(x, y);
			}

			drawToCanvas(startPoint, endPoint);

			shapes.add(new SPShape(drawShape, startPoint, endPoint));
			// Clearing both points ends the preview. The next gesture creates new PointF objects,
			// so the ones held by the recorded SPShape are not changed later.
			startPoint = null;
			endPoint = null;

			annotViews.saveAndExit();//保存

			break;
		}
		}
		invalidate();
		return true;
	}

	/**
	 * Applies the standard rotation by ang radians. When isChLen is true, the result is rescaled
	 * to length newLen; otherwise the returned pair stays 0, 0.
	 */
	public double[] rotateAndGetPoint(int px, int py, double ang, boolean isChLen, double newLen) {
		double mathstr[] = new double[2];
		// 矢量旋转函数，逆时钟旋转
		double vx = px * Math.cos(ang) - py * Math.sin(ang);
		double vy = px * Math.sin(ang) + py * Math.cos(ang);
		if (isChLen) {
			double d = Math.sqrt(vx * vx + vy * vy);
			vx = vx / d * newLen;
			vy = vy / d * newLen;
			mathstr[0] = vx;
			mathstr[1] = vy;
		}
		return mathstr;
	}

	/**
	 * A null shape disables drawing; the value is read on every touch event, including in the
	 * middle of a gesture.
	 */
	public void setDrawShape(SPGraphicAnnotViews.DrawShape drawShape) {
		this.drawShape = drawShape;
	}

}
