/*
 * Pairs an annotation with whether it was updated or deleted; getTypeCode reports that kind as the
 * enum ordinal, 0 for UPDATE and 1 for DELETE.
 */
package com.sydanor.pdf.viewer;

import com.sydanor.pdf.core.SPAnnotation;

/**
 * Comments change.
 */
public class AnnotationChange {

	/** Comment operations. */
	enum ChangeType
	{
		/** Add/Modify*/
		UPDATE,
		/** Delete*/
		DELETE
	};
	
	private ChangeType type;
	private SPAnnotation annotation;
	
	public AnnotationChange (SPAnnotation annot, ChangeType chgType) {
		this.type = chgType;
		this.annotation = annot;
	}
	
	public SPAnnotation getAnnotation(){
		return this.annotation;
	}
	
	public void setAnnotation(SPAnnotation annotation) {
		this.annotation = annotation;
	}
	
	public void setType(ChangeType type) {
		this.type = type;
	}
	
	/**
	 * Reordering the ChangeType constants changes these codes.
	 */
	public int getTypeCode() {
		return this.type.ordinal();
	}
}
