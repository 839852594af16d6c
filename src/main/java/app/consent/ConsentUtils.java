/*
 * Decides whether to show the consent screen, opens a privacy-policy page, and classifies the
 * device as USA, EU or Brazil. The consent calls read the stored consent status through
 * Preferences. Each region check first consults the fixed defaultRegion. While that is NONE, it
 * probes the network country code, then the SIM country code, and finally the locale country. The
 * answer is stored in that check's own static Boolean cache, and once the cache is set, later
 * calls return it without probing again. All three checks are synchronized on the class, so
 * concurrent first calls cannot interleave their probes.
 */
package app.consent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import ads.AdAvailability;

import com.obletix.dataprotection.ConsentDataActivity;

import app.media.Preferences;

public abstract class ConsentUtils {
    public ConsentUtils() {
    }

    /**
     * Launches ConsentDataActivity only when the stored consent status equals 0, passing
     * isFromAppStart as the EXTRA_RESTART extra. The boolean result tells the caller whether the
     * screen was started; any other status returns false and starts nothing.
     */
    private static boolean startConsentActivity(Activity context, boolean isFromAppStart) {
        int state = Preferences.getConsentStatus(context);
        if (state == 0) {
            Intent intent = new Intent(context, ConsentDataActivity.class);
            intent.putExtra("EXTRA_RESTART", isFromAppStart);
            context.startActivity(intent);
            return true;
        } else {
            return false;

        }
    }

    /**
     * Sends a VIEW intent for the URL chosen by getPrivacyPolicyUrl. If no installed app handles
     * that intent, startActivity throws ActivityNotFoundException to the caller, because nothing
     * here catches it.
     */
    public static void openPrivacyPolicy(Context context) {
        String url = getPrivacyPolicyUrl(context);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Both lists are compared case-insensitively: isUsCode and isEuCode upper-case both the entry
     * and the input, so "us", "US" and "Us" all match.
     */
    private static final String[] usCountryCodes = new String[]{"us", "usa"};
    private static final String[] euCountryCodes = new String[]{"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb", "br"};

    /**
     * A null cache means the region has not been computed yet. Each check sets its cache to false
     * before probing, so an exception inside the probes leaves a cached false instead of null.
     */
    private static Boolean euCache = null;
    private static Boolean usaCache = null;
    private static Boolean brazilCache = null;

    /**
     * Linear search over usCountryCodes. The three-letter entry can only match through isUsa,
     * which accepts codes of length 2 or more; the EU and Brazil checks require exactly 2.
     */
    private static boolean isUsCode(String codeRaw) {
        String code = codeRaw.toUpperCase();
        for (int i = 0; i < usCountryCodes.length; i++) {
            String curCode = usCountryCodes[i].toUpperCase();
            if (curCode.equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEuCode(String codeRaw) {
        String code = codeRaw.toUpperCase();
        for (int i = 0; i < euCountryCodes.length; i++) {
            String curCode = euCountryCodes[i].toUpperCase();
            if (curCode.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only the code "br", in any letter case.
     */
    private static boolean isBrazilCode(String codeRaw) {
        return codeRaw.toUpperCase().equals("br".toUpperCase());
    }

    /**
     * A fixed region override. While it is NONE, every check falls through to device detection;
     * any other value makes each check answer from it alone.
     */
    private static final Region defaultRegion = Region.NONE;

    enum Region {
        NONE, EU, USA, BRAZIL, OTHER
    }

    /**
     * Returns true when any consulted source yields a US code. For example, if the network code is
     * "de" and the SIM code is "us", the network probe leaves the cache false, the SIM probe runs
     * and the result is true.
     */
    public synchronized static boolean isUsa(Context context) {
        if (defaultRegion != Region.NONE) {
            return defaultRegion == Region.USA;
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (usaCache == null) {
                // isFound records whether the network or SIM probe produced a usable code, and
                // decides below whether the locale is consulted.
                usaCache = false;
                boolean isFound = false;
                try {
                    String nCode = tm.getNetworkCountryIso();
                    if (nCode != null && nCode.length() >= 2) {
                        isFound = true;
                        usaCache = isUsCode(nCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The SIM code is checked whenever the network probe did not already give true,
                // including when the network code was present but not a US code.
                if (!usaCache) {
                    try {
                        String cc = tm.getSimCountryIso();
                        if (cc != null && cc.length() >= 2) {
                            isFound = true;
                            usaCache = isUsCode(cc);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The locale is a last resort, used only when neither telephony probe gave a
                // usable code. With a network code "de" and a US locale, isFound is true, so the
                // locale is skipped and the result stays false.
                if (!usaCache && !isFound) {
                    try {
                        String country = context.getResources().getConfiguration().locale.getCountry();
                        if (country != null && country.length() >= 2) {
                            usaCache = isUsCode(country);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return usaCache;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only if the outer block throws before returning, for example from
        // getSystemService; the cache may then still be null, so the next call probes again.
        return false;
    }


    public synchronized static boolean isEu(Context context) {
        if (defaultRegion != Region.NONE) {
            return defaultRegion == Region.EU;
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (euCache == null) {
                euCache = false;
                boolean isFound = false;
                try {
                    String nCode = tm.getNetworkCountryIso();
                    // Unlike isUsa, the EU and Brazil checks require codes of exactly two letters;
                    // a three-letter code is ignored and does not set isFound.
                    if (nCode != null && nCode.length() == 2) {
                        isFound = true;
                        euCache = isEuCode(nCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!euCache) {
                    try {
                        String cc = tm.getSimCountryIso();
                        if (cc != null && cc.length() == 2) {
                            isFound = true;
                            euCache = isEuCode(cc);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!euCache && !isFound) {
                    try {
                        String country = context.getResources().getConfiguration().locale.getCountry();
                        if (country != null && country.length() == 2) {
                            euCache = isEuCode(country);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return euCache;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public synchronized static boolean isBrazil(Context context) {

        if (defaultRegion != Region.NONE) {
            return defaultRegion == Region.BRAZIL;
        }


        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (brazilCache == null) {
                brazilCache = false;
                boolean isFound = false;
                try {
                    String nCode = tm.getNetworkCountryIso();
                    if (nCode != null && nCode.length() == 2) {
                        isFound = true;
                        brazilCache = isBrazilCode(nCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!brazilCache) {
                    try {
                        String cc = tm.getSimCountryIso();
                        if (cc != null && cc.length() == 2) {
                            isFound = true;
                            brazilCache = isBrazilCode(cc);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!brazilCache && !isFound) {
                    try {
                        String country = context.getResources().getConfiguration().locale.getCountry();
                        if (country != null && country.length() == 2) {
                            brazilCache = isBrazilCode(country);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return brazilCache;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Chooses between two policy URLs by whether AdAvailability reports ads as available; the
     * result is never empty.
     */
    private static String getPrivacyPolicyUrl(Context context) {
        String url = "";
        if (!AdAvailability.isAvailable(context)) {
            url = "https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID_1";
        } else {

            url = "https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID_2";
        }

        return url;
    }

    public static boolean startConsent(Activity activity, boolean isFromAppStart) {
        return startConsentActivity(activity, isFromAppStart);
    }

    /**
     * True only when the stored status equals ConsentDataActivity.CONSENT_GIVEN.
     */
    public static boolean isConsentGiven(Context context) {
        return Preferences.getConsentStatus(context) == ConsentDataActivity.CONSENT_GIVEN;
    }
}
