/*
 * Turns a sequence of touch points into smoothed, width-varying strokes whose points carry both
 * their input coordinates and converted PDF user-space coordinates. addPoint keeps the latest four
 * points in a ring and builds a cubic Bezier between the middle two, using control points from
 * calculateCurveControlPoints. addBezierPoints then samples that curve about once per unit of
 * length, interpolating the width. Each sample is converted by convertPoint, whose transforms are
 * built once from the page's crop box, rotation, zoom and view placement. A stroke joins the
 * strokes list only when an ACTION_UP point completes a curve, while dirtyRect grows over every
 * input point.
 */
package com.almetix.iapppdf.handwritingutil;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPBezier;
import com.sydanor.pdf.handwriting.SPControlTimedPoints;
import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;

import java.util.LinkedList;

public class SPHandwritingInfo {

    private static final String LOG_TAG = "SPHandwritingInfo";

    /**
     * Bounding box of the raw input points of every stroke in this instance, not just the current
     * one. It is seeded from the very first point because a fresh RectF spans 0,0.
     */
    private RectF dirtyRect;
    private boolean first;
    private int pageIndex;
    private LinkedList<SPStrokeTimedPoint> strokes;
    private SPView view;
    private float maxPenWidth;
    /**
     * Width at the end of the previous curve segment, which becomes the start width of the next
     * one. It carries over into a new stroke and is zeroed only by a pen width change.
     */
    private float lastWidth;
    private int penColor;
    private float penWidth;
    private int penTool = 2;
    private RectF pageViewBounds;           //实际页面的偏移区域
    private Matrix viewMatrix;              //实际页面变换到View上的矩阵
    private Matrix pageMatrix;              //用户空间变换到设备空间的矩阵
    private String userName;
    private String uniqueName;
    private String annotInfo;
    private boolean relativeCoordinate;    //使用相对坐标系统
    private SPStrokeTimedPoint currentStroke;


    /**
     * Number of the current stroke's points written to recentPoints, with the first point counted
     * twice. The value modulo 4 is the slot for the next point.
     */
    private int pointCount = 0;
    private SPTimedPoint[] recentPoints = new SPTimedPoint[4];
    /**
     * Scratch objects reused for every point. firstControls and secondControls are distinct so the
     * two control-point calls in addPoint do not overwrite each other's results.
     */
    private SPBezier bezier = new SPBezier(null, null, null, null);
    private PointF tempPoint = new PointF();
    private SPTimedPoint midPoint1 = new SPTimedPoint(0.0F, 0.0F, 0.0F, 0, 0);
    private SPTimedPoint midPoint2 = new SPTimedPoint(0.0F, 0.0F, 0.0F, 0, 0);
    private SPTimedPoint tangentPoint = new SPTimedPoint(0.0F, 0.0F, 0.0F, 0, 0);
    private SPTimedPoint controlStart = new SPTimedPoint(0.0F, 0.0F, 0.0F, 0, 0);
    private SPTimedPoint controlEnd = new SPTimedPoint(0.0F, 0.0F, 0.0F, 0, 0);
    private SPControlTimedPoints firstControls = new SPControlTimedPoints(controlStart, controlEnd);
    private SPTimedPoint nextStart = new SPTimedPoint(0.0F, 0.0F, 0.0F, 0, 0);
    private SPTimedPoint nextEnd = new SPTimedPoint(0.0F, 0.0F, 0.0F, 0, 0);
    private SPControlTimedPoints secondControls = new SPControlTimedPoints(nextStart, nextEnd);

    /**
     * Once set, the transforms are never rebuilt, so the zoom, scroll and page placement read at
     * the first converted point hold for the whole instance.
     */
    private boolean initialized = false;
    private float[] matrixValues = new float[9];
    private boolean saveRelativeVector = true;
    private float sizeScale;
    private float offsetX;
    private float offsetY;
    private boolean sizeScaleComputed = false;
    private float widthScale = 1.0F;
    private float aspectScale = 1.0F;

