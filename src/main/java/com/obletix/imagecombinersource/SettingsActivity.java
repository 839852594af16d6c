/*
 * Shows the app's settings screen as a preference fragment that fills the whole content view. The
 * fragment wires preference clicks to dialogs, other activities and the activity's clear and
 * restore actions. Billing work in the activity follows one order: `ensureConnected`, then
 * `beginOperation`, then `showProgress`, then the billing call. Its one-shot callback hides
 * progress and calls `endOperation` on the UI thread through `runIfAlive`. A manual restore tries
 * the subscription first and falls back to in-app purchases, treating status 2 as success. The
 * billing helper is created lazily and destroyed with the activity.
 */
package com.obletix.imagecombinersource;

import analytics.AnalyticsLogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import billing.BillingManager;
import billing.BillingUtils;
import billing.ConsentDialogUtil;
import billing.EntitlementStore;
import billing.BillingManager2;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obletix.dataprotection.ConsentDataActivity;

import app.consent.ConsentUtils;

import ads.AdAvailability;
import com.obletix.ui.BaseActivity;

import network.NetworkUtil;

import ads.helper.PromoHelper;

import res.ArrayRes;
import res.PreferenceRes;
import res.StringRes;

import app.media.ActivityHelper;
import app.media.AppInit;
import app.media.DialogHelper;
import app.media.FileNameUtils;
import app.media.Preferences;

public class SettingsActivity extends BaseActivity {
	/**
	 * Points at this activity; the billing callbacks use it as the context for result dialogs.
	 */
	private Activity activity;
	private SettingsFragment settingsFragment;
	
	/**
	 * At most one dialog exists at a time; it is created in `showProgress` and nulled in
	 * `hideProgress`, and both run on the UI thread.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Stays null until the first billing action calls `getBillingHelper`, which is why `onDestroy`
	 * checks for null.
	 */
	private BillingManager2 billingHelper;

	/**
	 * True while a clear or restore is running; it is read and written only inside the
	 * synchronized begin and end methods.
	 */
	private boolean busy;

	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = AnalyticsLogger.getFirebaseAnalytics(this);

		if (Preferences.isFullscreen(SettingsActivity.this) == true) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		activity = this;
		AppInit.init(SettingsActivity.this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		settingsFragment = new SettingsFragment();
		// The fragment replaces the whole content view, so no layout is inflated for this screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
		
		this.setTitle(StringRes.settings);
	}

	/**
	 * Atomic test-and-set: a second tap while an operation runs gets false and is dropped, not
	 * queued. Every true result must be paired with exactly one `endOperation`, or all later
	 * operations are refused.
	 */
	protected synchronized boolean beginOperation() {
		if (busy) {
			return false;
		}
		busy = true;
		return true;
	}

	/**
	 * Synchronized so the UI thread and billing callbacks always get the same single instance.
	 */
	public synchronized BillingManager2 getBillingHelper() {
		if (billingHelper == null) {
			billingHelper = new BillingManager2(this);
		}
		return billingHelper;
	}

	/**
	 * Returns true only when the network is connected and the availability check passes. When
	 * `showErrorDialog` is set, no network gives a toast and a failed availability check gives the
	 * consent dialog. Callers run it before `beginOperation`, so a failed check never leaves
	 * `busy` set.
	 */
	protected boolean ensureConnected(boolean showErrorDialog) {
		if (NetworkUtil.isConnected(this)) {
			if (AdAvailability.isAvailable(this)) {
				return true;
			} else if (showErrorDialog) {
				ConsentDialogUtil.showConsentDialog(this);
			}
		} else if (showErrorDialog) {
			Toast.makeText(this, StringRes.no_internet, Toast.LENGTH_LONG).show();
		}
		return false;
	}

	protected synchronized void endOperation() {
		busy = false;
	}
	/**
	 * Lets callbacks from any thread touch views, and drops the work once the activity is
	 * destroyed.
	 */
	public void runIfAlive(Runnable r) {
		if (!isDestroyed()) runOnUiThread(r);
	}

