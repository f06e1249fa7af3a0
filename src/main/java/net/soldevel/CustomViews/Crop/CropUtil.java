package net.soldevel.CustomViews.Crop;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Helpers for the crop view.
 */
public class CropUtil {

    /**
     * Screen size in pixels.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
