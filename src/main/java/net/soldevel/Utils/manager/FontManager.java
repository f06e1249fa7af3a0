/*
 * Applies a font from the app's assets under fonts/ to a TextView and caches each Typeface in a
 * static map keyed by file name, so later calls reuse it. A failed load is logged and not cached,
 * so the next call for that name tries to load it again.
 */
package net.soldevel.Utils.manager;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.soldevel.Utils.Logger;

/**
 * Loads fonts from the assets' "fonts/" folder, once per name.
 */
public class FontManager {

    private static final String FONT_FOLDER = "fonts/";
    /**
     * Shared by all callers; only read and written inside the synchronized getTypeface.
     */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    /**
     * A font that cannot be loaded leaves the view's typeface unchanged.
     */
    public static void setCustomFont(Context context, TextView textView, String fontFile) {
        Typeface typeface = getTypeface(context, fontFile);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    private static synchronized Typeface getTypeface(Context context, String fontFile) {
        Typeface typeface = sTypefaces.get(fontFile);
        if (typeface == null) {
            try {
                // For example, "bold.ttf" loads "fonts/bold.ttf"; a missing or unreadable asset
                // makes createFromAsset throw a RuntimeException.
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_FOLDER + fontFile);
                sTypefaces.put(fontFile, typeface);
            } catch (RuntimeException e) {
                Logger.exception(e);
            }
        }
        return typeface;
    }
}
