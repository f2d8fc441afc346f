/*
 * Contract for a host activity, with four methods for opening fragments, building a drawer and
 * supplying a shared Typeface.
 */
package com.apps.bsideme.celebrity.interfaces;

import android.graphics.Typeface;

public interface ICelebrityActivity {
    public void openStartFragment();
    public void openFragmentOnStart();
    void createDrawer();
    public Typeface getTypeface();
}
