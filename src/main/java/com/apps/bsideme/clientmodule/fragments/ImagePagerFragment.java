/*
 * Shows a list of pictures in a pager, starting at a given page, with a Done button that acts like
 * the back key. The pictures come as a JSON string under PREF_IMAGES and the start page under
 * PREF_IMAGE_POSITION in the arguments, which must be set. After recreation, the page saved in
 * onSaveInstanceState replaces the argument. The activity is cast in onCreate, then used in
 * onCreateView for resource ids and the back action.
 */
package com.apps.bsideme.clientmodule.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.adapters.ImagePagerAdapter;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.misc.HackyViewPager;
import com.apps.bsideme.clientmodule.model.Picture;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ImagePagerFragment extends Fragment {

	private static final String STATE_POSITION = "STATE_POSITION";
	private int pagerPosition;
	private BsidemeActivity context;
	private HackyViewPager pager;
	private Button btnDone;
	private ArrayList<Picture> pictures;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (BsidemeActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ModuleResourceBugFix.getResourceId(
				context, "fragment_image_pager", "layout"), null);
		Bundle bundle = getArguments();
		pictures = new ArrayList<Picture>();
		try {
			// If the JSON cannot be parsed, pictures stays the empty list made above and the pager
			// has no pages.
			pictures = Picture.fromJson(new JSONArray(bundle
					.getString("PREF_IMAGES")));
		} catch (JSONException e) {
		}
		pagerPosition = bundle.getInt("PREF_IMAGE_POSITION");
		// A saved page wins over the argument, so recreation keeps the page the user was on.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		btnDone = (Button) view.findViewById(ModuleResourceBugFix
				.getResourceId(context, "btn_image_pager_done", "id"));
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.onBackPressed();
			}
		});
		pager = (HackyViewPager) view.findViewById(ModuleResourceBugFix
				.getResourceId(context, "pager", "id"));
		pager.setAdapter(new ImagePagerAdapter(pictures, context));
		pager.setCurrentItem(pagerPosition);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreateView reads this back under the same key.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}
}
