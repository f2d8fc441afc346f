/*
 * Extends the offline start screen with four buttons: the fights button and the legal, help and
 * about image buttons. Once the parent has inflated the layout, each button is wired to the
 * activity's HTML click handler. Any button missing from the layout is skipped.
 */
package com.apps.bsideme.gennadygolovkin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apps.bsideme.celebrity.activity.CelebrityOnlineActivity;
import com.apps.bsideme.celebrity.fragments.OfflineStartFragment;
import com.apps.bsideme.celebrity.service.GpsTracker;
import com.apps.bsideme.celebrity.widgets.CustomSquareButton;
import com.apps.bsideme.celebrity.widgets.CustomSquareImageView;
import com.apps.bsideme.gennadygolovkin.R;

public class GolovkinStartFragment extends OfflineStartFragment {

    private CustomSquareButton btnFights;
    private CustomSquareImageView btnLegal;
    private CustomSquareImageView btnHelp;
    private CustomSquareImageView btnAbout;
    /**
     * This initializer runs when the fragment is constructed, before it is attached, so
     * getActivity returns null here. onCreateView assigns the real activity.
     */
    private CelebrityOnlineActivity activity = (CelebrityOnlineActivity) getActivity();

    private GpsTracker gpsTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The buttons are looked up in the view the parent inflates, so their ids must exist in
        // that layout or the lookups return null.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Refreshed on every view creation so the handler belongs to the activity the fragment is
        // currently attached to.
        activity = (CelebrityOnlineActivity) getActivity();
        btnFights = (CustomSquareButton) view.findViewById(R.id.btn_fights_main);
        if (btnFights != null) {
            String btnName = btnFights.getTag().toString();
            if (btnName != null) {
                activity.setHtmlClickListener(btnFights, true);
            }
        }
        btnLegal = (CustomSquareImageView) view.findViewById(R.id.btn_legal);
        if (btnLegal != null) {
            activity.setHtmlClickListener(btnLegal, true);
        }
        btnHelp = (CustomSquareImageView) view.findViewById(R.id.btn_help);
        if (btnHelp != null) {
            activity.setHtmlClickListener(btnHelp, true);
        }
        btnAbout = (CustomSquareImageView) view.findViewById(R.id.btn_about);
        if (btnAbout != null) {
            activity.setHtmlClickListener(btnAbout, true);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
