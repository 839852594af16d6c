/*
 * Shows the filename settings screen as a preference fragment that fills the content view. One
 * preference resets both save counters to 1 and then empties the share directory on a background
 * thread, showing a toast when done if the activity still exists. Another opens an edit dialog for
 * the custom file prefix. That prefix's summary is refreshed from the stored value at creation and
 * again when the dialog reports it is done.
 */
package com.obletix.imagecombinersource;

import analytics.AnalyticsLogger;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.obletix.ui.BaseActivity;
import storage.StoragePaths;

import res.PreferenceRes;
import res.StringRes;

import app.media.AppInit;
import app.media.FileNameUtils;
import app.media.FileUtils;
import app.media.InputDialogs;
import app.media.Preferences;

public class SettingsFilenameActivity extends BaseActivity {
	
	
	private Activity activity;

	private FilenameSettingsFragment filenameFragment;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AnalyticsLogger.getFirebaseAnalytics(this);

		if (Preferences.isFullscreen(SettingsFilenameActivity.this) == true) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

        activity = this;
        AppInit.init(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
		// Display the fragment as the main content.
		filenameFragment = new FilenameSettingsFragment();		
		// The fragment replaces the whole content view, so no layout is inflated.
		getFragmentManager().beginTransaction().replace(android.R.id.content, filenameFragment).commit();

		this.setTitle(StringRes.filename_settings);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow behaves like back.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return false;
	}

	/**
	 * Static nested fragment, so the system can recreate it without an outer instance.
	 */
	@SuppressWarnings("deprecation")
	public static class FilenameSettingsFragment extends PreferenceFragment{
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(PreferenceRes.filename_preferences);
			bindPreferences();
			updatePrefixSummary();
		}
		
		private void bindPreferences() {
			
			Preference pref;
			
			pref = findPreference("resetSeqKey");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						
						// Both counters are reset synchronously, before the directory is cleared,
						// so they are already at 1 when the handler returns.
						Preferences.setSaveCounter(getActivity(), 1L);
						Preferences.setSecondaryCounter(getActivity(), 1L);
						
						// The fragment is detached when the user leaves, so the thread keeps its own
						// reference to the activity.
						final Activity activity = getActivity();
						// The file deletion runs off the UI thread. The toast is posted back only
						// if the captured activity is not destroyed.
						Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
						        // `ensureDirectory` returns the share directory, and
						        // `deleteContents` then clears what is inside it.
						        FileUtils.deleteContents(FileUtils.ensureDirectory(StoragePaths.getShareDirectory(activity)));
						        
						        if (activity.isDestroyed() == false) {
						        	activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(activity, StringRes.sequence_reset, Toast.LENGTH_SHORT).show();
										}
									});
						        }
							}
						});
						
						t.start();
						
						return false;
					}
				});
			}
			
			pref = findPreference("perfCustomPrefix");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						InputDialogs.showEditDialog(getActivity(), null, new InputDialogs.Callback() {
							
							@Override
							public void onDone() {
								// Refreshes the summary once the dialog finishes, so it shows the
								// newly stored prefix.
								updatePrefixSummary();
								
							}
						});
						return false;
					}
				});
			}
			
		}
		
		/**
		 * The summary shows the stored prefix, or the `no_prefix` text when
		 * `FileNameUtils.isEmpty` reports it empty.
		 */
		private void updatePrefixSummary() {
			Preference prefixPref = findPreference("perfCustomPrefix");
			if (prefixPref != null) {
				String prefix = Preferences.getFilePrefix(getActivity());

				if (FileNameUtils.isEmpty(prefix) == false) {
					prefixPref.setSummary(prefix);
				}
				else {
					prefixPref.setSummary(StringRes.no_prefix);
				}
			}
		}
	}

	
}
