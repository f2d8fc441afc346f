/*
 * Runs at startup on a background thread to restore the signed-in Bside-me user and then open
 * either the main activity or the login screen. doInBackground first loads the user from the JSON
 * saved under BSIDEME_TOKEN, or else from the auth token of the device account of this app's type.
 * It then reads the stored auth type and either asks the server to validate the user or renews the
 * token through Facebook or Twitter. Confirmed users go through successConnect, which sets up
 * ImageLoader and posts the main activity start; exceptions and a missing or NONE auth type call
 * openLoginScreen. Every callback uses the shared Activity in context, which must be set before
 * execution.
 */
package com.apps.bsideme.clientmodule.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.misc.CommunicationConstants;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.server.HTTP;
import com.apps.bsideme.clientmodule.server.ImageLoader;
import com.apps.bsideme.clientmodule.server.Server;
import com.facebook.Session;
import com.facebook.SessionState;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckConnect extends AsyncTask<Void, Void, Boolean> {

    private Activity context = null;

    /**
     * Receives the user from a Facebook or Twitter token renewal; a null user is ignored, so no
     * screen opens.
     */
    private Server.RenewTokenCompleted renewTokenCallback = new Server.RenewTokenCompleted() {
        @Override
        public void renewTokenCompleted(BsidemeUser user) {
            if (user != null) {
                // Saving the JSON here means the next run takes the stored-preference branch of
                // doInBackground.
                PreferenceHelper.saveToPref(context, "BSIDEME_TOKEN", BsidemeUser.toJson(user).toString());//TODO save also image???
                AccountsHelper.setUSER(user);


                // Reads the user back through AccountsHelper, so setUSER must come first.
                HTTP.SetCorrectCookie(AccountsHelper.getUSER(context));


                successConnect(user);
            }
        }
    };

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Used when a Facebook session has to be opened first; once it opens, its access token is
     * traded for a Bside-me user, and other states are ignored.
     */
    private Session.StatusCallback callbackLogin = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
                Server.getTokenByFbToken(context, session.getAccessToken(), false, renewTokenCallback);
            }
        }
    };

    public CheckConnect(Activity activity) {
        this.context = activity;
    }

    /**
     * Lets a caller swap the Activity used for preferences and for starting activities, for
     * example before execute.
     */
    public void setContext(Activity activity) {
        this.context = activity;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        if (context != null) {
            // //////// IF NOT FIRST TIME & logged already with BSIDEME
            // ----------------------------------------------------------//
            try {
                // The saved JSON user takes priority; the device account is only read when this is
                // empty.
                String jsonUser = PreferenceHelper.getFromPref(context, "BSIDEME_TOKEN");
                if (!TextUtils.isEmpty(jsonUser)) {
                    AccountsHelper
                            .setUSER(BsidemeUser.fromJson(new JSONObject(jsonUser)));//TODO problem in the future- syncing needs to query for new image
                    HTTP.SetCorrectCookie(AccountsHelper.getUSER(context));
                }


                // //////// if first time logged to BSIDEME
                // ----------------------------------------//
                else if (AccountsHelper.AccountIsExist(context, AccountGeneral.ACCOUNT_TYPE)) {
                    // not found
                    try {
                        AccountManager am = AccountManager.get(context);
                        // Only the first account of the type is used.
                        Account account = am.getAccountsByType(AccountGeneral.ACCOUNT_TYPE)[0];
                        // Passing the Activity lets the account manager show its own prompt if it
                        // needs to.
                        AccountManagerFuture<Bundle> future = am.getAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null,
                                context, null, null);
                        // getResult blocks until the token is ready and throws if the request
                        // fails or is cancelled, which is why it runs here and not on the main
                        // thread; the token is the user as JSON.
                        jsonUser = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);


                        BsidemeUser user = BsidemeUser.fromJson(new JSONObject(jsonUser));
                        if (user != null) {
                            // Records BSIDEME so the auth-type check below accepts this user.
                            PreferenceHelper.saveToPref(context, "PREF_AUTH_TYPE",
                                    CommunicationConstants.AuthType.BSIDEME.toString());

                            AccountsHelper.setUSER(user);
                            HTTP.SetCorrectCookie(AccountsHelper.getUSER(context));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the login screen opens, and the auth-type check below is
                        // skipped so that it does not open it a second time.
                        openLoginScreen();
                        return false;
                    }
                }

                // Null or NONE, or BSIDEME with no device account, falls through to the login
                // screen.
                String authType = PreferenceHelper.getFromPref(context, "PREF_AUTH_TYPE");


                // //////////////// CHECK IF USER LOGGED *ALREADY* LOGGED
                // SUCCESSFULLY/////////////////
                // -----------------------------------------------------------------------------------------------------------------------//
                if (authType != null && !authType.equals(CommunicationConstants.AuthType.NONE.toString())
                        && (!authType.equals(CommunicationConstants.AuthType.BSIDEME.toString()) || isBsidemeAccountOnDevice())) {
                    // try and connect to server
                    if (jsonUser != null) {
                        // Example: auth type BSIDEME with a valid saved user gives connected true
                        // and the main activity; connected false calls getToken("BSIDEME"), which
                        // throws and opens login.
                        Server.checkConnection(context, false, AccountsHelper.getUSER(context), new Server.CheckConnection() {
                            @Override
                            public void checkConnectionCompleted(Boolean connected) {
                                if (connected) {
                                    successConnect(AccountsHelper.getUSER(context));
                                } else {
                                    // token /something is broken,
                                    // try to renew and continue

                                    try {
                                        // For auth types other than Facebook or Twitter, getToken
                                        // throws, so a failed check opens the login screen.
                                        getToken(authType);
                                    } catch (Exception e) {
                                        openLoginScreen();
                                    }
                                }
                            }
                        });
                    } else {
                        // token /something is broken,
                        // try to renew and continue
                        try {
                            // No user JSON exists, so renewal is tried without a server check.
                            getToken(authType);
                        } catch (Exception e) {
                            openLoginScreen();
                        }
                    }
                }

                // ////////////// LOGIN SCREEN IS
                // SHOWN//////////////////////////////////////
                // ---------------------------------------------------------------------//
                else {
                    // Reached when the auth type is missing, NONE, or BSIDEME without a Bside-me
                    // account on the device.
                    openLoginScreen();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                openLoginScreen();
            } catch (Exception e1) {
                e1.printStackTrace();
                openLoginScreen();
            }
        }

        return false;
    }

    /**
     * Starts LoginActivity first, then clears stored Facebook and Twitter data.
     */
    private void openLoginScreen() {
        addNewAccount(AccountGeneral.ACCOUNT_TYPE, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
        AccountsHelper.cleanAllFbTwData(context);
    }

    /**
     * Both renewals finish asynchronously in renewTokenCallback.
     */
    private void getToken(String authType) {
        if (authType.equals(CommunicationConstants.AuthType.FACEBOOK.toString())) {
            getFacebookToken(true);
        } else if (authType.equals(CommunicationConstants.AuthType.TWITTER.toString())) {
            // Uses the Twitter token pair stored in preferences.
            String token = PreferenceHelper.getFromPref(context, "PREF_TWITTER_TOKEN");
            String secretToken = PreferenceHelper.getFromPref(context, "PREF_TWITTER_TOKEN_SECRET");
            Server.getTokenByTwToken(context, token, secretToken, renewTokenCallback);
        } else {
            throw new IllegalStateException("No token renewal for auth type " + authType);
        }
    }

    /**
     * ImageLoader is set up with the user before the main activity is started.
     */
    private void successConnect(BsidemeUser user) {
        ImageLoader.init(context, user);
        startMainActivity();
    }

    private void addNewAccount(String accountType, String authTokenType) {

        // Started from the held Activity, so no new-task flag is needed.
        Intent intent = new Intent(context, LoginActivity.class);

        // The account type and token type travel as extras together with the flags that
        // LoginActivity reads.
        intent.putExtra("LOG_IN_FROM_APP", true);

        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);

        context.startActivity(intent);
    }


    /**
     * Requires a Bside-me account on the device before a BSIDEME auth type counts as logged in.
     */
    private boolean isBsidemeAccountOnDevice() {
        return AccountsHelper.AccountIsExist(context, AccountGeneral.ACCOUNT_TYPE);
        // TODO: check if user is still logged - first login and get user
    }

    private boolean isTwitterAccountOnDevice() {
        return AccountsHelper.AccountIsExist(context, "com.twitter.android.auth.login");
        // TODO: check if user is still logged - first login and get user and pass
    }


    private boolean isFacebookAccountOnDevice() {
        return AccountsHelper.AccountIsExist(context, "com.facebook.auth.login");
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {

        } else if (state.isClosed()) {
        }
    }

    /**
     * With no open session one is opened, allowing a login prompt, with callbackLogin or callback
     * depending on login; with an open session the token is exchanged directly, and only when
     * login is true.
     */
    private void getFacebookToken(Boolean login) {
        Session session = Session.getActiveSession();

        if (session == null || !Session.getActiveSession().isOpened()) {
            if (login) {
                Session.openActiveSession(context, true, callbackLogin);
            } else {
                Session.openActiveSession(context, true, callback);
            }
        } else {

            if (login) {
                Server.getTokenByFbToken(context, Session.getActiveSession().getAccessToken(), false, renewTokenCallback);
            }
        }
    }

    /**
     * Tied to the main looper when the task object is built, whatever thread later posts to it.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    private Runnable mainActivityRunnable = new Runnable() {

        @Override
        public void run() {
            // The action comes from the string resource named main_activity_action, so whichever
            // activity declares that action receives this intent.
            Intent mainActionIntent = new Intent(context.getString(ModuleResourceBugFix.getResourceId(context, "main_activity_action", "string")));
            context.startActivity(mainActionIntent);
        }
    };

    private void startMainActivity() {
        // The activity start is posted to the main looper, because callbacks may arrive on
        // background threads.
        mainLoopHandler.post(mainActivityRunnable);
    }
}
