/*
 * Shows a one-time consent dialog for the user agreement and privacy policy, and shows the pages
 * it links to. showDialog inflates the dialog and turns each HTML link in its message into a click
 * span that opens showAgreementPage in a bottom sheet. It routes both buttons to onButtonClicked,
 * which either ends the process or stores consent through PluginHelper and reports true. The
 * dialog field holds the open dialog and also keeps a second one from being shown; the dismiss
 * listener clears it. onAgree parks one JS callback until complete answers it, while agreed
 * answers at once and agreement answers after the dialog.
 */
package com.lt.plugin.agreement;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.text.HtmlCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import core.AgreementHandler;
import core.JsCallback;
import core.PluginActivity;
import core.PluginHelper;
import core.ResultCallback;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;

import agreementres.R;

public class Agreement implements AgreementHandler {

    /**
     * Pending callback from onAgree; complete answers it once and then clears it, and a later
     * onAgree replaces it.
     */
    private JsCallback callback;
    /**
     * Non-null while the consent dialog exists; showDialog returns early on it, and
     * onDialogDismissed resets it so the dialog can be built again.
     */
    private Dialog dialog;

    /**
     * Maps consent to the plugin result code: true gives 0 and false gives 1, with an empty
     * message.
     */
    private static void reportAgreed(JsCallback callback, Boolean ok) {
        PluginHelper.sendResult(ok ? 0 : 1, "", callback);
    }

    private void onLinkClicked(Context context, URLSpan urlSpan, View view) {
        String url = urlSpan.getURL();
        boolean isAgreement = "agreement://".equals(url);
        showAgreementPage(context, isAgreement);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // Runs from the dismiss listener set in showDialog, also when a button dismisses the
        // dialog, so the next showDialog call builds a fresh dialog.
        this.dialog = null;
    }

