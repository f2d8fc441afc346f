package com.apps.bsideme.clientmodule.fragments;

import android.support.v4.app.Fragment;

/**
 * A fragment that knows the tag its screen was opened under, which picks its header.
 */
public class TagFragment extends Fragment {

    /**
     * Null until setViewTag is called.
     */
    private String viewTag;

    public void setViewTag(String viewTag) {
        this.viewTag = viewTag;
    }

    public String getViewTag() {
        return viewTag;
    }
}
