/*
 * Receives the alarm set by NotificationSender.deliver, rebuilds the model from its "k_model" JSON
 * and delivers it at once.
 */
package com.lt.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import core.CommonUtils;

import model.NotificationModel;

public class NotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        NotificationSender sender = new NotificationSender();
        String modelJson = intent.getStringExtra("k_model");
        NotificationModel model = CommonUtils.fromJson(modelJson, NotificationModel.class);
        sender.model = model;
        // Zeroing the interval makes deliver post the notification instead of setting another
        // alarm.
        if (model != null)
            model.interval = 0;

        sender.deliver(context);
    }
}
