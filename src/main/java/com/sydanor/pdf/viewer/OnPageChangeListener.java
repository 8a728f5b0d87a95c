package com.sydanor.pdf.viewer;

/**
 * Told when the page shown by SPView changes.
 */
public interface OnPageChangeListener {
	/**
	 * @param page The 0-based index of the current page, as a string.
	 */
	void onPageChange(String page);
}
