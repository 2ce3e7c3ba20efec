/*
 * Provides plugin methods, called from JS, for local notifications and the app icon badge. notify
 * parses the JSON into a NotificationModel and, on API 33 and up, first asks for
 * POST_NOTIFICATIONS. Either way sendNotification then runs: it checks that notifications are
 * enabled and that title and content are present, and hands the model to NotificationSender.
 * setBadge stores the count and updates the launcher badge through ShortcutBadger; on one
 * manufacturer it also posts a notification carrying the count through showBadgeNotification.
 * getBadge reads back the stored count, which lives only in this instance.
 */
package com.lt.plugin.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import me.leolin.shortcutbadger.ShortcutBadger;

import core.CommonUtils;
import core.JsCallback;
import core.Plugin;
import core.PluginActivity;
import core.PluginComponent;
import core.PluginHelper;

import model.NotificationModel;

import notificationres.R;

import org.json.JSONObject;

public class PNotification implements Plugin, PluginComponent {

    /**
     * Id of the current badge notification; each post cancels the previous one and then increments
     * this, so at most one is shown.
     */
    private int notificationId = 100000;
    private int baseId = 100000;
    private NotificationManager notificationManager = null;
    /**
     * Last value given to setBadge, never negative; it starts at 0.
     */
    private int badgeCount = 0;

    public boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void cancelAll(JSONObject value, PluginActivity activity, JsCallback callback) {
        NotificationSender.cancelAll(activity);
    }

    public void getBadge(JSONObject value, PluginActivity activity, JsCallback callback) {
        // Reports the count that setBadge last set.
        PluginHelper.sendString(String.valueOf(badgeCount), callback);
    }

    private void sendNotification(NotificationModel model, PluginActivity activity, JsCallback callback) {
        if (model == null)
            return;

        // notification disabled
        if (!isNotificationEnabled(activity)) {
            PluginHelper.sendResult(1, "notification not enabled", callback);
            return;
        }

        // check parameter
        if (TextUtils.isEmpty(model.title)) {
            PluginHelper.sendResult(1, "missing param title", callback);
            return;
        }

        if (TextUtils.isEmpty(model.content)) {
            PluginHelper.sendResult(1, "missing param content", callback);
            return;
        }

        // check url
        NotificationSender sender = new NotificationSender();
        // openUrlInApp is forced to true while the url is checked and is restored only when a
        // non-empty url parses, so a model with no url always opens the app.
        boolean backupOpenUrlInApp = model.openUrlInApp;
        model.openUrlInApp = true;
        if (!TextUtils.isEmpty(model.url)) {
            try {
                Uri.parse(model.url);
                model.openUrlInApp = backupOpenUrlInApp;
            } catch (Exception e) {
                // A url that throws on parse ends the call with code 1 before anything is
                // scheduled or shown.
                PluginHelper.sendResult(1, "invalid url", callback);
                return;
            }
        }

        sender.model = model;

        // send notification
        sender.deliver(activity);
        // Code 0 means the model was handed over; with a positive interval the notification has
        // only been scheduled at this point.
        PluginHelper.sendResult(0, null, callback);
    }

    /**
     * Reports only the grant result; isFromSetting is not used.
     */
    private static void reportPermission(JsCallback callback, Boolean ok, Boolean isFromSetting) {
        PluginHelper.sendBoolean(ok, callback);
    }

    private void showBadgeNotification(Context context, int badgeCount) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (notificationManager == null)
            return;

        // The previous badge notification is removed first, and a count below 1 stops here.
        // Starting from id 100000, a call with 3 cancels 100000 and posts 100001; a following call
        // with 0 cancels 100001 and posts nothing.
        notificationManager.cancel(notificationId);
        if (badgeCount < 1) {
            return;
        }

        Intent resultIntent = null;
        String title = "";
        int resId = 0;
        // The app label and icon come from package info; if any lookup throws, the title stays
        // empty and the icon id stays 0.
        try {
            resultIntent = CommonUtils.getLaunchIntent(context, null);
            String packName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            resId = applicationInfo.icon;
            int labelRes = applicationInfo.labelRes;
            if (labelRes > 0) {
                title = context.getResources().getString(labelRes);
            } else {
                title = applicationInfo.nonLocalizedLabel.toString();
            }
        } catch (Exception ignored) {
        }

        notificationId++;

        Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                .setContentTitle(title)
                .setContentText(context.getString(R.string.badge_text, badgeCount))
                .setSmallIcon(resId)
                .setLocalOnly(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE));

        final String channelId = "default";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
            builder.setBadgeIconType(Notification.BADGE_ICON_LARGE);
            builder.setChannelId(channelId);
        }

        Notification notification = builder.build();
        // The count is handed to ShortcutBadger together with the notification before the
        // notification is posted.
        ShortcutBadger.applyNotification(context.getApplicationContext(), notification, badgeCount);
        notificationManager.notify(notificationId, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        final String channelId = "default";
        String channelName = context.getString(R.string.channel_name);
        // Default importance here, while NotificationSender creates the same id with high
        // importance.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public void notify(JSONObject value, PluginActivity activity, JsCallback callback) {
        final NotificationModel model = CommonUtils.fromJson(value.toString(), NotificationModel.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // sendAfterPermission sends whatever the user answers; a denial shows up there as the
            // "notification not enabled" result.
            activity.askPermissions((granted, isFromSetting) -> this.sendAfterPermission(model, activity, callback, granted, isFromSetting), new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            sendNotification(model, activity, callback);
        }
    }

    public void requestAuth(JSONObject value, PluginActivity activity, JsCallback callback) {
        boolean enabled = isNotificationEnabled(activity);
        // Asks only when notifications are off and the runtime permission exists, which is API 33
        // and up; otherwise it reports the current state as a boolean.
        if (!enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.askPermissions((ok, isFromSetting) -> reportPermission(callback, ok, isFromSetting), new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            PluginHelper.sendBoolean(enabled, callback);
        }
    }

    public void setBadge(JSONObject value, PluginActivity activity, JsCallback callback) {
        int badgeCount = value.optInt("badge", 0);
        // A negative count is stored as 0 and, like 0, removes the launcher badge.
        this.badgeCount = Math.max(badgeCount, 0);
        if (badgeCount > 0)
            ShortcutBadger.applyCount(activity, badgeCount);
        else
            ShortcutBadger.removeCount(activity);
        // Only on this manufacturer is an extra notification posted to carry the badge count, in
        // addition to ShortcutBadger.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
            showBadgeNotification(activity, badgeCount > 0 ? badgeCount : 0);
    }

    private void sendAfterPermission(NotificationModel model, PluginActivity activity, JsCallback callback, Boolean granted, Boolean isFromSetting) {
        // granted and isFromSetting are not read; the enabled check in sendNotification decides.
        sendNotification(model, activity, callback);
    }

}
