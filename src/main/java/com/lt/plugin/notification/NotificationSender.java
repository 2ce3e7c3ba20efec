/*
 * Shows a NotificationModel now or after a delay. With a positive interval, deliver serializes the
 * model into a wakeup alarm aimed at NotifyReceiver and records the alarm's request code in a
 * static list. When the alarm fires, the receiver zeroes the interval and calls deliver again,
 * which drops that code and posts the notification. cancelAll cancels every alarm whose code is
 * still in the list. The list and both counters are static, so all instances in the process share
 * them, and they start over when the process restarts.
 */
package com.lt.plugin.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import core.CommonUtils;

import model.NotificationModel;

import notificationres.R;

class NotificationSender {

    /**
     * Request codes of alarms set by this process that have not fired yet; only these can be
     * cancelled by cancelAll.
     */
    private static List<Integer> pendingRequestCodes = new ArrayList<>();
    private static int requestCode = (int) (System.currentTimeMillis() % 10000000);
    private static int nextNotificationId = (int) (System.currentTimeMillis() % 10000000);
    NotificationModel model;

    static void cancelAll(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
        // A PendingIntent is matched by request code and intent but not by extras, so this bare
        // intent finds the one made in deliver without the model JSON.
        while (pendingRequestCodes.size() > 0) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pendingRequestCodes.get(0), intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
            pendingRequestCodes.remove(0);
        }
    }

    void deliver(Context context) {
        if (model == null)
            return;

        // interval counts seconds; zero or a negative value posts the notification now.
        if (model.interval > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }

            // Each alarm needs a unique request code. Otherwise getBroadcast would return the same
            // PendingIntent and a later alarm would replace an earlier one. Codes count up from the
            // clock at class load, so after a process restart they don't reuse those of pending alarms.
            model.__requestCode = requestCode++;
            pendingRequestCodes.add(model.__requestCode);
            Intent intent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
            String modelJson = CommonUtils.toJson(model);
            intent.putExtra("k_model", modelJson);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, model.__requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
            long systemTimeMills = System.currentTimeMillis();
            // Converts seconds to milliseconds: an interval of 60 fires 60,000 ms from now, and
            // 1000L keeps the product in long arithmetic.
            systemTimeMills += model.interval * 1000L;
            alarmManager.set(AlarmManager.RTC_WAKEUP, systemTimeMills, pendingIntent);
        } else {
            if (pendingRequestCodes.contains(model.__requestCode)) {
                // Integer.valueOf makes remove drop the element equal to this code; remove(int)
                // would treat the code as an index.
                pendingRequestCodes.remove(Integer.valueOf(model.__requestCode));
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            // PNotification.createChannel uses the same channel id with default importance.
            // Recreating an existing channel keeps the importance it was first created with, so
            // whichever call runs first decides it.
            String channelId = "default";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = context.getString(R.string.channel_name);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }

            PendingIntent pendingIntent;
            // An empty url, or openUrlInApp, opens the app and passes the url as launch data when
            // there is one; otherwise the url goes to whatever app handles it.
            if (TextUtils.isEmpty(model.url) || model.openUrlInApp) {
                Intent intent = CommonUtils.getLaunchIntent(context, TextUtils.isEmpty(model.url) ? null : Uri.parse(model.url));
                // The URL is the intent's data, and PendingIntents whose data differ are distinct, so
                // request code 0 with FLAG_UPDATE_CURRENT still gives each URL its own.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                // use mobile set browser
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(model.url)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(model.title)
                    .setContentText(model.content)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build();

            // A zero or negative badge leaves the notification's number unset.
            if (model.badge > 0) {
                notification.number = model.badge;
            }

            // IDs count up from the clock (modulo 10,000,000) at class load, so each post gets its
            // own ID and none replaces another.
            int notificationId = nextNotificationId++;

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(notificationId, notification);
        }
    }
}
