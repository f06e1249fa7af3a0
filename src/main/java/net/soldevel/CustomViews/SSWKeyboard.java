package net.soldevel.CustomViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x4 numeric keypad. Rows read 1 2 3 / 4 5 6 / 7 8 9 / dot 0 delete. Button indexes: 0..8 are
 * the keys 1..9, 9 is the key 0, 10 the dot key left of 0, 11 the delete key. A digit key reports
 * its digit, the dot key "." and the delete key "".
 */
public class SSWKeyboard extends LinearLayout {

    private static final int INDEX_ZERO = 9;
    private static final int INDEX_DOT = 10;
    private static final int INDEX_DELETE = 11;

    private final List<View> mButtons = new ArrayList<>();
    private final List<OnInsertListener> mOnInsertListeners = new ArrayList<>();
    private ImageButton mDeleteButton;
    private Button mDotButton;

    public interface OnInsertListener {
        void onClick(String key);
    }

    public SSWKeyboard(Context context) {
        super(context);
        init();
    }

    public SSWKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SSWKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        List<View> keys = new ArrayList<>();
        for (int digit = 1; digit <= 9; digit++) {
            keys.add(createKey(String.valueOf(digit)));
        }
        keys.add(createKey("0"));
        mDotButton = createKey(".");
        keys.add(mDotButton);
        mDeleteButton = new ImageButton(getContext());
        mDeleteButton.setOnClickListener(v -> notifyInsert(""));
        keys.add(mDeleteButton);
        mButtons.addAll(keys);

        // Rows on screen: 1 2 3 / 4 5 6 / 7 8 9 / dot 0 delete.
        int[][] rows = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {INDEX_DOT, INDEX_ZERO, INDEX_DELETE}};
        for (int[] row : rows) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(HORIZONTAL);
            for (int index : row) {
                rowLayout.addView(mButtons.get(index), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    private Button createKey(String key) {
        Button button = new Button(getContext());
        button.setText(key);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(v -> notifyInsert(key));
        return button;
    }

    private void notifyInsert(String key) {
        for (OnInsertListener listener : mOnInsertListeners) {
            listener.onClick(key);
        }
    }

    public void addOnInsertListener(OnInsertListener listener) {
        mOnInsertListeners.add(listener);
    }

    /**
     * Background drawable resource of every key.
     */
    public void setSSWButtonBackgroundResId(int drawableRes) {
        for (View button : mButtons) {
            button.setBackgroundResource(drawableRes);
        }
    }

    /**
     * Text colour of the keys, given as a colour resource id.
     */
    public void setSSWButtonTextColor(int colorRes) {
        int color = ContextCompat.getColor(getContext(), colorRes);
        for (View button : mButtons) {
            if (button instanceof Button) {
                ((Button) button).setTextColor(color);
            }
        }
    }

    /**
     * Without the dot the key left of 0 is blank and does nothing.
     */
    public void setShowDot(boolean showDot) {
        mDotButton.setText(showDot ? "." : "");
        mDotButton.setEnabled(showDot);
    }

    /**
     * Background of the whole keypad.
     */
    public void setSswground(Drawable drawable) {
        setBackground(drawable);
    }

    public void setCustomButtonBackgroundColor(int buttonIndex, int color) {
        mButtons.get(buttonIndex).setBackgroundColor(color);
    }

    public void setDeleteImage(Drawable drawable) {
        mDeleteButton.setImageDrawable(drawable);
    }
}
