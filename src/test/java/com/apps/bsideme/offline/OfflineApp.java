package com.apps.bsideme.offline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Signs the fan in as LoginActivity does and starts MainActivity with the intent SplashActivity sends. */
public final class OfflineApp {

    private OfflineApp() {
    }

    public static ActivityController<MainActivity> signInAndStartMain(BackendStub server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return BackendTestCase.startMainActivity();
    }
}
