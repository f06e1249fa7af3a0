/*
 * Stand-in for im.delight.android.webview.AdvancedWebView (the "Android-AdvancedWebView" library,
 * not served by a reachable registry): a WebView whose page file inputs open the system file
 * picker. Any WebChromeClient set on it is wrapped so that onShowFileChooser goes to
 * openFileInput, which starts the picker from the hosting Activity; the host hands the picker's
 * result back through onActivityResult.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    private ValueCallback<Uri> fileUploadCallbackFirst;
    private ValueCallback<Uri[]> fileUploadCallbackSecond;

    /**
     * Unlike the library, whose constructors also apply its default WebSettings (JavaScript among
     * them) and wrap the WebViewClient for its listener, this stub installs only the chrome-client
     * wrapper. The host has to make any settings itself.
     */
    public AdvancedWebView(Context context) {
        super(context);
        setWebChromeClient(null);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebChromeClient(null);
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWebChromeClient(null);
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        final WebChromeClient inner = client != null ? client : new WebChromeClient();
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                boolean allowMultiple = fileChooserParams != null
                        && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                openFileInput(null, filePathCallback, allowMultiple);
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                inner.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                inner.onReceivedTitle(view, title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                inner.onReceivedIcon(view, icon);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                inner.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                inner.onHideCustomView();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return inner.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onCloseWindow(WebView window) {
                inner.onCloseWindow(window);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return inner.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return inner.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return inner.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                inner.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                inner.onPermissionRequest(request);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return inner.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Opens the system picker for the page's file input. A callback still waiting from an earlier
     * input is answered with null first.
     */
    protected void openFileInput(ValueCallback<Uri> fileUploadCallbackFirst,
            ValueCallback<Uri[]> fileUploadCallbackSecond, boolean allowMultiple) {
        if (this.fileUploadCallbackFirst != null) {
            this.fileUploadCallbackFirst.onReceiveValue(null);
        }
        this.fileUploadCallbackFirst = fileUploadCallbackFirst;
        if (this.fileUploadCallbackSecond != null) {
            this.fileUploadCallbackSecond.onReceiveValue(null);
        }
        this.fileUploadCallbackSecond = fileUploadCallbackSecond;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // The picker starts from the Activity found by unwrapping the view's Context. The library
        // uses the Activity handed to it with its listener instead. When no Activity is found, the
        // stub answers the waiting callbacks with null at once.
        Activity activity = findActivity(getContext());
        if (activity != null) {
            // The chooser gets no title here. The library passes its file-upload prompt label.
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER);
        } else {
            answerFileInput(null);
        }
    }

    /**
     * The host Activity forwards its results here; only the file picker's request is handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) {
            return;
        }
        Uri[] uris = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                uris = new Uri[]{intent.getData()};
            }
        }
        answerFileInput(uris);
    }

    private void answerFileInput(Uri[] uris) {
        if (fileUploadCallbackFirst != null) {
            fileUploadCallbackFirst.onReceiveValue(uris == null || uris.length == 0 ? null : uris[0]);
            fileUploadCallbackFirst = null;
        }
        if (fileUploadCallbackSecond != null) {
            fileUploadCallbackSecond.onReceiveValue(uris);
            fileUploadCallbackSecond = null;
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
