/*
 * Adds link buttons to the start screen built by StartFragment. The help button opens the help URL
 * through the activity's browser listener. The about, private and career buttons each get the
 * activity's HTML click listener. Each button is found by resource name and skipped if the layout
 * does not contain it.
 */
package com.apps.bsideme.celebrity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apps.bsideme.celebrity.R;
import com.apps.bsideme.celebrity.activity.CelebrityOnlineActivity;
import com.apps.bsideme.celebrity.widgets.CustomButton;
import com.apps.bsideme.celebrity.widgets.CustomSquareButton;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

public class OfflineStartFragment extends StartFragment {
	
	public CustomSquareButton btnCareer, btnPrivat, helpButton;
	public CustomButton btnAbout;

	public CelebrityOnlineActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // StartFragment builds the whole view; this method only wires the extra buttons.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        activity = (CelebrityOnlineActivity) getActivity();
        
        helpButton = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_help_main", "id"));
        if (helpButton != null) {
            // Each button that is present must have a tag set in the layout, because
            // getTag().toString() is called on it.
            String tag = helpButton.getTag().toString();
            if (tag != null) {
            	// The URL comes from the help_url string resource.
            	activity.setBrowserClickListener(helpButton, getString(R.string.help_url));
            }
        }
        
        btnAbout = (CustomButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_about_app_main", "id"));
        if (btnAbout != null) {
            String tag = btnAbout.getTag().toString();
            if (tag != null) {
                activity.setHtmlClickListener((CustomSquareButton) btnAbout, true);
            }
        }
    	
    	// Private and career, like about, pass true to setHtmlClickListener.
    	btnPrivat = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_private_main", "id"));
        if (btnPrivat != null) {
            String tag = btnPrivat.getTag().toString();
            if (tag != null) {
            	activity.setHtmlClickListener(btnPrivat, true);
            }
        }
        
    	btnCareer = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_career_main", "id"));
        if (btnCareer != null) {
            String tag = btnCareer.getTag().toString();
            if (tag != null) {
            	activity.setHtmlClickListener(btnCareer, true);
            }
        }
        
        return view;
	}

}
