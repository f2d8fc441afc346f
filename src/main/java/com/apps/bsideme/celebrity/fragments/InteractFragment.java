/*
 * Shows a screen with two buttons, each of which opens a second-level screen through the hosting
 * activity. It inflates the interact layout and puts the activity's header widget for this
 * fragment's tag at the top when one exists. The ask button opens an AskFragment and the upload
 * button opens a PostMediaFragment. Each new fragment is tagged with a string resource and passed
 * to addFragment2level.
 */
package com.apps.bsideme.celebrity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.apps.bsideme.celebrity.R;
import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.celebrity.widgets.CustomSquareButton;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

public class InteractFragment extends TagFragment {

    private CelebrityActivity activity;

    private CustomSquareButton btnAsk, btnUpload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stored first because every resource lookup and each click handler below goes through it.
        activity = (CelebrityActivity) getActivity();

        View view = inflater.inflate(ModuleResourceBugFix.getResourceId(activity, "fragment_interact", "layout"),
                container, false);

        // The header is looked up by this fragment's view tag; if none is returned, the layout is
        // used without a header.
        HeaderWidget contextHeaderView = (HeaderWidget) activity.getHeaderView(getViewTag());
        if (contextHeaderView != null) {
            LinearLayout rootLayout = (LinearLayout) view.findViewById(
                    ModuleResourceBugFix.getResourceId(activity, "ll_fragment_interact", "id"));
            // Index 0 puts the header above the children that come from the layout.
            rootLayout.addView(contextHeaderView, 0);
        }

        btnAsk = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_voice", "id"));
        // The null check lets a layout leave out this button.
        if (btnAsk != null) {
            btnAsk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AskFragment askFragment = new AskFragment();
                    String tag = activity.getString(R.string.ask_tag);
                    // The same tag is set as the fragment's view tag and passed as the key to
                    // addFragment2level.
                    askFragment.setViewTag(tag);
                    activity.addFragment2level(askFragment, tag);
                }
            });
        }

        btnUpload = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_upload", "id"));

        if (btnUpload != null) {
            btnUpload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PostMediaFragment postFragment = new PostMediaFragment();
                    String tag = activity.getString(R.string.upload_tag);
                    postFragment.setViewTag(tag);
                    activity.addFragment2level(postFragment, tag);
                }
            });
        }


        return view;
    }
}
