/*
 * Presents a dialog of three toggle buttons, one each for Facebook, VK and Twitter, and each
 * button's selected flag records whether that source is chosen. Each toggle also swaps its logo
 * between a plain and a grey drawable. The state is loaded from the same PREF_SELECTED_*
 * preferences that PostsListFragment reads. On OK it is written back as "selected" or "unselected"
 * before the activity reopens the post list.
 */
package com.apps.bsideme.clientmodule.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.widgets.ScaledImageView;

public class SourceDialogFragment extends DialogFragment {

    private Button btnPostToTwFilter;
    private Button btnPostToFbFilter;
    private Button btnPostToVKFilter;
    private Button btnOk;
    private ScaledImageView fbLogo;
    private ScaledImageView twLogo;
    private ScaledImageView vkLogo;
    private TextView tvSelectSourceHeader;
    private BsidemeActivity activity;
    /**
     * Set in onCreateDialog, which DialogFragment runs before onCreateView, so the OK listener has
     * a dialog to dismiss.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (BsidemeActivity) getActivity();

        View view = inflater.inflate(ModuleResourceBugFix.getResourceId(activity,
                "fragment_source_dialog", "layout"), container,
                false);

        btnPostToFbFilter = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(activity,
                "btn_post_to_fb", "id"));
        btnPostToTwFilter = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(activity,
                "btn_post_to_tw", "id"));
        btnPostToVKFilter = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(activity,
                "btn_post_to_vk", "id"));

        fbLogo = (ScaledImageView) view.findViewById(ModuleResourceBugFix.getResourceId(activity,
                "id_fb_logo", "id"));

        vkLogo = (ScaledImageView) view.findViewById(ModuleResourceBugFix.getResourceId(activity,
                "id_vk_logo", "id"));

        twLogo = (ScaledImageView) view.findViewById(ModuleResourceBugFix.getResourceId(activity,
                "id_tw_logo", "id"));

        btnOk = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(activity,
                "btn_select_source_ok", "id"));
        // Order matters: the toggles are persisted before openPostListFragment, since the list
        // fragment builds its filter from these preferences.
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveSelectedStateToPref();
                activity.openPostListFragment();
            }
        });

        // One listener serves all three buttons and tells them apart by view id.
        View.OnClickListener onSelectSource = getSelectClickListener();

        btnPostToFbFilter.setOnClickListener(onSelectSource);
        btnPostToTwFilter.setOnClickListener(onSelectSource);
        btnPostToVKFilter.setOnClickListener(onSelectSource);

        // Must follow the findViewById calls above, since the setters touch the buttons and logos.
        restoreSelectedState();

        tvSelectSourceHeader = (TextView) view.findViewById(ModuleResourceBugFix.getResourceId(activity,
                "tv_select_source_header", "id"));

        tvSelectSourceHeader.setTypeface(activity.getTypeface());

        return view;
   }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // Requested before any content is set on the dialog, as requestFeature requires, to remove
        // the title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public View.OnClickListener getSelectClickListener() {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Ids are resolved by name on each click and compared with the clicked view's id.
                if (v.getId() == ModuleResourceBugFix.getResourceId(activity,
                        "btn_post_to_fb", "id")) {

                    // Flips the pressed button's current selected flag.
                    setCheckedFb(btnPostToFbFilter.isSelected() ? false : true);

                } else if (v.getId() == ModuleResourceBugFix.getResourceId(activity,
                        "btn_post_to_tw", "id")) {

                    setCheckedTw(btnPostToTwFilter.isSelected() ? false : true);

                } else if (v.getId() == ModuleResourceBugFix.getResourceId(activity,
                        "btn_post_to_vk", "id")) {

                    setCheckedVk(btnPostToVKFilter.isSelected() ? false : true);

                }
            }};
    }

    /**
     * Keeps the button's selected flag and its logo in step; saveSelectedStateToPref later reads
     * only the flag.
     */
    private void setCheckedFb(Boolean isCheaked) {
        btnPostToFbFilter.setSelected(isCheaked);
        fbLogo.setImageResource(isCheaked ? ModuleResourceBugFix.getResourceId(activity,
                "fb_logo", "drawable") : ModuleResourceBugFix.getResourceId(activity,
                "fb_logo_grey", "drawable"));
    }

    private void setCheckedVk(Boolean isCheaked) {
        btnPostToVKFilter.setSelected(isCheaked);
        vkLogo.setImageResource(isCheaked ? ModuleResourceBugFix.getResourceId(activity,
                "vk_logo", "drawable") : ModuleResourceBugFix.getResourceId(activity,
                "vk_logo_grey", "drawable"));
    }

    private void setCheckedTw(Boolean isCheaked) {
        btnPostToTwFilter.setSelected(isCheaked);
        twLogo.setImageResource(isCheaked ? ModuleResourceBugFix.getResourceId(activity,
                "tw_logo", "drawable") : ModuleResourceBugFix.getResourceId(activity,
                "tw_logo_grey", "drawable"));
    }

    /**
     * Sets all three toggles to the same state; used as the default when no preference is stored.
     */
    private void setSelectedSources(boolean selected) {
        setCheckedFb(selected);
        setCheckedVk(selected);
        setCheckedTw(selected);
    }

    /**
     * Writes all three keys on every save, so after the first save none is null and the
     * all-sources default here and in PostsListFragment.restoreFitler no longer applies.
     */
    public void saveSelectedStateToPref(){

        if (btnPostToVKFilter.isSelected()){
            PreferenceHelper.saveToPref(activity, "PREF_SELECTED_VK", "selected");
        }else{
            PreferenceHelper.saveToPref(activity, "PREF_SELECTED_VK", "unselected");
        }

        if (btnPostToFbFilter.isSelected()){
            PreferenceHelper.saveToPref(activity, "PREF_SELECTED_FB", "selected");
        }else{
            PreferenceHelper.saveToPref(activity,"PREF_SELECTED_FB", "unselected");
        }

        if (btnPostToTwFilter.isSelected()){
            PreferenceHelper.saveToPref(activity,"PREF_SELECTED_TW", "selected");
        }else{
            PreferenceHelper.saveToPref(activity,"PREF_SELECTED_TW", "unselected");
        }
    }

    /**
     * Any stored value other than "selected", including a missing one, turns that toggle off.
     */
    public void restoreSelectedState(){

        String selectedVk = PreferenceHelper.getFromPref(activity, "PREF_SELECTED_VK");
        String selectedFb = PreferenceHelper.getFromPref(activity, "PREF_SELECTED_FB");
        String selectedTw = PreferenceHelper.getFromPref(activity, "PREF_SELECTED_TW");

        if (selectedVk != null && "selected".equals(selectedVk)){
            setCheckedVk(true);
        }else{
            setCheckedVk(false);
        }

        if (selectedFb != null && "selected".equals(selectedFb)){
            setCheckedFb(true);
        }else{
            setCheckedFb(false);
        }

        if (selectedTw != null && "selected".equals(selectedTw)){
            setCheckedTw(true);
        }else{
            setCheckedTw(false);
        }

        // With no stored preference at all, every source starts selected, matching the list
        // fragment's default filter.
        if (selectedVk == null && selectedFb == null && selectedTw == null) setSelectedSources(true);

    }



}
