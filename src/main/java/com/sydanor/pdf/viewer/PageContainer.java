package com.sydanor.pdf.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Page map container.
 */
public class PageContainer extends ViewGroup {

	/**
	 * The PageContainer class can be used as a class defined by XML code.
	 */
	public PageContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The PageContainer class can be used as a class defined by XML code.
	 */
	public PageContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageContainer(Context context) {
		super(context);
	}

	/**
	 * Empty layout means children get no position or size from this container.
	 */
	@Override
	protected void onLayout(boolean fp, int left, int top, int right, int bottom) {
		
	}
}
