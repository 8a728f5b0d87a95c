/*
 * Pinch zoom over an SPZoomModel. A second finger going down records the distance between the
 * fingers and the current zoom, moves scale that zoom by the ratio of distances, and lifting any
 * pointer or a cancel commits the result. The model receives many intermediate values through
 * setZoom, and only commit marks the final one.
 */
package com.sydanor.pdf.viewer.zoom;

import android.view.MotionEvent;

import com.sydanor.pdf.viewer.OnSingleViewSaveListener;

/**
 * Pinch zoom: while two pointers are down, the zoom follows the ratio of their distance to the
 * distance at the start of the pinch; lifting a pointer commits the zoom.
 * SPView creates this class by name with the (SPZoomModel) constructor.
 */
public class SPMultiTouchZoomImpl implements SPMultiTouchZoom {
	/**
	 * Pinches that start with the fingers closer than 10 pixels are ignored, which also keeps the
	 * divisor of the ratio well above zero.
	 */
	private static final float MIN_DISTANCE = 10.0F;
	private final SPZoomModel zoomModel;
	private boolean pinching = false;
	private boolean resetLastPointAfterZoom = false;
	private float startDistance;
	private float startZoom;
	private OnSingleViewSaveListener singleViewSaveListener;

	public SPMultiTouchZoomImpl(SPZoomModel zoomModel) {
		this.zoomModel = zoomModel;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a pinch; a third finger does not restart one already
			// running.
			if (event.getPointerCount() == 2) {
				float d = distance(event);
				if (d > MIN_DISTANCE) {
					startDistance = d;
					startZoom = zoomModel.getZoom();
					pinching = true;
				}
			}
			return pinching;
		case MotionEvent.ACTION_MOVE:
			if (pinching && event.getPointerCount() >= 2) {
				float d = distance(event);
				if (d > MIN_DISTANCE) {
					// Example: fingers that start 200 pixels apart at zoom 1.5 and are now 300
					// apart give 1.5 * 300 / 200 = 2.25. The zoom is always computed from the
					// start values, so rounding does not build up.
					zoomModel.setZoom(startZoom * d / startDistance);
				}
				// Moves with the fingers too close are skipped but still reported as consumed, so
				// the view does not scroll during a pinch.
				return true;
			}
			return false;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pinching) {
				pinching = false;
				// Tells the view its last pointer position is out of date, so its next move does
				// not scroll by the distance the fingers travelled during the pinch.
				resetLastPointAfterZoom = true;
				zoomModel.commit();
				return true;
			}
			return false;
		default:
			return pinching;
		}
	}

	private static float distance(MotionEvent event) {
		// Uses pointer indices 0 and 1, so extra fingers do not change the distance.
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean isResetLastPointAfterZoom() {
		return resetLastPointAfterZoom;
	}

	@Override
	public void setResetLastPointAfterZoom(boolean reset) {
		this.resetLastPointAfterZoom = reset;
	}

	@Override
	public void setMaxZoom(float maxZoom) {
		zoomModel.setMaxZoom(maxZoom);
	}

	/**
	 * Kept with the zoom; SPView itself asks the listener (in single mode, two fingers save)
	 * before it hands an event to the pinch zoom.
	 */
	@Override
	public void setSingleViewSaveListener(OnSingleViewSaveListener listener) {
		this.singleViewSaveListener = listener;
	}
}
