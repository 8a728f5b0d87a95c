package com.almetix.iapppdf.listener;

import android.view.MotionEvent;

import com.almetix.iapppdf.Annotation;

/**
 * Gesture callbacks from the document view, each carrying the page number the gesture happened on.
 */
public interface OnViewGestureListener {
	/**
	 * 长按没有「文本框」「附件」「联系人」的view时触发
	 * @param e
	 * @param pageNumber
	 * @param annotation
	 * @return
	 */
	boolean onSingleTapUp(MotionEvent e, int pageNumber, Annotation annotation);
	/**
	 * 	拖动时触发
	 * @param e1
	 * @param e2
	 * @param velocityX
	 * @param velocityY
	 * @param pageNumber
	 * @return
	 */
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY, int pageNumber);
	
}
