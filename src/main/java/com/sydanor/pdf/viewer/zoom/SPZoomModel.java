/*
 * Keeps one zoom factor between a fixed floor of 1 and a ceiling that can be changed, and passes
 * changes and gesture ends to registered listeners. setZoom is the only place the value changes.
 * setMaxZoom calls it when a lower ceiling pushes the zoom down.
 */
package com.sydanor.pdf.viewer.zoom;

import java.util.ArrayList;
import java.util.List;

/**
 * The zoom of a view, starting at 1. Changes are sent to the listeners as (new, old).
 */
public class SPZoomModel {
	private static final float MIN_ZOOM = 1.0F;
	private static final float DEFAULT_MAX_ZOOM = 10.0F;
	private float zoom = 1.0F;
	private float maxZoom = DEFAULT_MAX_ZOOM;
	private final List<SPZoomListener> listeners = new ArrayList<SPZoomListener>();

	public void addEventListener(SPZoomListener listener) {
		// A listener added twice is kept only once, so it gets one callback per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeEventListener(SPZoomListener listener) {
		listeners.remove(listener);
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * Sets the zoom, kept within 1 and the maximum zoom; listeners are told only of a real
	 * change.
	 */
	public void setZoom(float newZoom) {
		// Example with maxZoom 10: 0.5 becomes 1 and 12 becomes 10.
		newZoom = Math.max(MIN_ZOOM, Math.min(newZoom, maxZoom));
		if (newZoom != zoom) {
			float oldZoom = zoom;
			zoom = newZoom;
			// Looping over a copy lets a listener add or remove listeners inside its callback
			// without a ConcurrentModificationException.
			for (SPZoomListener listener : new ArrayList<SPZoomListener>(listeners)) {
				listener.zoomChanged(newZoom, oldZoom);
			}
		}
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(float maxZoom) {
		// The ceiling never drops below 1. A zoom above the new ceiling is lowered through
		// setZoom, so listeners hear of it.
		this.maxZoom = Math.max(MIN_ZOOM, maxZoom);
		if (zoom > this.maxZoom) {
			setZoom(this.maxZoom);
		}
	}

	/**
	 * Ends a zoom gesture: listeners render at the final zoom.
	 */
	public void commit() {
		// Sends no value and runs even when the zoom did not change. It copies the list for the
		// same reason as setZoom.
		for (SPZoomListener listener : new ArrayList<SPZoomListener>(listeners)) {
			listener.commitZoom();
		}
	}
}
