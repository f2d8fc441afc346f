package com.apps.bsideme.clientmodule.authentication;

/**
 * This class is an utility class for Account Manager essentials.
 */
public class AccountGeneral {
    //server config
    public static final ServerAuthenticate sServerAuthenticate = new ParseComServerAuthenticate();
    //account config
    /**
     * Accounts of this type are looked up by CheckConnect to decide whether a Bsideme login
     * already exists on the device.
     */
    public static final String ACCOUNT_TYPE = "com.ITOS.bsideme";
    public static final String ACCOUNT_NAME = "Bsideme";
    //auth token types
    /**
     * Token type string passed to AccountManager.getAuthToken; it must match what the
     * authenticator issues.
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an Bside-me account";
}
