/*
 * Base activity for the celebrity app that hosts a navigation drawer, wires home-screen buttons to
 * fragments and sends analytics hits. Buttons passed to the set...ClickListener methods are stored
 * in menuItems by menu position. addDataToAdapter turns that map into drawer rows, and the
 * drawer's item click maps a row back to its view and replays performClick. onCreate must build
 * the drawer after setContentView and before any drawer or adapter use. The Facebook
 * UiLifecycleHelper gets each lifecycle callback, and analytics trackers are created lazily and
 * cached per TrackerName but only send hits while the analytic flag is set.
 */
package com.apps.bsideme.celebrity.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.bsideme.celebrity.R;
import com.apps.bsideme.celebrity.adapters.DrawerAdapter;
import com.apps.bsideme.celebrity.fragments.AskFragment;
import com.apps.bsideme.celebrity.fragments.CareerFragment;
import com.apps.bsideme.celebrity.fragments.InteractFragment;
import com.apps.bsideme.celebrity.fragments.PostMediaFragment;
import com.apps.bsideme.celebrity.fragments.PrivateFragment;
import com.apps.bsideme.celebrity.fragments.StartFragment;
import com.apps.bsideme.celebrity.interfaces.ICelebrityActivity;
import com.apps.bsideme.celebrity.model.DrawerItem;
import com.apps.bsideme.celebrity.widgets.CustomSquareButton;
import com.apps.bsideme.celebrity.widgets.CustomSquareImageView;
import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.activity.ProfileActivity;
import com.apps.bsideme.clientmodule.fragments.ImagePagerFragment;
import com.apps.bsideme.clientmodule.fragments.PicsFragment;
import com.apps.bsideme.clientmodule.fragments.PostFragment;
import com.apps.bsideme.clientmodule.fragments.PostsListFragment;
import com.apps.bsideme.clientmodule.fragments.SourceDialogFragment;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.fragments.VideoPlayFragment;
import com.apps.bsideme.clientmodule.fragments.VideosFragment;
import com.apps.bsideme.clientmodule.fragments.VoicemailPlayerFragment;
import com.apps.bsideme.clientmodule.helpers.APP_TYPE;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.DeviceHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.helpers.TwitterHelper;
import com.apps.bsideme.clientmodule.misc.HackyDrawerLayout;
import com.apps.bsideme.clientmodule.misc.HttpGetDrawableTask;
import com.apps.bsideme.clientmodule.model.Audio;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.server.OfflineServer;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import twitter4j.auth.AccessToken;

/**
 * The main activity. contains most of the display functions of the app
 */
public abstract class CelebrityActivity extends BsidemeActivity implements ICelebrityActivity {

	/**
	 * Back stack name used for the start fragment and by removeFromMenu; popBackStack with flag 0
	 * pops everything above that entry but keeps the entry itself.
	 */
	public static final String TAG_FRAGMENT_START = "start";

	protected HackyDrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected DrawerAdapter adapter;
	protected List<DrawerItem> dataList;

	/**
	 * Gate checked by sendScreenTracker and sendEventTracker; it stays false until
	 * setAnalytic(true), so by default no hits are sent, although onCreate still builds the app
	 * tracker.
	 */
	private boolean analytic=false;//if analytics
	/**
	 * A TreeMap so iteration runs in ascending position order, which addDataToAdapter and the
	 * drawer click handler both rely on to line up rows with views; positions 1 and 3 become
	 * drawer rows 1 and 2. A duplicate position replaces the earlier view, so only one row remains
	 * for it.
	 */
	private Map<Integer,View> menuItems = new TreeMap<Integer, View>();

