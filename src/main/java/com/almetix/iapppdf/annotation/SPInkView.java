/*
 * Captures freehand finger strokes over the PDF view, draws them as smoothed red lines, and on
 * saveInk turns them into one ink annotation on the page under the first point. onTouchEvent
 * passes each event to doInkAnnotation: down starts a new stroke, move appends points, and up does
 * nothing. Strokes accumulate until clearInk discards them.
 */
package com.almetix.iapppdf.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;

import java.util.ArrayList;
import java.util.Iterator;

public class SPInkView extends View {
    private float lastX;
    private float lastY;
    private static final float minMoveDistance = 2; // The distance we will move before take stock to the action
    private final Paint paint = createPaint();
    /**
     * Null until the first touch down; each inner list is one stroke's points in view coordinates.
     */
    private ArrayList<ArrayList<PointF>> strokes;
    private SPView pdfView;

    public SPInkView(Context context, SPView pdfView) {
        super(context);
        this.pdfView = pdfView;
    }

    private Paint createPaint() {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.RED);

        return paint;
    }

    private void startStroke(float x, float y) {
        if (strokes == null)
            strokes = new ArrayList<ArrayList<PointF>>();

        ArrayList<PointF> stroke = new ArrayList<PointF>();
        stroke.add(new PointF(x, y));
        strokes.add(stroke);

        lastX = x;
        lastY = y;
    }

    private void endStroke() {

    }

    /**
     * Drops jitter; from (10, 10), a move to (11, 11.5) is ignored, while (12, 10) is kept because
     * dx reaches 2.
     */
    private void addPoint(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= minMoveDistance || dy >= minMoveDistance) {
            if (strokes != null && strokes.size() > 0) {
                ArrayList<PointF> stroke = strokes.get(strokes.size() - 1);
                stroke.add(new PointF(x, y));
                invalidate();
            }
            // The reference point advances only when a point is kept, so small moves add up until
            // they pass the threshold.
            lastX = x;
            lastY = y;
        }
    }

    public void clearInk() {
        strokes = null;
        invalidate();
    }

    protected boolean doInkAnnotation(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                break;
            case MotionEvent.ACTION_MOVE:
                addPoint(x, y);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        showInkAnnotation(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        performClick();
        doInkAnnotation(event);
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Returns false when nothing was drawn or the first point lies off every page; all strokes go
     * to the page under the first point.
     */
    public boolean saveInk(){
        if(strokes == null)
            return false;
        PointF p1 = strokes.get(0).get(0);
        int pageIndex = pdfView.pageIndexFromPoint(p1);
        if(pageIndex<0)
            return false;
        int length = strokes.size();
        float[][] pts = new float[length][];
        int[] ptc = new int[length];
        // Flattens each stroke into x,y pairs with ptc holding its point count; e.g. a 3-point
        // stroke becomes 6 floats with count 3.
        for(int i = 0;i<length;i++){
            ArrayList<PointF> ps = strokes.get(i);
            pts[i] = new float[ps.size()*2];
            ptc[i] = ps.size();
            int j = 0;
            for(int k =0;k<ps.size();k++){
                PointF p = ps.get(k);
                // The stored PointF is converted in place, so after this loop the strokes hold
                // user coordinates.
                pdfView.coordinateViewToUser(pageIndex, p);
                pts[i][j++] = p.x;
                pts[i][j++] = p.y;
            }
        }
        SPPage page = pdfView.getDocument().getPages().getPage(pageIndex);
        if(page!=null){
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_INK);
            // Saved ink is red with border width 2, matching the on-screen paint color.
            annot.setColor(new float[]{1,0,0});
            annot.setBorderWidth(2);
            annot.setInkList(pts,ptc,length);
            annot.updateAppearance();
            page.free();
            pdfView.getDocument().refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
            return true;
        }
        return false;
    }

    /**
     * Smooths each stroke with quadratic curves: every point is a control point and the midpoint
     * to the next is the end. E.g. previous (0, 0) and current (10, 4) give quadTo(0, 0, 5, 2).
     * The final lineTo reaches the last point, and single-point strokes become radius-5 circles.
     */
    protected void showInkAnnotation(Canvas canvas) {

        if(strokes==null)
            return;
        Path p = new Path();
        for(ArrayList<PointF> ps : strokes){
            if(ps.size()>=2){
                Iterator<PointF> iterator = ps.iterator();
                float previousX, previousY;
                float currentX, currentY;

                PointF point = iterator.next();
                previousX = point.x * 1.0f;
                previousY = point.y * 1.0f;
                p.moveTo(previousX, previousY);

                while (iterator.hasNext()) {
                    point = iterator.next();
                    currentX = point.x * 1.0f;
                    currentY = point.y * 1.0f;
                    p.quadTo(previousX, previousY, (currentX + previousX) / 2, (currentY + previousY) / 2);
                    previousX = currentX;
                    previousY = currentY;
                }

                p.lineTo(previousX, previousY);
            }
            else {
                PointF point = ps.get(0);
                canvas.drawCircle(point.x * 1.0f, point.y * 1.0f,5,paint);
            }
        }
        // Switches the shared paint to STROKE so the accumulated path is drawn as lines rather
        // than filled.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(p, paint);
    }
}
