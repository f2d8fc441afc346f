/*
 * Checks that a GCM broadcast reaches GcmMessageHandler and ends in exactly one posted
 * notification, that the notification's text follows the push extras, and that registration sends
 * the token to the test server. The push helper delivers the broadcast as the system would, takes
 * the service the receiver starts and runs it synchronously. It then returns the single
 * notification that was posted.
 */
package com.apps.bsideme.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.activity.SplashActivity;
import com.apps.bsideme.clientmodule.helpers.NotificationHelper;
import com.apps.bsideme.clientmodule.notification.GcmMessageHandler;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Job 14: GCM registration and a push turned into a notification. */
public class PushTest extends BackendTestCase {

    /**
     * The Robolectric application, used for the broadcast, the service lookup and the notification
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushShowsItsNotificationAndTheNotificationOpensTheLauncher() throws Exception {
        Notification notification = push(new Intent().putExtra("message", "Fight night is on"));

        assertEquals("Fight night is on", notification.extras.getString(Notification.EXTRA_TEXT));
        // The title is the celebrity's display name, since the push carries no title.
        assertEquals("Gennady Golovkin", notification.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent should start SplashActivity, and the looper is idled so the
        // start is recorded.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aMessageKeyNamesTheTextAndTheCountIsFilledIn() throws Exception {
        // With message_key, the key selects the text and count is inserted into it: key
        // Notifications with count 3 gives the sentence below.
        Notification notification = push(new Intent().putExtra("message_key", "Notifications").putExtra("count", "3"));

        assertEquals("You have 3 new notifications", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void registrationStoresTheIdAtTheStandIn() throws Exception {
        MainActivity activity = OfflineApp.signInAndStartMain(server).get();
        NotificationHelper helper = NotificationHelper.getInstance();
        // Before registration no id is stored, and the helper reports this as an empty string.
        assertEquals("", helper.getRegistrationId(activity));

        helper.registerInBackground(activity);
        // Registration runs in the background, so the wait ends only when both the server and
        // local storage hold the id.
        waitFor(() -> !server.pushIds().isEmpty() && !helper.getRegistrationId(activity).isEmpty());

        Map<String, Object> stored = server.pushIds().get(0);
        assertEquals(helper.getRegistrationId(activity), stored.get("token"));
        assertEquals("android", stored.get("type"));
        assertEquals("gennadygolovkin", stored.get("celebrity_id"));
        // The server stores every field as a string, uid included.
        assertEquals("2", stored.get("uid"));
    }

    /** Sends the push as GCM does and runs the service the receiver starts; returns the notification it posts. */
    private Notification push(Intent extras) throws Exception {
        // The RECEIVE action with the app's package as category is the form in which GCM pushes
        // reach an app's receiver.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras);
        // The broadcast is ordered, as GCM sends it; idling the looper lets the receiver run and
        // start its service.
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), started.getComponent().getClassName());

        // The started intent is replayed into an IntentService built here and handled
        // synchronously on the test thread.
        Robolectric.buildIntentService(GcmMessageHandler.class, started).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, which holds only if nothing else in the test
        // posted one earlier.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(notification.contentIntent);
        return notification;
    }
}
