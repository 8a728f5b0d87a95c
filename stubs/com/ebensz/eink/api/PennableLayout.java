// Stand-in for the Ebensz e-ink pen SDK layout (not served): records strokes under pen or finger, exports them as bitmaps.
package com.ebensz.eink.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ebensz.eink.data.event.Event;
import com.ebensz.eink.data.event.EventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Strokes are kept in data coordinates; the view transform maps them onto the screen, the export
 * transform into exported bitmaps.
 */
public class PennableLayout extends FrameLayout {

    public enum SelectMode { INTERSECT }

    /** One stroke of ink: its path in data coordinates, colour and width. */
    public static final class Stroke {
        final Path path = new Path();
        final int color;
        final float width;

        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }

        public Path getPath() {
            return path;
        }

        public int getColor() {
            return color;
        }

        public float getWidth() {
            return width;
        }

        RectF bounds() {
            RectF r = new RectF();
            path.computeBounds(r, true);
            r.inset(-width / 2f, -width / 2f);
            return r;
        }
    }

    /** The layout's transforms: data to view, and data to exported bitmap. */
    public final class Transform {
        final Matrix view = new Matrix();
        final Matrix export = new Matrix();

        public void move(float dx, float dy) {
            view.postTranslate(dx, dy);
            invalidate();
        }

        public void scale(float sx, float sy) {
            view.postScale(sx, sy);
            invalidate();
        }

        public void getViewTransform(Matrix out) {
            out.set(view);
        }

        public void setExportTransform(Matrix m) {
            export.set(m);
        }
    }

    /** Tool types accepted for writing: bit 1 stylus, bit 2 finger (setScrawlAccept). */
    private static final int ACCEPT_STYLUS = 1;
    private static final int ACCEPT_FINGER = 2;

    private final List<Stroke> strokes = new ArrayList<Stroke>();
    /** Undo history: each entry is the strokes added (positive) or erased by one step. */
    private final List<Object[]> undo = new ArrayList<Object[]>();
    private final List<Object[]> redo = new ArrayList<Object[]>();
    private final Transform transform = new Transform();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Stroke current;
    private List<Stroke> erasing;
    private int strokeColor = Color.BLACK;
    private float strokeWidth = 4f;
    private boolean eraserMode;
    private boolean modified;
    private int scrawlAccept = ACCEPT_STYLUS | ACCEPT_FINGER;
    private EventListener eventListener;

    public PennableLayout(Context context) {
        super(context);
        init();
    }

    public PennableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setCacheEnable(boolean enable) {
        setDrawingCacheEnabled(enable);
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public boolean isEraserMode() {
        return eraserMode;
    }

    public void setEraserMode(boolean eraser) {
        this.eraserMode = eraser;
    }

    public void setScrawlAccept(int accept) {
        this.scrawlAccept = accept;
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public Transform getTransform() {
        return transform;
    }

    public void setTransform(Matrix m) {
        transform.view.set(m);
        invalidate();
    }

    public boolean isDataModified() {
        return modified;
    }

    public Stroke[] getData() {
        return strokes.toArray(new Stroke[0]);
    }

    /** Ends the stroke being written; the rest of that gesture writes nothing. */
    public void endEdit() {
        if (current != null) {
            commit(current);
            current = null;
        }
    }

    /** Removes all ink and its history; sends no event. */
    public void clear() {
        strokes.clear();
        undo.clear();
        redo.clear();
        current = null;
        modified = false;
        invalidate();
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public void undo() {
        if (undo.isEmpty()) {
            return;
        }
        Object[] step = undo.remove(undo.size() - 1);
        apply(step, true);
        redo.add(step);
        fire(Event.UNDO);
    }

    public void redo() {
        if (redo.isEmpty()) {
            return;
        }
        Object[] step = redo.remove(redo.size() - 1);
        apply(step, false);
        undo.add(step);
        fire(Event.REDO);
    }

    /** step = {Boolean added, List of strokes}; reverse undoes it. */
    @SuppressWarnings("unchecked")
    private void apply(Object[] step, boolean reverse) {
        boolean added = (Boolean) step[0];
        List<Stroke> list = (List<Stroke>) step[1];
        if (added != reverse) {
            strokes.addAll(list);
        } else {
            strokes.removeAll(list);
        }
        modified = true;
        invalidate();
    }

    /** The bounds of all ink in view coordinates (into out when given). */
    public Rect computeBounds(Rect out) {
        Rect r = out != null ? out : new Rect();
        r.setEmpty();
        RectF all = null;
        for (Stroke s : strokes) {
            RectF b = s.bounds();
            transform.view.mapRect(b);
            if (all == null) {
                all = b;
            } else {
                all.union(b);
            }
        }
        if (all != null) {
            all.roundOut(r);
        }
        return r;
    }

    /** The strokes whose bounds, in view coordinates, meet rect. */
    public Stroke[] select(RectF rect, SelectMode mode) {
        List<Stroke> hit = new ArrayList<Stroke>();
        for (Stroke s : strokes) {
            RectF b = s.bounds();
            transform.view.mapRect(b);
            if (RectF.intersects(b, rect)) {
                hit.add(s);
            }
        }
        return hit.toArray(new Stroke[0]);
    }

    /**
     * The ink inside rect (view coordinates under the export transform) drawn on a transparent
     * bitmap of width x height; null when either is not positive.
     */
    public Bitmap export(Rect rect, int width, int height) {
        if (width <= 0 || height <= 0 || rect == null || rect.isEmpty()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(width / (float) rect.width(), height / (float) rect.height());
        canvas.translate(-rect.left, -rect.top);
        canvas.concat(transform.export);
        for (Stroke s : strokes) {
            draw(canvas, s);
        }
        return bitmap;
    }

    private boolean accepts(MotionEvent event) {
        int tool = event.getToolType(event.getActionIndex());
        if (tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER) {
            return (scrawlAccept & ACCEPT_STYLUS) != 0;
        }
        return (scrawlAccept & ACCEPT_FINGER) != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!accepts(event)) {
            return false;
        }
        float[] p = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        transform.view.invert(inverse);
        inverse.mapPoints(p);
        boolean erase = eraserMode || event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_ERASER;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (erase) {
                    erasing = new ArrayList<Stroke>();
                    eraseAt(p[0], p[1]);
                } else {
                    current = new Stroke(strokeColor, strokeWidth);
                    current.path.moveTo(p[0], p[1]);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (erasing != null) {
                    eraseAt(p[0], p[1]);
                } else if (current != null) {
                    current.path.lineTo(p[0], p[1]);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (erasing != null) {
                    eraseAt(p[0], p[1]);
                    if (!erasing.isEmpty()) {
                        undo.add(new Object[]{Boolean.FALSE, erasing});
                        redo.clear();
                        modified = true;
                        fire(Event.STROKE_ERASED);
                    }
                    erasing = null;
                } else if (current != null) {
                    current.path.lineTo(p[0], p[1]);
                    commit(current);
                    current = null;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                erasing = null;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void commit(Stroke s) {
        strokes.add(s);
        List<Stroke> one = new ArrayList<Stroke>();
        one.add(s);
        undo.add(new Object[]{Boolean.TRUE, one});
        redo.clear();
        modified = true;
        fire(Event.STROKE_ADDED);
    }

    private void eraseAt(float x, float y) {
        RectF spot = new RectF(x - strokeWidth, y - strokeWidth, x + strokeWidth, y + strokeWidth);
        for (int i = strokes.size() - 1; i >= 0; i--) {
            Stroke s = strokes.get(i);
            if (RectF.intersects(s.bounds(), spot)) {
                strokes.remove(i);
                erasing.add(s);
            }
        }
    }

    private void fire(int type) {
        if (eventListener != null) {
            eventListener.handleEvent(new Event(this, type));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(transform.view);
        for (Stroke s : strokes) {
            draw(canvas, s);
        }
        if (current != null) {
            draw(canvas, current);
        }
        canvas.restore();
    }

    private void draw(Canvas canvas, Stroke s) {
        paint.setColor(s.color);
        paint.setStrokeWidth(s.width);
        canvas.drawPath(s.path, paint);
    }
}
