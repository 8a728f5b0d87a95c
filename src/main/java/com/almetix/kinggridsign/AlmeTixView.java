package com.almetix.kinggridsign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handwriting view: strokes follow the finger or pen with the pen colour, size and type set on it.
 * Strokes are kept as points in view coordinates, so they can be undone, redone, erased, exported
 * as a bitmap of an area, or written out as PDF path operators (getVertorInfo).
 */
public class AlmeTixView extends View {

    /** Pen types, the same values PDFHandWriteView names TYPE_BALLPEN .. TYPE_WATERPEN. */
    private static final int PEN_BALL = 0;
    private static final int PEN_BRUSH = 1;
    private static final int PEN_PENCIL = 2;
    private static final int PEN_WATER = 3;

    /** One stroke: its points as x, y, pressure triples, and the pen it was drawn with. */
    private static class Stroke {
        final List<float[]> points = new ArrayList<float[]>();
        final int color;
        final float size;
        final int type;

        Stroke(int color, float size, int type) {
            this.color = color;
            this.size = size;
            this.type = type;
        }

        float width(float pressure) {
            switch (type) {
                case PEN_BRUSH:
                    // The brush swells with pressure, from a quarter of the size to all of it.
                    return size * (0.25f + 0.75f * Math.max(0f, Math.min(1f, pressure)));
                case PEN_PENCIL:
                    return size * 0.3f;
                default:
                    return size * 0.5f;
            }
        }

        int alpha() {
            if (type == PEN_PENCIL) {
                return 160;
            } else if (type == PEN_WATER) {
                return 96;
            }
            return 255;
        }

        RectF bounds() {
            RectF r = new RectF();
            boolean first = true;
            for (float[] p : points) {
                float half = width(p[2]) / 2f;
                RectF pr = new RectF(p[0] - half, p[1] - half, p[0] + half, p[1] + half);
                if (first) {
                    r.set(pr);
                    first = false;
                } else {
                    r.union(pr);
                }
            }
            return r;
        }

        boolean hits(float x, float y, float radius) {
            for (float[] p : points) {
                float reach = radius + width(p[2]) / 2f;
                float dx = p[0] - x;
                float dy = p[1] - y;
                if (dx * dx + dy * dy <= reach * reach) {
                    return true;
                }
            }
            return false;
        }
    }

    /** One undoable step: strokes it added and strokes it erased. */
    private static class Action {
        final List<Stroke> added = new ArrayList<Stroke>();
        final List<Stroke> erased = new ArrayList<Stroke>();
    }

    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final List<Action> undoList = new ArrayList<Action>();
    private final List<Action> redoList = new ArrayList<Action>();
    private Stroke current;
    private Action eraseAction;

    private int penColor = Color.BLACK;
    private float penSize = 10f;
    private int penType = PEN_BALL;
    private boolean erasureMode;
    private List<Rect> handwriteBounds;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Activity authActivity;
    private Context authContext;
    private String authUserName;
    private String authType;
    private String authKey;
    private String authInfo;

    public AlmeTixView(Context context) {
        super(context);
        init();
    }

    public AlmeTixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Keeps what the host passes (activity, context, user name and the three licence values) for
     * this view; the view itself checks none of them.
     */
    public void setAuthorization(Activity activity, Context context, String userName, String type,
                                 String key, String info) {
        this.authActivity = activity;
        this.authContext = context;
        this.authUserName = userName;
        this.authType = type;
        this.authKey = key;
        this.authInfo = info;
    }

