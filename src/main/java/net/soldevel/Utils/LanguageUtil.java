/*
 * Stores the user's language as an int code in shared preferences and applies its Locale to
 * resources. setLanguage puts the locale into the application resources' configuration and updates
 * both the given context and the application resources. resetLanguage then recreates the activity
 * so it reloads its strings.
 */
package net.soldevel.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

import net.soldevel.MainApplication;
import net.soldevel.Type.LanguageType;

public class LanguageUtil {

    public static void resetLanguage(Activity activity) {
        LanguageUtil.setLanguage(activity);
        activity.recreate();
    }

    public static void setLanguage(Context context) {
        Resources resources = MainApplication.getAppContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = getUserLanguage().getLocale();
        context.getResources().updateConfiguration(config, dm);
        MainApplication.getAppContext().getResources().updateConfiguration(config, dm);
    }

    public static void saveUserLanguageType(LanguageType languageType) {
        SharedPreferencesManager.getInstance().putInt(
                SharedPreferencesManager.getInstance().KEY_LANGUAGE,
                languageType.getCode());
    }

    public static LanguageType getUserLanguage() {
        return LanguageType.newInstance(SharedPreferencesManager.getInstance().getInt(
                SharedPreferencesManager.getInstance().KEY_LANGUAGE));
    }

    public static String getUserLanguageCode() {
        Locale locale = LanguageType.newInstance(
                SharedPreferencesManager.getInstance().getInt(
                        SharedPreferencesManager.getInstance().KEY_LANGUAGE))
                .getLocale();
        // Joins language and country, for example en-US for Locale.US; a locale with no country
        // gives a trailing hyphen, such as en-.
        return locale.getLanguage() + "-" + locale.getCountry();
    }
}
