/*
 * Shows the viewer's PDF document as a page-curl animation by hosting a curl view that fills this
 * container. The curl view asks the provider for page counts and page bitmaps, and the provider
 * renders each page over its full bounds and scales it to the requested size. A size observer
 * shows two pages side by side when the view is wider than tall, and one page otherwise. The
 * document is read from the viewer once, when the provider is built in the constructor.
 */
package com.almetix.iapppdf.turnpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;

/** 
 * 
 * 类  名: SPTurnPageView 
 * 描  述:  页面翻页
 */
public class SPTurnPageView extends ViewGroup {
	
	private SPCurlView curlView;
	
	private SPDocument document;
		
	private SPView pdfView;
	
	private int currentIndex = 0;
	
	private Context context;
	public SPTurnPageView(Context context,SPView pdfView) {
		super(context);
		this.pdfView = pdfView;
		this.context = context;
		curlView = new SPCurlView(context);
		curlView.setPageProvider(new CurlPageProvider());
		curlView.setSizeChangedObserver(new SizeChangedObserver());
		curlView.setCurrentIndex(currentIndex);
		curlView.setBackgroundColor(0xFF202830);
		curlView.setPressed(true);
		addView(curlView);
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			view.setVisibility(View.VISIBLE);
			// Each child is placed at 0,0 at this group's full width and height, because child
			// coordinates are relative to the parent; the l, t, r, b offsets are not needed.
			view.layout(0, 0, this.getWidth(), this.getHeight());
		}
		
	}
	
	private class SizeChangedObserver implements SPCurlView.SizeChangedObserver {
		public void onSizeChanged(int w, int h) {
			// 2 = two pages side by side (landscape), 1 = single page
			if (w > h) {
				curlView.setViewMode(2);
			} else {
				curlView.setViewMode(1);
			}
		}
	}

	/**
	 * Bitmap provider.
	 */
	private class CurlPageProvider implements SPCurlView.PageProvider {
		
		public CurlPageProvider() {
			// the pages of the document that the viewer shows
			document = pdfView.getDocument();
		}

		private Bitmap renderPage(int width, int height, int index) {
			SPPage page = document.getPages().getPage(index);
			Rect bounds = new Rect();
			bounds.right = (int) page.getWidth();
			bounds.bottom = (int) page.getHeight();
			Bitmap bitmap = document.renderPageToBitmap(index, 72.0F, bounds);
			// Separate x and y factors stretch the page to exactly the requested size without
			// keeping its aspect ratio. For example, a 600 by 800 page drawn into 300 by 300 gives
			// scaleX 0.5 and scaleY 0.375.
			float scaleX=(float) width / page.getWidth();
			float scaleY=(float) height / page.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			
			// The source rectangle is the page size, so the rendered bitmap must be at least that
			// large. The matrix then scales it to roughly width by height, with filtering on.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) page.getWidth(), (int) page.getHeight(), matrix, true);
			return bitmap;
		}

		public int getPageCount() {
			return (int) document.getPages().getCount();
		}

		public void updatePage(SPCurlPage page, int width, int height, int index) {	
			Bitmap front = renderPage(width, height, index);
			// texture on both sides (3), translucent white tint on the back side (2)
			page.setTexture(front, 3);
			page.setColor(Color.argb(127, 255, 255, 255), 2);
		}
	}

}
