/*
 * Records the installed versionName in GlobalData when the process starts. Keeps one static
 * progress dialog that any screen can show or hide. ShowProgress clears the previous dialog
 * through HideProgress first, so only one is held at a time.
 */
package com.chinaums.dhjt;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;

import com.chinaums.util.MyLog;

public class DHJTApplication extends Application {

	private static ProgressDialog _progressDialog = null;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			GlobalData._version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	/**
	 * 显示进度对话框，同一时间只显示一个
	 */
	public static void ShowProgress(Context context, String title, String message) {
		HideProgress();
		// The dialog is indeterminate and not cancelable, so it stays until a caller runs
		// HideProgress.
		_progressDialog = ProgressDialog.show(context, title, message, true, false);
	}

	public static void HideProgress() {
		if (_progressDialog != null) {
			try {
				_progressDialog.dismiss();
			} catch (Exception e) {
				MyLog.log(e);
			}
			_progressDialog = null;
		}
	}
}
