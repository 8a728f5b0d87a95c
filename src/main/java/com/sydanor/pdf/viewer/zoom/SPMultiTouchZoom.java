/*
 * Contract for a view's pinch-zoom helper. The view passes each touch event here and treats a true
 * result as consumed. After a pinch the view reads the reset flag and can clear it through its
 * setter once it has handled it.
 */
package com.sydanor.pdf.viewer.zoom;

import android.view.MotionEvent;

import com.sydanor.pdf.viewer.OnSingleViewSaveListener;

/**
 * Two-finger (pinch) zoom of a view.
 */
public interface SPMultiTouchZoom {
	/**
	 * @return true when the event belongs to a pinch and was used.
	 */
	boolean onTouchEvent(MotionEvent event);

	/**
	 * @return true after a pinch ended, so the view takes the next pointer position as its new
	 *         start point instead of scrolling from the old one.
	 */
	boolean isResetLastPointAfterZoom();

	void setResetLastPointAfterZoom(boolean reset);

	void setMaxZoom(float maxZoom);

	void setSingleViewSaveListener(OnSingleViewSaveListener listener);
}
