/*
 * Stores and reads the app's persistent settings, counters and timestamps through static getter
 * and setter pairs, each bound to one string key constant. Every method reaches the preference
 * file through getSettings, so the class caches nothing but the API level read at load. Getters
 * pass a per-key default, and setters open a fresh editor, write one value and commit it. A few
 * keys hold numbers as strings, because settings screens store list values that way, and their
 * getters parse them with Integer.parseInt. The getter and setter of one key must agree on its
 * stored type.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Typed accessors over the default SharedPreferences. Each getter supplies its own default for a
 * missing key. Each setter writes one key with commit(), which blocks until written and returns
 * whether it succeeded.
 */
@SuppressWarnings("UnusedDeclaration")
public class Preferences {

	/**
	 * Public, unlike most keys here, so code outside this class can name the same key; getEuCheck
	 * and setEuCheck store it as an int.
	 */
	public static final String euCheck = "euCheck";
    private static final String dataconsent = "dataconsent";
	private static final String ccpaCount = "ccpaCount";
    private static final String adProvider = "adProvider";
	/**
	 * Backs both getAdsSwithc and setAdsSwitch, whose names are spelled differently but share this
	 * key.
	 */
	private static String adProviderSwitch = "adProviderSwitch";
	/**
	 * Kept apart from adProvider: that key holds an int and this one a String, so getAds and
	 * getAdsV2 never read each other's value.
	 */
	private static final String adProviderV2 = "adProviderV2";
    private static final String adTime = "adTime";
    private static final String adTimeV2 = "adTimeV2";
	private static String FSAds = "FSAds";

    /**
     * Backs getLastConfigReadTime and setLastConfigReadTime; the key string differs from those
     * method names, so trace uses by this constant.
     */
    private static final String fireConfigTime = "fireConfigTime";
	private static final String lvlSkipTime = "lvlSkipTime";
	private static final String licenceCheckTime = "licenceCheckTime";
	private static final String nonConsentCount = "nonConsentCount";
	private static final String accessType = "accessType";
	private static final String promoCount = "promoCount";
	private static final String supportRewardTime = "supportRewardTime";
	private static final String promptPending = "promptPending";
	private static final String lastPromptTime = "lastPromptTime";
	private static final String collageStoreTime = "collageStoreTime";
	private static final String saveCounter = "saveCounter";
	private static final String secondaryCounter = "secondaryCounter";
	private static final String filePrefix = "filePrefix";
	private static final String revealSize = "revealSize";
	private static final String offsetY = "offsetY";
	private static final String smoothEdge = "smoothEdge";
	private static final String tolerance = "tolerance";
	/**
	 * No setter in this class writes this key, so getSearchBaseUrl returns the string resource
	 * until a value is stored under it.
	 */
	public static final String searchBaseUrl = "searchBaseUrl";

	/**
	 * Keys of the values that the settings screens write (res/xml). List values are stored as strings.
	 */
	public static final String galleryDefault = "galleryDefault";
	/**
	 * A field and a method both carry this name; Java keeps them apart, and
	 * useOriginalName(Context) reads this key as a boolean.
	 */
	public static final String useOriginalName = "useOriginalName";
	public static final String keepCache = "keepCache";
	public static final String keepCollage = "keepCollage";
	/**
	 * Stored as a string by the settings screen and parsed by getFlagMode, as nameConvention is by
	 * getNameConvention.
	 */
	public static final String flagMode = "flagMode";
	public static final String nameConvention = "nameConvention";

	/**
	 * Read once at class load. The API level cannot change while the process runs.
	 */
	private static int currentapiVersion = Build.VERSION.SDK_INT; //api level

    /**
     * Holds a String written by setDefaultQuality and parsed by getQualityMode;
     * defaultQualityReset holds an int under a separate key.
     */
    private static final String defaultQuality = "defaultQuality";
	private static String defaultQualityReset = "defaultQualityReset";

	/**
	 * getNewVersion and setNewVersion use the short string held here as the stored key name, not
	 * the field name.
	 */
	private static String newVersion = "n1";
	/**
	 * Int counter behind getCombineScreenCounter and setCombineScreenCounter.
	 */
	private static final String comScrCount = "comScrCount";

	private static String ShareSaveCounter = "ShareSaveCounter";