    public SPHandwritingInfo(SPView spview, int pageIndex, boolean isRelative, String userName, String uniqueName, String annotInfo, boolean saveRelativeVector) {
        this.first = true;
        this.strokes = new LinkedList<SPStrokeTimedPoint>();
        this.view = spview;
        this.pageIndex = pageIndex;
        this.dirtyRect = new RectF();
        this.userName = userName;
        this.uniqueName = uniqueName;
        this.annotInfo = annotInfo;
        this.relativeCoordinate = isRelative;
        this.saveRelativeVector = saveRelativeVector;
    }

    /**
     * 增大矩形范围。
     */
    private void expandDirtyRect(float x, float y) {
        dirtyRect.left = Math.min(dirtyRect.left, x);
        dirtyRect.right = Math.max(dirtyRect.right, x);
        dirtyRect.top = Math.min(dirtyRect.top, y);
        dirtyRect.bottom = Math.max(dirtyRect.bottom, y);
    }

    /**
     * Applies only the affine part of the matrix, ignoring the perspective row. Because px and py
     * arrive as values, outValue may be the point being read, as applyViewMatrix and
     * applyPageMatrix use it.
     */
    private void transformPoint(Matrix matrix, PointF outValue,
                                float px, float py) {
        matrix.getValues(matrixValues);
        outValue.x = matrixValues[Matrix.MSCALE_X] * px
                + matrixValues[Matrix.MSKEW_X] * py
                + matrixValues[Matrix.MTRANS_X];
        outValue.y = matrixValues[Matrix.MSKEW_Y] * px
                + matrixValues[Matrix.MSCALE_Y] * py
                + matrixValues[Matrix.MTRANS_Y];
    }

    /**
     * 笔迹点从屏幕坐标系转换到 用户坐标系统
     */
    private void convertPoint(PointF point) {
        if (!initialized) {
            initTransforms(point);
        }

        if (initialized) {
            mapPoint(point);
        }
    }

    private void addBezierPoints(SPBezier cubic, float startw, float endw, int action) {

        float deltaWidth = (endw - startw);
        // There is one sample per whole unit of curve length. A length of 4.7 gives t = 0, 0.25,
        // 0.5 and 0.75, with widths startw + t*(endw - startw). Since t never reaches 1, the end
        // point shows up only as the next segment's first sample.
        float fresolution = (float) Math.floor(cubic.length());

        // A stroke's first segment is preceded by its start point, tagged with action 0 and the
        // end width.
        if (currentStroke.getTimedPoints().size() <= 0) {
            tempPoint.set(cubic.startPoint.x, cubic.startPoint.y);
            convertPoint(tempPoint);
            currentStroke.add(new SPTimedPoint(cubic.startPoint.x, cubic.startPoint.y, endw, tempPoint.x, tempPoint.y, 0, penTool));
        }

        // A curve shorter than one unit yields no loop samples, so only its end point is added, as
        // action 2 with the start width.
        if (Float.compare(fresolution, 0.0F) == 0) {
            tempPoint.set(cubic.endPoint.x, cubic.endPoint.y);
            convertPoint(tempPoint);
            currentStroke.add(new SPTimedPoint(cubic.endPoint.x, cubic.endPoint.y, startw, tempPoint.x, tempPoint.y, 2, penTool));
        }

        for (int j = 0; j < fresolution; j += 1) {
            float ifactor = j / fresolution;

            float px = (float) cubic.point(ifactor, cubic.startPoint.x, cubic.control1.x, cubic.control2.x, cubic.endPoint.x);
            float py = (float) cubic.point(ifactor, cubic.startPoint.y, cubic.control1.y, cubic.control2.y, cubic.endPoint.y);
            float pw = startw + ifactor * deltaWidth;
            tempPoint.set(px, py);
            convertPoint(tempPoint);
            // The first and last samples keep the actions of the curve's end points, and the
            // samples between them get action 2. With a single sample, only the first branch runs.
            if (j == 0) {
                currentStroke.add(new SPTimedPoint(px, py, pw, tempPoint.x, tempPoint.y, cubic.startPoint.action, penTool));
            } else if (j == fresolution - 1) {
                currentStroke.add(new SPTimedPoint(px, py, pw, tempPoint.x, tempPoint.y, cubic.endPoint.action, penTool));
            } else {
                currentStroke.add(new SPTimedPoint(px, py, pw, tempPoint.x, tempPoint.y, 2, penTool));
            }
        }

        // An up point that arrives directly after the down point produces no curve, so that stroke
        // is never added here.
        if (action == MotionEvent.ACTION_UP) {
            strokes.add(currentStroke);
        }
    }


