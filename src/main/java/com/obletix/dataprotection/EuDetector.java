/*
 * Classifies the device's country as EU, US or Brazil and gates consent handling on the result. On
 * its first call, each is* method fills a static Boolean cache. It tries the network country code,
 * then the SIM code, and falls back to the locale country only if neither telephony source gave a
 * usable code; nothing here clears the caches. isUsCountry and hasConsent check EU first, so an EU
 * result overrides US. Consent checks combine the country with the value stored by SettingsHelper.
 */
package com.obletix.dataprotection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.obletix.help.SettingsHelper;
import com.obletix.imagecombinersource.AppVersion;

public class EuDetector {
	private static final String newParagraph = "\n\n";
	private static final String policyLinkIC_free = "https://www.iubenda.com/privacy-policy/53167811";
	private static final String policyLinkIC_paid = "https://www.iubenda.com/privacy-policy/34642524";	 
	
	/**
	 * Process-wide caches where null means not yet computed; they are written only inside the
	 * synchronized is* methods.
	 */
	private static Boolean isEuCountry = null;
	private static Boolean isUsCountry = null;
	private static Boolean isBrazilCountry = null;
	
	private static final String brazilCode = "br";
	
	/**
	 * Matched case-insensitively; because brazilCode is listed here too, a Brazilian code makes
	 * isEuCountry true as well as isBrazil.
	 */
	private final static String[] euCodes = {"at",
											"be",
											"bg",
											"hr",
											"cy",
											"cz",
											"dk",
											"ee",
											"fi",
											"fr",
											"de",
											"gr",
											"hu",
											"ie",
											"it",
											"lv",
											"lt",
											"lu",
											"mt",
											"nl",
											"pl",
											"pt",
											"ro",
											"sk",
											"si",
											"es",
											"se",
											"gb",										
											brazilCode};
	
	/**
	 * isUsCountry accepts codes of two or more characters, so the three-letter entry can match as
	 * well.
	 */
	private final static String[] usCodes = {"us",
											 "usa"};
	
	/**
	 * When true, isBrazil consults the locale even after a telephony code was found.
	 */
	private static final boolean TEST_MODE_FORCE_CHECK_LOCALE = false;
	
	public static boolean checkAndOpenConsentActivity(Activity activity, boolean goToStartOnConsent) {
		return checkAndOpenConsentActivityInner(activity, goToStartOnConsent);
	}

	/**
	 * Returns true only when it has started ConsentDataActivity, which happens for an EU device
	 * whose stored consent is 0; goToStartOnConsent is not read.
	 */
	private static boolean checkAndOpenConsentActivityInner(Activity activity, boolean goToStartOnConsent) {
		if (!isEuCountry(activity))  {
			return false;
		}
		
		if (SettingsHelper.getDataConsent(activity) == 0) {
			Intent intent = new Intent(activity, ConsentDataActivity.class);
			activity.startActivity(intent);
			return true;
		}
		
		return false;			
	}
	
	private static boolean checkForEuCode(String countryCode2digit) {
		countryCode2digit = countryCode2digit.toUpperCase();
		for (int i=0; i<euCodes.length; i++) {
			
			if (euCodes[i].toUpperCase().equals(countryCode2digit)) {
				return true;
			}
		}
		
		return false;
	}