	/**
	 * These strings are the persisted key names. Changing one orphans values already stored under
	 * the old name.
	 */
	public static final String memeLanguage = "memeLanguage";
	public static final String addTimestampToName = "addTimestampToName";
	public static final String fullScreenMode = "fullScreenMode";
	public static final String legacyShare03 = "legacyShare03";

	private static final String orientation = "orientation";
	private static final String adjustmentType = "adjustmentType";
	private static final String fsAdShownTime = "fsAdShownTime";
	/**
	 * Holds a long passed to setProDialogDontShow; 0 means nothing stored.
	 */
	private static final String proDailDontShow = "proDailDontShow";
	private static final String stZagonov = "stZagonov";
	private static final String backToMainCount = "backToMainCount";

	/**
	 * Defaults to true when nothing is stored.
	 */
	public static boolean getAddTimestampToName(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getBoolean(addTimestampToName, true);
	}

	/**
	 * Defaults to 1 when nothing is stored.
	 */
	public static int getAdjustmentType(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(adjustmentType, 1);
	}

	/**
	 * Reads the int provider key, 0 when unset. getAdsV2 keeps a separate String key, so writing
	 * one leaves the other unchanged.
	 */
	public static int getAds(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(adProvider, 0);
	}

	/**
	 * Reads the key that setAdsSwitch writes, despite the different spelling; 0 when unset.
	 */
	public static int getAdsSwithc(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(adProviderSwitch, 0);
	}

	/**
	 * A missing key yields 0, so a caller that subtracts this from the current time gets the whole
	 * epoch time as the interval, a very large value.
	 */
	public static long getAdsTime(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getLong(adTime, 0);
	}

	/**
	 * Same rule as getAdsTime for its own key: 0 when nothing is stored.
	 */
	public static long getAdsTimeV2(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getLong(adTimeV2, 0);
	}

	/**
	 * Defaults to "admob" when nothing is stored.
	 */
	public static String getAdsV2(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getString(adProviderV2, "admob");
	}

	/**
	 * Counter defaulting to 0; setBackToMainCount stores whatever value it is given, so advancing
	 * it takes a read here and a write there.
	 */
	public static int getBackToMainCount(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(backToMainCount, 0);
	}

	public static int getCcpaCount(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(ccpaCount, 0);
	}

	/**
	 * Defaults to 1, not 0, when nothing is stored.
	 */
	public static int getCombineScreenCounter(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(comScrCount, 1);
	}
    
    /**
     * The language is stored as a string and parsed here. The default "0" means no custom
     * language. A non-numeric stored value throws NumberFormatException.
     */
    public static int getLanguageId(Context context) {
        SharedPreferences settings = getSettings(context);
		String choice = settings.getString(memeLanguage, "0");

		// and parse it as an "int"
		return Integer.parseInt(choice);
	}

	/**
	 * Reads the key that setDataConsent writes; 0 when unset.
	 */
	public static int getConsentStatus(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(dataconsent, 0);
	}


    /**
     * Stored as a string like the language. A missing key yields 1, and a non-numeric value throws
     * NumberFormatException.
     */
    public static int getQualityMode(Context context) {
		SharedPreferences sp = getSettings(context);
		String choice = sp.getString(defaultQuality, "1");

		// and parse it as an "int"
		return Integer.parseInt(choice);
	}

	/**
	 * An int under its own key, separate from the string that getQualityMode parses; 0 when unset.
	 */
	public static int getDefaultQualityReset(Context context) {

		SharedPreferences settings = getSettings(context);
		return settings.getInt(defaultQualityReset, 0);

	}

	public static int getEuCheck(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(euCheck, 0);
	}

 	/**
 	 * Defaults to 0 when no read time has been stored, like the other timestamp getters here.
 	 */
 	public static long getLastConfigReadTime(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getLong(fireConfigTime, 0);
	}

	/**
	 * Defaults to true when nothing is stored.
	 */
	public static boolean isFullscreen(Context context) {
		SharedPreferences sp = getSettings(context);
		return sp.getBoolean(fullScreenMode, true);
	}

