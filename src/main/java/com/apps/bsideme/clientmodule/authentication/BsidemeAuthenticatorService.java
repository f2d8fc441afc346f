package com.apps.bsideme.clientmodule.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system account framework; each bind builds a new BsidemeAuthenticator and hands
 * back its binder.
 */
public class BsidemeAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // creates our authenticator
        BsidemeAuthenticator authenticator = new BsidemeAuthenticator(this);
        // ..and returns the android system the IBinder it
        // needs to talk to our authenticator
        return authenticator.getIBinder();
    }

}
