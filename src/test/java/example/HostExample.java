/*
 * Plays the host app's part under Robolectric. It builds a PluginActivity, grants
 * POST_NOTIFICATIONS and shows the consent dialog when none is stored. It then reads the steps
 * file named by the calls system property. Each line that is not blank and does not start with #
 * is a wait in seconds, a click on a view id or on a message link, or a plugin.method call with an
 * optional JSON argument, which is dispatched by reflection. After each step the main looper is
 * drained, and the showing dialogs and sheets and any notification not printed before are written
 * to standard output.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lt.plugin.agreement.Agreement;
import com.lt.plugin.notification.PNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import agreementres.R;
import core.AgreementHandler;
import core.JsCallback;
import core.PluginActivity;
import core.PluginHelper;

/**
 * Does the host app's part under Robolectric: starts core.PluginActivity, creates both plug-ins,
 * asks for consent at start, then runs the steps of the file that -Dcalls names and prints what is
 * on screen after each. Not part of the plain test run:
 * mvn -q test -Dtest=HostExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private final Agreement agreement = new Agreement();
    private final PNotification notification = new PNotification();
    /**
     * Notifications already printed: the shadow returns all posted notifications each time, so
     * each one is printed only once.
     */
    private final Set<Notification> printed = new HashSet<>();
    private PluginActivity activity;

    @Test
    public void run() throws Exception {
        // Without -Dcalls the run throws before any activity is built.
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name the steps file with -Dcalls=FILE");
        }
        // Auto-schedule lets wait steps fire alarms that notify scheduled with an interval.
        ShadowAlarmManager.setAutoSchedule(true);
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (!PluginHelper.isAgreed(activity)) {
            AgreementHandler handler = agreement;
            // The dialog's answer goes to complete, as a host does when its own consent flow ends.
            handler.showDialog(activity, ok -> handler.complete(ok));
        }
        printScreen();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The line is split at the first run of whitespace only, so a JSON argument keeps its
            // inner spaces: notification.notify {"title": "A"} gives the call name and the whole
            // object text.
            step(line.split("\\s+", 2));
            // Drains pending main-thread work, so replies and dialogs caused by the step show
            // before printing.
            shadowOf(Looper.getMainLooper()).idle();
            printScreen();
        }
    }

    private void step(String[] words) throws Exception {
        String arg = words.length > 1 ? words[1] : null;
        if (words[0].equals("wait")) {
            // Seconds may be fractional: 1.5 idles the looper for 1500 ms, which also fires any
            // alarm due within that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
        } else if (words[0].equals("click")) {
            click(arg);
        } else {
            // Any other word is plugin.method; any prefix other than agreement selects the
            // notification plug-in. The named method must take (JSONObject, PluginActivity,
            // JsCallback), because getMethod looks it up by that exact signature.
            String[] target = words[0].split("\\.", 2);
            Object plugin = target[0].equals("agreement") ? agreement : notification;
            JsCallback callback = result -> System.out.println("  reply: " + result);
            plugin.getClass().getMethod(target[1], JSONObject.class, PluginActivity.class, JsCallback.class)
                    .invoke(plugin, arg == null ? null : new JSONObject(arg), activity, callback);
        }
    }

    /**
     * The top dialog on screen that holds the view, or null.
     */
    private static View find(int id) {
        // Searches from the most recently shown dialog backwards and skips dismissed ones, so the
        // view comes from the top showing dialog.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).findViewById(id);
            if (dialogs.get(i).isShowing() && view != null) {
                return view;
            }
        }
        return null;
    }

    private void click(String name) {
        // "link N" clicks the Nth clickable span of the message, counting from 1: link 2 takes
        // index 1.
        if (name.startsWith("link ")) {
            TextView message = (TextView) find(R.id.message);
            Spanned text = (Spanned) message.getText();
            text.getSpans(0, text.length(), ClickableSpan.class)[Integer.parseInt(name.substring(5)) - 1].onClick(message);
        } else {
            // Any other word is an id resource name looked up in the app's package, such as agree
            // or close.
            find(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
        }
    }

    private void printScreen() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.message);
            WebView page = dialog.findViewById(R.id.web_view);
            // A showing dialog with a message view is printed by its text; a showing sheet with a
            // web view is printed by the URL last loaded into it.
            if (dialog.isShowing() && message != null) {
                System.out.println("  dialog: " + message.getText());
            } else if (dialog.isShowing() && page != null) {
                System.out.println("  sheet: " + shadowOf(page).getLastLoadedUrl());
            }
        }
        for (Notification posted : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // add returns false for a notification already seen, which skips it.
            if (printed.add(posted)) {
                System.out.println("  notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }
}