	/**
	 * The stored flag counts only below API 26. From 26 on this always returns false, whatever is
	 * stored.
	 */
	public static boolean getLegacyShare03(Context context) {
		SharedPreferences sp = getSettings(context);
		// setLegacyShare03 stores a value on any API level, so a true written on API 26 or later
		// stays in the file but this getter never returns it.
		boolean legacy = sp.getBoolean(legacyShare03, false);

		if (currentapiVersion < Build.VERSION_CODES.O) { // legacy sharing only below API 26
			return legacy;
		} else {
			return false;
		}
	}

	/**
	 * Timestamp defaulting to 0, written by setLvlSkipTime.
	 */
	public static long getLvlSkipTime(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getLong(lvlSkipTime, 0);
	}

	/**
	 * Returns true until setNewVersion runs. That setter only ever writes false, so the flag
	 * cannot be set back here.
	 */
	public static boolean getNewVersion(Context context) {
		SharedPreferences sp = getSettings(context);
		return sp.getBoolean(newVersion, true);
	}


	/**
	 * Int defaulting to 0, written by setOrientation.
	 */
	public static int getOrientation(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(orientation, 0);
	}

	/**
	 * Stored as a long; the matching setter takes the value before the Context.
	 */
	public static long getProDialogDontShow(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getLong(proDailDontShow, 0);
	}


	/**
	 * Every accessor goes through here, so all keys share one preference file. Reading a key with
	 * a getter of a different type throws ClassCastException.
	 */
	private static SharedPreferences getSettings(Context context) {
		// The framework caches this instance per file, so calling it on each access does not
		// reload the file, and a read after a commit sees the new value.
		return PreferenceManager.getDefaultSharedPreferences(context);
    }

	public static int getStZagonov(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(stZagonov, 0);
	}

	/**
	 * Long timestamp, 0 when unset; its setter takes the value first.
	 */
	public static long getfsAdShownTime(Context context) {
		SharedPreferences settings = getSettings(context);
		return settings.getLong(fsAdShownTime, 0);
	}

	/**
	 * Each setter opens a fresh Editor and commits only its own key, so two setters called in a
	 * row make two separate disk writes.
	 */
	public static boolean setAdjustmentType(Context context, int newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(adjustmentType, newVal);
		return editor.commit();
	}

	public static boolean setAds(Context context, int newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(adProvider, newVal);
		return editor.commit();
	}

	public static boolean setAdsSwitch(Context context, int newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(adProviderSwitch, newVal);
		return editor.commit();
	}

