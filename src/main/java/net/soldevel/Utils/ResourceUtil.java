/*
 * Static helpers that read app resources through MainApplication's application context, so callers
 * need no Context of their own. That context must be available before any of them is called.
 * getStringFromRaw reads a raw resource into a string, getString treats NULL_RESOURCE as "no
 * string", and getLanguage builds a language_country tag.
 */
package net.soldevel.Utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.soldevel.MainApplication;

public class ResourceUtil {

    /**
     * A -1 sentinel: getString returns "" for it, and SharedPreferencesManager.getLong uses it as
     * the default for a missing key.
     */
    public static final int NULL_RESOURCE = -1;

    public static String getStringFromRaw(int jsonFileResId) {
        // On an IOException the error is logged and this "" is returned, so callers cannot tell a
        // failed read from an empty resource.
        String result = "";
        try {
            Resources resources = MainApplication.getAppContext().getResources();
            InputStream inputStream = resources.openRawResource(jsonFileResId);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads one byte at a time until read() returns -1, which marks the end of the stream.
            int ctr = inputStream.read();
            while (ctr != -1) {
                byteArrayOutputStream.write(ctr);
                ctr = inputStream.read();
            }

            // The collected bytes are decoded with the platform default charset.
            result = byteArrayOutputStream.toString();
            inputStream.close();
        } catch (IOException e) {
            Logger.exception(e);
        }
        return result;
    }

    public static String getString(int strId, Object... formatArgs) {
        if (strId == NULL_RESOURCE) {
            return "";
        }
        return MainApplication.getAppContext().getString(strId, formatArgs);
    }

    public static boolean getBoolean(int boolValId) {
        return MainApplication.getAppContext().getResources().getBoolean(boolValId);
    }

    public static int getInt(int integerValId) {
        return MainApplication.getAppContext().getResources().getInteger(integerValId);
    }

    public static float getDimension(int dimenValId) {
        return MainApplication.getAppContext().getResources().getDimension(dimenValId);
    }

    public static int getColor(int colorId) {
        return ContextCompat.getColor(MainApplication.getAppContext(), colorId);
    }

    public static Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(MainApplication.getAppContext(), drawableId);
    }

    /**
     * 取得系統語言和地區
     *
     * @return String
     */
    public static String getLanguage() {
        Locale locale = MainApplication.getAppContext().getResources().getConfiguration().locale;
        // For example, Chinese in Taiwan gives "zh_TW", and a locale with no country gives "zh_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

}
