/*
 * Hides the soft keyboard for whichever view in the activity has focus, posting the hide to the UI
 * thread; with no focused view it does nothing.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class DeviceHelper {

    public static void closeKeyboard(final Activity context) {
        final InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final View focused = context.getCurrentFocus();
        if (focused != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // HIDE_NOT_ALWAYS keeps a keyboard that was opened with SHOW_FORCED.
                    inputManager.hideSoftInputFromWindow(focused.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
        }
    }

}