    /**
     * 初始化所需转换矩阵
     */
    private void initTransforms(PointF firstPoint) {
        // pageMatrix maps user space to zoom-1 page pixels: it rotates by the negated page
        // rotation, flips Y and shifts the crop box to the origin. For a 0,0,612,792 crop box at
        // rotation 0 this gives y' = 792 - y.
        SPRect cropRect = view.getDocument().getPageBounds(pageIndex, SPBoxEnum.CROP);
        int pageRotation = (int) view.getDocument().getPageRotate(pageIndex);

        RectF pageRect = new RectF(cropRect.llx, cropRect.lly, cropRect.urx, cropRect.ury);

        //用户空间到页面坐标：Y轴翻转，并按页面旋转角度反向旋转
        pageMatrix = createPageMatrix(pageRect, 1, -1, -pageRotation);

        //页面在View中的区域
        pageViewBounds = view.getPageViewBounds(pageIndex);
        float zoom = view.getPageRealZoom(pageIndex);

        pageRect.set(0, 0, pageViewBounds.width(), pageViewBounds.height());
        viewMatrix = createPageMatrix(pageRect, zoom, zoom, 0);

        // In relative mode, adding scroll and subtracting the page's position turns a
        // view-relative point into one relative to the page's top-left. Otherwise the offsets are
        // the width and height ratios of the page's view bounds to getPageView1fBounds, and
        // mapPoint uses them as multipliers.
        if (relativeCoordinate) {
            offsetX = view.getScrollX() - pageViewBounds.left;
            offsetY = view.getScrollY() - pageViewBounds.top;
        } else {
            offsetX = pageViewBounds.width() / view.getPageView1fBounds(pageIndex).width();
            offsetY = pageViewBounds.height() / view.getPageView1fBounds(pageIndex).height();
        }
        //取逆矩阵
        pageMatrix.invert(pageMatrix);
        // After both inversions, mapPoint runs from view pixels back to user space: it divides by
        // zoom, then undoes the flip and rotation.
        viewMatrix.invert(viewMatrix);

        initialized = true;
    }

    /**
     * The order is offsets, then view matrix, then page matrix. Continuing the 612x792 example at
     * zoom 2, the page-relative point (100, 200) becomes (50, 100) and then user point (50, 692).
     */
    private void mapPoint(PointF point) {
        if (relativeCoordinate) {
            point.x += offsetX;
            point.y += offsetY;
        } else {
            point.x *= offsetX;
            point.y *= offsetY;
        }
        applyViewMatrix(point);
        applyPageMatrix(point);
    }

    private void applyViewMatrix(PointF point) {
        transformPoint(viewMatrix, point, point.x, point.y);
    }

    private void applyPageMatrix(PointF point) {
        transformPoint(pageMatrix, point, point.x, point.y);
    }

