/*
 * Cancels a posted notification at a chosen time. scheduleCancelNotification sets an exact alarm
 * that later broadcasts to this receiver with the notification id and optional tag as extras, and
 * onReceive reads those extras back to cancel the matching notification.
 */
package com.alrenix.mobileapp;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlrenixReceiver extends BroadcastReceiver {

    public static final String TAG = AlrenixReceiver.class.getSimpleName();

    /**
     * timestamp is wall-clock epoch milliseconds; an RTC alarm fires at that time but does not
     * wake a sleeping device, so delivery can wait until the device wakes.
     */
    public static void scheduleCancelNotification(Context context, String tag, int id, long timestamp) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlrenixReceiver.class);
        alarmIntent.setAction("com.swisscom.mobileid.action.CANCEL_NOTIFICATION");
        alarmIntent.putExtra("notification_id", id);
        alarmIntent.putExtra("tag", tag);
        // The notification id doubles as the request code, so a second call for the same id
        // replaces the earlier alarm, and FLAG_UPDATE_CURRENT refreshes its tag extra.
        PendingIntent pendingCancelNotification =
                PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setExact(AlarmManager.RTC, timestamp, pendingCancelNotification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.swisscom.mobileid.action.CANCEL_NOTIFICATION":
                // -1 marks a missing id, so such broadcasts cancel nothing.
                int id = intent.getIntExtra("notification_id", -1);
                if (id != -1) {
                    String tag = intent.getStringExtra("tag");
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // cancel must use the same tag and id the notification was posted with; a null
                    // or empty tag means it was posted without one.
                    if (tag == null || tag.isEmpty()) {
                        notificationManager.cancel(id);
                    } else {
                        notificationManager.cancel(tag, id);
                    }
                }
                break;
            default:
                /* ignore*/
        }
    }
}
