/*
 * A Dialog without a title bar, with wrappers that pass the content view and outside-touch
 * cancelling on to Dialog.
 */
package com.zx.base.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context);
		// Runs in the constructor because a window feature must be requested before any content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void contentView(View view) {
		setContentView(view);
	}

	public void canceledOnTouchOutside(boolean cancel) {
		setCanceledOnTouchOutside(cancel);
	}
}
