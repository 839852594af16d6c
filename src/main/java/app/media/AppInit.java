/*
 * Applies a user-chosen app language over the device language and maps language ids to display
 * names and list positions. init reads the saved id from Preferences, remembers the device locale
 * on its first run, then rewrites the Resources configuration with the chosen locale.
 * resetLanguage puts that remembered locale back, so it only has an effect after init has run. The
 * name and index lookups read two parallel string arrays and match the numeric ids position by
 * position.
 */
package app.media;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import res.ArrayRes;

import java.util.Locale;

public class AppInit {

    /**
     * The device locale as it was before any override, saved once by the first init call and used
     * by resetLanguage to restore it.
     */
    static public Locale defaultLocale;
    /**
     * Refreshed from Preferences on each init; 0 or below keeps the device language, while 1 to 15
     * pick the locales in the switch.
     */
    public static int customLanguageId = 0;


    /**
     * Reads the current configuration. After init this reports the custom language,
     * not the device language.
     */
    public static String getLanguageCode(Context context) {

        Resources activityRes = context.getResources();
        Configuration activityConf = activityRes.getConfiguration();
        Locale newLocale = activityConf.locale;

        // Only the language part is returned, so id 5 (Spanish with region ES) reports "es", the
        // same as id 4.
        return newLocale.getLanguage();

    }

    public static void init(Context context) {

        Log.i("LangHelper", "checkCustomLocale");

        customLanguageId = Preferences.getLanguageId(context);
        Resources activityRes = context.getResources();
        DisplayMetrics activityDisplayMetrics = activityRes.getDisplayMetrics();
        android.content.res.Configuration activityConf = activityRes.getConfiguration();
        // Saving only when still null matters because after the first override getConfiguration
        // already holds the custom locale; saving it again would lose the real device locale.
        if (defaultLocale == null) {
            defaultLocale = activityConf.locale;
        }

        // With no custom id set the configuration is left untouched, so the device language stays
        // in force.
        if (customLanguageId > 0) {

            Log.i("LangHelper", "doCustomLocale->" + customLanguageId);

            // An id above 15 matches no case, so updateConfiguration below runs with the locale
            // already in the configuration and nothing changes.
            switch (customLanguageId) {
                case 1: { //en
                    activityConf.locale = new Locale("en");
                } break;
                case 2: { //pg
                    activityConf.locale = new Locale("pg");
                } break;
                case 3: { //de
                    activityConf.locale = new Locale("de");
                } break;
                case 4: { //es
                    activityConf.locale = new Locale("es");
                } break;
                case 5: { //es ES
                    activityConf.locale = new Locale("es","ES");
                } break;
                case 6: { //pl
                    activityConf.locale = new Locale("pl");
                } break;
                case 7: { //id
                    activityConf.locale = new Locale("in");
                } break;
                case 8: { //fr
                    activityConf.locale = new Locale("fr");
                } break;
                case 9: { //pt
                    activityConf.locale = new Locale("pt");
                } break;
                case 10: { //sk
                    activityConf.locale = new Locale("sk");
                } break;
                case 11: { //cs
                    activityConf.locale = new Locale("cs");
                } break;
                case 12: { //nl
                    activityConf.locale = new Locale("nl");
                } break;
                case 13: { //ru
                    activityConf.locale = new Locale("ru");
                } break;
                case 14: { //it
                    activityConf.locale = new Locale("it");
                } break;
                case 15: { //tr
                    activityConf.locale = new Locale("tr");
                } break;
            }

            // The Configuration object comes from getConfiguration and was changed in place; this
            // call applies it to the Resources, so strings loaded afterwards use the new locale.
            activityRes.updateConfiguration(activityConf, activityDisplayMetrics);
        }
    }

    /**
     * language_ids and language_names are parallel arrays, matched by position. The first name is
     * the fallback when no value matches. Every value entry must parse as an int, or a
     * NumberFormatException is thrown.
     */
    public static String getLanguageName(Context context, int languageId) {

        Resources res = context.getResources();
        String[] languageNames = res.getStringArray(ArrayRes.language_names);

        String[] languageIds = res.getStringArray(ArrayRes.language_ids);

        String name = languageNames[0];

        // Linear search over the ids. For example, ids {"0","3"} and names {"Auto","Deutsch"}:
        // languageId 3 gives "Deutsch", while languageId 9 finds no match and keeps "Auto". The
        // names array needs at least as many entries as the ids array.
        for (int i = 0; i < languageIds.length; i++) {
            int id = Integer.parseInt(languageIds[i]);
            if (id == languageId) {
                name = languageNames[i];
                break;
            }
        }

        return name;
    }


    /**
     * Returns the array position whose value equals languageId, or 0 when none does. For example,
     * values {"0","3"} with languageId 3 return 1.
     */
    public static int getLanguageIndex(Context context, int languageId) {

        Resources res = context.getResources();
        String[] languageNames = res.getStringArray(ArrayRes.language_names);

        String[] languageIds = res.getStringArray(ArrayRes.language_ids);

        int position = 0;

        // The position is meant for selecting a list row. The first matching entry wins when an id
        // appears twice.
        for (int i = 0; i < languageIds.length; i++) {
            int id = Integer.parseInt(languageIds[i]);
            if (id == languageId) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Does nothing until init has captured the device locale.
     */
    public static void resetLanguage(Context context) {

        Log.i("LangHelper", "resetLocale");

        if (defaultLocale != null) {

            Log.i("LangHelper", "defaultLocale != null");

            Resources activityRes = context.getResources();
            DisplayMetrics activityDisplayMetrics = activityRes.getDisplayMetrics();
            android.content.res.Configuration activityConf = activityRes.getConfiguration();

            // customLanguageId is not cleared, so a later init call applies the saved preference
            // again.
            activityConf.locale = defaultLocale;

            activityRes.updateConfiguration(activityConf, activityDisplayMetrics);
        }

    }
}
