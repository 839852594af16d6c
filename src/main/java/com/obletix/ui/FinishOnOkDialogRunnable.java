/*
 * Shows a generic error dialog with an OK button when run. BaseActivity.showFinishMessage posts it
 * through runIfAlive, passing itself as both activities.
 */
package com.obletix.ui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import res.StringRes;

class FinishOnOkDialogRunnable implements Runnable {

	final BaseActivity baseActivity;
	final Activity activity;
	final boolean finishAfter;

	FinishOnOkDialogRunnable(BaseActivity baseActivity, Activity activity,
			boolean finishAfter) {
		this.baseActivity = baseActivity;
		this.activity = activity;
		this.finishAfter = finishAfter;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(StringRes.generic_error);
		builder.setPositiveButton(StringRes.ok, new FinishOnClickListener(this));
		// When OK will finish the activity, back and outside touches cannot dismiss the dialog, so
		// OK is the only way out.
		if (finishAfter) {
			builder.setCancelable(false);
		}
		builder.show();

	}
}
