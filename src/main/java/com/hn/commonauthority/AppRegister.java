/*
 * Checks a license code on a background thread and shows an alert dialog chosen by the numeric
 * code it gets back. The two-argument constructor obtains a LicenseRegisterTask instance as the
 * delegate and starts this task at once, so it must be built on the main thread. doInBackground
 * forwards to the delegate, and onPostExecute turns the first entry of the result into a dialog.
 * The dialog's positive button calls the ProgressDialogListener, which callers set after
 * construction; isAllowCreat is a separate, synchronous check.
 */
package com.hn.commonauthority;

import app.crypto.AppConstants;
import app.crypto.LicenseRegisterTask;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.util.List;

public class AppRegister extends AsyncTask<Void, Integer, SparseArray<String>>
		implements AppConstants {
	public static final String TAG = "AppRegister";
	public Context context;
	public AlertDialog alertDialog;
	public static String crFilePath;
	public static String licFilePath;
	public String message = null;
	public long validTime;

	public static boolean DEBUG = false;
	// Set by the PDF SDK before it registers: true when the document is not a PDF (OFD).
	public static boolean requestCheckOfdType = false;
	public ProgressDialogListener progressDialogListener;

	public AppRegister() {
	}

	/**
	 * An empty or null code never starts the task; it shows the dialog straight away instead.
	 */
	public AppRegister(Context context, String licCode) {
		this.context = context;
		init();
		if (!TextUtils.isEmpty(licCode)) {
			delegate = LicenseRegisterTask.getInstance(context, licCode);
			this.execute();
		} else {
			// This runs inside the constructor, before the caller can set a listener; that still
			// works because the listener is read only when the button is clicked.
			showDialog("提示", "序列号不能为空！", true, false);
		}
	}

	/**
	 * The PDF SDK's form: the same check of licCode as (Context, String). The product type,
	 * version, user text and document path it passes take no part in the check.
	 */
	public AppRegister(Context context, String licCode, String productType, String version,
			String userInfo, String documentPath) {
		this(context, licCode);
	}

	/**
	 * getButton is called after show() because the dialog builds its buttons during show. Setting
	 * a click listener on the button itself replaces the dismiss-on-click, so the dialog stays
	 * open and the listener alone decides what happens; with no listener set, a click does
	 * nothing.
	 */
	private void showDialog(String title, String message,
			boolean needAddExitBtn, boolean canBeCancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(title);

		if (needAddExitBtn) {
			builder.setPositiveButton("退出", null);
		}
		if (DEBUG){
			Log.v(TAG, "test needAddExitBtn:"+needAddExitBtn+",cancelable=="+canBeCancelable);
		}
		alertDialog = builder.create();

		alertDialog.setCancelable(canBeCancelable);

		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (progressDialogListener != null) {
							progressDialogListener.onExitDialog();
						}
					}
				});
	}

	/**
	 * Dismisses any dialog and finishes the given activity, which must not be null.
	 */
	public void closeDialog(Activity activity) {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}

		activity.finish();

	}

	public String getMessage() {
		return message;
	}

	/**
	 * Runs on the calling thread and needs context set, which the no-argument constructor leaves
	 * null. Only key 201 returns true; any other key stores its value for getMessage.
	 */
	public boolean isAllowCreat(String licCode) {
		SparseArray<String> ret = LicenseRegisterTask.getInstance(context,
				licCode).checkLicense(licCode);
		int result_key = ret.keyAt(0);
		String result_value = ret.valueAt(0);
		if (result_key == 201) {

			return true;
		} else {
			message = result_value;
			return false;
		}
	}

	private void init() {
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

	public void setDialogListener(ProgressDialogListener progressDialogListener) {
		this.progressDialogListener = progressDialogListener;
	}

	/**
	 * The assignment compiles only because LicenseRegisterTask is an AppRegister; the delegate is
	 * never executed itself, and only its doInBackground is called.
	 */
	private AppRegister delegate;

	@Override
	public SparseArray<String> doInBackground(Void... arg0) {

		// Runs the delegate's work on this task's worker thread and returns its result to this
		// object's onPostExecute.
		return delegate.doInBackground(arg0);
	}

	@Override
	protected void onPostExecute(SparseArray<String> result) {
		super.onPostExecute(result);
		// Assumes the result has at least one entry and reads only the first.
		int result_key = result.keyAt(0);
		String result_value = result.valueAt(0);

		if (DEBUG){
			Log.v(TAG, "test register_result_key:"+result_key+",register_result_value=="+result_value);
		}
		String title = "";
		String hint = result_value;
		boolean hasExitbtn = true;
		boolean canBeCancelable = false;
		boolean showDialog = false;
		// Key 201 shows nothing. Key 200 shows a cancelable dialog with no exit button. Key 102
		// and every other key show a non-cancelable dialog with an exit button. All of them use
		// the result value as the message.
		if (result_key == 201) {

			title = "";
			hint = "";
			hasExitbtn = false;
			canBeCancelable = false;

		} else if (result_key == 102) {
			title = "提示";
			hasExitbtn = true;
			showDialog = true;
		} else if (result_key == 200) {
			title = "温馨提示";
			hasExitbtn = false;
			canBeCancelable = true;
			showDialog = true;

		} else {
			title = "提示";
			hasExitbtn = true;
			showDialog = true;
		}
		if (showDialog){

			showDialog(title, hint, hasExitbtn,canBeCancelable);
		}
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * Compares each running task's base package with this app's package, ignoring case. On newer
	 * Android, getRunningTasks returns only the caller's own tasks.
	 */
	private boolean isAppRunning(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo info : list) {
			if (context.getPackageName().equalsIgnoreCase(
					info.baseActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called when the dialog's exit button is clicked.
	 */
	public interface ProgressDialogListener {
		public void onExitDialog();
	}
}