	private static boolean checkForUsCode(String countryCode) {
		countryCode = countryCode.toUpperCase();
		for (int i=0; i<usCodes.length; i++) {
			
			if (usCodes[i].toUpperCase().equals(countryCode)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	private static boolean checkForBrazilCode(String countryCode) {
		countryCode = countryCode.toUpperCase();
		
		if (brazilCode.toUpperCase().equals(countryCode)) {
			return true;
		}
		
		return false;
	}

	public static synchronized boolean isUsCountry(Context context) {
		// An EU result returns false before the US cache is touched, so the US lookup runs only
		// for non-EU devices.
		if (isEuCountry(context)) {
			return false;
		}
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (isUsCountry == null) {
				// Cached as false before probing, so a probe that throws still leaves a settled
				// false rather than a retry on the next call.
				isUsCountry = false;
				boolean isSet = false;
				
				try {
					String countryCode = tm.getNetworkCountryIso();
					if (countryCode != null) {
						if (countryCode.length() >= 2) {
							isSet = true;
							isUsCountry = checkForUsCode(countryCode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The SIM code is read only when the network code did not match, and a SIM match
				// can still turn the result true; for example, network "ca" sets isSet and SIM
				// "us" gives true.
				if (!isUsCountry) {
					try {
						String countryCode = tm.getSimCountryIso();
						if (countryCode != null) {
							if (countryCode.length() >= 2) {
								isSet = true;
								isUsCountry = checkForUsCode(countryCode);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}			

				// The device locale is used only when no telephony country code was available
				if (!isUsCountry && !isSet) {
					try {
						String countryCode = context.getResources().getConfiguration().locale.getCountry();
						if (countryCode != null) {
							if (countryCode.length() >= 2) {
								isUsCountry = checkForUsCode(countryCode);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}			

			}

			return isUsCountry;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	
	public static synchronized boolean isEuCountry(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (isEuCountry == null) {
				isEuCountry = false;
				boolean isSet = false;
				
				try {
					String countryCode = tm.getNetworkCountryIso();
					if (countryCode != null) {
						// Only exact two-letter codes count; an empty or longer string leaves
						// isSet false so a later source is tried.
						if (countryCode.length() == 2) {
							isSet = true;
							isEuCountry = checkForEuCode(countryCode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!isEuCountry) {
					try {
						String countryCode = tm.getSimCountryIso();
						if (countryCode != null) {
							if (countryCode.length() == 2) {
								isSet = true;
								isEuCountry = checkForEuCode(countryCode);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}			

				// The device locale is used only when no telephony country code was available
				if (!isEuCountry && !isSet) {
					try {
						String countryCode = context.getResources().getConfiguration().locale.getCountry();
						if (countryCode != null) {
							if (countryCode.length() == 2) {
								isEuCountry = checkForEuCode(countryCode);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}			

			}

			return isEuCountry;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public static synchronized boolean isBrazil(Context context) {
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (isBrazilCountry == null) {
				isBrazilCountry = false;
				boolean isSet = false;
				
				try {
					String countryCode = tm.getNetworkCountryIso();
					if (countryCode != null) {
						if (countryCode.length() == 2) {
							isSet = true;
							isBrazilCountry = checkForBrazilCode(countryCode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!isBrazilCountry) {
					try {
						String countryCode = tm.getSimCountryIso();
						if (countryCode != null) {
							if (countryCode.length() == 2) {
								isSet = true;
								isBrazilCountry = checkForBrazilCode(countryCode);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}			

				if (TEST_MODE_FORCE_CHECK_LOCALE) {
					isSet = false;
				}
				
				if (!isBrazilCountry && !isSet) {
					try {
						String countryCode = context.getResources().getConfiguration().locale.getCountry();
						if (countryCode != null) {
							if (countryCode.length() == 2) {
								isBrazilCountry = checkForBrazilCode(countryCode);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return isBrazilCountry;			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * EU requires a stored value of exactly 1. In the US, any value except 2, including 0, counts
	 * as consent. Other regions always count as consenting.
	 */
	public static boolean hasConsent(Context context) {
		boolean hasConsent = false;
		
		if (isEuCountry(context)) {
			hasConsent = SettingsHelper.getDataConsent(context) == 1;
		} else {
			if (isUsCountry(context)) {
				hasConsent = SettingsHelper.getDataConsent(context) != 2;
			} else {
				hasConsent = true;
			}
		}

		return hasConsent;
	}

	
	/**
	 * Picks one of the two policy URLs by AppVersion.isFreeVersion and opens it with an
	 * ACTION_VIEW intent, so the context must be able to start activities.
	 */
	public static void openPrivacyPolicy(Context mainActivity) {
		boolean isPaid = !AppVersion.isFreeVersion(mainActivity);
		String privacyLink = isPaid ? policyLinkIC_paid : policyLinkIC_free;
	
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(privacyLink));	
		
		mainActivity.startActivity(intent);
	}
	
}
