/*
 * The account authenticator that the system AccountManager calls for the app's accounts.
 * addAccount always answers with an intent for LoginActivity. getAuthToken accepts only the
 * full-access token type. It returns the cached token, or else signs in again with the stored
 * password. When neither gives a token, it returns the same login intent marked as not adding an
 * account. Of the other operations, some refuse, one returns nothing and one reports no features.
 */
package com.apps.bsideme.clientmodule.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The account authenticator of the app's accounts (com.ITOS.bsideme): a new account signs in
 * through LoginActivity, and a token is the stored one, a new sign-in with the stored password,
 * or else the sign-in screen.
 */
public class BsidemeAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public BsidemeAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return loginIntent(response, accountType, authTokenType, true);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // Any other token type gets an error bundle rather than an intent or a token.
        if (!AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        AccountManager accountManager = AccountManager.get(context);
        // peekAuthToken only reads the cached token and does not call back into this
        // authenticator.
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            String password = accountManager.getPassword(account);
            if (password != null) {
                try {
                    // A failed or empty sign-in leaves the token empty, so the method falls
                    // through to the sign-in screen.
                    authToken = AccountGeneral.sServerAuthenticate.userSignIn(account.name, password, authTokenType);
                } catch (Exception ignored) {
                }
            }
        }
        if (!TextUtils.isEmpty(authToken)) {
            // The three keys AccountManager expects of a successful token result.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        return loginIntent(response, account.type, authTokenType, false);
    }

    private Bundle loginIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                               boolean adding) {
        // Returned under KEY_INTENT, so AccountManager starts LoginActivity. The response travels
        // with the intent so that activity can report its result back.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        // True when called from addAccount, false when an existing account needs a token.
        intent.putExtra("IS_ADDING_ACCOUNT", adding);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The same label whatever token type is asked.
        return AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query is answered false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
