package com.sydanor.pdf.viewer;

/**
 * Document adapter.
 * Based on the type of the adapter, how the document is presented to the user can be controlled.
 */
public interface SPAdapter {
	/**
	 * Gets the display mode specified by the adapter.
	 * @return	Adapter view mode.
	 */
	public ViewMode getAdapterType();
}