	private PostsListFragment postsListFragment = null;

	
	/**
	 * Takes a View so it can serve as a click handler, and behaves exactly like the back key by
	 * delegating to onBackPressed.
	 */
	public void onHeaderBackButtonClick(View view){
		onBackPressed();
	}
	

	
	
	
	@Override
	public void onSelectPostsSource(List<String> selectedSource) {
			FragmentManager fm = getSupportFragmentManager();
			// The selectedSource argument is not passed to the dialog; setRetainInstance keeps the
			// dialog fragment instance across configuration changes, and its tag comes from the
			// "source_tag" string resource.
			SourceDialogFragment sourceDialogFragment = new SourceDialogFragment(); 
			sourceDialogFragment.setRetainInstance(true);
			sourceDialogFragment.show(fm, getString(ModuleResourceBugFix.getResourceId(this, "source_tag", "string")));
	}
	
	
	private UiLifecycleHelper uiHelper;
	

	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("MAIN" , "onCreate called");
		
		// Created with a null session callback; it needs onCreate, onResume, onPause,
		// onSaveInstanceState and onDestroy forwarded, which this class does in each of those
		// overrides.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		

		// Builds and caches the app tracker through getTracker even while analytics is off, and
		// turns on advertising id collection for it.
		getTracker(TrackerName.APP_TRACKER).enableAdvertisingIdCollection(true);

		 // createDrawer must come after this call because it looks up drawer_layout and
		 // drawer_list inside this layout.
		 setContentView(ModuleResourceBugFix.getResourceId(this, "activity_main", "layout"));
		
		createDrawer();

