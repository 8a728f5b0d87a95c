/*
 * Renders a page as a binary tree of bitmap tiles. Each node covers a sub-rectangle of the page in
 * unit coordinates, and children split it into top and bottom halves as zoom grows. refresh walks
 * the tree: it splits or collapses a node, recurses into the children, starts a background render
 * for visible nodes that need no further split, and drops a node's own bitmap once both children
 * have bitmaps. Bitmaps are read through a soft reference, so the garbage collector may clear them
 * and force a re-render. Screen rects are cached per node and must be cleared with reset whenever
 * the page rect moves.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.RejectedExecutionException;

public class PageViewNode {
	/**
	 * Pixel budget per tile; shouldSplit splits a node while its estimate divided by level squared
	 * exceeds this.
	 */
	private final static int MAX_TILE_PIXELS = 65535;
	private final static String NODE_TAG = "SPPageViewNode";

	/**
	 * Levels double at each split (1, 2, 4, 8), so a node at level L is one of L tiles and level
	 * squared shrinks the estimate to match.
	 */
	private final int level; // level in binary tree. For instance, level at root node is 1.
	/**
	 * Fraction of the page this node covers, in [0,1] on both axes, already mapped into the
	 * parent's area.
	 */
	private final RectF normRect;

	private RectF deviceRectF;
	private Rect deviceRect;

	private TileCache options = new TileCache();
	private Matrix matrix = new Matrix();

	private AsyncTask<Rect, Void, Void> renderTask;
	private SPView view;
	private final PageView pageView;
	private boolean rendering;
	/**
	 * Set by invalidate so that refresh re-renders instead of reusing the current bitmap.
	 */
	private boolean stale;
	private Bitmap bitmap;
	private SoftReference<Bitmap> bitmapRef;
	private final Paint paint = new Paint();
	private PageViewNode[] children;

	public PageViewNode(SPView view, RectF normRect, PageView pageView, int level,
			PageViewNode parent, TileCache options) {
		this.view = view;
		this.normRect = calcRect(normRect, parent);
		this.pageView = pageView;
		this.level = level;
		this.options = options;
	}

	/**
	 * Maps a child's unit rect into the parent's area by scaling then translating. Example: with a
	 * parent at (0,0.5,1,1), the child (0,0,1,0.5) becomes (0,0.5,1,0.75).
	 */
	private RectF calcRect(RectF normRect, PageViewNode parent) {
		if (parent == null) {
			return normRect;
		}
		Matrix m = new Matrix();
		m.postScale(parent.normRect.width(), parent.normRect.height());
		m.postTranslate(parent.normRect.left, parent.normRect.top);
		RectF newRect = new RectF();
		m.mapRect(newRect, normRect);
		return newRect;
	}

	private void setBitmap(Bitmap bitmap) {
		// A bitmap that reports -1 for both width and height is ignored and the current one is
		// kept.
		if (bitmap != null && bitmap.getWidth() == -1 && bitmap.getHeight() == -1) {
			return;
		}

		// Passing the bitmap already held is a no-op, which reuseBitmap relies on. A different one
		// first recycles the old bitmap, then triggers a redraw of the view.
		if (this.bitmap != bitmap) {
			if (this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
				Log.d("recyle", "mBitmap recycle()");
				System.gc();
			}
			bitmapRef = new SoftReference<Bitmap>(bitmap);
			view.postInvalidate();
			this.bitmap = bitmap;
		}
	}

	private void setRendering(boolean rendering) {
		if (this.rendering != rendering) {
			this.rendering = rendering;
		}
	}

	private void invalidate() {
		stale = true;
		if (children != null) {
			for (PageViewNode child : children) {
				child.invalidate();
			}
		}
		cancelRender();
	}

	private void reuseBitmap() {
		Bitmap bitmap = getBitmap();
		setBitmap(bitmap);
	}

	/**
	 * Whenever there is a new requirement for bitmap tiling, we split the node into 2 child nodes if
	 * needed when zoom level increases, or collapse on all children because one tile is sufficient for parent's area
	 * when zoom level becomes smaller
	 */
	private void splitIfNeeded() {
		// Adds one level per call; the new children split further when refresh recurses into them.
		if (shouldSplit() && children == null && isVisible()) {
			int nodeLevel = level * 2;

			PageViewNode child0 = new PageViewNode(view, new RectF(0, 0, 1, 0.5f), pageView,
					nodeLevel, this, options);
			PageViewNode child1 = new PageViewNode(view, new RectF(0, 0.5f, 1, 1), pageView,
					nodeLevel, this, options);
			children = new PageViewNode[] { child0, child1 };
		}

		// Due to precedence, this collapses when the node is off screen, or when no split is
		// needed and the node has its own bitmap.
		if (!shouldSplit() && getBitmap() != null || !isVisible()) {
			collapse();
		}
	}

	private boolean shouldSplit() {
		float newScale = view.getZoom();
		// Estimate is zoom × view width × page height in view pixels. Example: zoom 1, width 1080
		// and height 1500 give 1,620,000. Levels 1, 2 and 4 exceed the limit (1,620,000, 405,000
		// and 101,250), while level 8 gives 25,312.5 and stops splitting.
		float scale = newScale * view.getWidth() * pageView.toViewY(newScale);
		return (scale / (this.level * this.level)) > MAX_TILE_PIXELS;
	}

	private boolean isVisible() {
		return RectF.intersects(view.getViewRect(), getScreenRectF());
	}

	private RectF getScreenRectF() {
		if (deviceRectF == null) {
			deviceRectF = new RectF(getScreenRect());
		}
		return deviceRectF;
	}

	private Rect getScreenRect() {
		// Maps normRect into the page's view rect and truncates to whole pixels. The result is
		// cached until reset.
		if (deviceRect == null) {
			matrix.reset();
			matrix.postScale(pageView.pageRect.width(), pageView.pageRect.height());
			matrix.postTranslate(pageView.pageRect.left, pageView.pageRect.top);
			RectF r = new RectF();
			matrix.mapRect(r, normRect);
			this.deviceRect = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
		}
		return deviceRect;
	}

	private void collapse() {
		if (children == null) {
			return;
		}

		for (PageViewNode child : children) {
			child.recycle2();
		}

		// Children are dropped only when no bitmap remains anywhere below; otherwise the tree is
		// kept.
		if (!hasChildBitmap()) {
			children = null;
		}
	}

	private boolean hasBitmapInTree() {
		return getBitmap() != null || hasChildBitmap();
	}

	private boolean hasChildBitmap() {
		if (children == null) {
			return false;
		}

		for (PageViewNode child : children) {
			if (child.hasBitmapInTree()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Cancels rendering and releases the bitmaps of this node and all of its children.
	 */
	private void recycle2() {
		cancelRender();
		setBitmap(null);

		if (children != null) {
			for (PageViewNode aChildren : children) {
				aChildren.recycle2();
			}
		}
	}

	private boolean isRendering() {
		return rendering;
	}

	private void startRender() {
		// The rendering flag allows one render task per node at a time.
		if (isRendering()) {
			return;
		}
		setRendering(true);
		try {
			renderTask = new AsyncTask<Rect, Void, Void>() {
				Bitmap renderedBitmap = null;

				@Override
				protected Void doInBackground(Rect... params) {
					Rect tileRect = new Rect(params[0]);
					if (view.mDocType == SPView.DocType.PDF) {
						// PDF rendering takes the page scale times the zoom times 72; OFD
						// rendering uses the page scale times the zoom alone.
						float scale = pageView.getScale() * view.getZoom() 
								* 72.0f;
						renderedBitmap = view.getDocument().renderPageToBitmap(pageView.pageIndex, scale, tileRect);
					} else if (view.mDocType == SPView.DocType.OFD) {
						float scale = pageView.getScale() * view.getZoom();
						renderedBitmap = view.getOFDDocument().drawPageByRect(pageView.pageIndex, tileRect, scale);
					}

					// A cancelled task never runs onPostExecute, so its bitmap would be lost; it
					// is recycled here instead.
					if (isCancelled()) {
						if (renderedBitmap != null) {
							renderedBitmap.recycle();
							renderedBitmap = null;
							System.gc();
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// Runs on the main thread. A split check follows, because the zoom may have
					// changed while rendering.
					setBitmap(renderedBitmap);
					stale = false;		
					setRendering(false);
					splitIfNeeded();
				}
			};

			Rect rect = new Rect();
			if (view.mDocType == SPView.DocType.PDF) {
				// PDF tiles are sized from the page rect; OFD tiles use the page size as the
				// scale.
				rect.left = (int) (normRect.left * pageView.pageRect.width());
				rect.top = (int) (normRect.top * pageView.pageRect.height());
				rect.right = (int) (normRect.right * pageView.pageRect.width());
				rect.bottom = (int) (normRect.bottom * pageView.pageRect.height());
			} else if (view.mDocType == SPView.DocType.OFD) {
				float scaleX = pageView.getPageWidth();
				float scaleY = pageView.getPageHeight();
				rect.left = (int) (normRect.left * scaleX);
				rect.top = (int) (normRect.top * scaleY);
				rect.right = (int) (normRect.right * scaleX);
				rect.bottom = (int) (normRect.bottom * scaleY);
			}

			renderTask.execute(rect);
		} catch (RejectedExecutionException e) {
			Log.e(NODE_TAG, e.getMessage());
		} catch (RuntimeException e) {
			Log.e(NODE_TAG, e.getMessage());
		}

	}

	/**
	 * A visible node needs its own bitmap until both children hold one.
	 */
	private boolean needsRender() {
		return isVisible() && !childrenReady();
	}

	private void cancelRender() {
		if (!isRendering()) {
			return;
		}

		setRendering(false);

		if (renderTask != null && renderTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(false) lets a running render finish, but its result then goes to the
			// cancelled path instead of onPostExecute.
			renderTask.cancel(false);
		}
	}

	private boolean childrenReady() {
		// Leaf nodes are never ready, so a leaf keeps its own bitmap.
		if (children == null) {
			return false;
		}

		boolean ready = true;
		for (PageViewNode child : children) {
			if (child.getBitmap() == null) {
				ready = false;
				break;
			}
		}
		return ready;
	}

	void reset() {
		deviceRect = null;
		deviceRectF = null;
		if (children != null) {
			for (PageViewNode child : children) {
				child.reset();
			}
		}
	}

	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		// The parent's bitmap is drawn first and the children are drawn over it, so a
		// lower-resolution tile shows until the finer ones arrive.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					getScreenRect(), paint);
		}

		if (null == children) {
			return;
		}
		for (PageViewNode child : children) {
			child.draw(canvas);
		}
	}

	/**
	 * Creates missing parent directories and the file, then writes the bitmap at quality 75.
	 * Returns false if the file cannot be created or writing throws.
	 */
	public boolean saveBitmap(String path, Bitmap saveBitmap, Bitmap.CompressFormat format,
			boolean avoidPlacingInGallery) {
		File tempFile = new File(path);
		File parentFile = new File(tempFile.getParent());
		if (!parentFile.exists())
			parentFile.mkdirs();
		if (!tempFile.exists())
			try {
				tempFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}

		Bitmap localBitmap = null;
		// JPEG has no alpha, so the image is copied over a white fill to turn transparent areas
		// white.
		if (format == Bitmap.CompressFormat.JPEG) {
			localBitmap = saveBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas localCanvas = new Canvas(localBitmap);
			localCanvas.drawColor(Color.WHITE);
			localCanvas.drawBitmap(saveBitmap, 0, 0, null);
		}

		try {
			FileOutputStream output = new FileOutputStream(tempFile);
			if (localBitmap != null) {
				localBitmap.compress(format, 75, output);
			} else {
				saveBitmap.compress(format, 75, output);
			}
			output.close();
			if (localBitmap != null) {
				localBitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		localBitmap = null;
		return true;
	}

	public void refresh() {
		// always check to split the tree first
		splitIfNeeded();

		if (children != null) {
			for (PageViewNode child : children) {
				child.refresh();
			}
		}

		// Nodes that are off screen, or that will be covered by children, start no render of their
		// own.
		if (!isVisible() || shouldSplit()) {
			// Do nothing
		} else {
			if (getBitmap() != null && !stale) {
				reuseBitmap();
			} else {
				startRender();
			}
		}

		// Once both children have bitmaps, or the node leaves the screen, its render is cancelled
		// and its bitmap released.
		if (!needsRender()) {
			cancelRender();
			setBitmap(null);
		}
	}

	public Bitmap getBitmap() {
		return bitmapRef != null ? bitmapRef.get() : null;
	}

	public void update() {
		// Invalidating before refresh marks every node stale, so each one renders again instead of
		// reusing its bitmap.
		splitIfNeeded();
		invalidate();
		refresh();
	}

}
