package com.fenvimex.platform.core.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Progress indicator shown while the platform waits for the server.
 */
public class IndicatorDialog extends ProgressDialog {

	public IndicatorDialog(Activity activity, boolean cancelable) {
		super(activity);
		setCancelable(cancelable);
	}

	public void startIndicator() {
		show();
	}

	public void stopIndicator() {
		dismiss();
	}
}
