package com.apps.bsideme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.start.StartTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The README's start command: the app starts as Android starts it, against the stand-in server, and
 * each screen it shows is saved to target/launch-NN-Screen.png. A fresh install ends on the sign-in
 * screen; with -Dlaunch.user and -Dlaunch.pass it signs in there and ends on the main screen.
 * Not a test: surefire runs it only when named (-Dtest=LaunchApp).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends StartTestCase {

    private int shots;

    @Test
    public void startTheApp() throws Exception {
        shot(launch());
        shot(next());
        String user = System.getProperty("launch.user");
        // Without launch.user it stops here, on the sign-in screen.
        if (user == null) return;
        click(R.id.btn_sign_in_bsideme);
        type(R.id.et_email, user);
        // A missing launch.pass is typed as an empty password.
        type(R.id.etv_password, System.getProperty("launch.pass", ""));
        shot(top());
        click(R.id.btn_sing_in_bside);
        shot(back());
        shot(next());
    }

    private void shot(Activity screen) throws Exception {
        // 30 rounds advance the main looper 3 seconds in all and sleep 1.5 seconds of real time,
        // so loads and animations finish before the shot.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View decor = screen.getWindow().getDecorView();
        // A screen not yet laid out has width or height 0, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Numbered from 01 in the order taken; the target directory must already exist.
        File file = new File("target", String.format("launch-%02d-%s.png", ++shots, screen.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + shots + ": " + screen.getClass().getSimpleName() + " -> " + file);
    }
}
