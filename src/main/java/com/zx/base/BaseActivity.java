/*
 * Base activity that gives subclasses one shared progress dialog and a toast helper that can be
 * called from any thread.
 */
package com.zx.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class BaseActivity extends Activity implements Constants{

	/**
	 * Static, so one dialog is shared across all activities; each new show dismisses any dialog
	 * still visible.
	 */
	protected static ProgressDialog mProgressDialog;
	
	protected static void showProcessDialog(Context context, String title,
			String message) {

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(context, title, message, false);
	}

	protected static void closeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	
	protected void showToast(final String msg) {
		// Posting to the UI thread lets background threads call this; the application context
		// avoids tying the toast to this activity.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg,
						Toast.LENGTH_LONG).show();
			
			}
		});
	}
}
