/*
 * An EditText subclass. Its constructors that receive an AttributeSet obtain the SSWEdit styled
 * attributes and recycle the TypedArray at once, while the context-only constructor skips that
 * step.
 */
package net.soldevel.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import net.soldevel.R;

public class SSWEdit extends EditText {

    private static final String TAG = SSWEdit.class.getName();

    private final int ANIMATION_DURATION = 200;

    private int currentX = 0;
    private int currentY = 0;

    private boolean isSSWButton;

    /**
     * Skips init, since there is no AttributeSet to read styled attributes from.
     */
    public SSWEdit(Context context) {
        super(context);
    }

    public SSWEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SSWEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SSWEdit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SSWEdit);
        ta.recycle();

    }

}
