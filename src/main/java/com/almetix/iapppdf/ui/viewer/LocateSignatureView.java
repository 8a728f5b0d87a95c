/*
 * Shows a placement frame over a parent area, stroked, with round icon buttons on three corners:
 * scale at bottom-right while growing is enabled, exit at top-right and ok at top-left. floatFrame
 * holds the frame in parent coordinates, and each change is mapped through the captured parent
 * matrix into frameRect for drawing and hit tests. ACTION_DOWN picks a click, scale drag, move or
 * miss through hitButton. Steps go through handleMotion to moveFrame or growFrame, clamped to
 * getScreenRect. ILocatePosition hears every event, and ACTION_UP reports a pressed button.
 */
package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.almetix.iapppdf.util.SPLayoutUtil;

public class LocateSignatureView extends View {
    public static final String LOG_TAG = "LocateSignatureView";

    /**
     * 自由窗口上按钮点击事件的回调
     */
    private ClickViewBtnListener clickListener;

    public interface ClickViewBtnListener {
        /**
         * UI线程
         * @param floatFrame 窗口即将发生变化时的坐标
         * @param hitButton  {@link #HIT_OK_BUTTON}
         *                   {@link #HIT_EXIT_BUTTON}
         */
        void onClickViewBtn(RectF floatFrame, int hitButton);
    }

    /**
     * 用于实时获取自由窗口的位置
     */
    private ILocatePosition locatePositionListener;

    public interface ILocatePosition {
        /**
         * @param floatFrame 窗口即将发生变化时的坐标
         * @param action     {@link MotionEvent#ACTION_DOWN}
         *                   {@link MotionEvent#ACTION_UP}
         *                   or {@link MotionEvent#ACTION_MOVE}
         */
        void setLocatePosition(RectF floatFrame, int action);
    }

    /**
     * Each hit test assigns one code rather than ORing bits, so a result equals exactly one
     * constant. The two button codes are also the values handed to onClickViewBtn.
     */
    private static final int HIT_NONE = 1;
    private static final int HIT_LEFT = 2;
    private static final int HIT_RIGHT = 4;
    private static final int HIT_TOP = 8;
    private static final int HIT_BOTTOM = 16;
    private static final int HIT_MOVE = 32;
    /**
     * 右上
     */
    private static final int HIT_EXIT_BUTTON = 64;
    /**
     * 左上
     */
    private static final int HIT_OK_BUTTON = 128;

    private Matrix matrix;
    private int moveColor;
    private int growColor;

    private float lastX;
    private float lastY;

    /**
     * growEnabled hides the scale button in onDraw and turns growFrame into a no-op. insideTouch
     * is set on ACTION_DOWN when the touch hits neither the frame nor a button.
     */
    private boolean growEnabled = true;
    private boolean insideTouch = false;
    private boolean transferEvent = false;
    private boolean alwaysRight = false;

    private LocateDragMode mode = LocateDragMode.NONE;
    private int activeHit = HIT_NONE;
    /**
     * Holds the button pressed on ACTION_DOWN until ACTION_UP reports it; zero means no button.
     */
    private int clickTarget = 0;
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * growFrame rejects any resize whose width minus handleSize falls below this value.
     */
    private int minScaleWidth = 0;

    private IAppPDFView pdfView;

    public void setGrowState(boolean grow) {
        growEnabled = grow;
    }

    public void setLocatePosition(ILocatePosition iFunc) {
        locatePositionListener = iFunc;
    }

    /**
     * When set, a finished move drag snaps the frame horizontally so its right edge meets the
     * right bound.
     */
    public void setIsAlwaysRight(boolean isAlwaysRight) {
        alwaysRight = isAlwaysRight;
    }

    public void setMinScaleWidth(int minScaleWidth) {
        this.minScaleWidth = minScaleWidth;
    }

    public void setOnClickViewBtnListener(ClickViewBtnListener listener) {
        clickListener = listener;
    }

    /**
     * Sets whether touches outside the frame are passed on to other views.
     */
    public void setTransferEvent(boolean transfer) {
        transferEvent = transfer;
    }

    /**
     * These four values define the clamping bounds built in getScreenRect; maxWidth and maxHeight
     * are derived from them once, in the constructor.
     */
    private float viewWidth;
    private float viewHeight;
    private float screenLeft;
    private float screenTop;
    private Rect frameRect = new Rect();
    private float maxWidth = 0;
    private float maxHeight = 0;
    private Bitmap scaleIcon;
    private Bitmap exitIcon;
    private Bitmap okIcon;
    /**
     * handleSize is half the side of each corner hit square and also the margin growFrame keeps
     * from the bounds; iconHalfSize and buttonRadius only size the drawing.
     */
    private float handleSize;
    private float iconHalfSize;
    private float buttonRadius;
    private Paint paint = new Paint();

