/*
 * A TextView that, when built with attributes, reads a font name from its styleable, applies that
 * font through FontManager or falls back to a fixed font file, and widens the line spacing. The
 * one-argument constructor skips init, so views created in code keep the default font and spacing.
 */
package net.soldevel.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import net.soldevel.R;
import net.soldevel.Utils.Util;
import net.soldevel.Utils.manager.FontManager;

public class SSWText extends TextView {

    private static final String TAG = SSWText.class.getName();

    public SSWText(Context context) {
        super(context);
    }

    public SSWText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SSWText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SSWText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SSWText);
        // A null or empty name from the first styleable attribute falls back to the fixed font
        // file.
        String fontName = a.getString(0);
        FontManager.setCustomFont(context, this, Util.isNullOrEmpty(fontName) ? "CircularPro-Book.otf" : fontName);
        a.recycle();

        this.setLineSpacing(0.0f, 1.3f);
    }

}
