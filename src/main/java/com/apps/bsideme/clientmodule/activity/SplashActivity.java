/*
 * Decides, each time the splash screen resumes, how to restore the signed-in user and which social
 * logins to offer before it moves on to the main screen. While loggedIn is false, onResume runs
 * checkAccount on a worker thread. checkAccount rebuilds the user from the device account or from
 * saved preferences, sets the HTTP cookie, registers for push messages and checks the connection,
 * renewing the token when the check fails. Successful paths continue in prepareSocialAccounts or
 * prepareTwitterAccount, which may first ask for a Twitter or Facebook login; those results come
 * back through onActivityResult and the Facebook session callback, which set the in-progress and
 * skipped flags both methods read. Once nothing is left to ask, the main screen opens after a
 * one-second delay that onPause cancels, and five of the flags survive re-creation through the
 * saved instance state.
 */
package com.apps.bsideme.clientmodule.activity;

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
import android.util.Log;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.authentication.LoginActivity;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.NotificationHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.helpers.TwitterHelper;
import com.apps.bsideme.clientmodule.helpers.Utils;
import com.apps.bsideme.clientmodule.misc.CommunicationConstants;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.server.HTTP;
import com.apps.bsideme.clientmodule.server.ImageLoader;
import com.apps.bsideme.clientmodule.server.Server;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;

public class SplashActivity extends Activity {

  private String TAG = "CheckPlayServices";
  /**
   * Request code for the Play Services error dialog; onActivityResult has no branch for it, so its
   * result goes to the Facebook session like any code other than 1001.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  GoogleCloudMessaging gcm;
  String regid;
  /**
   * Bundle keys for the flags below; onCreate and onSaveInstanceState must use the same keys.
   */
  private static String saveLoggedIn = "saveLoggedIn";
  /**
   * Set from checkAccount's result; it switches onResume from checkAccount to
   * prepareSocialAccounts.
   */
  private boolean loggedIn;
  private static String saveTweeterInProgress = "saveTweeterInProgress";
  /**
   * Set while a Twitter access token from a login result is being checked; while it or
   * facebookInProgress is set, prepareSocialAccounts skips every prompt and schedules the main
   * screen.
   */
  private boolean tweeterInProgress;
  private static String saveTweeterSkipped = "saveTweeterSkipped";
  /**
   * Set when the Twitter login is cancelled or returns no token, so neither prepare method offers
   * Twitter again.
   */
  private boolean tweeterSkipped;
  /**
   * Public static switch read by onSessionStateChange; while it is true, Facebook session changes
   * are ignored here.
   */
  public static boolean requestFromApp = false;
  private NotificationHelper notificationHelper = NotificationHelper.getInstance();
  private static String saveFacebookInProgress = "saveFacebookInProgress";
  private boolean facebookInProgress;
  private static String saveFacebookSkipped = "saveFacebookSkipped";
  /**
   * Set once Facebook credentials are saved or the session closes, so neither prepare method
   * offers Facebook again.
   */
  private boolean facebookSkipped;
  private boolean saveHistory;
  /**
   * Posts to the main looper, so the runnable runs on the UI thread and onPause can remove it
   * before it fires.
   */
  private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
  /**
   * Opens the main screen through an action string looked up from resources rather than through a
   * class, then finishes the splash so Back does not return to it.
   */
  private Runnable mainActivityRunnable = new Runnable() {
    @Override public void run() {
      Intent intent = new Intent(getString(
              ModuleResourceBugFix.getResourceId(SplashActivity.this, "main_activity_action", "string")));
      startActivity(intent);
      finish();
    }
  };
  /**
   * Set when Facebook login is started from prepareTwitterAccount; together with secondTime it
   * decides whether a prepare call schedules the main screen or only resets flags.
   */
  private boolean testTwitter;
  /**
   * Marks that a prepare method has already scheduled the main screen; prepareTwitterAccount does
   * not schedule it again while this is set.
   */
  private boolean secondTime;

