/*
 * Builds the home screen: it inflates the layout, connects each square button found there to a
 * click listener supplied by the hosting activity, shows a placeholder image, and asks the
 * activity for the latest post. When the post arrives, the callback sets the image height and
 * source, shows the formatted date, and passes a shortened text to setLastPostText. The activity
 * reference is captured in onCreate and used by onCreateView and onViewCreated, so those callbacks
 * rely on onCreate having run first. Once the view exists, onViewCreated asks the activity to fill
 * its adapter.
 */
package com.apps.bsideme.celebrity.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.bsideme.celebrity.R;
import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.celebrity.widgets.CustomSquareButton;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.Utils;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.ImageWidget;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartFragment extends TagFragment {

    public static final int THOUSAND_MULTIPLIER = 1000;
    private CelebrityActivity activity;
    private Post lastPost;
    private TextView tvLastPost;
    private TextView tvRecentText;
    private CustomSquareButton btnPrivate;
    private CustomSquareButton btnAsk;
    private CustomSquareButton btnInteract;
    private CustomSquareButton btnCareer;
    private CustomSquareButton btnPhotos;
    private CustomSquareButton btnVideos;
    private CustomSquareButton btnAboutApp;
    private ImageWidget iwLastPostImage;
    private TextView tvLastPostDate;
    /**
     * The leading space is printed as-is before the month name. The month name uses the default
     * locale because no Locale is passed. The load callback reads this field when it fires, so a
     * setDateFormat call made before the post arrives still takes effect.
     */
    private String dateFormat = " MMMM dd, yyyy";
    /**
     * Post texts longer than this are cut. For example, a 100-character text becomes its first 70
     * characters plus "...", which is 73 characters in total.
     */
    private static final int MAX_POST_LENGTH = 70;
    /**
     * LayoutParams.height is in pixels. This height is used for the placeholder and for posts that
     * have a picture or a video.
     */
    private static final int LAST_POST_LAYOUT_HEIGHT = 200;
    /**
     * Used only when the post has no pictures or videos and the placeholder bitmap could not be
     * decoded.
     */
    private static final int NO_IMAGE_POST_LENGTH = 400;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set activity context
        activity = (CelebrityActivity) getActivity();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.addDataToAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null parent means the root's layout_* attributes are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_start, null);

        tvLastPost = (TextView) view.findViewById(R.id.tv_last_post);
        tvRecentText = (TextView) view.findViewById(R.id.recent_text);
        if (tvRecentText!=null) tvRecentText.setTypeface(activity.getTypeface());
        // Each button is looked up by resource name and may be missing from the layout, so only
        // the buttons that are found get a listener.
        btnPrivate = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_private_main", "id"));
        if (btnPrivate != null) activity.setPrivateClickListener(btnPrivate);
        btnAsk = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_ask_main", "id"));
        if (btnAsk != null) activity.setAskClickListener(btnAsk);
        btnInteract = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_interact_main", "id"));
        if (btnInteract != null) activity.setInteractClickListener(btnInteract);
        btnCareer = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_career_main", "id"));
        if (btnCareer != null) activity.setCareerClickListener(btnCareer);
        btnPhotos = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_pics_main", "id"));
        if (btnPhotos != null) activity.setPicsClickListener(btnPhotos);
        btnVideos = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_videos_main", "id"));
        if (btnVideos != null) activity.setVideoClickListener(btnVideos);
        btnAboutApp = (CustomSquareButton) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_about_app_main", "id"));
        if (btnAboutApp != null) activity.setAboutClickListener(btnAboutApp);

        // These lookups are not null-checked, so fragment_start must contain the date view, the
        // image and rl_aktuelles.
        tvLastPostDate = (TextView) view.findViewById(R.id.tv_last_post_date);
        iwLastPostImage = (ImageWidget) view.findViewById(R.id.iw_post_image);
        RelativeLayout rlAktuelles = (RelativeLayout) view.findViewById(R.id.rl_aktuelles);
        activity.setPostsClickListener(rlAktuelles);
        // The date stays hidden until the last post has loaded.
        tvLastPostDate.setVisibility(View.GONE);


        tvLastPost.setTypeface(activity.getTypeface());
        tvLastPostDate.setTypeface(activity.getTypeface());

        // set placeholder for post image
        final Bitmap iconPlaceholder = BitmapFactory.decodeResource(activity.getResources(), ModuleResourceBugFix.getResourceId(activity, "placeholder", "drawable"));
        // decodeResource returns null when the drawable cannot be decoded. In that case the image
        // keeps its layout height, and the callback later switches to NO_IMAGE_POST_LENGTH.
        if (iconPlaceholder != null) {
            final ViewGroup.LayoutParams params = iwLastPostImage.getLayoutParams();
            params.height = LAST_POST_LAYOUT_HEIGHT;
            iwLastPostImage.setBitmap(iconPlaceholder);
            iwLastPostImage.setLayoutParams(params);

        }
        activity.loadLastPost(new Server.LoadLastPostCompleted() {
            @Override
            public void loadLastPostCompleted(Post post) {
                // The callback reads post.text, pictures and videos without null checks.
                String postText = post.text;
                // post.created is in seconds and Date wants milliseconds, e.g. 1500000000 becomes
                // 1500000000000.
                long postCreated = post.created*THOUSAND_MULTIPLIER;
                Date postDate = new Date(postCreated);
                // A new formatter is built on each callback from the current dateFormat.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                iwLastPostImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                int postLength = MAX_POST_LENGTH;
                ViewGroup.LayoutParams params = iwLastPostImage.getLayoutParams();
                // Pictures take priority over videos. A picture loads its large style, while a
                // video loads its first thumbnail in medium style. A video without thumbnails
                // keeps the 200 height but loads nothing, so the placeholder stays.
                if (!post.pictures.isEmpty()) {
                    params.height = LAST_POST_LAYOUT_HEIGHT;
                    iwLastPostImage.loadImage(post.pictures.get(0).imageStyles.large);
                }
                else if (!post.videos.isEmpty()){
                    params.height = LAST_POST_LAYOUT_HEIGHT;
                    if (!post.videos.get(0).pictures.isEmpty()) iwLastPostImage.loadImage(post.videos.get(0).pictures.get(0).imageStyles.medium);
                }
                else if (iconPlaceholder==null){
                    params.height = NO_IMAGE_POST_LENGTH;
                }
                iwLastPostImage.setLayoutParams(params);
                tvLastPostDate.setVisibility(View.VISIBLE);
                tvLastPostDate.setText(sdf.format(postDate));
                // subSequence returns a CharSequence, which is concatenated into a String with
                // "..." appended.
                if (postText.length()>postLength) postText = postText.subSequence(0,postLength) + "...";
                setLastPostText(postText);
            }
        });
        return view;
    }

    public TextView getTvLastPost() {
        return tvLastPost;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * An empty text hides the view. Otherwise emoticons are enabled and the result is wrapped in
     * double quotes, so hi is shown as "hi".
     */
    public void setLastPostText(String text) {
        if (text.isEmpty()) {
            getTvLastPost().setVisibility(View.GONE);
        } else {
            String emoticonText = Utils.getInstance().enableEmoticons(text);
            tvLastPost.setText(String.format("\"%s\"", emoticonText));
            getTvLastPost().setVisibility(View.VISIBLE);
        }
    }

}
