/*
 * Builds a progress dialog from a string resource, a cancel flag and a listener, shows it at once,
 * and returns it so the caller can dismiss it.
 */
package com.velmenex.mobile.ui;

import android.content.Context;
import android.content.DialogInterface;

public class ProgressUtil {
	public static ProgressHUD show(Context context, int messageRes, boolean cancelable, DialogInterface.OnCancelListener onCancel) {
		ProgressHUD hud = new ProgressHUD(context);
		hud.setMessage(context.getString(messageRes));
		hud.setCancelable(cancelable);
		hud.setOnCancelListener(onCancel);
		hud.show();
		return hud;
	}
}