  /**
   * Facebook session listener: it sets facebookInProgress before handing off, and
   * onSessionStateChange clears it once the session opens or closes.
   */
  private Session.StatusCallback callback = new Session.StatusCallback() {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      facebookInProgress = true;
      onSessionStateChange(session, state, exception);
    }
  };

  /**
   * Flags are restored only on re-creation; on a first launch all of them start false, so onResume
   * begins with checkAccount.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      loggedIn = savedInstanceState.getBoolean(saveLoggedIn);
      tweeterInProgress = savedInstanceState.getBoolean(saveTweeterInProgress);
      facebookInProgress = savedInstanceState.getBoolean(saveFacebookInProgress);
      tweeterSkipped = savedInstanceState.getBoolean(saveTweeterSkipped);
      facebookSkipped = savedInstanceState.getBoolean(saveFacebookSkipped);
    }
    setContentView(ModuleResourceBugFix.getResourceId(this, "activity_splash", "layout"));
    final TextView tvCopyRight = (TextView) findViewById(ModuleResourceBugFix.getResourceId(this, "tv_copyright", "id"));
    if (tvCopyRight != null) {
      String currentYear = Calendar.getInstance().get(Calendar.YEAR) + "";
      Utils.getInstance().replaceString(tvCopyRight, "%year%", currentYear);
    }
  }

  /**
   * Runs from both AsyncTask workers and main-thread callbacks. An empty stored registration id
   * starts a background registration, while a non-empty one is reused as it is.
   */
  private void registerInGCM() {
    Log.d("DOWNLOAD_ARCHIVE", "Try to download archives");
    //register in GCM
    if (ModuleResourceBugFix.getResourceId(SplashActivity.this, "app_id", "string") != 0) {
      String appId = getString(
              ModuleResourceBugFix.getResourceId(SplashActivity.this, "app_id", "string"));
      if ("com.Bside-Me.App-Manager".equals(appId)) {
        return;
      }
    }
    if (checkPlayServices()) {
      gcm = GoogleCloudMessaging.getInstance(this);
      regid = notificationHelper.getRegistrationId(this);

      if (regid.isEmpty()) {
        notificationHelper.registerInBackground(this);
      }
    } else {
      Log.i(TAG, "No valid Google Play Services APK found.");
    }
  }

  /**
   * Check the device to make sure it has the Google Play Services APK. If it
   * doesn't, display a dialog that allows users to download the APK from the
   * Google Play Store or enable it in the device's system settings.
   */
  private boolean checkPlayServices() {
    // Returns false for both a recoverable and an unsupported result, so registerInGCM skips
    // registration either way; in the recoverable case the dialog is posted and appears after this
    // returns.
    final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        // Called from checkAccount's worker thread too; a dialog must be made on the main thread.
        runOnUiThread(new Runnable() {
          @Override public void run() {
            GooglePlayServicesUtil.getErrorDialog(resultCode, SplashActivity.this,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
          }
        });
      } else {
        Log.i(TAG, "This device is not supported.");
      }
      return false;
    }
    return true;
  }

  /**
   * Runs on every return to this screen, including after the login screen or a social login
   * closes, so each flow picks up from the flags the callbacks left behind.
   */
  @Override public void onResume() {
    super.onResume();
    if (!loggedIn) {
      checkAccount();
    } else {
      prepareSocialAccounts();
    }
  }

  /**
   * Works on an AsyncTask worker because getAuthToken's getResult blocks; of its paths, only an
   * existing device account of the app type returns true.
   */
  private void checkAccount() {
    new AsyncTask<Void, Void, Boolean>() {
      @Override protected Boolean doInBackground(Void... params) {
        // Only the value returned here reaches onPostExecute; later callback work changes loggedIn
        // only when the account's token cannot be renewed.
        boolean ret = false;
        if (AccountsHelper.AccountIsExist(SplashActivity.this, "com.ITOS.bsideme")) {
          try {
            final AccountManager accountManager = AccountManager.get(SplashActivity.this);
            // Takes the first account of the type, relying on the existence check above for at
            // least one entry.
            final Account account = accountManager.getAccountsByType("com.ITOS.bsideme")[0];
            AccountManagerFuture<Bundle> result =
                    accountManager.getAuthToken(account, "Full access", null, SplashActivity.this, null,
                            null);
            final String token = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            // The auth token string is itself JSON describing the user and is parsed straight into
            // the user model.
            BsidemeUser user = BsidemeUser.fromJson(new JSONObject(token));
            AccountsHelper.setUSER(user);
            HTTP.SetCorrectCookie(AccountsHelper.getUSER(SplashActivity.this));
            registerInGCM();
            Server.checkConnection(SplashActivity.this, facebookInProgress, AccountsHelper.getUSER(SplashActivity.this), new Server.CheckConnection() {
              @Override
              public void checkConnectionCompleted(Boolean connectionSuccess) {
                if (connectionSuccess) {
                  ImageLoader.init(SplashActivity.this, AccountsHelper.getUSER(SplashActivity.this));
                  prepareSocialAccounts();
                } else {
                  // getResult blocks, which Android refuses on the main thread this callback runs on.
                  new Thread(new Runnable() { @Override public void run() {
                  try {
                    // The rejected token is invalidated first, so the following getAuthToken asks
                    // the authenticator again instead of returning the cached value.
                    accountManager.invalidateAuthToken("com.ITOS.bsideme", token);
                    AccountManagerFuture<Bundle> result =
                            accountManager.getAuthToken(account, "Full access", null, SplashActivity.this, null,
                                    null);
                    String token = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    BsidemeUser user = BsidemeUser.fromJson(new JSONObject(token));
                    AccountsHelper.setUSER(user);
                    HTTP.SetCorrectCookie(AccountsHelper.getUSER(SplashActivity.this));
                    registerInGCM();
                    ImageLoader.init(SplashActivity.this, user);
                    runOnUiThread(new Runnable() { @Override public void run() { prepareSocialAccounts(); } });
                  } catch (Exception e) {
                    // The stale user must not reach the main screen: the user signs in again, and
                    // the account is checked anew when this screen resumes.
                    runOnUiThread(new Runnable() { @Override public void run() {
                      loggedIn = false;
                      addNewAccount("com.ITOS.bsideme", "Full access");
                    } });
                  }
                  } }).start();
                }
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Set even when the try block threw, so an existing app account counts as logged in and
          // the next onResume goes straight to prepareSocialAccounts, unless its renewal failed.
          ret = true;
          saveHistory = false;
        } else {
          // Without an app account, the saved auth type picks the path: null or NONE opens the
          // login screen, TWITTER restores or renews from saved tokens, and any other value goes
          // through the Facebook session.
          String authType = PreferenceHelper.getFromPref(SplashActivity.this, "PREF_AUTH_TYPE");
          Log.d("authType", "" + authType);
          if (authType == null || authType.equals(CommunicationConstants.AuthType.NONE.toString())) {
            addNewAccount("com.ITOS.bsideme", "Full access");
            saveHistory = true;
            // Delete old account data
            AccountsHelper.cleanAllFbTwData(SplashActivity.this);
          } else {
            try {
              if (authType.equals(CommunicationConstants.AuthType.TWITTER.toString())) {
                String userText = PreferenceHelper.getFromPref(SplashActivity.this, "BSIDEME_TOKEN");
                // A saved user JSON is tried first; when it is empty, the user is renewed from the
                // stored Twitter token and secret instead.
                if (!TextUtils.isEmpty(userText)) {
                  AccountsHelper.setUSER(BsidemeUser.fromJson(new JSONObject(userText)));
                  HTTP.SetCorrectCookie(AccountsHelper.getUSER(SplashActivity.this));
                  registerInGCM();
                  Server.checkConnection(SplashActivity.this, facebookInProgress, AccountsHelper.getUSER(SplashActivity.this), new Server.CheckConnection() {
                    @Override
                    public void checkConnectionCompleted(Boolean connectionSuccess) {
                      if (connectionSuccess) {
                        ImageLoader.init(SplashActivity.this, AccountsHelper.getUSER(SplashActivity.this));
                        prepareTwitterAccount();
                      } else {
                        String oauthTok = PreferenceHelper.getFromPref(SplashActivity.this, "PREF_TWITTER_TOKEN");
                        String oauthSec = PreferenceHelper.getFromPref(SplashActivity.this, "PREF_TWITTER_TOKEN_SECRET");
                        // A failed check exchanges the stored Twitter token and secret for a new
                        // user, which is saved back as BSIDEME_TOKEN; a null user ends the chain
                        // with no next step.
                        Server.getTokenByTwToken(SplashActivity.this, oauthTok, oauthSec, new Server.RenewTokenCompleted() {
                          @Override public void renewTokenCompleted(BsidemeUser user) {
                            if (user != null) {
                              PreferenceHelper.saveToPref(SplashActivity.this, "BSIDEME_TOKEN", BsidemeUser.toJson(user).toString());
                              AccountsHelper.setUSER(user);
                              HTTP.SetCorrectCookie(AccountsHelper.getUSER(SplashActivity.this));
                              registerInGCM();
                              ImageLoader.init(SplashActivity.this, user);
                              prepareTwitterAccount();
                            }
                          }
                        });
                      }
                    }
                  });
                }
                else {
                  // Runs the renewal from the main thread rather than from the AsyncTask worker.
                  runOnUiThread(new Runnable() {
                    @Override public void run() {
                      String oauthTok = PreferenceHelper.getFromPref(SplashActivity.this, "PREF_TWITTER_TOKEN");
                      String oauthSec = PreferenceHelper.getFromPref(SplashActivity.this, "PREF_TWITTER_TOKEN_SECRET");
                      Server.getTokenByTwToken(SplashActivity.this, oauthTok, oauthSec, new Server.RenewTokenCompleted() {
                        @Override public void renewTokenCompleted(BsidemeUser user) {
                          if (user != null) {
                            PreferenceHelper.saveToPref(SplashActivity.this, "BSIDEME_TOKEN", BsidemeUser.toJson(user).toString());
                            AccountsHelper.setUSER(user);
                            HTTP.SetCorrectCookie(AccountsHelper.getUSER(SplashActivity.this));
                            registerInGCM();
                            ImageLoader.init(SplashActivity.this, user);
                            prepareTwitterAccount();
                          }
                        }
                      });
                    }
                  });
                }
                // False keeps loggedIn false, so the next onResume runs checkAccount again rather
                // than prepareSocialAccounts.
                ret = false;
                saveHistory = false;
              } else {
                // getFacebookToken may open the Facebook login, whose outcome arrives later
                // through onActivityResult and the session callback.
                getFacebookToken();
                ret = false;
                saveHistory = false;
              }
            } catch (Exception e) {
              // Any exception, such as saved user text that is not valid JSON, leaves loggedIn
              // false.
              ret = false;
              saveHistory = false;
            }
          }
        }
        return ret;
      }

      // Runs on the main thread after doInBackground, while connection and renewal callbacks
      // started there may still be pending.
      @Override protected void onPostExecute(Boolean ret) {
        loggedIn = ret;
      }
    }.execute();
  }

  /**
   * Offers at most one social login per call, Twitter before Facebook, and schedules the main
   * screen once neither applies. Example: with tweeterSkipped true, no Facebook account on the
   * device and testTwitter false, it sets secondTime and schedules the main screen; with
   * testTwitter and secondTime both true, it only resets them.
   */
  private void prepareSocialAccounts() {
    // A login already under way is not waited for here: the main screen is scheduled at once.
    if (!tweeterInProgress && !facebookInProgress) {
      // Twitter is asked for only when it is not skipped, no token is stored yet and a Twitter
      // account exists on the device.
      if (!tweeterSkipped && !AccountsHelper.existTwitterToken(SplashActivity.this) && existTwitterAccountOnDevice()) {
        getTwitterToken();
      } else if (!facebookSkipped && existFacebookAccountOnDevice()) {
        getFacebookToken();
      } else if (testTwitter && secondTime) {
        testTwitter = false;
        secondTime = false;
      } else if (!testTwitter) {
        secondTime = true;
        startMainActivity();
      }
    } else {
      startMainActivity();
    }
  }

  /**
   * Uses the same order as prepareSocialAccounts but without the in-progress check, and starts
   * Facebook through getFacebookTokenForTwitter. Example: with both logins skipped and testTwitter
   * false, the first call sets secondTime and schedules the main screen, while a second call with
   * the same flags does nothing.
   */
  private void prepareTwitterAccount() {
    if (!tweeterSkipped && !AccountsHelper.existTwitterToken(SplashActivity.this) && existTwitterAccountOnDevice()) {
      getTwitterToken();
    } else if (!facebookSkipped && existFacebookAccountOnDevice()) {
      getFacebookTokenForTwitter();
    } else if (testTwitter && secondTime) {
      testTwitter = false;
      secondTime = false;
    } else if (!secondTime) {
      secondTime = true;
      startMainActivity();
    }
  }

  private void startMainActivity() {
    // The one-second delay is the only wait before the main screen; onPause removes the runnable
    // if it has not yet fired.
    mainLoopHandler.postDelayed(mainActivityRunnable, 1000);
  }

  @Override protected void onPause() {
    super.onPause();
    // Removes every pending post of the runnable, so leaving during the delay cancels navigation;
    // the next onResume runs the flow again.
    mainLoopHandler.removeCallbacks(mainActivityRunnable);
  }

  @Override protected void onStop() {
    super.onStop();
    Log.d("SPLASH", "onStop called");
  }

  @Override protected void onStart() {
    super.onStart();
    Log.d("SPLASH", "onStart called");
  }

  @Override protected void onRestart() {
    super.onRestart();
    Log.d("SPLASH", "onRestart called");
  }

  /**
   * Request code 1001 is handled as the Twitter login result; every other code is passed to the
   * active Facebook session, which can then fire the session callback.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1001) {
      if (resultCode == Activity.RESULT_OK) {
        saveTwitterCredentials(data);
      } else {
        // Any non-OK result, a cancel included, marks Twitter skipped, and the saved instance
        // state keeps that mark.
        tweeterSkipped = true;
      }
    } else {
      Session activeSession = Session.getActiveSession();
      if (activeSession != null) {
        activeSession.onActivityResult(this, requestCode, resultCode, data);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  //region Twitter Account
  private void getTwitterToken() {

    TwitterHelper.loginToTwitter(this);
  }

  private void saveTwitterCredentials(final Intent intent) {

    // No prepare method is called here; the flow continues from onResume, and until the callback
    // clears this flag, prepareSocialAccounts goes straight to the main screen.
    tweeterInProgress = true;
    TwitterHelper.checkAccessToken(this, intent, new TwitterHelper.TwitterAuthCallback() {
      @Override public void onAuth(AccessToken accessToken) {
        if (accessToken != null) {
          PreferenceHelper.saveToPref(SplashActivity.this, "PREF_TWITTER_TOKEN", accessToken.getToken());
          PreferenceHelper.saveToPref(SplashActivity.this, "PREF_TWITTER_TOKEN_SECRET", accessToken.getTokenSecret());
        } else {
          // A null token clears the stored pair to empty strings, so existTwitterToken is not fed
          // a stale pair.
          PreferenceHelper.saveToPref(SplashActivity.this, "PREF_TWITTER_TOKEN", "");
          PreferenceHelper.saveToPref(SplashActivity.this, "PREF_TWITTER_TOKEN_SECRET", "");
          tweeterSkipped = true;
        }
        tweeterInProgress = false;
      }
    });
  }

  private boolean existTwitterAccountOnDevice() {

    return AccountsHelper.AccountIsExist(this, "com.twitter.android.auth.login");
  }


  //endregion

  //region Facebook Account
  private void getFacebookToken() {
    // Without an open session, facebookInProgress is set and a session is opened with the login UI
    // allowed, and the outcome arrives through callback; with an open session, its token is saved
    // at once.
    Session session = Session.getActiveSession();

    if ((session == null || !Session.getActiveSession().isOpened())) {
      facebookInProgress = true;
      Session.openActiveSession(this, true, callback);
    } else {
      saveFacebookCredentials(Session.getActiveSession());
    }
  }

  /**
   * Stores the Facebook token and marks Facebook done, then restores or renews the user only when
   * no app account exists and the saved auth type is FACEBOOK; otherwise it moves on to
   * prepareTwitterAccount.
   */
  private void saveFacebookCredentials(final Session session) {
    String token = session.getAccessToken();
    PreferenceHelper
            .saveToPref(SplashActivity.this, "PREF_FACEBOOK_TOKEN", token);
    // Marked skipped even on success, so neither prepare method offers Facebook again.
    facebookSkipped = true;
    facebookInProgress = false;
    String authType = PreferenceHelper.getFromPref(SplashActivity.this, "PREF_AUTH_TYPE");
    if (!AccountsHelper.AccountIsExist(SplashActivity.this, "com.ITOS.bsideme") && authType.equals(CommunicationConstants.AuthType.FACEBOOK.toString())) {
      try {
        String userText = PreferenceHelper.getFromPref(SplashActivity.this, "BSIDEME_TOKEN");
        if (!TextUtils.isEmpty(userText)) {
          AccountsHelper.setUSER(BsidemeUser.fromJson(new JSONObject(userText)));
          HTTP.SetCorrectCookie(AccountsHelper.getUSER(SplashActivity.this));
          registerInGCM();
          // facebookInProgress was cleared just above, so checkConnection receives false here.
          Server.checkConnection(SplashActivity.this, facebookInProgress, AccountsHelper.getUSER(SplashActivity.this), new Server.CheckConnection() {
            @Override
            public void checkConnectionCompleted(Boolean connectionSuccess) {
              if (connectionSuccess) {
                ImageLoader.init(SplashActivity.this, AccountsHelper.getUSER(SplashActivity.this));
                prepareSocialAccounts();
              } else {
                // A failed check exchanges the session's token for a new user and stores token,
                // auth type and user; registerInGCM already ran above, so it is not repeated.
                Server.getTokenByFbToken(SplashActivity.this, session.getAccessToken(), false, new Server.RenewTokenCompleted() {
                  @Override public void renewTokenCompleted(BsidemeUser user) {
                    if (user != null) {
                      PreferenceHelper.saveToPref(SplashActivity.this, "PREF_FACEBOOK_TOKEN", session.getAccessToken());
                      PreferenceHelper.saveToPref(SplashActivity.this, "PREF_AUTH_TYPE", CommunicationConstants.AuthType.FACEBOOK.toString());
                      PreferenceHelper.saveToPref(SplashActivity.this, "BSIDEME_TOKEN", BsidemeUser.toJson(user).toString());
                      AccountsHelper.setUSER(user);
                      HTTP.SetCorrectCookie(AccountsHelper.getUSER(SplashActivity.this));
                      ImageLoader.init(SplashActivity.this, user);
                      prepareSocialAccounts();
                    }
                  }
                });
              }
            }
          });
        }
        else {
          // Without a saved user, the Facebook token is exchanged right away; a null user stops
          // here with nothing scheduled.
          Server.getTokenByFbToken(SplashActivity.this, session.getAccessToken(), false, new Server.RenewTokenCompleted() {
            @Override public void renewTokenCompleted(BsidemeUser user) {
              if (user != null) {
                PreferenceHelper.saveToPref(SplashActivity.this, "PREF_FACEBOOK_TOKEN", session.getAccessToken());
                PreferenceHelper.saveToPref(SplashActivity.this, "PREF_AUTH_TYPE", CommunicationConstants.AuthType.FACEBOOK.toString());
                PreferenceHelper.saveToPref(SplashActivity.this, "BSIDEME_TOKEN", BsidemeUser.toJson(user).toString());
                AccountsHelper.setUSER(user);
                HTTP.SetCorrectCookie(AccountsHelper.getUSER(SplashActivity.this));
                registerInGCM();
                ImageLoader.init(SplashActivity.this, user);
                prepareSocialAccounts();
              }
            }
          });
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    else {
      prepareTwitterAccount();
    }
  }

  private boolean existFacebookAccountOnDevice() {

    return AccountsHelper.AccountIsExist(this, "com.facebook.auth.login");
  }


  private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    // States that are neither opened nor closed, such as an opening state, change nothing.
    if (!requestFromApp) {
      if (state.isOpened()) {
        saveFacebookCredentials(session);
        // saveFacebookCredentials already clears this flag; it is cleared again after that call
        // returns.
        facebookInProgress = false;
      } else if (state.isClosed()) {
        facebookSkipped = true;
        facebookInProgress = false;
      }
    }
  }
  //endregion

  //region Extra Methods
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // onCreate reads these keys back, so the flags outlive re-creation.
    outState.putBoolean(saveLoggedIn, loggedIn);
    outState.putBoolean(saveTweeterInProgress, tweeterInProgress);
    outState.putBoolean(saveFacebookInProgress, facebookInProgress);
    outState.putBoolean(saveTweeterSkipped, tweeterSkipped);
    outState.putBoolean(saveFacebookSkipped, facebookSkipped);
  }
  //endregion

  //region accounts
  private void addNewAccount(String accountType, String authTokenType) {
    // Opens the login screen in account-adding mode with the given account type and token type; it
    // is started without a result, so control returns through onResume, which runs checkAccount
    // again while loggedIn is false.
    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
    intent.putExtra("LOG_IN_FROM_APP", true);
    intent.putExtra("ACCOUNT_TYPE", accountType);
    intent.putExtra("AUTH_TYPE", authTokenType);
    intent.putExtra("IS_ADDING_ACCOUNT", true);
    startActivity(intent);
  }
  //endregion

  private void getFacebookTokenForTwitter() {
    // While testTwitter stays set, prepareSocialAccounts schedules the main screen only through
    // its in-progress branch, and a call that also finds secondTime set clears both flags.
    testTwitter = true;
    getFacebookToken();
  }
}