		// set the current start fragment
		if(savedInstanceState == null){
			// Only on a fresh start; after recreation the fragment manager restores the existing
			// back stack, and opening here as well would stack a second start fragment.
			openFragmentOnStart();
		}
	}
	
	@Override
	public void openFragmentOnStart(){
		openStartFragment();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	public void addMenuItem(View view, Integer position) {
		menuItems.put(position, view);
	}

	protected void removeFromMenu() {
		
		getSupportFragmentManager().popBackStack(TAG_FRAGMENT_START, 0);
		
	}
	
	public APP_TYPE getAppType(){
		return APP_TYPE.CELEBRITY_APP;
	}
	
	@Override
	public void openUrl(String url) {
		// Logged with the URL as the action; this does nothing unless analytics is enabled.
		sendEventTracker("Click html element", url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	

	
	
	
	
	@Override
	public void onBackPressed() {
		
		// An open drawer takes the back press and the fragment stack is left untouched.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			// With one or no back stack entry the activity finishes, yet super.onBackPressed still
			// runs afterwards; with only the start fragment on the stack, pressing back therefore
			// leaves the activity.
			if(getSupportFragmentManager().getBackStackEntryCount()<=1){
				finish();
			}	
			DeviceHelper.closeKeyboard(this);
			super.onBackPressed();
		}
	}



	
	
	
	
	@Override
	public void openStartFragment() {
		replaceFragment(new StartFragment(), TAG_FRAGMENT_START);
	}
	
	
	
	@Override
	public void openProfile() {
		startActivity(new Intent(this, ProfileActivity.class));
	}
	
	
	
	
	
	
	
	
	
	
	
	

	
	
	
	
	
	
	/**
	 * Rebuilds the drawer rows from scratch: row 0 is always Home, then one row per tagged
	 * menuItems entry, then the user row if someone is logged in. A tag such as "pics" picks the
	 * string "pics_home" and the drawable "pics_menu". The drawer click handler counts every map
	 * entry, so rows match views only while every registered view carries a tag.
	 */
	public void addDataToAdapter() {
		adapter.clear();
		adapter.add(new DrawerItem(getString(R.string.home_menu), R.drawable.home_menu));

		for (Map.Entry<Integer, View> mapEntry : menuItems.entrySet() ) {

			View view  = mapEntry.getValue();
			Object tag = view.getTag();

			if(tag != null){

				adapter.add(new DrawerItem(
						getString(ModuleResourceBugFix.getResourceId(this, tag.toString()+"_home", "string"))
						,ModuleResourceBugFix.getResourceId(this, tag.toString()+"_menu", "drawable")
				));
			}
		}
		// The user row is added last, after all menu rows, which is why a drawer position past the
		// menu entries opens the profile.
		if(AccountsHelper.getUSER(this)!=null){

			adapter.add(
					new DrawerItem(
							AccountsHelper.getUSER(this).getName(),
							R.drawable.btn_profile,
							AccountsHelper.getUSER(this).getImageUri()
					)
			);
		}
	}
	
	@Override
	public View getPicsApplicationView() {
		return getLayoutInflater().inflate(R.layout.head_pics, null);
	}
	
	
	/**
	 * Resource names are derived from the fragment tag; for "status" the header loads
	 * "status_header" and "status_home".
	 */
	public View getHeaderView(String fragmentTag) {
		HeaderWidget headerWidget = new HeaderWidget(this,null, getTypeface());
		headerWidget.loadView(fragmentTag+"_header", fragmentTag+"_home");
		return headerWidget;
	}
	
	/**
	 * One PostsListFragment is created per call and reused on every click. The layout is
	 * registered at menu position 1 only when it has a tag; an untagged layout still gets the
	 * listener and passes a null tag to addFragment.
	 */
	public void setPostsClickListener(RelativeLayout layout) {
		final PostsListFragment postsListFragment = new PostsListFragment();
		String viewTag = null;
		if(layout.getTag()!=null){
			viewTag = layout.getTag().toString();
		}
		final String tag=viewTag;
		postsListFragment.setViewTag(tag);
		if(viewTag!=null)
			addMenuItem(layout, 1);
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFragment(postsListFragment, tag);
			}
		});
	}
	
	/**
	 * Same as setPostsClickListener but for any view; both use menu position 1, so whichever is
	 * called later owns that drawer slot.
	 */
	public void setPostClickListener(View button) {
		final PostsListFragment postsListFragment = new PostsListFragment();
		String viewTag = null;
		if(button.getTag()!=null){
			viewTag = button.getTag().toString();
		}
		final String tag=viewTag;
		postsListFragment.setViewTag(tag);
		if(viewTag!=null)
			addMenuItem(button, 1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFragment(postsListFragment, tag);
			}
		});
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * The fragment is created once here and reused on each click; the button's view tag names it
	 * in the back stack and is handed to it via setViewTag.
	 */
	public void setPrivateClickListener(CustomSquareButton button) {
		 PrivateFragment privateFragment = new PrivateFragment();
		 String tag = button.getTag().toString();
		 if(tag != null){
			privateFragment.setViewTag(tag);
			setFragmentClickListener(button, privateFragment, tag);
		 }
	}
	
	/**
	 * Same pattern as the specific setters, for any TagFragment supplied by the caller.
	 */
	public void setClickListener(CustomSquareButton button, TagFragment fragment) {
		 String tag = button.getTag().toString();
		 if(tag != null){

			fragment.setViewTag(tag);
			setFragmentClickListener(button, fragment, tag);
		 }
	}
	
	public void setAskClickListener(CustomSquareButton button) {
		 AskFragment askFragment = new AskFragment();
		 String tag = button.getTag().toString();
		 if(tag != null){
			askFragment.setViewTag(tag);
			setFragmentClickListener(button, askFragment, tag);
		 }
	}
	
	public void setInteractClickListener(CustomSquareButton button) {
		 InteractFragment interactFragment = new InteractFragment();
		 String tag = button.getTag().toString();
		 if(tag != null){
			interactFragment.setViewTag(tag);
			setFragmentClickListener(button, interactFragment, tag);
		 }
	}
	
	
		/**
		 * Unlike the button variants this never registers the layout in menuItems, so it gets no
		 * drawer row; firstLevel chooses between addFragment and addFragment2level.
		 */
		public void setAskClickListener(final LinearLayout llAsk, final boolean firstLevel) {
		 final AskFragment askFragment = new AskFragment();
		 String viewTag = llAsk.getTag().toString();
		 
		 if(viewTag != null){
			final String tag=viewTag;
			
			askFragment.setViewTag(tag);
			llAsk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Clicks are ignored while a fragment with this tag is already attached, so
					// repeated taps don't stack copies of the same fragment.
					if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
						
						// The layout is disabled and re-enabled within this one handler, around
						// the add call.
						llAsk.setEnabled(false);
						if(firstLevel){
							addFragment(askFragment, tag);
						}
						else{
							addFragment2level(askFragment, tag);
						}
						llAsk.setEnabled(true);
					}
				}
			});
		 }
		
	}
	
	public void setCareerClickListener(CustomSquareButton button) {
		 CareerFragment careerFragment = new CareerFragment();
		 String tag = button.getTag().toString();
		 if(tag != null){
			careerFragment.setViewTag(tag);
			setFragmentClickListener(button, careerFragment, tag);
		 }
	}

	/**
	 * Checks the view tag before reading it, so an untagged button is left without a listener and
	 * no menu entry.
	 */
	public void setVideoClickListener(CustomSquareButton button) {
		VideosFragment videosFragment = new VideosFragment();
		if(button.getTag() != null){
			 String tag = button.getTag().toString();
			 if(tag != null){
				 videosFragment.setViewTag(tag);
				 setFragmentClickListener(button, videosFragment, tag);
			 }
		}
	}
	
	public void setAboutClickListener(CustomSquareButton button) {
		// The page location is the asset_path string followed by the about_html string.
		String url = getString(R.string.asset_path)+getString(R.string.about_html);
		String tag = button.getTag().toString();
		 if(tag != null){
			 setHtmlClickListener(button, url, tag);
		 }
	}
	
	public void setPicsClickListener(CustomSquareButton button) {
		PicsFragment picsFragment = new PicsFragment();
		String tag = button.getTag().toString();
		 if(tag != null){
			 picsFragment.setViewTag(tag);
			 setFragmentClickListener(button, picsFragment, tag);
		 }
	}
	
	/**
	 * First-level shortcut: the fragment is added with addFragment rather than addFragment2level.
	 */
	public void setFragmentClickListener(CustomSquareButton button, Fragment fragment, String tag) {
		setFragmentSecondLevelClickListener(button, fragment, tag,true);
	}

	/**
	 * Enables the button and registers it in the drawer only when getMenu is non-null, using that
	 * value as the menu position. Each click sends a "Main Screen" event with the button text as
	 * the action; a null text makes sendEventTracker fall back to the caller's method name.
	 */
	public void setFragmentSecondLevelClickListener(final CustomSquareButton button, final Fragment fragment, final String tag, final boolean firstLevel) {
		button.setEnabled(true);
		if(button.getMenu() != null){
			addMenuItem(button, button.getMenu());
		}
		
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendEventTracker("Main Screen", button!=null && button.getText()!=null ? button.getText().toString() : null);
				// The findFragmentByTag check keeps a second tap from adding the same fragment
				// again while it is attached.
				if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
					
					button.setEnabled(false);
					if(firstLevel){
						addFragment(fragment, tag);
					}
					else{
						addFragment2level(fragment, tag);
					}
					button.setEnabled(true);
				}
			}
		});
		
		
	}
	
	
	
	/**
	 * Each click goes to openAboutHtmlFragment, which creates a new CareerFragment without
	 * checking whether one with this tag is already attached.
	 */
	public void setHtmlClickListener(final CustomSquareButton button, final String htmlPath, final String tag) {

		if(button.getMenu() != null){
			addMenuItem(button, button.getMenu());
		}
		
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openAboutHtmlFragment(htmlPath, tag);
			}
		});

	}
	
	/**
	 * Same as the CustomSquareButton overload, for an image view.
	 */
	public void setHtmlClickListener(final CustomSquareImageView button, final String htmlPath, final String tag) {

		if(button.getMenu() != null){
			addMenuItem(button, button.getMenu());
		}
		
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openAboutHtmlFragment(htmlPath, tag);
			}
		});

	}
	
	/**
	 * Clicks open the URL outside the app through openUrl, which also logs an event.
	 */
	public void setBrowserClickListener(final CustomSquareButton button, final String url) {

		if(button.getMenu() != null){
			addMenuItem(button, button.getMenu());
		}
		
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openUrl(url);
			}
		});

	}
	


	@Override
	public void createDrawer() {

		// Starts empty; the adapter is built over this list and addDataToAdapter fills it later.
		dataList = new ArrayList<DrawerItem>();
		
		mDrawerLayout = (HackyDrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerList = (ListView) findViewById(R.id.drawer_list);

		// Set the drawer shadow
		mDrawerLayout.setDrawerShadow(ModuleResourceBugFix.getResourceId(this, "drawer_shadow", "drawable"),
				Gravity.START);

		// Both drawer callbacks invalidate the options menu so it is rebuilt whenever the drawer
		// opens or closes.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		adapter = new DrawerAdapter(this, R.layout.drawer_list_item, dataList);
		mDrawerList.setAdapter(adapter);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Implementing click functionality on each item on drawer menu
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Row 0 is Home: the fragment stack is cleared before the start fragment is opened
				// again.
				if(position == 0){
					clearFragmentStack();
					openStartFragment();
				}else{
					// Counting starts at 1 because row 0 is Home, and walks menuItems in the same
					// ascending order addDataToAdapter used. With keys {1, 4, 7}, position 2 picks
					// the view stored at key 4; a position past the last entry, the user row,
					// leaves menuView null and opens the profile.
					int counter = 1;

					// find the menu view at this drawer position
					View menuView = null;
					for (Map.Entry<Integer, View> mapEntry : menuItems.entrySet() ) {
						if(position == counter){
							menuView  = mapEntry.getValue();
							break;
						}
						counter++;
					}
					
					if(menuView != null){
						menuView.performClick();
					}else{
						openProfile();
					}
				}
				
				// The drawer is closed after every selection, including Home and the profile.
				mDrawerLayout.closeDrawer(mDrawerList);

			}
		});
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Run after state restore so the drawer indicator matches whether the drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the incoming event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
		      return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Keys for mTrackers; getTracker loads app_tracker for APP_TRACKER and ads_tracker for any
	 * other value.
	 */
	public enum TrackerName {
		APP_TRACKER, 
		ADS_TRACKER,//tracker only for ads
	}

	public void openPostFragment(Post post) {
				// The post is stored in the inherited openedPost field before PostFragment is
				// added under "fragment_post".
				openedPost=post;
				addFragment2level(new PostFragment(), "fragment_post");
		
	}

	@Override
	public void openPostListFragment() {
		// Reuses the fragment already registered under the "status_tag" string instead of creating
		// one, clears its posts and adds it again under the same tag.
		PostsListFragment postsListFragment = (PostsListFragment)getSupportFragmentManager().findFragmentByTag(getString(ModuleResourceBugFix.getResourceId(this, "status_tag", "string")));
		postsListFragment.clearPosts();
		String tag = getString(ModuleResourceBugFix.getResourceId(this, "status_tag", "string"));
		postsListFragment.setViewTag(tag);
		addFragment(postsListFragment, tag);
	}
	
	public void showPhoto(Bundle bundle) {
		ImagePagerFragment imagePagerFragment = new ImagePagerFragment();
		imagePagerFragment.setArguments(bundle);
		addFragment2level(imagePagerFragment, "fragment_image_pager");						
	}
	
	public void showVideo(Bundle video) {
		VideoPlayFragment videoPlayFragment = new  VideoPlayFragment();
		
		videoPlayFragment.setArguments(video);
		// Uses the same fragment tag as showPhoto, "fragment_image_pager".
		addFragment2level(videoPlayFragment, "fragment_image_pager");						
	}
	
	/**
	 * With a filter list from getFitler the request asks for filtered posts with empty strings in
	 * the other fields; otherwise it asks for the latest post of this app id. The listener is
	 * called only for a non-null post, so an empty result gives no callback at all.
	 */
	public void loadLastPost(final Server.LoadLastPostCompleted listener){
		List<String> filters = getFitler();
		Map<String, Object> params = null;
		
		if(filters != null){
			params = RequestParametersHelper.setQueryParamsFilteredPosts("", getAppId(), "", filters);
		}else{
			params = RequestParametersHelper.setQueryParamsLastPost(getAppId());
		}
		
		OfflineServer.loadLastPost(this, AccountsHelper.getUSER(this),params, false, new Server.LoadLastPostCompleted() {
			
			@Override
			public void loadLastPostCompleted(Post post) {
				if(post!=null){
					listener.loadLastPostCompleted(post);
				}
			}
		});
	}
	
	
	
	public void openVoicemailPlayerFragment(Audio audio){
		Bundle bundle = new Bundle();
		// Only the audio URL is passed to the player, under the key "PREF_AUDIO".
		bundle.putString("PREF_AUDIO", audio.url);
		VoicemailPlayerFragment voicemailPlayerFragment = new VoicemailPlayerFragment();
		voicemailPlayerFragment.setArguments(bundle);
		addFragment2level(voicemailPlayerFragment, "fragment_voicemail_player");
	}
	
	
	public void loadHtmlInTextView(final String htmlStringRemote, final TextView htmlTextViewRemote) {
		@SuppressWarnings("deprecation")
		final CelebrityActivity activity = CelebrityActivity.this; 
		
		// The image getter returns null for every image, so the text first shows without pictures;
		// each image source starts an HttpGetDrawableTask given the text view, the whole HTML and
		// this activity.
		htmlTextViewRemote.setText(Html.fromHtml(htmlStringRemote, new Html.ImageGetter() {
			@SuppressWarnings("deprecation")
			public Drawable getDrawable(String source) {
				
				Log.d("Client", source);
				HttpGetDrawableTask httpGetDrawableTask = new HttpGetDrawableTask(htmlTextViewRemote, htmlStringRemote, activity);
				httpGetDrawableTask.execute(source);
				
				return null;
			}
		}, null));
		
		// LinkMovementMethod makes links in the rendered HTML clickable.
		htmlTextViewRemote.setMovementMethod(LinkMovementMethod.getInstance());
		
	}
	/**
	 * Shows an HTML page in a CareerFragment: the file path and tag go in as "PREF_HTML_FILE" and
	 * "PREF_FRAGMENT_TAG", and the tag also names the fragment in the back stack.
	 */
	public void openAboutHtmlFragment(String htmlPath, String tag) {
		
		sendEventTracker("Click html element", htmlPath);
		Bundle bundle = new Bundle();
		bundle.putString("PREF_HTML_FILE", htmlPath);
		bundle.putString("PREF_FRAGMENT_TAG", tag);
		CareerFragment careerFragment = new CareerFragment(); 
		careerFragment.setArguments(bundle);
		careerFragment.setViewTag(tag);
		addFragment(careerFragment, tag);
	}

	@Override
	public Typeface getTypeface() {
		// Loads the font from assets again on each call, so every caller gets a new Typeface
		// object.
		return Typeface.createFromAsset(getAssets(), "fonts/DIN Condensed Bold.ttf");
	}
	
	public void hideKeyboard(){
		// Only hide when a view has focus
		View view = this.getCurrentFocus();
		if (view != null) {
		    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	
	@Override
	public void sendScreenTracker(String screenName) {
		// A null screen name falls back to the class name of the calling frame, taken from a fresh
		// stack trace. The tracker's screen name becomes the app_name string, a dot and the screen
		// name, then a screen view hit is sent.
		if (isAnalytic()) {
			Tracker t = getTracker(TrackerName.APP_TRACKER);
	
			// Set screen name.
			if(screenName==null)
				screenName=  new Exception().getStackTrace()[1].getClassName();
			t.setScreenName(getString(ModuleResourceBugFix.getResourceId(this, "app_name", "string"))+"."+screenName);
	
			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
	
			
		}
	}
	
	@Override
	public void sendEventTracker(String category, String action) {
		// A null category falls back to the caller's class name and a null action to the caller's
		// method name; from the drawer button click handler with no button text the action would
		// be "onClick".
		if (isAnalytic()) {
			Tracker t = getTracker(TrackerName.APP_TRACKER);
	
			// Set screen name.
			if(category==null)
				category=  new Exception().getStackTrace()[1].getClassName();
			// The category is also set as the screen name prefixed with the app name, for example
			// "<app_name>.Main Screen"; the event carries the category and the action.
			t.setScreenName(getString(ModuleResourceBugFix.getResourceId(this, "app_name", "string"))+"."+category);
			
			if(action==null)
				action=  new Exception().getStackTrace()[1].getMethodName();
			
			t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
			
		}
	}
	
	/**
	 * Gets the {@link Tracker} for the given id, creating it on first use.
	 * @return tracker
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		// Synchronized so the check and the put happen under one lock and each TrackerName gets at
		// most one tracker; app id and app name are set only when the tracker is first created.
		if (!mTrackers.containsKey(trackerId)) {
	
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

			Tracker t;
			if(trackerId == TrackerName.APP_TRACKER)
				t = analytics.newTracker(R.xml.app_tracker);
			else
				t = analytics.newTracker(R.xml.ads_tracker);
			
			t.setAppId(getString(R.string.app_id));
			t.setAppName(getString(R.string.app_name));
			
			mTrackers.put(trackerId, t);
	
		}
		return mTrackers.get(trackerId);
	}
	
	
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * Returns an empty string when no application context is available, otherwise the ANDROID_ID
	 * value from secure settings.
	 */
	public String getAndroidId(){
		String id ="";
		if(getApplicationContext()!=null)
			id= Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return id;
	}
	
	public String getDeviceLanguage(){
		String language = Locale.getDefault().getLanguage();
		// Falls back to "de" when the locale gives no language.
		if(language == null){
			language = "de";
		}
		return language;
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1001 carries the Twitter sign-in result, and credentials are saved only on
		// RESULT_OK.
		if(requestCode == 1001){
			if (resultCode == RESULT_OK) {
			    saveTwitterCredentials(data);
			}
		}else if(requestCode == PostMediaFragment.requestCode) {
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}
	
	private void saveTwitterCredentials(Intent data) {
		TwitterHelper.checkAccessToken(this, data, new TwitterHelper.TwitterAuthCallback() {

			@Override
			public void onAuth(AccessToken accessToken) {
				// A null token overwrites both stored values with empty strings, clearing earlier
				// credentials.
				if (accessToken != null) {
					PreferenceHelper.saveToPref(CelebrityActivity.this, "PREF_TWITTER_TOKEN", accessToken.getToken());
					PreferenceHelper.saveToPref(CelebrityActivity.this, "PREF_TWITTER_TOKEN_SECRET", accessToken.getTokenSecret());
				} else {
					PreferenceHelper.saveToPref(CelebrityActivity.this, "PREF_TWITTER_TOKEN", "");
					PreferenceHelper.saveToPref(CelebrityActivity.this, "PREF_TWITTER_TOKEN_SECRET", "");
				}
			}
		});
	}

	public boolean isAnalytic() {
		return analytic;
	}

	public void setAnalytic(boolean analytic) {
		this.analytic = analytic;
	}
	
	public DialogInterface.OnClickListener openGallery() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
				pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
				startActivityForResult(pickIntent, 0);

			}
		};
	}
}
