package com.apps.bsideme.clientmodule.helpers;

/** The kind of app the library runs in. */
public enum APP_TYPE {
    /**
     * The only value the enum has.
     */
    CELEBRITY_APP
}
