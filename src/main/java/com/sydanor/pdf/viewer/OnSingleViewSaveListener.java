package com.sydanor.pdf.viewer;

/**
 * The implementation of the interface can be done as a callback for the single view using the secondary docking mode.
 */
public interface OnSingleViewSaveListener {	
	/**
	 * Callback function when a single view is deframed.
	 * @return Returns true if saved successfully, otherwise false.
	 */
	boolean onSingleViewSave();
	
	/**
	 * Determines whether the data is saved.
	 * @return Returns true if saved, otherwise false.
	 */
	boolean canSave();
}
