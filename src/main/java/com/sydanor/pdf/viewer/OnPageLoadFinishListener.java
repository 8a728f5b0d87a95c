/*
 * A callback with no arguments; work that needs the created pages can start here.
 */
package com.sydanor.pdf.viewer;

/**
 * Told once SPView has created the pages of the document it shows.
 */
public interface OnPageLoadFinishListener {
	void onPageLoadFinish();
}