	/**
	 * The caller supplies the time; nothing here reads the clock.
	 */
	public static boolean setAdsTime(Context context, long time) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(adTime, time);
		return editor.commit();
	}

	public static boolean setAdsTimeV2(Context context, long time) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(adTimeV2, time);
		return editor.commit();
	}

	/**
	 * A null newVal makes the editor remove the key, after which getAdsV2 returns its default
	 * "admob" again.
	 */
	public static boolean setAdsV2(Context context, String newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(adProviderV2, newVal);
		return editor.commit();
	}

	public static boolean setBackToMainCount(Context context, int newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(backToMainCount, newVal);
		return editor.commit();
	}

	public static boolean setCcpaCount(Context context, int newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(ccpaCount, newVal);
		return editor.commit();
	}

	/**
	 * The value comes before the Context here, unlike most setters in this class.
	 */
	public static boolean setCombineScreenCounter(int pregledi, Context context) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		// Writes the same key that getCombineScreenCounter reads.
		editor.putInt(comScrCount, pregledi);
		return editor.commit();
	}

	/**
	 * Takes the language as a string; getLanguageId parses it, so storing "3" reads back as 3, a
	 * non-numeric string makes later reads throw, and null removes the key so reads return 0.
	 */
	public static boolean setLanguageId(Context context, String newVal) {
        SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(memeLanguage, newVal);
		return editor.commit();
	}

	public static  boolean setDataConsent(Context context, int newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(dataconsent, newVal);
		return editor.commit();
	}


    /**
     * Same pattern as setLanguageId: "2" reads back from getQualityMode as 2, and null removes the
     * key so it returns 1.
     */
    public static boolean setDefaultQuality(Context context, String newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(defaultQuality, newVal);
		return editor.commit();
	}

	public static boolean setDefaultQualityReset(Context context, int newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(defaultQualityReset, newVal);
		return editor.commit();
	}

	public static  boolean setEuCheck(Context context, int newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(euCheck, newVal);
		return editor.commit();
	}

	/**
	 * Writes the key behind getLastConfigReadTime.
	 */
	public static  boolean setLastConfigReadTime(Context context, long newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(fireConfigTime, newVal);
		return editor.commit();
	}


	public static boolean setLegacyShare03(Context context, boolean newVal) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(legacyShare03, newVal);
		return editor.commit();
	}

	public static boolean setLvlSkipTime(Context context, long time) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(lvlSkipTime, time);
		return editor.commit();
	}


	/**
	 * One-way: always stores false.
	 */
	public static boolean setNewVersion(Context context) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(newVersion, false);
		return editor.commit();
	}

	public static boolean setOrientation(Context context, int newVal) {
        SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(orientation, newVal);
		return editor.commit();
	}

	/**
	 * The value comes before the Context, as in setCombineScreenCounter.
	 */
	public static boolean setProDialogDontShow(long datum, Context context) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(proDailDontShow, datum);
		return editor.commit();
	}

	/**
	 * The value comes before the Context.
	 */
	public static boolean setStZagonov(int stevilo, Context context) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(stZagonov, stevilo);
		return editor.commit();
	}

	/**
	 * The value comes before the Context.
	 */
	public static boolean setfsAdShownTime(long time, Context context) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(fsAdShownTime, time);
		return editor.commit();
	}

	/**
	 * These four getters read keys the settings screens write, and each returns false until true
	 * is stored.
	 */
	public static boolean isGalleryPreferred(Context context) {
		return getSettings(context).getBoolean(galleryDefault, false);
	}

	public static boolean useOriginalName(Context context) {
		return getSettings(context).getBoolean(useOriginalName, false);
	}

	public static boolean isCacheKept(Context context) {
		return getSettings(context).getBoolean(keepCache, false);
	}

	public static boolean isCollageStoreKept(Context context) {
		return getSettings(context).getBoolean(keepCollage, false);
	}

	/**
	 * 0 = PNG only when an image has transparency, 1 = never PNG, 2 = always PNG.
	 */
	public static int getFlagMode(Context context) {
		// With nothing stored, the default "0" gives 0; a non-numeric stored string throws
		// NumberFormatException.
		return Integer.parseInt(getSettings(context).getString(flagMode, "0"));
	}

	/**
	 * 0 = date and time, 1 = numbered, 2 = random characters.
	 */
	public static int getNameConvention(Context context) {
		// Same parsing as getFlagMode, with the same "0" default.
		return Integer.parseInt(getSettings(context).getString(nameConvention, "0"));
	}

	/**
	 * The custom file name prefix, or an empty string when none is set.
	 */
	public static String getFilePrefix(Context context) {
		return getSettings(context).getString(filePrefix, "");
	}

	public static boolean setFilePrefix(Context context, String newVal) {
		// Passing null removes the key, so getFilePrefix returns the empty string again.
		return getSettings(context).edit().putString(filePrefix, newVal).commit();
	}

	/**
	 * The numbered name counters start at 1.
	 */
	public static long getSaveCounter(Context context) {
		return getSettings(context).getLong(saveCounter, 1);
	}

	public static boolean setSaveCounter(Context context, long newVal) {
		// Stores the value as given and increments nothing; advancing the counter takes a read
		// with getSaveCounter and a write through here.
		return getSettings(context).edit().putLong(saveCounter, newVal).commit();
	}

	public static long getSecondaryCounter(Context context) {
		// A separate counter with the same default of 1 as getSaveCounter.
		return getSettings(context).getLong(secondaryCounter, 1);
	}

	public static boolean setSecondaryCounter(Context context, long newVal) {
		return getSettings(context).edit().putLong(secondaryCounter, newVal).commit();
	}

	/**
	 * 0 = the one-time purchase, 1 = the subscription. EntitlementStore writes it.
	 */
	public static int getAccessType(Context context) {
		return getSettings(context).getInt(accessType, 0);
	}

	public static boolean setAccessType(Context context, int newVal) {
		// EntitlementStore.hasActiveSubscription counts a user as subscribed only when this is 1
		// and the entitlement flag is set.
		return getSettings(context).edit().putInt(accessType, newVal).commit();
	}

	public static int getNonConsentCount(Context context) {
		return getSettings(context).getInt(nonConsentCount, 0);
	}

	public static boolean setNonConsentCount(Context context, int newVal) {
		return getSettings(context).edit().putInt(nonConsentCount, newVal).commit();
	}

	public static long getLicenceCheckTime(Context context) {
		// Timestamp defaulting to 0 when no check has been recorded.
		return getSettings(context).getLong(licenceCheckTime, 0);
	}

	public static boolean setLicenceCheckTime(Context context, long time) {
		return getSettings(context).edit().putLong(licenceCheckTime, time).commit();
	}

	public static int getPromoCount(Context context) {
		return getSettings(context).getInt(promoCount, 0);
	}

	public static boolean setPromoCount(Context context, int newVal) {
		return getSettings(context).edit().putInt(promoCount, newVal).commit();
	}

	/**
	 * The time of the last support reward: the promo stays away for a while after it.
	 */
	public static long getLastPromoTime(Context context) {
		return getSettings(context).getLong(supportRewardTime, 0);
	}

	public static boolean setSupportRewardTime(Context context, long time) {
		// Writes the key that getLastPromoTime reads; the method names differ but the key is the
		// same.
		return getSettings(context).edit().putLong(supportRewardTime, time).commit();
	}

	public static boolean isPromptPending(Context context) {
		return getSettings(context).getBoolean(promptPending, false);
	}

	/**
	 * The value comes before the Context.
	 */
	public static boolean setPromptPending(boolean newVal, Context context) {
		return getSettings(context).edit().putBoolean(promptPending, newVal).commit();
	}

	public static long getLastPromptTime(Context context) {
		// Timestamp defaulting to 0, written by setLastPromptTime.
		return getSettings(context).getLong(lastPromptTime, 0);
	}

	public static boolean setLastPromptTime(Context context, long time) {
		return getSettings(context).edit().putLong(lastPromptTime, time).commit();
	}

	public static long getCollageStoreTime(Context context) {
		return getSettings(context).getLong(collageStoreTime, 0);
	}

	/**
	 * The value comes before the Context.
	 */
	public static boolean setCollageStoreTime(long time, Context context) {
		return getSettings(context).edit().putLong(collageStoreTime, time).commit();
	}

	/**
	 * The eraser's slider positions; -1 while none is stored.
	 */
	public static int getRevealSize(Context context) {
		return getSettings(context).getInt(revealSize, -1);
	}

	/**
	 * -1 lies outside the 0..100 range that SliderMapper maps to, so callers can tell an unset
	 * value from a stored position.
	 */
	public static boolean setRevealSize(Context context, int newVal) {
		return getSettings(context).edit().putInt(revealSize, newVal).commit();
	}

	public static int getOffsetY(Context context) {
		// Same -1 sentinel as getRevealSize, as for smoothEdge and tolerance below.
		return getSettings(context).getInt(offsetY, -1);
	}

	public static boolean setOffsetY(Context context, int newVal) {
		return getSettings(context).edit().putInt(offsetY, newVal).commit();
	}

	public static int getSmoothEdge(Context context) {
		return getSettings(context).getInt(smoothEdge, -1);
	}

	public static boolean setSmoothEdge(Context context, int newVal) {
		return getSettings(context).edit().putInt(smoothEdge, newVal).commit();
	}

	public static int getTolerance(Context context) {
		return getSettings(context).getInt(tolerance, -1);
	}

	public static boolean setTolerance(Context context, int newVal) {
		return getSettings(context).edit().putInt(tolerance, newVal).commit();
	}

	/**
	 * The image search API's address: the string resource, unless a setting points it elsewhere
	 * (a local server for runs and tests).
	 */
	public static String getSearchBaseUrl(Context context) {
		// The resource string is looked up on every call, even when a stored value is returned
		// instead; a stored URL is returned as-is.
		return getSettings(context).getString(searchBaseUrl, context.getString(res.StringRes.pixabay_api_url));
	}

	public static String getSearchApiKey(Context context) {
		// The key comes only from the string resource; unlike the base URL, no preference can
		// replace it.
		return context.getString(res.StringRes.pixabay_api_key);
	}

}
