package com.apps.bsideme.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Signs the fan in as the sign-in does and starts the main screen as SplashActivity starts it. */
public abstract class LibraryTestCase extends BackendTestCase {

    /**
     * The Robolectric application, shared by subclasses for files, resources and permissions.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    protected MainActivity startMain() throws Exception {
        // Location permissions are granted before the activity starts, so its start already sees
        // them as given.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = startMainActivity();
        waitFor(() -> true);
        return controller.get();
    }
}
