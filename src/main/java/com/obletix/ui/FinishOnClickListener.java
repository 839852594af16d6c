/*
 * Click handler for the error dialog's OK button; it finishes the runnable's activity only when
 * that runnable was built with finishAfter true.
 */
package com.obletix.ui;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	final FinishOnOkDialogRunnable runnable;

	FinishOnClickListener(FinishOnOkDialogRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (runnable.finishAfter) {
			runnable.activity.finish();
		}
	}

}