    public LocateSignatureView(Context context, View parent, int screenWidth, int screenHeight,
                               RectF defaultRect, IAppPDFView pdfView, boolean readOnly, RectF parentRect) {
        super(context);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        this.pdfView = pdfView;
        // A non-empty parentRect supplies both the size and the position of the bounds; otherwise
        // the screen size is paired with the parent view's left and top.
        if (!parentRect.isEmpty()){
            viewWidth = parentRect.width();
            viewHeight = parentRect.height();
            screenLeft = parentRect.left;
            screenTop = parentRect.top;
        }else {
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            screenLeft = parent.getLeft() ;
            screenTop = parent.getTop() ;
        }
        // screenRect is assigned only in getScreenRect, so once it is built here the bounds stay
        // fixed for this view.
        getScreenRect();
        Log.i(LOG_TAG, "====parent left & top:"+ screenLeft +", " + screenTop);
        /** 缩放图标 */
        scaleIcon = SPLayoutUtil.getBitmapByStream(context, "scale.png");
        /** 删除图标 */
        exitIcon = SPLayoutUtil.getBitmapByStream(context, "exit.png");
        /** 确定图标 */
        okIcon = SPLayoutUtil.getBitmapByStream(context, "ok.png");
        String okIconInfo;
        if (okIcon == null) {
            okIconInfo = "====okImg is NULL";
        } else {
            Log.i(LOG_TAG, "====okImg is not NULL");
            okIconInfo = "====okImg w&h:(" + okIcon.getWidth() + ", " + okIcon.getHeight() + ")";
        }
        Log.i(LOG_TAG, okIconInfo);
        iconHalfSize = SPLayoutUtil.dip2px(context, 6);
        buttonRadius = SPLayoutUtil.dip2px(context, 11);
        handleSize = SPLayoutUtil.dip2px(context, 13);
        // maxWidth leaves room for a handle on each side, maxHeight for one. With handleSize 30, a
        // 600 × 400 area allows at most 540 × 370.
        maxWidth = this.viewWidth - 2 * handleSize;
        maxHeight = this.viewHeight - handleSize;
        // The matrix must be captured before updateFloatFrame maps the default rectangle into
        // frameRect.
        captureMatrix(parent);
        updateFloatFrame(defaultRect);
    }

    /**
     * 根据事件判断手势滑动的类型
     *
     * @param x 点的X坐标
     * @param y 点的Y坐标
     * @return 事件类型值{@link #HIT_LEFT} or {@link #HIT_RIGHT} or {@link #HIT_TOP}
     * or {@link #HIT_BOTTOM} or {@link #HIT_MOVE}
     */
    private int hitTest(float x, float y) {
        // Later checks overwrite earlier ones, and the 50 px square on the bottom-right corner is
        // tested last among the edges. A touch near both the bottom and right edges therefore
        // yields HIT_BOTTOM.
        Rect r = computeFrameRect();
        /**  按钮的矩形 */
        RectF hitRect = new RectF(frameRect.right - 25, frameRect.bottom - 25,
                frameRect.right + 25, frameRect.bottom + 25);

        boolean yHit = (y >= r.top - 15) && (y < r.bottom + 15);
        boolean xHit = (x >= r.left - 15) && (x < r.right + 15);

        int edge = HIT_NONE;
        if (yHit && Math.abs(r.left - x) < 15) {
            edge = HIT_LEFT;
        }
        if (yHit && Math.abs(r.right - x) < 15) {
            edge = HIT_RIGHT;
        }

        if (xHit && Math.abs(r.top - y) < 15) {
            edge = HIT_TOP;
        }
        if (xHit && Math.abs(r.bottom - y) < 15) {
            edge = HIT_BOTTOM;
        }
        if (hitRect.contains(x, y)) {
            edge = HIT_BOTTOM;
        }

        if ((edge == HIT_NONE) && (r.contains((int) x, (int) y))) {
            edge = HIT_MOVE;
        }
        return edge;
    }


    private void dismissPopup() {
        if (pdfView != null) {
            pdfView.dismissPopWindow();
        }
    }

