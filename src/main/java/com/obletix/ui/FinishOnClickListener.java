package com.obletix.ui;

import android.content.DialogInterface;

/**
 * Finishes the activity on click only when the runnable was built with finishAfter set.
 */
class FinishOnClickListener implements DialogInterface.OnClickListener {
	final FinishOnOkDialogRunnable runnable;

	FinishOnClickListener(FinishOnOkDialogRunnable r) {
		runnable = r;
	}

	@Override
	public void onClick(DialogInterface d, int n) {
		if (runnable.finishAfter) {
			runnable.activity.finish();
		}
	}

}
