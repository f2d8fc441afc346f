/*
 * Keeps the signed-in user in a static field shared by all callers and reads the stored Facebook
 * and Twitter tokens from preferences. getUSER loads the user lazily from a JSON string saved at
 * sign-in, and getCookiesMap turns that user into a Cookie header. cleanAllAccountData is the
 * log-out path: it removes the app's accounts, the cached user, the social tokens and the HTTP
 * cookie.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.apps.bsideme.clientmodule.authentication.AccountGeneral;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.server.HTTP;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user, the device's accounts and the social tokens that sign-in stores.
 */
public class AccountsHelper {

    private static final String PREF_FACEBOOK_TOKEN = "PREF_FACEBOOK_TOKEN";
    private static final String PREF_TWITTER_TOKEN = "PREF_TWITTER_TOKEN";
    private static final String PREF_TWITTER_TOKEN_SECRET = "PREF_TWITTER_TOKEN_SECRET";

    /**
     * Cached for the whole process; null until it is loaded or set, and again after log-out.
     */
    private static BsidemeUser USER;

    /**
     * The signed-in user, or null. After a restart it is read back from what sign-in stored: the
     * BSIDEME_TOKEN preference, else the token of the app's account.
     */
    public static BsidemeUser getUSER(Context context) {
        // Loads only when nothing is cached. With a null context it returns whatever is cached,
        // possibly null.
        if (USER == null && context != null) {
            String json = PreferenceHelper.getFromPref(context, "BSIDEME_TOKEN");
            if (TextUtils.isEmpty(json) && AccountIsExist(context, AccountGeneral.ACCOUNT_TYPE)) {
                AccountManager accountManager = AccountManager.get(context);
                // When several accounts of the type exist, the first one's token is used.
                Account account = accountManager.getAccountsByType(AccountGeneral.ACCOUNT_TYPE)[0];
                json = accountManager.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
            }
            if (!TextUtils.isEmpty(json)) {
                try {
                    // The stored text is parsed as JSON. If parsing fails, USER stays null and the
                    // next call tries again.
                    USER = BsidemeUser.fromJson(new JSONObject(json));
                } catch (Exception ignored) {
                }
            }
        }
        return USER;
    }

    public static void setUSER(BsidemeUser user) {
        USER = user;
    }

    public static boolean AccountIsExist(Context context, String type) {
        // True when at least one account of the given type is on the device.
        return AccountManager.get(context).getAccountsByType(type).length > 0;
    }

    public static boolean existFacebookToken(Context context) {
        return !TextUtils.isEmpty(getFbTokenFromPreference(context));
    }

    public static boolean existTwitterToken(Context context) {
        // Twitter counts as present only when both the token and its secret are stored.
        return !TextUtils.isEmpty(getTwTokenFromPreference(context))
                && !TextUtils.isEmpty(getTwSecretFromPreference(context));
    }

    public static String getFbTokenFromPreference(Context context) {
        return PreferenceHelper.getFromPref(context, PREF_FACEBOOK_TOKEN);
    }

    public static String getTwTokenFromPreference(Context context) {
        return PreferenceHelper.getFromPref(context, PREF_TWITTER_TOKEN);
    }

    public static String getTwSecretFromPreference(Context context) {
        return PreferenceHelper.getFromPref(context, PREF_TWITTER_TOKEN_SECRET);
    }

    /** Log out: the app's account, the user, the social tokens and the session cookie go. */
    public static void cleanAllAccountData(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Every account of the app's type is removed, not just the first.
        for (Account account : accountManager.getAccountsByType(AccountGeneral.ACCOUNT_TYPE)) {
            accountManager.removeAccountExplicitly(account);
        }
        USER = null;
        PreferenceHelper.removeFromPref(context, "PREF_AUTH_TYPE");
        cleanAllFbTwData(context);
        HTTP.ClearCookie();
    }

    public static void cleanAllFbTwData(Context context) {
        PreferenceHelper.removeFromPref(context, PREF_FACEBOOK_TOKEN);
        PreferenceHelper.removeFromPref(context, PREF_TWITTER_TOKEN);
        PreferenceHelper.removeFromPref(context, PREF_TWITTER_TOKEN_SECRET);
    }

    /** The user's session cookie as request headers, for players that fetch from the server. */
    public static Map<String, String> getCookiesMap(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        BsidemeUser user = getUSER(context);
        if (user != null) {
            // Built as name=id from the user's session fields. With no user the map is empty and
            // requests go without the cookie.
            headers.put("Cookie", user.sessionName + "=" + user.sessId);
        }
        return headers;
    }
}
