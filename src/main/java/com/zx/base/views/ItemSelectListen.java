/*
 * Callback that reports the index of the item the user picked.
 */
package com.zx.base.views;

public interface ItemSelectListen {
	void itemSelect(int position);
}
