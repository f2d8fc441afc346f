/*
 * Shows a series of web pages, listed in a string array resource, in one WebView. Back and next
 * controls step through the pages and wrap at both ends. The current index survives recreation
 * through the saved-state key CURRENT_PAGE. The activity is captured in onCreate before
 * onCreateView uses it for resource lookups. When there are fewer than two pages, the navigation
 * area is hidden.
 */
package com.apps.bsideme.celebrity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrivateFragment extends TagFragment{

	/**
	 * Bundle key used to store and restore the current page index.
	 */
	public final static String CURRENT_PAGE = "currentPage";
	
	private TextView back;
	private TextView next;
	private Button btnBack;
	private Button btnNext;
	private WebView webView;
	private String tag;
	/**
	 * Replaced in fillPages by a fixed-size list backed by the resource array.
	 */
	private List<String> pages = new ArrayList<String>();
	/**
	 * Zero-based index into pages; the listeners keep it between 0 and size minus 1.
	 */
	private int current = 0;
	private CelebrityActivity activity;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (CelebrityActivity) getActivity();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if(savedInstanceState!=null){
			// A restored index wins over the default of 0.
			current = savedInstanceState.getInt(CURRENT_PAGE);
		}
		View rootView = inflater.inflate(ModuleResourceBugFix.getResourceId(activity, "fragment_private", "layout"), null);
		
		FrameLayout flNavigationPrivate = (FrameLayout) rootView.findViewById(ModuleResourceBugFix
				.getResourceId(activity, "fl_navigation_private", "id"));

		/*
		 * HEADER
		 */

		HeaderWidget contextHeaderView = (HeaderWidget)
				activity.getHeaderView(getViewTag());

		if(contextHeaderView != null) {
			LinearLayout llCelebrityPrivate = (LinearLayout) rootView
					.findViewById(ModuleResourceBugFix.getResourceId(activity,
							"ll_celebrity_private", "id"));
			llCelebrityPrivate.addView(contextHeaderView, 0);
		}

		back = (TextView) rootView.findViewById(ModuleResourceBugFix
				.getResourceId(activity, "tv_back", "id"));

		next = (TextView) rootView.findViewById(ModuleResourceBugFix
				.getResourceId(activity, "tv_next", "id"));
		
		btnBack = (Button) rootView.findViewById(ModuleResourceBugFix
				.getResourceId(activity, "btn_back", "id"));
		btnNext = (Button) rootView.findViewById(ModuleResourceBugFix
				.getResourceId(activity, "btn_next", "id"));
		webView = (WebView) rootView.findViewById(ModuleResourceBugFix
				.getResourceId(activity, "wv_private", "id"));

		fillPages();
		
		// With zero or one page there is nowhere to navigate, so the back and next controls are
		// hidden.
		if (pages != null && pages.size() < 2 && flNavigationPrivate != null){
			flNavigationPrivate.setVisibility(View.GONE);
		}
		
		// With 3 pages, back from index 0 goes to 2 and next from index 2 goes to 0.
		onBackClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// wrap around to the last page when on the first one
				if(current == 0){
					current = pages.size() - 1;
				}else{
					current--;
				}
				loadPage(current);
			}
			
		};
		
		onNextClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// wrap around to the first page when on the last one
				if(current == pages.size() - 1){
					current = 0;
				}else{
					current++;
				}
				loadPage(current);
			}
			
		};
		
		
		// The text label and the button on each side share one listener, so either one moves the
		// same index.
		back.setOnClickListener(onBackClickListener);
		btnBack.setOnClickListener(onBackClickListener);
		next.setOnClickListener(onNextClickListener);
		btnNext.setOnClickListener(onNextClickListener);
		
		
		
		// Shows the restored page, or the first page on a fresh start.
		loadPage(current);
		
		return rootView;
	}

	private View.OnClickListener onBackClickListener;
	private View.OnClickListener onNextClickListener;
	
	/**
	 * num must be a valid index into pages; List.get throws IndexOutOfBoundsException otherwise.
	 */
	public void loadPage(int num){
		webView.loadUrl(pages.get(num));
	}
	
	private void fillPages() {
		
		// The array's resource id is resolved by name through ModuleResourceBugFix.
		String[] pagesArray = getResources().getStringArray(ModuleResourceBugFix.getResourceId(activity, "private_pages", "array"));
		
		// convert to List string
		pages = Arrays.asList(pagesArray);
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved before the superclass call so onCreateView can restore the page after recreation.
		outState.putInt(CURRENT_PAGE, current);
		super.onSaveInstanceState(outState);
	}
}
