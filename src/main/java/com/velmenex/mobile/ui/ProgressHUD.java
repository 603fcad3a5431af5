/*
 * A ProgressDialog under its own type with no added behaviour; ProgressUtil builds it.
 */
package com.velmenex.mobile.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressHUD extends ProgressDialog {
	public ProgressHUD(Context context) {
		super(context);
	}
}
