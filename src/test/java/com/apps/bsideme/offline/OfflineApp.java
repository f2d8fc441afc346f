/*
 * Shared setup for the offline tests: it starts MainActivity with storage permissions granted and
 * builds zip archives in memory to be served as page downloads.
 */
package com.apps.bsideme.offline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Signs the fan in as LoginActivity does and starts MainActivity with the intent SplashActivity sends. */
public final class OfflineApp {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private OfflineApp() {
    }

    public static ActivityController<MainActivity> signInAndStartMain(BackendStub server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Pages and archives are written to external storage, so both storage permissions are
        // granted before launch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return BackendTestCase.startMainActivity();
    }

    /** A zip of the named texts (name, text, name, text...) that lists no folders. */
    public static byte[] zip(String... namesAndTexts) throws IOException {
        // Arguments are read in pairs, so an odd count makes namesAndTexts[i + 1] throw; for
        // example, zip("a.txt", "x") yields one entry a.txt holding the bytes of x.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so the bytes are taken only
        // after the try block, once the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
