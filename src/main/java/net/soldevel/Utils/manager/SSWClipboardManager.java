/*
 * Copies text to the system clipboard through the application context, so no activity is needed.
 * The TextView overload reads the view's current text and passes it to the String version.
 */
package net.soldevel.Utils.manager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import net.soldevel.MainApplication;

/**
 * Puts plain text on the system clipboard.
 */
public class SSWClipboardManager {

    public static void putClipboard(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) MainApplication.getAppContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has no label and replaces whatever primary clip was there.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Copies the text the view shows.
     */
    public static void putClipboard(TextView textView) {
        putClipboard(textView.getText().toString());
    }
}
