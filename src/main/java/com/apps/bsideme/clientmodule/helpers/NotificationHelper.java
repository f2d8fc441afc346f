/*
 * Registers the device for Google Cloud Messaging push and remembers the result. getRegistrationId
 * returns the stored id only when it was saved under the app version code now running; otherwise
 * it returns an empty string, the cue for the caller to use registerInBackground. That method
 * registers on a background thread, sends the id to the server and stores it with the current
 * version code. The preference keys come from string resources and are the same ones
 * getRegistrationId reads.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.apps.bsideme.clientmodule.server.Server;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Map;

public class NotificationHelper {
    private String TAG = "NOTIFICATION";
    private static NotificationHelper instance = null;
    /**
     * Created on the first registration and reused for later ones.
     */
    GoogleCloudMessaging gcm;

    public static NotificationHelper getInstance() {
        return (instance == null) ? (instance = new NotificationHelper()) : instance;
    }

    /**
     * Holds the id returned by the latest registration in this process.
     */
    String regid;

    public String getRegistrationId(Context context) {
        Log.i(TAG, "Calling get registration id");
        String registrationId = PreferenceHelper.getFromPref(context, context.getString(
                        ModuleResourceBugFix.getResourceId(
                                context, "pref_registration_id", "string"
                        )
                )
        );
        Log.d(TAG, "Registration id pref = " + context.getString(ModuleResourceBugFix.getResourceId(context, "pref_registration_id", "string")));
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // A missing stored version reads as Integer.MIN_VALUE, which a real version code doesn't
        // equal, so the stored id is then treated as absent.
        int registeredVersion = PreferenceHelper.getFromPrefInt(context, context.getString(
                ModuleResourceBugFix.getResourceId(
                        context, "app_version", "string"
                )), Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // After an app update the old id is dropped; for example, stored version 5 with running
        // version 6 returns an empty string.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private NotificationHelper() {
    }

    /**
     * Reads the running package's version code; a failed lookup of the app's own package is
     * rethrown as an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void registerInBackground(final Context context) {

        // gcm.register blocks on the network, so it runs in doInBackground, and the resulting
        // message is logged in onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(context.getResources().getString(
                                    ModuleResourceBugFix.getResourceId(context, "project_number", "string")
                            )
                    );
                    // Sending to the backend only starts an asynchronous call, so the id is stored
                    // next whether or not the server accepts it.
                    msg = "Device registered";

                    // Send the registration ID to the backend.
                    sendRegistrationIdToBackend(context, regid);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    // After an IOException nothing is sent or stored, so getRegistrationId keeps
                    // returning an empty string.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, msg + "\n");
            }
        }.execute(null, null, null);
    }


    /**
     * Sends the id with platform "android", the device locale's language and the app id; the
     * outcome is only logged, with no retry.
     */
    private void sendRegistrationIdToBackend(final Context context, final String registrationId) {
        Log.d("NOTIFICATION", "Starting sending app id to server");
        final Map<String, Object> queryParm = RequestParametersHelper.setQueryParamsNotifyServer(
                registrationId, "android", context.getResources().getConfiguration().locale.getLanguage(),
                context.getResources().getString(
                        ModuleResourceBugFix.getResourceId(context, "app_id", "string")
                )
        );

        Server.notifyServer(context, AccountsHelper.getUSER(context), queryParm, false, new Server.NotifyServerCompleted() {
            @Override
            public void notifyServerCompleted(Boolean success) {
                if (success) {
                    Log.d("NOTIFICATION", "Server notification succeed");
                } else {
                    Log.d("NOTIFICATION", "Server notification failed");
                }
            }
        });
    }

    /**
     * Saves the id and the current version code under the keys getRegistrationId reads, so a later
     * version change invalidates the id.
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        PreferenceHelper.saveToPref(context, context.getString(
                ModuleResourceBugFix.getResourceId(
                        context, "pref_registration_id", "string")
                ), regId
        );
        PreferenceHelper.saveToPref(context,
                context.getString(
                        ModuleResourceBugFix.getResourceId(
                                context, "app_version", "string"
                        )
                ), appVersion
        );
    }
}