    /**
     * Composes rotate-then-scale, maps rect through it, and appends a translation that moves the
     * mapped rect's top-left to the origin. rect is overwritten with the mapped bounds, which
     * mapRect sorts so left and top are minima.
     */
    Matrix createPageMatrix(RectF rect, float scaleX, float scaleY, int rotate) {
        Matrix m1 = new Matrix(), m2 = new Matrix();

        //先对矩阵m1进行旋转，再进行缩放。
        m1.postRotate(rotate);
        m2.postScale(scaleX, scaleY);
        m1.postConcat(m2);

        // 用变换后的矩阵映射页面区域，得到其相对原点的位置
        m1.mapRect(rect);

        // 平移，使页面区域回到原点
        m2.reset();
        m2.postTranslate(-rect.left, -rect.top);

        m1.postConcat(m2);

        // 缩放比例 1:1
        m2.reset();
        m2.postScale(1, 1);

        m1.postConcat(m2);

        return m1;
    }


    public void addPoint(SPTimedPoint timedPoint, int action) {
        int outOrThrough = 4;

        if (action == MotionEvent.ACTION_DOWN) {
            pointCount = 0;
            currentStroke = new SPStrokeTimedPoint();
            currentStroke.setStrokeColor(getPenColor());
        }

        if (first) {
            first = false;
            //初始化矩形区域
            dirtyRect.left = timedPoint.x;
            dirtyRect.top = timedPoint.y;
            dirtyRect.right = timedPoint.x;
            dirtyRect.bottom = timedPoint.y;
        } else {
            //增大笔迹点的矩阵区域
            expandDirtyRect(timedPoint.x, timedPoint.y);
        }

        // Trace: down A fills slots 0 and 1 (count 2); B goes to slot 2 (count 3, no curve); C
        // goes to slot 3 and draws A to B; D goes to slot 0 and draws B to C. Each curve therefore
        // ends at the second-newest point.
        if (pointCount == 0) {
            recentPoints[1] = timedPoint;
            recentPoints[0] = timedPoint;
            pointCount += 2;
        } else {
            recentPoints[pointCount % outOrThrough] = timedPoint;
            if (pointCount >= outOrThrough - 1) {
                SPTimedPoint s1 = calculateCurveControlPoints(firstControls, recentPoints[(pointCount - 3) % outOrThrough], recentPoints[(pointCount - 2) % outOrThrough], recentPoints[(pointCount - 1) % outOrThrough]).c2;
                SPTimedPoint e1 = calculateCurveControlPoints(secondControls, recentPoints[(pointCount - 2) % outOrThrough], recentPoints[(pointCount - 1) % outOrThrough], recentPoints[pointCount % outOrThrough]).c1;
                bezier.update(recentPoints[(pointCount - 2) % outOrThrough], s1, e1, recentPoints[(pointCount - 1) % outOrThrough]);


                SPTimedPoint endPoint = bezier.endPoint;
                //透传使用传进来的值，否则取动态计算的值。
                float penwidth;
                if (penTool == 2) {
                    if (sizeScaleComputed == false) {
                        // Computed once per instance. widthScale is the view width divided by 595
                        // and by the page aspect ratio. aspectScale becomes h/w for a landscape
                        // view when sizeScale is at most 1, becomes sizeScale for a portrait view
                        // when it is below 1, and otherwise stays 1.
                        widthScale = view.getWidth() / 595.0f / view.getPageViewAspectRatio(pageIndex);

                        float w = view.getWidth();
                        float h = view.getHeight();
                        if (w > h && sizeScale <= 1.0f) {
                            aspectScale = h / w;
                        } else if (h > w && sizeScale < 1.0f) {
                            aspectScale = sizeScale;
                        }
                        sizeScaleComputed = true;
                    }
                    // For example, p 0.5, penWidth 4, widthScale 2 and aspectScale 1 give
                    // 0.5*4*0.8*2 = 3.2.
                    penwidth = endPoint.p * penWidth * 0.8f * widthScale * aspectScale;
                } else {
                    penwidth = penWidth;
                }
                addBezierPoints(bezier, lastWidth, penwidth, action);
                lastWidth = penwidth;
            }
            pointCount++;
        }
    }


