/*
 * Exercises the PNotification plug-in under Robolectric, with a PluginActivity started before each
 * test and a callback that appends replies to a list. Posted notifications are read from the
 * shadow NotificationManager and scheduled alarms from the shadow AlarmManager. Badge updates are
 * read from the broadcasts the application recorded. Permission flows are driven either by
 * granting POST_NOTIFICATIONS up front, so PluginActivity.askPermissions answers at once, or by
 * feeding an answer to the activity's last request through onRequestPermissionsResult.
 * PluginActivity then hands that answer to the callback it stored and clears the callback.
 */
package com.lt.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import core.PluginActivity;

@RunWith(RobolectricTestRunner.class)
public class PNotificationTest {

    private final List<Object> replies = new ArrayList<>();
    private final PNotification plugin = new PNotification();
    private PluginActivity activity;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // @Before runs ahead of every test, so each test has its own started activity and that
        // activity's NotificationManager.
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        notificationManager = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Granting on the shadow application lets askPermissions find the permission held and answer
     * without a system request.
     */
    private void grantNotifications() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void notify(String json) throws Exception {
        plugin.notify(new JSONObject(json), activity, replies::add);
    }

    private JSONObject lastReply() {
        return (JSONObject) replies.get(replies.size() - 1);
    }

    private List<Notification> posted() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    /**
     * Checks that the last request asked for POST_NOTIFICATIONS, then answers it with its own
     * request code and one result. PluginActivity counts the answer as granted only when every
     * result is PERMISSION_GRANTED.
     */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void notifyPostsEachNotificationWithItsUrl() throws Exception {
        grantNotifications();
        // The first notification carries badge 3 and a URL opened outside the app; the second
        // opens its URL in the app.
        notify("{\"title\": \"Hello\", \"content\": \"World\", \"url\": \"https://example.com/a\", \"badge\": 3}");
        notify("{\"title\": \"Hello\", \"content\": \"World\", \"url\": \"https://example.com/b\", \"openUrlInApp\": true}");

        assertEquals(0, lastReply().getInt("code"));
        assertEquals(2, posted().size());
        Notification browser = posted().get(0);
        Notification app = posted().get(1);
        // The shadow's posting order is not relied on: the notification with number 3 is taken as
        // the browser one and the other as the in-app one.
        if (browser.number != 3) {
            browser = posted().get(1);
            app = posted().get(0);
        }
        assertEquals("Hello", browser.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", browser.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, browser.number);
        // getSavedIntent gives the intent inside the PendingIntent: a view intent on the URL here,
        // and below a launch of PluginActivity that carries the URL as its data.
        Intent view = shadowOf(browser.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        Intent launch = shadowOf(app.contentIntent).getSavedIntent();
        assertEquals(PluginActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("https://example.com/b", launch.getDataString());
    }

    @Test
    public void notifyWithIntervalPostsWhenTheAlarmFires() throws Exception {
        grantNotifications();
        // Auto-schedule makes the shadow AlarmManager fire an alarm once the main looper's clock
        // passes its trigger time, so idling the looper delivers it.
        ShadowAlarmManager.setAutoSchedule(true);
        // An interval of 30 schedules an alarm and replies 0 at once, without posting.
        notify("{\"title\": \"Later\", \"content\": \"In 30 s\", \"interval\": 30}");
        assertEquals(0, lastReply().getInt("code"));
        assertEquals(1, alarms().size());
        assertTrue(posted().isEmpty());

        // 29 seconds is one short of the 30-second interval, so nothing is posted; 2 more seconds,
        // 31 in all, pass the trigger, and the alarm posts the notification titled Later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(posted().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, posted().size());
        assertEquals("Later", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelAllCancelsPendingAlarms() throws Exception {
        grantNotifications();
        // Each delayed notification gets its own alarm, so two calls leave two alarms for
        // cancelAll to remove.
        notify("{\"title\": \"A\", \"content\": \"a\", \"interval\": 60}");
        notify("{\"title\": \"B\", \"content\": \"b\", \"interval\": 120}");
        assertEquals(2, alarms().size());

        plugin.cancelAll(null, activity, replies::add);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void notifyRejectsMissingTitleOrContent() throws Exception {
        grantNotifications();
        // The title is checked before the content, so a body with neither field would report the
        // title.
        notify("{\"content\": \"World\"}");
        assertEquals("missing param title", lastReply().getString("msg"));
        notify("{\"title\": \"Hello\"}");
        // Each rejection has code 1, a message naming the missing field, and posts nothing.
        assertEquals(1, lastReply().getInt("code"));
        assertEquals("missing param content", lastReply().getString("msg"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void notifyAsksPermissionAndRepliesWhenRefusedOrDisabled() throws Exception {
        // With notifications off and no permission granted, notify asks for POST_NOTIFICATIONS and
        // holds its reply until the request is answered.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        notify("{\"title\": \"Hello\", \"content\": \"World\"}");
        assertTrue(replies.isEmpty());
        // A refusal replies code 1 with the same message that disabled notifications get.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(1, lastReply().getInt("code"));
        assertEquals("notification not enabled", lastReply().getString("msg"));

        // Holding the permission is not enough while the manager reports notifications disabled:
        // the reply is unchanged and nothing is posted.
        grantNotifications();
        notify("{\"title\": \"Hello\", \"content\": \"World\"}");
        assertEquals("notification not enabled", lastReply().getString("msg"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void requestAuthRepliesWhetherNotificationsAreOn() {
        // With notifications enabled, requestAuth replies true at once, even though the permission
        // was never granted.
        plugin.requestAuth(null, activity, replies::add);
        assertEquals(true, replies.get(0));

        shadowOf(notificationManager).setNotificationsEnabled(false);
        // Notifications are now disabled, so the reply waits for the permission answer; the list
        // still holds only the first reply.
        plugin.requestAuth(null, activity, replies::add);
        assertEquals(1, replies.size());
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(false, replies.get(1));
        // The granted case runs on a newly built activity, whose request answerPermission finds as
        // its last one; true becomes the third reply.
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        plugin.requestAuth(null, activity, replies::add);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(true, replies.get(2));
    }

    /**
     * The device's launcher, which takes the default badge broadcast.
     */
    private void installLauncher() {
        // The shadow PackageManager returns this receiver for the badge-count action, so the
        // plug-in has a launcher package to address its broadcast to.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.BadgeReceiver";
        launcher.resolvePackageName = "launcher";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    /**
     * Fails unless the last broadcast the application sent was addressed to the launcher package,
     * then gives its badge_count extra, or -1 when it has none.
     */
    private int lastBadgeBroadcast() {
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("launcher", last.getPackage());
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void setBadgeSetsAndRemovesTheLauncherBadge() throws Exception {
        installLauncher();
        // Zero is broadcast as a count of 0 rather than skipped, and neither call posts a
        // notification.
        plugin.setBadge(new JSONObject("{\"badge\": 5}"), activity, replies::add);
        assertEquals(5, lastBadgeBroadcast());
        plugin.setBadge(new JSONObject("{\"badge\": 0}"), activity, replies::add);
        assertEquals(0, lastBadgeBroadcast());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void getBadgeRepliesTheLastSetCount() throws Exception {
        installLauncher();
        plugin.setBadge(new JSONObject("{\"badge\": 4}"), activity, replies::add);
        plugin.getBadge(null, activity, replies::add);
        // getBadge replies the count as a String, not as a number.
        assertEquals("4", replies.get(0));
        // An object without badge resets the count, so the next getBadge gives "0".
        plugin.setBadge(new JSONObject("{}"), activity, replies::add);
        plugin.getBadge(null, activity, replies::add);
        assertEquals("0", replies.get(1));
    }

    @Test
    public void setBadgeOnXiaomiPostsTheBadgeNotification() throws Exception {
        // With the manufacturer set as here, the badge is also shown as a posted notification
        // whose text is the badge_text string formatted with the count, 7.
        ShadowBuild.setManufacturer("Xiaomi");
        installLauncher();
        plugin.setBadge(new JSONObject("{\"badge\": 7}"), activity, replies::add);
        assertEquals(1, posted().size());
        Notification badge = posted().get(0);
        assertEquals("Plugin Host", badge.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(notificationres.R.string.badge_text, 7), badge.extras.getString(Notification.EXTRA_TEXT));

        // Setting the badge to 0 removes that notification.
        plugin.setBadge(new JSONObject("{\"badge\": 0}"), activity, replies::add);
        assertTrue(posted().isEmpty());
    }
}