    private void onButtonClicked(ResultCallback<Boolean> callback, Context context, View view) {
        // Dismissing first fires onDialogDismissed, which clears the field before either branch
        // runs.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Declining ends the process here, so on this path the callback is never called with
        // false.
        if (view.getId() == R.id.disagree) {
            // 不同意，直接退出
            System.exit(0);
        } else {
            // Consent is stored before the callback runs, so PluginHelper.isAgreed already reads
            // true inside it.
            PluginHelper.setAgreed(context,true);
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    /**
     * Click span that forwards taps to a lambda; a null listener makes the tap do nothing.
     */
    private static class ClickListenerSpan extends ClickableSpan {

        public ClickListenerSpan(SpanClickListener l) {
            listener = l;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onSpanClick(widget);
            }
        }

        private SpanClickListener listener;

        public interface SpanClickListener {

            void onSpanClick(View widget);
        }
    }

    private static void dismissSheet(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Picks the asset file suffix from the configured locale. zh_CN gives "-zh" and so
     * agreement-zh.html. zh_TW, or zh with no country, gives "-zh-tw". Any other language, an
     * empty language or a null locale gives "", which selects the plain agreement.html.
     */
    private String getLanguageSuffix(Context context) {

        Locale locale = context.getResources().getConfiguration().locale;

        if (locale == null) {
            return "";
        }
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            return "";
        }
        if (language.startsWith("zh")) {
            if (!"CN".equals(locale.getCountry())) {
                return "-zh-tw";
            } else {
                return "-zh";
            }
        }
        return "";
    }

    /**
     * Opens the agreement or privacy page in a bottom sheet WebView. A string resource gives the
     * remote address, and the bundled asset is used when that resource is empty or when the
     * main-frame load fails.
     */
    private void showAgreementPage(Context context, final boolean isAgreement) {
        // build view
        @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.agreement_web, null);
        WebView webView = view.findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // JavaScript, multiple windows and automatic window opening are enabled, so that
        // window.open and new-window links in the page reach onCreateWindow below.
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages over HTTPS may load HTTP subresources; this setting only exists from API 21
            // on.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // assign url
        String url;
        if (isAgreement) {
            url = context.getString(R.string.agreement_url);
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/agreement" + getLanguageSuffix(context) + ".html";
            }
        } else {
            url = context.getString(R.string.privacy_url);
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/privacy" + getLanguageSuffix(context) + ".html";
            }
        }

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
                // A new-window request carries a WebViewTransport. Giving it a throwaway WebView
                // and sending the message lets the first navigation in that window reach the
                // client below, which passes it to an outside app instead of this sheet.
                if (message != null && message.obj instanceof WebView.WebViewTransport) {
                    WebView dstWebView = new WebView(webView.getContext());
                    dstWebView.setWebViewClient(new WebViewClient() {
                        private void openUri(Uri url) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            try {
                                intent.setData(url);
                                // ACTION_VIEW lets the system pick a handler such as the browser;
                                // if there is no handler, the exception is printed and the tap has
                                // no other effect.
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            openUri(Uri.parse(url));
                            return true;
                        }

                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            openUri(request.getUrl());
                            return true;
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                    transport.setWebView(dstWebView);
                    message.sendToTarget();
                }
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            // Builds the same bundled asset path as the empty-resource case above, so a failing
            // remote page is replaced by the local copy.
            private void loadFallback(WebView view) {
                String url = isAgreement ? ("file:///android_asset/agreement" + getLanguageSuffix(context) + ".html") : ("file:///android_asset/privacy" + getLanguageSuffix(context) + ".html");
                view.loadUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older callback reports errors of the main resource, so it needs no frame
                // check.
                loadFallback(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures, such as a missing image, are ignored; only a failed page
                // load switches to the asset.
                if (request.isForMainFrame())
                    loadFallback(view);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if(request.isForMainFrame()){
                    loadFallback(view);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error replaces the page with the bundled asset.
                loadFallback(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links inside the page load in this same WebView instead of leaving the app;
                // returning true stops the default handling of the original request.
                view.loadUrl(url);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl() + "");
                return true;
            }
        });
        webView.loadUrl(url);

        // build sheet
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        // In landscape the sheet would open at its peek height and show only part of the page, so
        // it is expanded fully.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        view.findViewById(R.id.close).setOnClickListener(v -> dismissSheet(bottomSheetDialog,v));

        bottomSheetDialog.show();
    }

    /**
     * Lets JS set and read consent in one call. When params carries "agreed", that value is stored
     * first, and a value that can't be read as a boolean stores false. The stored flag is then
     * read back and sent as 0 for agreed, 1 otherwise.
     */
    public void agreed(JSONObject params, PluginActivity activity, JsCallback callback) {
        if (params != null && params.has("agreed")) {
            boolean ok = params.optBoolean("agreed", false);
            PluginHelper.setAgreed(activity, ok);
        }
        boolean agreed = PluginHelper.isAgreed(activity);
        PluginHelper.sendResult(agreed ? 0 : 1, "", callback);
    }

    public void agreement(@Nullable JSONObject value, PluginActivity activity, JsCallback callback) {
        // The dialog only ever reports true, because declining ends the process. If a dialog is
        // already open, this call returns without calling back.
        showDialog(activity, ok -> reportAgreed(callback, ok));
    }

    public void onAgree(@Nullable JSONObject params, PluginActivity activity, JsCallback callback) {
        // If consent is already stored, the call answers 0 at once and drops any parked callback;
        // otherwise it parks this callback for complete.
        if (PluginHelper.isAgreed(activity)) {
            this.callback = null;
            PluginHelper.sendResult(0, "", callback);
        } else {
            this.callback = callback;
        }
    }

    @Override
    public void complete(boolean ok) {
        if (this.callback != null) {
            PluginHelper.sendResult(ok ? 0 : 1, "", this.callback);
            this.callback = null;
        }
    }

    public void userAgreement(@Nullable JSONObject value, PluginActivity activity, JsCallback callback) {
        // Opens the page without sending any result; value and callback are not used.
        showAgreementPage(activity, true);
    }

    public void userPrivacy(@Nullable JSONObject value, PluginActivity activity, JsCallback callback) {
        showAgreementPage(activity, false);
    }

    @Override
    public synchronized void showDialog(Context context, ResultCallback<Boolean> callback) {
        if (dialog != null) {
            // already shown, ignore
            return;
        }

        @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.agreement_dialog, null);
        TextView msgText = view.findViewById(R.id.message);
        msgText.setMovementMethod(LinkMovementMethod.getInstance());

        String appName = context.getString(R.string.app_name);
        String rawText = context.getString(R.string.agreement_message, appName, appName);
        // The message resource is HTML with the app name filled in twice; its anchors become
        // URLSpans here.
        CharSequence sequence = HtmlCompat.fromHtml(rawText, HtmlCompat.FROM_HTML_MODE_COMPACT);
        msgText.setText(sequence);
        CharSequence text = msgText.getText();
        // A copy of the text has every span cleared, and each URLSpan's range then gets a
        // ClickListenerSpan instead. A tap therefore calls onLinkClicked rather than opening the
        // link target; the LinkMovementMethod set above delivers those taps.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) text;
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan urlSpan : urls) {
                ClickListenerSpan clickSpan = new ClickListenerSpan(widget -> onLinkClicked(context,urlSpan,widget));
                style.setSpan(clickSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            msgText.setText(style);
        }

        // The dialog can't be cancelled with back or an outside touch, so the two buttons are the
        // only ways out.
        dialog = new MaterialDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(view, true)
                .dismissListener(this::onDialogDismissed)
                .build();

        View.OnClickListener listener = v -> onButtonClicked(callback,context,v);

        view.findViewById(R.id.disagree).setOnClickListener(listener);
        view.findViewById(R.id.agree).setOnClickListener(listener);

        // fit landscape
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // The width is 80% of the longer screen edge; for example, 2400 x 1080 px gives
                // 1920 px.
                int maxEdge = Math.max(metrics.heightPixels, metrics.widthPixels);
                params.width = (int) (0.8f * maxEdge);
                window.setAttributes(params);
            }
        }

        dialog.show();
    }
}
