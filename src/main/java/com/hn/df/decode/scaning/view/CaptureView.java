/*
 * Custom view that animates a scan inside a frame rectangle derived from its measured size.
 * onMeasure places the frame at fixed pixel insets, bounds frameDrawable 10 pixels outside it, and
 * scales the scan line's height to the frame width. onDraw first discards expired ripples and
 * draws the rest as shrinking shaded circles. It then draws the scan line sweeping down during the
 * first half of each period and calls invalidate, so the view redraws on every frame.
 */
package com.hn.df.decode.scaning.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.hn.df.decode.R;

import java.util.LinkedList;

public class CaptureView extends View {

    private static final int UNSET_COLOR = 0x80000000;
    private static final int SHADE_COLOR = 0xC1000000;
    private static final int RIPPLE_LIFE_MS = 200;
    private static final int SCAN_PERIOD_MS = 2000;

    private Paint paint;
    private Rect frame;
    private LinkedList<Ripple> ripples;
    private Drawable scanDrawable;
    private Drawable frameDrawable;
    /**
     * -1 means the sweep has not started; the first onDraw stores the current time here, and the
     * phase is measured from that moment.
     */
    private long scanStartTime = -1;
    /**
     * Stays 0 until onMeasure computes it from the scan drawable's aspect ratio.
     */
    private int scanHeight = 0;

    public CaptureView(Context context) {
        super(context);
        init(context);
    }

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Returns the live Rect rather than a copy, so a caller that changes it moves the frame used
     * for drawing.
     */
    public Rect getFrameRect() {
        return frame;
    }

    public void init(Context context) {
        frame = new Rect();
        paint = new Paint();
        paint.setAntiAlias(true);
        ripples = new LinkedList<>();

        frameDrawable = getResources().getDrawable(R.mipmap.qrcode_scan_frame);
        scanDrawable = getResources().getDrawable(R.mipmap.qrcode_scan_scaner);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(SHADE_COLOR);
        paint.setStyle(Paint.Style.FILL);
        // Draw ripples
        long now = System.currentTimeMillis();
        // Removal stops at the first ripple younger than RIPPLE_LIFE_MS, so the list must be kept
        // oldest-first for every expired ripple to be removed.
        while (ripples.size() > 0 && now - ripples.peek().startTime >= RIPPLE_LIFE_MS) {
            ripples.poll();
        }
        for (int i = 0; i < ripples.size(); i++) {
            Ripple ripple = ripples.get(i);
            long rippleAge = now - ripple.startTime;
            // The radius shrinks linearly from 5 to 0 over the ripple's life. At age 100 it is
            // (100*5)/200 = 2. At age 170 it is 150/200 = 0, so the check below skips the circle.
            int radius = (int) ((RIPPLE_LIFE_MS - rippleAge) * 5 / RIPPLE_LIFE_MS);
            if (radius > 0) {
                // Ripple centers are stored relative to the frame's top-left corner.
                canvas.drawCircle(frame.left + ripple.centerX, frame.top + ripple.centerY, radius, paint);
            }
        }
        // Draw animated scan line
        long scanNow = System.currentTimeMillis();
        if (scanStartTime < 0) {
            scanStartTime = scanNow;
        }
        // The modulo keeps the phase in 0..1999 ms, so the sweep repeats every SCAN_PERIOD_MS.
        int normalizedScanTime = (int) ((scanNow - scanStartTime) % SCAN_PERIOD_MS);
        // The line is drawn only during the first 1000 ms of each period; nothing is drawn during
        // the second half.
        if (normalizedScanTime >= 0 && normalizedScanTime <= SCAN_PERIOD_MS / 2) {
            // The offset reaches the full frame height at 1000 ms. For example, with a height of
            // 800 at 250 ms it is 2*800*250/2000 = 200.
            int offset = 2 * frame.height() * normalizedScanTime / SCAN_PERIOD_MS;
            canvas.save();
            // Clipping to the frame hides the part of the line that passes below the frame's
            // bottom near the end of the sweep.
            canvas.clipRect(frame);
            scanDrawable.setBounds(frame.left, frame.top + offset, frame.right, frame.top + scanHeight + offset);
            scanDrawable.draw(canvas);
            canvas.restore();
        }
        // Requesting another draw from inside onDraw keeps the animation running continuously
        // while the view is shown.
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // The insets are raw pixels (40 on each side, 150 at the top, 160 at the bottom) and are
        // not scaled for screen density.
        frame.left = 40;
        frame.right = width - frame.left;
        frame.top = 150;
        frame.bottom = height - 160;

        frameDrawable.setBounds(frame.left - 10 , frame.top - 10, frame.right + 10, frame.bottom + 10);

        // Keeps the drawable's aspect ratio at the frame width. For example, an intrinsic size of
        // 600x20 with a frame width of 1000 gives 20*1000/600 = 33.
        scanHeight = scanDrawable.getIntrinsicHeight() * frame.width() / scanDrawable.getIntrinsicWidth();
    }

    public class Ripple {
        public float centerX;
        public float centerY;
        public long startTime;

        private Ripple() {}
    }
}
