/*
 * Callback that receives an integer state code together with a page index.
 */
package com.almetix.iapppdf.filetransfer;

public interface SPSearchStateListener {

	void updateState(int state, int pageIndex);
}
