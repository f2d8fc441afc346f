/*
 * The callbacks through which library fragments and widgets reach their host activity: picking
 * post sources, opening posts, the profile and the voicemail player, showing photos and video, and
 * supplying header and app views and the app type.
 */
package com.apps.bsideme.clientmodule.interfaces;

import android.os.Bundle;
import android.view.View;

import com.apps.bsideme.clientmodule.helpers.APP_TYPE;
import com.apps.bsideme.clientmodule.model.Audio;
import com.apps.bsideme.clientmodule.model.Post;

import java.util.List;

/**
 * What the library's fragments and widgets ask of the activity that holds them.
 */
public interface IBsidemeActivity {

    void onSelectPostsSource(List<String> selectedSource);

    void openPostListFragment();

    void openProfile();

    View getPicsApplicationView();

    View getHeaderView(String fragmentTag);

    void openPostFragment(Post post);

    void showPhoto(Bundle bundle);

    void showVideo(Bundle video);

    void openVoicemailPlayerFragment(Audio audio);

    APP_TYPE getAppType();
}
