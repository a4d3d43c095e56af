package com.renbera.general;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog shown while the app's configuration is fetched.
 */
public class MyProgressDialog extends ProgressDialog {

	/**
	 * Behaves as a plain ProgressDialog.
	 */
	public MyProgressDialog(Context context) {
		super(context);
	}
}
