package com.sydanor.pdf.viewer.zoom;

/**
 * Listens to an SPZoomModel.
 */
public interface SPZoomListener {
	/**
	 * The zoom changed (during a pinch this is called for every step).
	 */
	void zoomChanged(float newZoom, float oldZoom);

	/**
	 * The zoom is final (end of a pinch): pages may be rendered at the new zoom.
	 */
	void commitZoom();
}
