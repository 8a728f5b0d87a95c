/*
 * A PennableLayout subclass whose key handling passes every key press unchanged to the superclass.
 */
package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.view.KeyEvent;

import com.ebensz.eink.api.PennableLayout;

public class EREBPennableLayout extends PennableLayout {

	public EREBPennableLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
