package net.soldevel.Utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.annotation.ColorRes;

/**
 * Builds rounded-rectangle backgrounds from colour resources.
 */
public class DrawableUtil {

    public static Drawable createRound(Builder builder) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(builder.mRadiusPx);
        drawable.setColor(builder.mBackgroundColorRes == 0
                ? Color.TRANSPARENT : ResourceUtil.getColor(builder.mBackgroundColorRes));
        if (builder.mBorderColorRes != 0) {
            drawable.setStroke(builder.mStrokeWidth, ResourceUtil.getColor(builder.mBorderColorRes));
        }
        return drawable;
    }

    /**
     * No background colour means transparent, and no border colour means no border. The stroke
     * width is in pixels (1 unless set); the radius is set in dp or from a view's size.
     */
    public static class Builder {
        private int mBackgroundColorRes;
        private int mBorderColorRes;
        private int mStrokeWidth = 1;
        private float mRadiusPx;

        public Builder() {
        }

        public Builder setBackgroundColor(@ColorRes int colorRes) {
            mBackgroundColorRes = colorRes;
            return this;
        }

        public Builder setBorderColor(@ColorRes int colorRes) {
            mBorderColorRes = colorRes;
            return this;
        }

        public Builder setStrokeWidth(int strokeWidth) {
            mStrokeWidth = strokeWidth;
            return this;
        }

        public Builder setRoundRadiusDp(int radiusDp) {
            mRadiusPx = ConvertUtil.dpToPixel(radiusDp);
            return this;
        }

        /**
         * Half the laid-out view's shorter side, so the shape ends round.
         */
        public Builder setCircleRadius(View view) {
            mRadiusPx = Math.min(view.getWidth(), view.getHeight()) / 2f;
            return this;
        }
    }
}
