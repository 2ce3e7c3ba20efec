/*
 * Exercises the Agreement plug-in under Robolectric by calling its page methods with a freshly
 * started PluginActivity and a callback that appends each reply to a list. It then inspects the
 * consent dialog and the bottom sheets the plug-in shows. Replies are read back as JSONObjects
 * whose code is 0 once consent is stored and 1 without it. The AgreementHandler test checks that a
 * reply held by onAgree is answered exactly once. The sheet tests read the WebView's last loaded
 * URL to check the locale suffix of each page and the fall back to the bundled page on main-frame
 * errors.
 */
package com.lt.plugin.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import agreementres.R;
import core.AgreementHandler;
import core.PluginActivity;
import core.PluginHelper;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    /**
     * Every reply the plug-in sends lands here in call order; the helpers read only the last one.
     */
    private final List<Object> replies = new ArrayList<>();
    /**
     * A new plug-in per test, because JUnit builds a new test instance for each test method, so no
     * callback held by one test is answered in another.
     */
    private final Agreement agreement = new Agreement();

    /**
     * setup() drives the activity through create, start and resume, so dialogs can be shown on it.
     */
    private static PluginActivity startActivity() {
        return Robolectric.buildActivity(PluginActivity.class).setup().get();
    }

    private int lastCode() throws Exception {
        return ((JSONObject) replies.get(replies.size() - 1)).getInt("code");
    }

    private static ClickableSpan[] links(Dialog dialog) {
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.message)).getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    /**
     * Fails the test unless the latest dialog is a BottomSheetDialog, then gives the URL last
     * passed to its WebView as the shadow recorded it; the shadow records loads without fetching
     * anything.
     */
    private static String pageUrl() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog);
        return shadowOf((WebView) sheet.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void agreedStoresConsentAndRepliesIt() throws Exception {
        PluginActivity activity = startActivity();
        // With no consent stored yet and no argument, the reply code is 1.
        agreement.agreed(null, activity, replies::add);
        assertEquals(1, lastCode());
        agreement.agreed(new JSONObject("{\"agreed\": true}"), activity, replies::add);
        assertEquals(0, lastCode());
        // An empty object from a second activity still gets 0: consent lives in the app's shared
        // preferences, so this reply reads back what the previous call stored.
        agreement.agreed(new JSONObject("{}"), startActivity(), replies::add);
        assertEquals(0, lastCode());
        // false overwrites the stored consent, and the code returns to 1.
        agreement.agreed(new JSONObject("{\"agreed\": false}"), activity, replies::add);
        assertEquals(1, lastCode());
    }

    @Test
    public void agreementDialogAgreeStoresConsentAndReplies() throws Exception {
        PluginActivity activity = startActivity();
        agreement.agreement(null, activity, replies::add);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        String appName = activity.getString(R.string.app_name);
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one counts the app
        // name even when it ends the text; for "N a N", three pieces give 2.
        assertEquals(2, message.split(appName, -1).length - 1);
        assertEquals(2, links(dialog).length);

        // One click must dismiss the dialog, store consent and send exactly one reply, with code
        // 0.
        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PluginHelper.isAgreed(activity));
        assertEquals(1, replies.size());
        assertEquals(0, lastCode());
    }

    @Test
    public void hostDialogAnswersWaitingOnAgreeOnce() throws Exception {
        PluginActivity activity = startActivity();
        // Called through the interface, as the host calls it before its page loads.
        AgreementHandler handler = agreement;
        // Without stored consent, onAgree holds its callback instead of replying.
        agreement.onAgree(null, activity, replies::add);
        assertTrue(replies.isEmpty());

        handler.showDialog(activity, handler::complete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A second showDialog while the first is up shows no new dialog, and its callback is not
        // the one that answers the click below.
        handler.showDialog(activity, ok -> replies.add("second dialog answered"));
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The dialog's callback is handler::complete, so agreeing releases the held onAgree
        // callback with code 0.
        dialog.findViewById(R.id.agree).performClick();
        assertEquals(1, replies.size());
        assertEquals(0, lastCode());
        // The held callback is already spent, so a later refusal adds no reply.
        handler.complete(false);
        assertEquals(1, replies.size());

        // With consent now stored, onAgree answers at once.
        agreement.onAgree(null, activity, replies::add);
        assertEquals(2, replies.size());
        assertEquals(0, lastCode());
    }

    @Test
    public void completeAnswersWaitingOnAgreeWithRefusal() throws Exception {
        // On a fresh activity nothing is stored, so the callback is held until complete(false)
        // releases it with code 1.
        agreement.onAgree(null, startActivity(), replies::add);
        agreement.complete(false);
        assertEquals(1, lastCode());
    }

    @Test
    public void messageLinksOpenAgreementAndPrivacyPages() {
        PluginActivity activity = startActivity();
        agreement.agreement(null, activity, replies::add);
        ClickableSpan[] links = links(ShadowDialog.getLatestDialog());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);

        // The first link opens the agreement page and the second the privacy page, each without a
        // locale suffix under the default qualifiers.
        links[0].onClick(message);
        assertEquals("file:///android_asset/agreement.html", pageUrl());
        links[1].onClick(message);
        assertEquals("file:///android_asset/privacy.html", pageUrl());
    }

    @Test
    public void pagesFollowTheLocale() {
        // Each pair is a resource qualifier and the suffix expected in the page name: mainland
        // Chinese gets the simplified page; Taiwan, Hong Kong and bare zh get the traditional
        // page; other languages get none.
        String[][] cases = {{"zh-rCN", "-zh"}, {"zh-rTW", "-zh-tw"}, {"zh-rHK", "-zh-tw"}, {"zh", "-zh-tw"}, {"fr-rFR", ""}};
        for (String[] c : cases) {
            // The qualifiers are set before the activity for that case is built, so its resources
            // carry the locale.
            RuntimeEnvironment.setQualifiers(c[0]);
            PluginActivity activity = startActivity();
            agreement.userAgreement(null, activity, replies::add);
            // The qualifier is the assertion message, so a failure names the locale that broke.
            assertEquals(c[0], "file:///android_asset/agreement" + c[1] + ".html", pageUrl());
            agreement.userPrivacy(null, activity, replies::add);
            assertEquals(c[0], "file:///android_asset/privacy" + c[1] + ".html", pageUrl());
        }
    }

    /**
     * Only isForMainFrame varies; the other answers are fixed values that the plug-in's client
     * receives.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://example.com/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void mainFrameErrorsFallBackToTheBundledPage() {
        agreement.userPrivacy(null, startActivity(), replies::add);
        Dialog sheet = ShadowDialog.getLatestDialog();
        WebView webView = sheet.findViewById(R.id.web_view);
        // The client the plug-in installed on the sheet's WebView, called directly to simulate
        // failed loads.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String remote = "https://example.com/";

        webView.loadUrl(remote);
        // Errors on subresources, not on the main frame, leave the loaded page alone.
        client.onReceivedError(webView, request(false), null);
        client.onReceivedHttpError(webView, request(false), null);
        assertEquals(remote, pageUrl());
        // A main-frame HTTP error swaps in the bundled privacy page.
        client.onReceivedHttpError(webView, request(true), null);
        assertEquals("file:///android_asset/privacy.html", pageUrl());
        // The remote page is loaded again before each further case, so a fall back shows as a
        // change of URL.
        webView.loadUrl(remote);
        client.onReceivedError(webView, request(true), null);
        assertEquals("file:///android_asset/privacy.html", pageUrl());
        webView.loadUrl(remote);
        // An SSL error falls back too; this call passes null for both the handler and the error.
        client.onReceivedSslError(webView, null, null);
        assertEquals("file:///android_asset/privacy.html", pageUrl());

        sheet.findViewById(R.id.close).performClick();
        assertFalse(sheet.isShowing());
    }
}