	protected void hideProgress() {
		runIfAlive(() -> {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		});
	}
	
	/**
	 * The same guard, progress and callback sequence as a restore. The status and sku are ignored,
	 * so the toast appears for any result, and then the settings screen closes.
	 */
	private void clearPurchases() {
		if (!ensureConnected(true)) return;
		if (!beginOperation()) return;

		showProgress();

		// The callback is registered before `consumeAllPurchases` starts, so the result cannot
		// arrive with nothing listening.
		getBillingHelper().setCallback(new BillingManager.PurchaseResultCallback() {
			@Override public void onResult(int status, String sku) {
				// Unregistering before handling makes the callback one-shot, so a later billing
				// result is not routed here.
				getBillingHelper().setCallback(null);

					runIfAlive(() -> {
						hideProgress();
						endOperation();
						Toast.makeText(SettingsActivity.this, "Purchases cleared", Toast.LENGTH_LONG).show();
						finish();
					});
			}
		});

		getBillingHelper().consumeAllPurchases();

	}

	/**
	 * Creates the dialog only when none is showing, so repeated calls do not stack dialogs.
	 */
	protected void showProgress() {
		runIfAlive(() -> {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(StringRes.please_wait));
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
		});
	}

	// Manual restore: subscription first, then in-app purchase
	private void restorePurchases()
	{
		if (!ensureConnected(true)) return;
		if (!beginOperation()) return;

		showProgress();

		// Trace: subscription status 2 gives the subscription message and stops. Any other status
		// starts the in-app restore. There, status 2 gives the purchase message plus restore help,
		// and anything else gives `restore_failed`. Progress and `busy` are released exactly once
		// on each path.
		restoreSubscriptions(new BillingUtils.RestoreCallback() {
			@Override public void onRestoreResult(int i) {
				if (i == 2) {
					runIfAlive(() -> {
						hideProgress();
						endOperation();

						DialogHelper.showMessage(getString(StringRes.subscription_restored), activity);
						PromoHelper.promoEnabled = true;

						// Rebinds the manage preference, because the entitlement may have changed
						// from not owned to owned.
						settingsFragment.setupManageSubs();

						AnalyticsLogger.logEvent(analytics, "SubManualRestore");
					});
				} else {
					// SUB fail -> try IAP
					restoreIapPurchases(new BillingUtils.RestoreCallback() {
						@Override public void onRestoreResult(int j) {
							runIfAlive(() -> {
								hideProgress();
								endOperation();

								if (j == 2) {
									DialogHelper.showMessage(getString(StringRes.purchase_restored), activity);
									PromoHelper.promoEnabled = true;

									settingsFragment.setupManageSubs();
									settingsFragment.showRestoreHelp();

									AnalyticsLogger.logEvent(analytics, "IapManualRestore");
								} else {
									DialogHelper.showMessage(getString(StringRes.restore_failed), activity);
								}
							});
						}
					});
				}
			}
		});
	}


	/**
	 * Adapts the one-shot purchase-result callback to a `RestoreCallback` and passes only the
	 * status on; the product id is dropped.
	 */
	private void restoreIapPurchases(BillingUtils.RestoreCallback callback) {
		getBillingHelper().setCallback(new BillingManager.PurchaseResultCallback() {
			@Override public void onResult(int statusCode, String productId) {
				getBillingHelper().setCallback(null);
				callback.onRestoreResult(statusCode);
			}
		});

		// IAP: restorePurchases() reports through PurchaseResultCallback
		getBillingHelper().restorePurchases();
	}

	/**
	 * The same adapter over the purchase listener; the `Purchase` and the message are dropped. The
	 * listener is set before `restoreSubscription` runs, so the result is not missed.
	 */
	private void restoreSubscriptions(BillingUtils.RestoreCallback callback) {
		// SUB: restoreSubscription(subId) reports through the purchase listener
		getBillingHelper().setPurchaseListener(new BillingUtils.PurchaseCallback() {
			@Override
			public void onResult(int statusCode, Purchase purchase, String message) {
				getBillingHelper().setPurchaseListener(null);
				callback.onRestoreResult(statusCode);
			}
		});
		getBillingHelper().restoreSubscription(BillingUtils.getSubscriptionId());
	}

	@Override
	protected void onDestroy() {
		// Destroys the helper only if a billing action ever created it.
		if (billingHelper != null) {
			billingHelper.destroy();
		}

		super.onDestroy();
	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action-bar up arrow behaves like back.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return false;
	}


	/**
	 * A static nested class, so the system can recreate it without the activity instance. Its
	 * billing actions cast the host to `SettingsActivity`, so it works only when hosted by that
	 * class.
	 */
	@SuppressWarnings("deprecation")
	public static class SettingsFragment extends PreferenceFragment{

		private Activity activity;

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			// Cached for the billing preference handlers and the help dialogs.
			activity = this.getActivity();
			addPreferencesFromResource(PreferenceRes.settings_preferences);

			removeXiaomiPreference();

			setupPreferences();
		}

		/**
		 * Removes the `xiaomiIntegration` preference unless the device check is true. Both null
		 * checks matter, because the key may be absent from the preference resource.
		 */
		private void removeXiaomiPreference() {
			boolean isXiaomiDevice = AdAvailability.isXiaomiDevice();
			if (!isXiaomiDevice) {
				PreferenceGroup screen = getPreferenceScreen();
				Preference pref = findPreference("xiaomiIntegration");
				if (screen != null && pref != null) {
					screen.removePreference(pref);
				}
			}
		}

		/**
		 * Every click handler returns false, so the preference's default click handling still runs
		 * afterwards.
		 */
		private void setupPreferences() {
			Preference pref;

			pref = findPreference("gdprSet");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getActivity(), ConsentDataActivity.class);
						intent.putExtra("EXTRA_FROM_SETTINGS", true);
						getActivity().startActivity(intent);
						return false;
					}
				});
			}

			pref = findPreference("privacyKey");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						ConsentUtils.openPrivacyPolicy(getActivity());
						return false;
					}
				});
			}

			pref = findPreference("memeLanguagePerf");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Converts the stored language id into its list position, so the current
						// language appears checked.
						int isoLang = Preferences.getLanguageId(getActivity());
						int selected = AppInit.getLanguageIndex(getActivity(), isoLang);

						AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
						aBuilder.setTitle(StringRes.language);
						aBuilder.setSingleChoiceItems(ArrayRes.language_names, selected, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Tapping the current language does nothing. Any other choice
									// opens a confirmation, and the list stays open until that is
									// answered.
									if (which != selected) {
										confirmLanguageChange(which, dialog);
									}
								}
							}
						);

						AlertDialog languageDialog = aBuilder.create();
						languageDialog.show();

						return false;
					}
				});
			}

			pref = findPreference("appVersion");
			if (pref != null) {
				// The summary reads as version name then code in parentheses, for example "1.2
				// (12)".
				String versionCode = FileNameUtils.getVersionCode(getActivity());
				pref.setSummary(FileNameUtils.getVersionName(getActivity()) + " (" + versionCode + ")");
			}
			
			pref = findPreference("filenameSettingsKey");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getActivity(), SettingsFilenameActivity.class);
						getActivity().startActivity(intent);
						return false;
					}
				});
			}
			
			// Billing-related preferences are bound last, after the static links.
			setupManageSubs();
			setupClearPurchases();
		}

		private void setupClearPurchases() {
			// The lookup uses this exact key spelling, which must match the preference resource.
			final Preference pref = findPreference("cLearPurchases");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SettingsActivity settingsActivity = (SettingsActivity) activity;
						settingsActivity.clearPurchases();
						return false;
					}
				});
			}
		}

		private void restorePurchasesFromSettings() {
			SettingsActivity settingsActivity = (SettingsActivity)activity;
			settingsActivity.restorePurchases();
		}

		
		/**
		 * The position indexes `language_ids`, which runs parallel to `language_names`. Each id is
		 * a numeric string: it is stored as text and parsed for the checks, so a non-numeric entry
		 * would throw `NumberFormatException`. Both buttons dismiss the parent list, but
		 * cancelling with back leaves the list open.
		 */
		private void confirmLanguageChange(int position, final DialogInterface parentDialog) {
			String[] languageIds = getActivity().getResources().getStringArray(ArrayRes.language_ids);
			final String isoLang = languageIds[position];
			final int isoId = Integer.parseInt(isoLang);
			

	        String languageName = AppInit.getLanguageName(getActivity(), isoId);
	        
			final String message = getString(StringRes.change_language_to) + " \"" + languageName + "\"?";
			AlertDialog ad;
		    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setMessage(message);
	        alertDialog.setPositiveButton(StringRes.yes, new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int which) {
	            	parentDialog.dismiss();

		    		Preferences.setLanguageId(getActivity(), isoLang);
		    		// Only id 0 also calls `resetLanguage` before the restart.
		    		if (isoId == 0) {
		    			AppInit.resetLanguage(getActivity());
		    		}

	            	// Restarts after the id is stored, so the next start reads the new value.
	            	ActivityHelper.restartSmart(getActivity());
	            }
	        });
	        alertDialog.setNegativeButton(StringRes.no, new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int which) {
	            	parentDialog.dismiss();
	            }
	        });

	        alertDialog.setCancelable(true);	
	        ad = alertDialog.create();
	        ad.show();
		}
		
		private boolean onRestoreHelpClick(Preference preference) {
			showRestoreHelp();
			return false;
		}
		/**
		 * Public because `restorePurchases` shows it after a successful in-app restore.
		 */
		public void showRestoreHelp() {
			androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
			dialog.setMessage(StringRes.restore_help_message);

			dialog.setPositiveButton(StringRes.ok, null);
			dialog.show();
		}

		private boolean onManageSubscriptionsClick(Preference preference) {
			showManageSubscriptionsDialog();
			return false;
		}
		public void showManageSubscriptionsDialog() {
			androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
			dialog.setMessage(StringRes.manage_subs_message);
			dialog.setPositiveButton(StringRes.manage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BillingUtils.openSubscriptions(activity);
				}
			});

			dialog.setNegativeButton(StringRes.cancel, null );
			dialog.show();
		}

		/**
		 * Four outcomes. A non-Play build removes the preference. Entitled with access type 0
		 * shows the in-app summary and restore help. Entitled with another access type shows the
		 * subscription summary and the manage dialog. Not entitled shows the restore summary and
		 * starts `restorePurchases`. Runs again after each successful restore to rebind the click
		 * handler.
		 */
		public void setupManageSubs() {
			Preference manageSubsPref = findPreference("manageSubs");

			if (manageSubsPref != null) {

				// billing not allowed: hide the preference
				if (AdAvailability.isGplayVersion(activity) == false) {
					getPreferenceScreen().removePreference(manageSubsPref);
				}

				else if (EntitlementStore.isEntitled(activity)) {

					// Access type 0 gets the in-app summary and help; any other value gets
					// subscription management.
					if (Preferences.getAccessType(activity) == 0) {
						manageSubsPref.setSummary(StringRes.manage_subs_summary_iap);
						manageSubsPref.setOnPreferenceClickListener(preference -> onRestoreHelpClick(preference));
					}

						else {
							manageSubsPref.setSummary(StringRes.manage_subs_summary_sub);
							manageSubsPref.setOnPreferenceClickListener(preference -> onManageSubscriptionsClick(preference));
						}
				}

					// nothing owned on this device: offer a restore
					else {
						manageSubsPref.setSummary(StringRes.manage_subs_summary_restore);
						manageSubsPref.setOnPreferenceClickListener(preference -> onRestorePurchasesClick(preference));
					}
			}
		}
		private boolean onRestorePurchasesClick(Preference preference) {
			restorePurchasesFromSettings();
			return false;
		}
	}
}
