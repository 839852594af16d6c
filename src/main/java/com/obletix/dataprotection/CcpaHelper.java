/*
 * Decides whether the free build shows a US privacy banner and wires its buttons. initCcpaBaner
 * checks, in order, the app version, EuDetector's US detection, the calendar gate in
 * getCcpaEnabled, the stored data-consent value and a display counter. When all pass, it shows the
 * banner and bumps the counter. Either button stores consent value 1 and hides the banner; the
 * second also opens ConsentDataActivity.
 */
package com.obletix.dataprotection;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletix.help.SettingsHelper;
import com.obletix.imagecombiner.R;
import com.obletix.imagecombinersource.AppVersion;

import java.util.Calendar;

public class CcpaHelper {
	private static final String TAG = "CcpaHelperL";

	/**
	 * Compared with >=, so this year and every later one pass the gate.
	 */
	private static int yearToEnable = 2020;
	
	public static boolean getCcpaEnabled(final Activity mainActivity) {
		return getCcpaEnabledTimer(mainActivity);
	}
	
	/**
	 * Only the current year from the default Calendar decides the result; the activity argument is
	 * not read.
	 */
	private static boolean getCcpaEnabledTimer(final Activity mainActivity) {
		Calendar cal = Calendar.getInstance();

		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		int month = cal.get(Calendar.MONTH);
		
		int year = cal.get(Calendar.YEAR);
				
		boolean yearEnabled = year >= yearToEnable;
		
		
		return yearEnabled;
	}
	
	
	
	public static void initCcpaBaner(final Activity mainActivity) {
		// Looked up before any checks because both branches change its visibility, so the layout
		// must contain ccpaBanner.
		final RelativeLayout ccpaBanner = (RelativeLayout) mainActivity.findViewById(R.id.ccpaBanner);
 
		boolean showBanner = false;
		
		if (AppVersion.isFreeVersion(mainActivity)) {
			
			if (EuDetector.isUsCountry(mainActivity)) {
				if (getCcpaEnabled(mainActivity)) {
					if (SettingsHelper.getDataConsent(mainActivity) == 0) {
						// The banner is shown at most three times
						int ccpaCount = SettingsHelper.getCcpaCount(mainActivity);
						// The count rises when the banner is shown, not when it is dismissed: a
						// stored 2 shows it and saves 3, so the next call hides it.
						if (ccpaCount < 3) {
							showBanner = true;
							SettingsHelper.setCcpaCount(mainActivity, ccpaCount + 1);
						}
					}
				}
			}
		}

		if (showBanner) {
			
			ccpaBanner.setVisibility(View.VISIBLE);
			
			TextView textCcpaTitle = (TextView)mainActivity.findViewById(R.id.textCcpaTitle);
			String title = mainActivity.getString(R.string.ccpaBannerTitle);
			
			textCcpaTitle.setText(title);
	
			TextView textCcpaDismiss = (TextView)mainActivity.findViewById(R.id.textCcpaDismiss);
			textCcpaDismiss.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					SettingsHelper.setDataConsent(mainActivity, 1);
					ccpaBanner.setVisibility(View.GONE);
				}
			});
	
	
			TextView textCcpaMore = (TextView)mainActivity.findViewById(R.id.textCcpaMore);
			textCcpaMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					SettingsHelper.setDataConsent(mainActivity, 1);
					ccpaBanner.setVisibility(View.GONE);
					
					Intent intent = new Intent(mainActivity, ConsentDataActivity.class);
					mainActivity.startActivity(intent);
				}
			});
		} else {
			ccpaBanner.setVisibility(View.GONE);
		}
	}
	
}
