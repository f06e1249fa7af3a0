/*
 * A circular text view that can swap its text for a bitmap background to show an avatar.
 */
package net.soldevel.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import net.soldevel.Utils.ConvertUtil;

public class AvatarTextView extends CircleTextView {
    public AvatarTextView(Context context) {
        super(context);
    }

    public AvatarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null is ignored, keeping the current text and background; otherwise the text is cleared so
     * it does not draw over the image.
     */
    public void setAvatar(Bitmap avatar) {
        if (avatar == null) {
            return;
        }

        setText(null);
        setBackground(ConvertUtil.toDrawable(avatar));
    }
}
