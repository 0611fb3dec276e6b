/*
 * Base for push handlers: it holds the messaging service, its application context, the wake lock
 * and the raw message data, and leaves process and onIncompatible to subclasses. It also creates
 * the two high-importance notification channels and builds the notifications and PendingIntents
 * that subclasses post. Notifications open HomeActivity, while action intents go to
 * ApproveIntentService.
 */
package app.notifications.handlers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.core.SemanticVersion;

import com.alrenix.mobileapp.authfactors.approve.ApproveIntentService;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.alrenix.mobileapp.R;

import java.util.Map;
import java.util.Random;

public abstract class PushMessageHandler {

    public final FirebaseMessagingService service;
    public final Context context;
    public final PowerManager.WakeLock wakeLock;
    public final Map<String, String> data;
    public static final SemanticVersion MIN_VERSION = SemanticVersion.parse("1.3.1");

    public PushMessageHandler(FirebaseMessagingService service, PowerManager.WakeLock wakeLock, Map<String, String> data) {
        this.service = service;
        // context is the application context. service itself is still used where the service
        // instance is needed, such as for the activity intent and its PendingIntent.
        this.context = service.getApplicationContext();
        this.wakeLock = wakeLock;
        this.data = data;
    }

    public abstract void process();

    public abstract void onIncompatible();

    /**
     * NotificationChannel exists only from API 26, so this must not run on older versions. The
     * channel ids must match those that callers pass to buildNotification.
     */
    public static void createNotificationChannels(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        // approve channel
        NotificationChannel approveChannel = new NotificationChannel("com.swisscom.mobileid.notifications.APPROVE_CHANNEL", context.getString(R.string.notification_channel_name_approve), NotificationManager.IMPORTANCE_HIGH);
        approveChannel.setShowBadge(true);
        approveChannel.enableVibration(true);
        // VISIBILITY_PUBLIC shows the full content on the lock screen.
        approveChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(approveChannel);

        // info channel
        NotificationChannel infoChannel = new NotificationChannel("com.swisscom.mobileid.notifications.INFO_CHANNEL", context.getString(R.string.notification_channel_name_info), NotificationManager.IMPORTANCE_HIGH);
        infoChannel.setShowBadge(true);
        infoChannel.enableVibration(true);
        infoChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(infoChannel);
    }

    public NotificationCompat.Builder buildNotification(String channel, String title, String body, Bundle extras) {
        Intent intent = new Intent(service, HomeActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A random request code keeps each notification's PendingIntent separate instead of
        // matching an earlier one with the same intent. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent notificationIntent = PendingIntent.getActivity(service, new Random().nextInt() /* Request Code */, intent, PendingIntent.FLAG_ONE_SHOT);

        int defaults = Notification.DEFAULT_ALL;
        // == compares references. This matches because callers pass these same literals, which
        // Java interns. Any other channel leaves defaults at DEFAULT_ALL.
        if (channel == "com.swisscom.mobileid.notifications.APPROVE_CHANNEL" || channel == "com.swisscom.mobileid.notifications.INFO_CHANNEL") {
            // For the two app channels, lights are dropped from the defaults while sound and
            // vibration are kept.
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channel);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_white);
        notificationBuilder.setContentTitle(title);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        notificationBuilder.setStyle(style);
        notificationBuilder.setContentText(body);
        notificationBuilder.setDefaults(defaults);
        // Auto-cancel removes the notification when the user taps it.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(notificationIntent);
        // PRIORITY_MAX sets importance on devices without notification channels.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setVibrate(new long[0]);

        return notificationBuilder;
    }


    public final PendingIntent createApproveIntent(String action, String userId) {
        Intent intent = new Intent(context, ApproveIntentService.class);
        intent.setAction(action);
        intent.putExtra("PARAM_APPROVE_SESSION_USER_ID", userId);
        // Seeding with the current time gives calls in the same millisecond the same request code.
        // Approve, Reject and Fraud use different actions, so their PendingIntents stay apart even
        // then. FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
        int requestID = new Random(System.currentTimeMillis()).nextInt();
        return PendingIntent.getService(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