    private void handleMotion(int edge, float x, float y) {
        Log.i(LOG_TAG, "====handleMotion edge: " + edge);
        Log.i(LOG_TAG, "====handleMotion x&y:(" + x + ", " + y + ")");
        Rect r = computeFrameRect();
        Log.i(LOG_TAG, "====handleMotion floatFrame:" + floatFrame);
        Log.i(LOG_TAG, "====handleMotion computeLayout rect:" + r);
        Log.i(LOG_TAG, "====handleMotion floatFrame w&h:" + floatFrame.width() +", "+ floatFrame.height());
        Log.i(LOG_TAG, "====handleMotion computeLayout rect w&h:" + r.width() +", "+ r.height());
        if (edge == HIT_NONE) {
            return;
        }
        // Steps are converted to frame units by the ratio of floatFrame size to its mapped size. A
        // frame 100 wide that maps to 200 px turns a 20 px drag into 10 units.
        if (edge == HIT_MOVE) {
            moveFrame((x * (floatFrame.width() / r.width())),
                    y * (floatFrame.height() / r.height()));
        } else {
            // Convert to screen space before applying. This give
            // a uniform screen-space scale feel.
            x = x * (floatFrame.width() / r.width());
            y = y * (floatFrame.height() / r.height());
            Log.i(LOG_TAG, "====handleMotion xDelta&yDelta:(" + x + ", " + y + ")");

            // Resizing needs movement on both axes; a purely horizontal or vertical step leaves
            // the frame unchanged, while moves have no such condition.
            if (x != 0 && y != 0) {
                // The scale button reports HIT_BOTTOM, so it takes this branch and grows each side
                // by the step. The other branch uses the horizontal step for both axes, keeping
                // growth equal in width and height.
                if (edge == HIT_TOP || edge == HIT_BOTTOM) {
                    Log.i(LOG_TAG, "====handleMotion edge & GROW_TOP_EDGE: " + (edge & HIT_TOP));
                    Log.i(LOG_TAG, "====handleMotion edge & GROW_BOTTOM_EDGE: " + (edge & HIT_BOTTOM));
                    growFrame(x, y);
                } else {
                    x *= (edge & HIT_LEFT) != 0 ? -1 : 1;
                    growFrame(x, x);
                }
            }
        }
    }

    /**
     * 绘制按钮
     */
    private void drawButton(Canvas canvas, Bitmap b, float x, float y) {
        /** 图片的矩形 */
        RectF dst = new RectF(x - iconHalfSize, y - iconHalfSize, x + iconHalfSize, y + iconHalfSize);
        // Each button is a light filled circle with a grey outline and the bitmap scaled into a
        // square 2 × iconHalfSize wide, centred on (x, y). The colour and the STROKE style are
        // restored afterwards, but the stroke width is left at 3, which the next frame outline
        // uses.
        int color = paint.getColor();
        paint.setStrokeWidth(1);
        paint.setColor(Color.parseColor("#F5F5F5"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, buttonRadius, paint);
        paint.setColor(Color.parseColor("#8A8A8A"));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, buttonRadius, paint);
        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(b, null, dst, paint);
        paint.setColor(color);
        paint.setStrokeWidth(3);
    }


    /**
     * Runs once, from the constructor, after the matrix is captured; the colours are set here
     * because onDraw reads them.
     */
    private void updateFloatFrame(RectF defaultRect) {
        moveColor = Color.parseColor("#7B68EE"); //移动框的颜色
        growColor = Color.parseColor("#87CEEB");

        floatFrame.set(defaultRect);
        frameRect = computeFrameRect();
        invalidate();
    }

    private void captureMatrix(View view) {
        if (11 <= Build.VERSION.SDK_INT) {
            matrix = new Matrix(view.getMatrix());
        }
    }

    /**
     * Each corner square is 2 × handleSize on a side, centred on a frame corner. Later checks win,
     * so ok beats exit and exit beats scale where squares overlap. The scale square is tested even
     * while growEnabled is false; growFrame then ignores the drag.
     */
    private int hitButton(float x, float y) {
        Rect r = computeFrameRect();
        /**  按钮的矩形 */
        RectF rightBottom = new RectF(frameRect.right - handleSize,
                frameRect.bottom - handleSize, frameRect.right + handleSize, frameRect.bottom + handleSize);
        RectF rightTop = new RectF(frameRect.right - handleSize,
                frameRect.top - handleSize, frameRect.right + handleSize, frameRect.top + handleSize);
        RectF leftTop = new RectF(frameRect.left - handleSize,
                frameRect.top - handleSize, frameRect.left + handleSize, frameRect.top + handleSize);

        int edge = HIT_NONE;

        if (rightBottom.contains(x, y)) {
            edge = HIT_BOTTOM;
        }
        if (rightTop.contains(x, y)) {
            edge = HIT_EXIT_BUTTON;
        }

        if (leftTop.contains(x, y)) {
            edge = HIT_OK_BUTTON;
        }
        if ((edge == HIT_NONE) && (r.contains((int) x, (int) y))) {
            edge = HIT_MOVE;
        }

        return edge;
    }

