/*
 * Turns each incoming push intent into a system notification, running on the IntentService worker
 * thread one intent at a time. onHandleIntent picks the text from the extras: the resource named
 * by the message key if it resolves, else validateNotification's fallback. It then fills in the
 * count, posts the notification through sendNotification, and completes the intent last. The text
 * moves between these steps through the shared message field, so each step overwrites what the one
 * before left there.
 */
package com.apps.bsideme.clientmodule.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmMessageHandler extends IntentService {

    private Handler handler;
    private String message = "";
    /**
     * The same id is used for every post, so each new notification replaces the one already shown
     * instead of stacking.
     */
    private int msgId = 1;
    public final static String NOTIFICATION_MESSAGE_KEY = "message_key";
    public final static String NOTIFICATION_COUNT = "count";
    private NotificationManager mNotificationManager;
    public static final String GCM_TAG = "GCM";

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // The key names a string resource by name; a null key skips the lookup.
        String resourceKey = extras.getString(NOTIFICATION_MESSAGE_KEY);

        // The message key names a string resource; fall back to the plain message or the default text.
        try {
            if (resourceKey != null) {
                message = (getApplicationContext().getString(ModuleResourceBugFix.getResourceId(getApplicationContext(), resourceKey, "string")));
            } else {
                validateNotification(extras);
            }
        } catch (Resources.NotFoundException e) {
            validateNotification(extras);
        }

        // Replaces every "@count@" marker with the count extra, e.g. "You have @count@ new" with
        // count "3" gives "You have 3 new"; with no count extra the text is left as is.
        if (extras.getString(NOTIFICATION_COUNT) != null) {
            message = message.replace("@count@", extras.getString(NOTIFICATION_COUNT));
        }

        Log.i(GCM_TAG, "Received : (" + messageType + ")  " + message);

        sendNotification(message, msgId);
        // Called only after the notification has been posted, so the intent is marked complete
        // once the work is done.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg, int msgId) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The app's own launch intent, so tapping the notification opens the app.
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());

        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
        // already running instance forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses msgId as the request code. Without an update flag, an existing pending intent with the same
        // code and an equal intent is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(this, msgId, intent, PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // BigTextStyle shows the whole message when expanded, and auto-cancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(ModuleResourceBugFix.getResourceId(getApplicationContext(), "ic_stat_notify_bsideme", "drawable"))
                        .setContentTitle((getApplicationContext().getString(ModuleResourceBugFix.getResourceId(getApplicationContext(), "app_name", "string"))))
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setAutoCancel(true)
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(msgId, mBuilder.build());
    }

    private void validateNotification(Bundle extras) {
        // The plain "message" extra wins; only when it is absent does the default string resource
        // apply.
        if (extras.getString("message") != null) {
            message = extras.getString("message");
        } else {
            message = (getApplicationContext().getString(ModuleResourceBugFix.getResourceId(getApplicationContext(), "default_notification_message", "string")));
        }
    }
}
