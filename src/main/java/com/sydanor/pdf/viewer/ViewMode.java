package com.sydanor.pdf.viewer;

/**
 * Viewer view mode.
 */
enum ViewMode {
	/**
	 * Will only show one page.
	 */
	SINGLE,         
	/**
	 * All pages are presented as a vertical scroll list.
	 */
	CONTINUE,
	/**
	 * Reflow mode, suitable for e-books.
	 */
	REFLOW
	}