    private Rect computeFrameRect() {
        RectF areaRect = new RectF(floatFrame.left, floatFrame.top,
                floatFrame.right, floatFrame.bottom);
        if (matrix != null) {
            matrix.mapRect(areaRect);
        }

        return new Rect(Math.round(areaRect.left), Math.round(areaRect.top),
                Math.round(areaRect.right), Math.round(areaRect.bottom));
    }

    /**
     * 移动
     */
    private void moveFrame(float dx, float dy) {
        // Works on a copy, so floatFrame changes only once, after clamping. A frame larger than
        // the bounds ends aligned right and bottom, because the second offset runs last.
        Rect oldAreaFrameRect = new Rect(frameRect);
        getScreenRect();
        RectF tempFrame = new RectF(floatFrame);
        tempFrame.offset(dx, dy);

        tempFrame.offset(Math.max(0, screenRect.left - tempFrame.left),
                Math.max(0, screenRect.top - tempFrame.top));

        tempFrame.offset(Math.min(0, screenRect.right - tempFrame.right),
                Math.min(0, screenRect.bottom - tempFrame.bottom));

        floatFrame.set(tempFrame);

        frameRect = computeFrameRect();

        oldAreaFrameRect.union(frameRect);

        // Repaints only the union of the old and new rectangles, widened by 10 px on each side.
        oldAreaFrameRect.inset(-10, -10);

        invalidate(oldAreaFrameRect);

    }

    /**
     * 拖动图标 放大框
     */
    private void growFrame(float ghostX, float ghostY) {
        Log.i(LOG_TAG, "====growBy x&y:(" + ghostX + ", " + ghostY + ")");
        if (!growEnabled) {
            return;
        }
        RectF tempRect = new RectF(floatFrame);
        getScreenRect();
        float width = tempRect.width();
        float height = tempRect.height();

        // Caps outward growth so the width reaches at most the bounds' width. With bounds 400 wide
        // and a frame 380 wide, a step of 20 becomes 10; shrinking steps are not capped.
        if (ghostX > 0f && ((2f * ghostX) + width) > screenRect.width()) {
            ghostX = (screenRect.width() - width) / 2f;
        }
        if (ghostY > 0f && ((2f * ghostY) + height) > screenRect.height()) {
            ghostY = (screenRect.height() - height) / 2f;
        }
        tempRect.inset(-ghostX, -ghostY);
        width = tempRect.width();
        height = tempRect.height();

        final int minWid = 25;
        final int minHgt = 25;

        // A frame narrower or shorter than 25 is widened equally on both sides up to 25.
        if (width < minWid) {
            tempRect.inset(-(minWid - width) / 2, 0);
        }

        if (height < minHgt) {
            tempRect.inset(0, -(minHgt - height) / 2);
        }

        if (tempRect.left < screenRect.left) {
            tempRect.offset(screenRect.left - tempRect.left, 0);
        } else if (tempRect.right > screenRect.right) {
            tempRect.offset(-(tempRect.right - screenRect.right), 0);

        }
        if (tempRect.top < screenRect.top) {
            tempRect.offset(0, screenRect.top - tempRect.top);
        } else if (tempRect.bottom > screenRect.bottom) {
            tempRect.offset(0, -(tempRect.bottom - screenRect.bottom));
        }

        // Each rejection returns without touching floatFrame, so that drag step is dropped. A
        // resize is refused when the width is under 2 × handleSize, when the width minus
        // handleSize is under minScaleWidth, or when it exceeds maxWidth or maxHeight. With
        // handleSize 30 and minScaleWidth 100, widths under 130 are refused.
        if (tempRect.width() - handleSize < minScaleWidth || tempRect.width() < 2 * handleSize) {
            return;
        }
        if (tempRect.width() > maxWidth) {
            return;
        }
        if (tempRect.height() > maxHeight) {
            return;
        }
        // Trims the sides to keep a handleSize margin. The left and top margins are measured from
        // 0 rather than from screenLeft and screenTop, and this trim can change the size after the
        // checks above.
        tempRect.left = Math.max(handleSize + 0, tempRect.left);
        tempRect.top = Math.max(handleSize + 0, tempRect.top);
        tempRect.right = Math.min(screenRect.right - handleSize, tempRect.right);
        tempRect.bottom = Math.min(screenRect.bottom - handleSize, tempRect.bottom);

        floatFrame.set(tempRect);
        frameRect = computeFrameRect();

        invalidate();
    }


