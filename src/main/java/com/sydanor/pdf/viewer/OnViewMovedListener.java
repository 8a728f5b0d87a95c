/*
 * Callbacks for SPView movement: scroll changes in pixels, and zoom changes with the new and old
 * zoom.
 */
package com.sydanor.pdf.viewer;

/**
 * Told when SPView scrolls or zooms.
 */
public interface OnViewMovedListener {
	/**
	 * @param dx Horizontal scroll change in pixels.
	 * @param dy Vertical scroll change in pixels.
	 */
	void onViewMoved(int dx, int dy);

	void onViewZoomChanged(float newZoom, float oldZoom);
}
