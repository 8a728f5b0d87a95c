/*
 * Draws the current page, or two pages side by side, from images the PageProvider fills in, and
 * turns pages on a swipe or tap. Setters only record the new state and call reload, which clears
 * the cache key and requests a redraw. onDraw then asks the provider for fresh pages whenever the
 * index, mode or page size differs from what was last loaded, and scales each image to fit its
 * area.
 */
package com.almetix.iapppdf.turnpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * 翻页视图: 向 PageProvider 取当前页 (单页模式一页, 双页模式左右两页) 画出来;
 * 向左滑动或点右半边翻到下一页, 向右滑动或点左半边翻到上一页
 */
public class SPCurlView extends View {
	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	/** 页面来源 */
	public interface PageProvider {
		int getPageCount();

		/** 把第 index 页按 width x height 的大小填进 page */
		void updatePage(SPCurlPage page, int width, int height, int index);
	}

	/** 视图大小变化时通知 (可在这里切换单页/双页) */
	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private int currentIndex;
	private int viewMode = SHOW_ONE_PAGE;
	private SPCurlPage leftPage = new SPCurlPage();
	private SPCurlPage rightPage = new SPCurlPage();
	/**
	 * Cache key for the pages last filled by the provider; -1 forces a reload on the next draw.
	 */
	private int loadedIndex = -1;
	private int loadedMode;
	private int loadedWidth;
	private int loadedHeight;
	private float downX;
	private Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint tintPaint = new Paint();

	public SPCurlView(Context context) {
		super(context);
		tintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		reload();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		this.sizeChangedObserver = observer;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		int count = pageProvider == null ? 0 : pageProvider.getPageCount();
		// Clamps into the page range, e.g. with 10 pages, 12 becomes 9 and -2 becomes 0; with no
		// provider or no pages, only negative values are raised to 0.
		currentIndex = Math.max(0, count > 0 ? Math.min(index, count - 1) : index);
		reload();
	}

	/** SHOW_ONE_PAGE 或 SHOW_TWO_PAGES */
	public void setViewMode(int viewMode) {
		// Any value other than SHOW_TWO_PAGES means one page; the value also serves as the page
		// step and as the divisor of the view width.
		this.viewMode = viewMode == SHOW_TWO_PAGES ? SHOW_TWO_PAGES : SHOW_ONE_PAGE;
		reload();
	}

	public int getViewMode() {
		return viewMode;
	}

	/** 翻到下一页 (双页模式翻两页), 已是最后一页时返回 false */
	public boolean nextPage() {
		// Steps by viewMode: with 5 pages in two-page mode, index 2 moves to 4 (with an empty
		// right side), while index 4 stays put.
		if (pageProvider == null || currentIndex + viewMode >= pageProvider.getPageCount()) {
			return false;
		}
		setCurrentIndex(currentIndex + viewMode);
		return true;
	}

	/** 翻到上一页, 已是第一页时返回 false */
	public boolean previousPage() {
		if (currentIndex == 0) {
			return false;
		}
		// In two-page mode an odd index such as 1 would go to -1, which setCurrentIndex clamps to
		// 0.
		setCurrentIndex(currentIndex - viewMode);
		return true;
	}

	private void reload() {
		loadedIndex = -1;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedObserver != null) {
			sizeChangedObserver.onSizeChanged(w, h);
		}
		reload();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			// Returning true on the down event is needed to receive the matching up event.
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			// A move longer than a tenth of the width (108 px on a 1080 px view) is a swipe, where
			// left means forward; a shorter move counts as a tap on the right or left half.
			boolean forward = Math.abs(dx) > getWidth() / 10f ? dx < 0 : event.getX() > getWidth() / 2f;
			if (forward) {
				nextPage();
			} else {
				previousPage();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageProvider == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int count = pageProvider.getPageCount();
		int pageWidth = getWidth() / viewMode;
		int pageHeight = getHeight();
		if (loadedIndex != currentIndex || loadedMode != viewMode || loadedWidth != pageWidth || loadedHeight != pageHeight) {
			// New page objects, so textures from the previous spread do not remain when the new
			// index has no page.
			leftPage = new SPCurlPage();
			rightPage = new SPCurlPage();
			if (currentIndex < count) {
				pageProvider.updatePage(leftPage, pageWidth, pageHeight, currentIndex);
			}
			if (viewMode == SHOW_TWO_PAGES && currentIndex + 1 < count) {
				pageProvider.updatePage(rightPage, pageWidth, pageHeight, currentIndex + 1);
			}
			loadedIndex = currentIndex;
			loadedMode = viewMode;
			loadedWidth = pageWidth;
			loadedHeight = pageHeight;
		}
		drawPage(canvas, leftPage, new Rect(0, 0, pageWidth, pageHeight));
		if (viewMode == SHOW_TWO_PAGES) {
			drawPage(canvas, rightPage, new Rect(pageWidth, 0, 2 * pageWidth, pageHeight));
		}
	}

	private void drawPage(Canvas canvas, SPCurlPage page, Rect area) {
		Bitmap texture = page.getTexture(SPCurlPage.SIDE_FRONT);
		if (texture == null) {
			return;
		}
		// 保持页面比例, 居中
		float scale = Math.min((float) area.width() / texture.getWidth(), (float) area.height() / texture.getHeight());
		int w = Math.round(texture.getWidth() * scale);
		int h = Math.round(texture.getHeight() * scale);
		Rect dst = new Rect(area.centerX() - w / 2, area.centerY() - h / 2, area.centerX() - w / 2 + w, area.centerY() - h / 2 + h);
		canvas.drawBitmap(texture, null, dst, pagePaint);
		int color = page.getColor(SPCurlPage.SIDE_FRONT);
		if (color != Color.WHITE) {
			tintPaint.setColor(color);
			// MULTIPLY darkens the page image by the colour, so white would change nothing and is
			// skipped.
			canvas.drawRect(dst, tintPaint);
		}
	}
}
