/*
 * Shows a picture-quality dialog with up to three radio choices and an apply-to-all checkbox, then
 * reports the choice through QualityDialogListener. The constructor only stores settings. show
 * inflates dialog_quality, binds the views, hides the options beyond numberOfOptions, preselects
 * qualityInit and attaches the buttons. Quality is coded 0 low, 1 high, 2 native in both
 * directions.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obletix.imagecombiner.R;

public class ChoiceDialog2 {
	private final Activity activity;
	private final int numberOfOptions;
	private final int qualityInit;
	private final QualityDialogListener qualityDialogListener;

	/**
	 * These stay null until show runs, so the radio helpers may only be called after it.
	 */
	private AlertDialog dialog;
	private RadioGroup groupQuality;
	private RadioButton radioLow;
	private RadioButton radioHigh;
	private RadioButton radioNative;
	private CheckBox checkApplyToAll;
	
	public ChoiceDialog2(Activity activity, int numberOfOptions, int qualityInit, QualityDialogListener qualityDialogListener) {
		this.activity = activity;
		this.numberOfOptions = numberOfOptions;
		this.qualityInit = qualityInit;
		this.qualityDialogListener = qualityDialogListener;
	}
	
	/**
	 * Native is tested before high; anything else, including no checked button, maps to 0.
	 */
	private int getRadioSelected() {
		int selection = 0;
		if (radioNative.isChecked()) {
			selection = 2;
		} else {
			if (radioHigh.isChecked()) {
				selection = 1;
			} else {
				selection = 0;
			}
		}
		
		return selection;
	}

	/**
	 * Any qualityInit other than 1 or 2, for example 5 or -1, preselects low.
	 */
	private void setRadioSelected() {
		if (qualityInit == 2) {
			groupQuality.check(R.id.radioNative);
		} else if (qualityInit == 1) {
			groupQuality.check(R.id.radioHigh);
		} else {
			groupQuality.check(R.id.radioLow);
		}		
	}
 
	public void show() {
		dialog = new AlertDialog.Builder(activity).create();
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_quality, null);
	
		dialog.setTitle(R.string.SelectPicQuality);
		
		groupQuality = (RadioGroup)layout.findViewById(R.id.groupQuality);
		radioLow = (RadioButton)layout.findViewById(R.id.radioLow);
		radioHigh = (RadioButton)layout.findViewById(R.id.radioHigh);
		radioNative = (RadioButton)layout.findViewById(R.id.radioNative);
		checkApplyToAll = (CheckBox)layout.findViewById(R.id.checkApplyToAll);
		
		// The checks cascade: 1 hides native and high, leaving low; 2 hides only native; 3 or more
		// shows all three.
		if (numberOfOptions < 3) {
			radioNative.setVisibility(View.GONE);
		}
		if (numberOfOptions < 2) {
			radioHigh.setVisibility(View.GONE);
		}
		
		setRadioSelected();
		
		dialog.setView(layout);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Read when OK is pressed, so the listener gets the final radio and checkbox
				// state; Cancel notifies no listener.
				int selection = getRadioSelected();
				boolean applyToAll = checkApplyToAll.isChecked();
				qualityDialogListener.qualityChanged(selection, applyToAll);
			}
		});
		
					
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		dialog.show();
	}

	
	public static interface QualityDialogListener {
		public void qualityChanged(int quality, boolean applyToAll);
	}
}