    public void setPenColor(int color) {
        this.penColor = color;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenSize(float size) {
        this.penSize = size;
    }

    public void setPenType(int type) {
        this.penType = type;
    }

    public int getPenType() {
        return penType;
    }

    /**
     * In erasure mode a touch removes every stroke it passes over instead of drawing.
     */
    public void setErasureMode(boolean erasure) {
        this.erasureMode = erasure;
    }

    /**
     * Strokes may start only inside one of these areas (the pages on screen); null or empty lets
     * them start anywhere.
     */
    public void setHandwriteBounds(List<Rect> bounds) {
        this.handwriteBounds = bounds;
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    public void clear() {
        strokes.clear();
        undoList.clear();
        redoList.clear();
        current = null;
        eraseAction = null;
        invalidate();
    }

    public void undo() {
        if (undoList.isEmpty()) {
            return;
        }
        Action a = undoList.remove(undoList.size() - 1);
        strokes.removeAll(a.added);
        strokes.addAll(a.erased);
        redoList.add(a);
        invalidate();
    }

    public void redo() {
        if (redoList.isEmpty()) {
            return;
        }
        Action a = redoList.remove(redoList.size() - 1);
        strokes.removeAll(a.erased);
        strokes.addAll(a.added);
        undoList.add(a);
        invalidate();
    }

    /**
     * The bounds of all strokes (pen width included) in view coordinates, kept inside the view,
     * each side multiplied by scale. Empty when there is no stroke.
     */
    public RectF getAdjustiveCoordinatesRect(float scale) {
        RectF r = new RectF();
        boolean first = true;
        for (Stroke s : strokes) {
            if (first) {
                r.set(s.bounds());
                first = false;
            } else {
                r.union(s.bounds());
            }
        }
        if (first) {
            return r;
        }
        if (getWidth() > 0 && getHeight() > 0) {
            r.intersect(0, 0, getWidth(), getHeight());
        }
        r.set((float) Math.floor(r.left * scale), (float) Math.floor(r.top * scale),
                (float) Math.ceil(r.right * scale), (float) Math.ceil(r.bottom * scale));
        return r;
    }

    /**
     * The strokes inside area (view coordinates) on a transparent bitmap of the area's size;
     * null when the area is empty.
     */
    public Bitmap exportToBitmapArea(RectF area) {
        int w = Math.round(area.width());
        int h = Math.round(area.height());
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-area.left, -area.top);
        for (Stroke s : strokes) {
            drawStroke(canvas, s);
        }
        return bitmap;
    }

    /**
     * The strokes as PDF path operators, in page units relative to the lower-left corner of the
     * annotation box they go into.
     *
     * @param viewWidth width in pixels of the page shown at zoom 1
     * @param density   screen density, the pen width in page units is at least 1/density
     * @param zoom      zoom of the page the strokes were drawn on
     * @param pageWidth width of the page in PDF units
     * @param left      left of the stroke area in view pixels (x origin)
     * @param bottom    bottom of the stroke area in view pixels (y origin, y grows up in PDF)
     * @param right     right of the stroke area, 0 when not known
     * @param top       top of the stroke area, 0 when not known
     * @param scale     the strokes are divided by this to fit the target box (1 = as drawn)
     * @param rotate    page rotation, 0/90/180/270: the strokes are turned so they show upright
     */
    public String getVertorInfo(int viewWidth, float density, float zoom, float pageWidth,
                                float left, float bottom, float right, float top, float scale, int rotate) {
        StringBuilder sb = new StringBuilder();
        if (strokes.isEmpty() || viewWidth <= 0) {
            return sb.toString();
        }
        if (zoom <= 0) {
            zoom = 1f;
        }
        if (scale <= 0) {
            scale = 1f;
        }
        float k = pageWidth / (viewWidth * zoom) / scale;
        if (right <= left || top >= bottom) {
            RectF r = getAdjustiveCoordinatesRect(1f);
            right = left + r.width();
            top = bottom - r.height();
        }
        float boxW = (right - left) * k;
        float boxH = (bottom - top) * k;
        sb.append("q 1 J 1 j\n");
        for (Stroke s : strokes) {
            sb.append(fmt(Color.red(s.color) / 255f)).append(' ')
              .append(fmt(Color.green(s.color) / 255f)).append(' ')
              .append(fmt(Color.blue(s.color) / 255f)).append(" RG\n");
            float w = 0;
            for (float[] p : s.points) {
                w = Math.max(w, s.width(p[2]));
            }
            sb.append(fmt(Math.max(w * k, density > 0 ? 1f / density : 1f))).append(" w\n");
            for (int i = 0; i < s.points.size(); i++) {
                float[] q = pdfPoint(s.points.get(i), left, bottom, k, boxW, boxH, rotate);
                sb.append(fmt(q[0])).append(' ').append(fmt(q[1])).append(i == 0 ? " m\n" : " l\n");
            }
            if (s.points.size() == 1) {
                // A dot: a zero-length segment, drawn round by the round caps.
                float[] q = pdfPoint(s.points.get(0), left, bottom, k, boxW, boxH, rotate);
                sb.append(fmt(q[0])).append(' ').append(fmt(q[1])).append(" l\n");
            }
            sb.append("S\n");
        }
        sb.append("Q");
        return sb.toString();
    }

    private static float[] pdfPoint(float[] p, float left, float bottom, float k, float boxW, float boxH, int rotate) {
        float x = (p[0] - left) * k;
        float y = (bottom - p[1]) * k;
        switch (((rotate % 360) + 360) % 360) {
            case 90:
                return new float[]{boxH - y, x};
            case 180:
                return new float[]{boxW - x, boxH - y};
            case 270:
                return new float[]{y, boxW - x};
            default:
                return new float[]{x, y};
        }
    }

    private static String fmt(float v) {
        return String.format(Locale.US, "%.3f", v);
    }

    private boolean inBounds(float x, float y) {
        if (handwriteBounds == null || handwriteBounds.isEmpty()) {
            return true;
        }
        for (Rect r : handwriteBounds) {
            if (r.contains((int) x, (int) y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (erasureMode) {
                    eraseAction = new Action();
                    eraseAt(x, y);
                    return true;
                }
                if (!inBounds(x, y)) {
                    current = null;
                    return false;
                }
                current = new Stroke(penColor, penSize, penType);
                current.points.add(new float[]{x, y, pressure});
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (erasureMode) {
                    eraseAt(x, y);
                } else if (current != null) {
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        current.points.add(new float[]{event.getHistoricalX(h), event.getHistoricalY(h),
                                event.getHistoricalPressure(h)});
                    }
                    current.points.add(new float[]{x, y, pressure});
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (erasureMode) {
                    eraseAt(x, y);
                    if (eraseAction != null && !eraseAction.erased.isEmpty()) {
                        undoList.add(eraseAction);
                        redoList.clear();
                    }
                    eraseAction = null;
                } else if (current != null) {
                    current.points.add(new float[]{x, y, pressure});
                    Action a = new Action();
                    a.added.add(current);
                    strokes.add(current);
                    undoList.add(a);
                    redoList.clear();
                    current = null;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                eraseAction = null;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void eraseAt(float x, float y) {
        if (eraseAction == null) {
            return;
        }
        float radius = penSize / 2f;
        for (int i = strokes.size() - 1; i >= 0; i--) {
            Stroke s = strokes.get(i);
            if (s.hits(x, y, radius)) {
                strokes.remove(i);
                eraseAction.erased.add(s);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke s : strokes) {
            drawStroke(canvas, s);
        }
        if (current != null) {
            drawStroke(canvas, current);
        }
    }

    private void drawStroke(Canvas canvas, Stroke s) {
        paint.setColor(s.color);
        paint.setAlpha(s.alpha());
        List<float[]> pts = s.points;
        if (pts.size() == 1) {
            float[] p = pts.get(0);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(p[0], p[1], s.width(p[2]) / 2f, paint);
            paint.setStyle(Paint.Style.STROKE);
            return;
        }
        if (s.type == PEN_BRUSH) {
            // Each segment gets the width of its end point's pressure.
            for (int i = 1; i < pts.size(); i++) {
                float[] a = pts.get(i - 1);
                float[] b = pts.get(i);
                paint.setStrokeWidth(s.width(b[2]));
                canvas.drawLine(a[0], a[1], b[0], b[1], paint);
            }
            return;
        }
        // The other pens draw one smoothed path: quadratic curves through the midpoints.
        Path path = new Path();
        float[] p0 = pts.get(0);
        path.moveTo(p0[0], p0[1]);
        for (int i = 1; i < pts.size() - 1; i++) {
            float[] a = pts.get(i);
            float[] b = pts.get(i + 1);
            path.quadTo(a[0], a[1], (a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f);
        }
        float[] last = pts.get(pts.size() - 1);
        path.lineTo(last[0], last[1]);
        paint.setStrokeWidth(s.width(1f));
        canvas.drawPath(path, paint);
    }
}