    /**
     * Takes the midpoints of s0-s1 and s1-s2 and picks the point between them at ratio k =
     * l2/(l1+l2) from midPoint2. It then shifts both midpoints by s1 minus that point so their
     * line passes through s1. For (0,0), (10,0), (10,10): midpoints (5,0) and (10,5), k 0.5,
     * tangent (7.5,2.5), c1 (7.5,-2.5), c2 (12.5,2.5). Pressure and timestamp follow the same
     * steps, and the results are written into controlPoints in place.
     */
    public SPControlTimedPoints calculateCurveControlPoints(SPControlTimedPoints controlPoints, SPTimedPoint s0, SPTimedPoint s1, SPTimedPoint s2) {

        float dx1 = s0.x - s1.x;
        float dy1 = s0.y - s1.y;

        float dx2 = s1.x - s2.x;
        float dy2 = s1.y - s2.y;

        //获取中心点
        midPoint1.update((s0.x + s1.x) / 2.0f, (s0.y + s1.y) / 2.0f, (s0.p + s1.p) / 2.0f, (s0.timestamp + s1.timestamp) / 2, 2, penTool);
        midPoint2.update((s1.x + s2.x) / 2.0f, (s1.y + s2.y) / 2.0f, (s1.p + s2.p) / 2.0f, (s1.timestamp + s2.timestamp) / 2, 2, penTool);

        //计算线段长度
        float l1 = (float) Math.sqrt((dx1 * dx1) + (dy1 * dy1));
        float l2 = (float) Math.sqrt((dx2 * dx2) + (dy2 * dy2));

        //计算中点之间的位移
        float dx = midPoint1.x - midPoint2.x;
        float dy = midPoint1.y - midPoint2.y;
        float dp = midPoint1.p - midPoint2.p;
        float dt = midPoint1.timestamp - midPoint2.timestamp;

        float k = l2 / (l1 + l2);

        tangentPoint.update(midPoint2.x + (dx * k), midPoint2.y + (dy * k), midPoint2.p + (dp * k), (long) (midPoint2.timestamp + (dt * k)), 2, penTool);

        //计算位移
        dx = s1.x - tangentPoint.x;
        dy = s1.y - tangentPoint.y;
        dp = s1.p - tangentPoint.p;
        dt = s1.timestamp - tangentPoint.timestamp;

        //更新控制点。
        controlPoints.c1.update(midPoint1.x + dx, midPoint1.y + dy, midPoint1.p + dp, (long) (midPoint1.timestamp + dt), 2, penTool);
        controlPoints.c2.update(midPoint2.x + dx, midPoint2.y + dy, midPoint2.p + dp, (long) (midPoint2.timestamp + dt), 2, penTool);

        return controlPoints;

    }

    public String getAnnotInfo() {
        return annotInfo;
    }

    public RectF getDirtyRect() {
        return dirtyRect;
    }

    public float getMaxPenWidth() {
        return maxPenWidth;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPenColor() {
        return penColor;
    }

    public float getPenWidth() {
        return penWidth;
    }

    public LinkedList<SPStrokeTimedPoint> getStrokes() {
        return strokes;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRelativeCoordinate() {
        return relativeCoordinate;
    }

    public boolean isSaveRelativeVector() {
        return saveRelativeVector;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public void setPenWidth(float penWidth) {
        // A real change of width zeroes lastWidth, so the next segment starts from width 0.
        // maxPenWidth only ever grows.
        if (Math.abs(this.penWidth - penWidth) > 0.00000001) {
            lastWidth = 0;
        }
        this.penWidth = penWidth;
        this.maxPenWidth = Math.max(penWidth, this.maxPenWidth);
    }

    /**
     * This value is read only when the first curve segment is computed, so setting it later has no
     * effect.
     */
    public void setSizeScale(float sizeScale) {
        this.sizeScale = sizeScale;
    }
}