    private RectF screenRect;

    /**
     * The bounds start at (screenLeft, screenTop). They stay null while viewWidth or viewHeight is
     * zero, and the move, grow and ACTION_UP code read them directly.
     */
    private RectF getScreenRect() {
        if ((null == screenRect) && (0 != viewWidth) && (0 != viewHeight)) {
            screenRect = new RectF(screenLeft, screenTop, screenLeft+viewWidth, screenTop+viewHeight);
        }
        return screenRect;
    }

    private void setMode(LocateDragMode newMode) {
        if (newMode != mode) {
            mode = newMode;
            invalidate();
        }
    }

    private RectF floatFrame = new RectF();

    /**
     * Returns the live rectangle that moves and resizes change in place; both listeners receive
     * this same object.
     */
    public RectF getFloatFrame() {
        return floatFrame;
    }

    /**
     * The outline is drawn first and the buttons over its corners. drawButton restores the colour
     * chosen here from the current mode.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        paint.setColor(mode != LocateDragMode.GROW ? moveColor : growColor);
        canvas.drawRect(frameRect, paint);
        if (growEnabled) {
            drawButton(canvas, scaleIcon, frameRect.right, frameRect.bottom);
        }
        drawButton(canvas, exitIcon, frameRect.right, frameRect.top);
        drawButton(canvas, okIcon, frameRect.left, frameRect.top);
        super.onDraw(canvas);
    }

    /**
     * Every ACTION_DOWN first dismisses the pdfView popup and clears any pending click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dismissPopup();
                clickTarget = 0;
                int edge = hitButton(event.getX(), event.getY());

                // A button press only records its target and starts no drag. The click is reported
                // on ACTION_UP, wherever the finger lifts.
                if (edge == HIT_EXIT_BUTTON) {
                    activeHit = HIT_NONE;
                    clickTarget = HIT_EXIT_BUTTON;
                    insideTouch = false;
                } else if (edge == HIT_OK_BUTTON) {
                    activeHit = HIT_NONE;
                    clickTarget = HIT_OK_BUTTON;
                    insideTouch = false;
                } else {
                    if (edge != HIT_NONE) {
                        insideTouch = false;
                        activeHit = edge;
                        lastX = event.getX();
                        lastY = event.getY();
                        setMode(edge == HIT_MOVE ? LocateDragMode.MOVE
                                : LocateDragMode.GROW);
                    } else {
                        // The touch hit neither the frame nor a button. With transferEvent set,
                        // the view then returns false, and by Android's rules a false ACTION_DOWN
                        // stops the rest of that gesture from reaching this view.
                        insideTouch = true;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (activeHit != HIT_NONE) {
                    handleMotion(activeHit, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // moveFrame clamps the snap, so the frame stays inside the bounds.
                if (alwaysRight&&activeHit == HIT_MOVE) {
                    moveFrame(screenRect.right - floatFrame.right, 0);
                }
                activeHit = HIT_NONE;
                setMode(LocateDragMode.NONE);
                break;
            default:
                break;
        }

        // Called for every action, including button presses and misses, with the live floatFrame
        // rather than a copy.
        if (null != locatePositionListener) {
            locatePositionListener.setLocatePosition(floatFrame, event.getAction());
        }

        if ((event.getAction() == MotionEvent.ACTION_UP) && (null != clickListener)) {
            if (clickTarget == HIT_EXIT_BUTTON) {
                clickListener.onClickViewBtn(floatFrame, HIT_EXIT_BUTTON);
            } else if (clickTarget == HIT_OK_BUTTON) {
                clickListener.onClickViewBtn(floatFrame, HIT_OK_BUTTON);
            }
        }
        // 向上传递事件
        return !transferEvent || !insideTouch;
    }

    /**
     * Only GROW changes the outline colour; MOVE and NONE both draw moveColor.
     */
    enum LocateDragMode {
        NONE, MOVE, GROW
    }
}
