/*
 * A web view that tells an optional listener whenever a file chooser is about to open, then lets
 * the base AdvancedWebView handle the upload as usual.
 */
package net.soldevel.CustomViews;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

import im.delight.android.webview.AdvancedWebView;

public class CustomWebView extends AdvancedWebView {

    public CustomWebView(@NonNull Context context) {
        super(context);
    }

    public CustomWebView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void openFileInput(ValueCallback<Uri> fileUploadCallbackFirst, ValueCallback<Uri[]> fileUploadCallbackSecond, boolean allowMultiple) {
        // The listener runs before the base class opens the chooser; getFileChooserCallback never
        // returns null, so no check is needed here.
        getFileChooserCallback().onShowFileChooser();
        super.openFileInput(fileUploadCallbackFirst, fileUploadCallbackSecond, allowMultiple);
    }

    private FileChooserCallback mFileChooserCallback;

    @NonNull
    public FileChooserCallback getFileChooserCallback() {
        // When none is set, a fresh no-op callback is returned each time.
        return mFileChooserCallback == null ? new FileChooserCallback() {
            @Override
            public void onShowFileChooser() {
            }
        } : mFileChooserCallback;
    }

    /**
     * Returns this so the call can be chained; passing null restores the no-op default.
     */
    public CustomWebView setFileChooserCallback(FileChooserCallback fileChooserCallback) {
        this.mFileChooserCallback = fileChooserCallback;
        return this;
    }

    public interface FileChooserCallback {
        void onShowFileChooser();
    }
}
