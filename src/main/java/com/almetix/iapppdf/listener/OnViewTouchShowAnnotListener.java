package com.almetix.iapppdf.listener;

import com.almetix.iapppdf.Annotation;

/**
 * Long-press callbacks that hand over the annotation found under the touch.
 */
public interface OnViewTouchShowAnnotListener {
	
	/**
	 * 长按到文本框，触发点击事件
	 * @param annotation
	 */
	void onTouchTextAnnot(Annotation annotation);
	
	/**
	 * 长按到联系人，触发点击事件
	 * @param annotation
	 */
	void onTouchSoundAnnot(Annotation annotation);
	
	/**
	 * 长按到附件，触发点击事件
	 * @param annotation
	 */
	void onTouchFreeTextAnnot(Annotation annotation);
}
