/*
 * Shows one Post as a feed card or a detail header, inside a layout whose child views are all
 * looked up by resource name through ModuleResourceBugFix in the constructor. SetContent fills
 * those views from the post. The post's source picks the network icon and which share buttons
 * appear, fromList picks feed or detail behaviour, and the first picture, video or audio item
 * fills the media area. Every click is handed to the hosting BsidemeActivity together with the
 * post. SetContent first hides the media views and clears the post image, so a widget bound to an
 * earlier post does not keep showing that post's media.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.helpers.APP_TYPE;
import com.apps.bsideme.clientmodule.helpers.CommonHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Picture;
import com.apps.bsideme.clientmodule.model.Post;

public class PostWidget extends LinearLayout {

	/**
	 * The hosting activity: it supplies resources and the app type, and it receives every action
	 * (star, like, tweet, share, open post, photo, video, voicemail).
	 */
	private final BsidemeActivity context;
	
	private ImageWidget iwAvatar;
	private TextView tvPostName;
	private TextView tvPostDate;
	private ImageView ivPostType;
	private TextView tvPostContent;
	private ImageWidget iwPostImage;
	private CommentCountWidget ccwBsideme;
	private CommentCountWidget ccwTwFb;
	private CommentCountWidget ccwComments;
	
	private SocialWidget swStarIt;
	private SocialWidget swLikeIt;
	private SocialWidget swTweetIt;
	private SocialWidget swShare;
	private SocialWidget swAddComment;
	
	private Button btnPlayAudio;
	private RelativeLayout rlVideoContainer;
	private ImageWidget iwVideoThumbnail;
	private TextView tvPostReadMore;
	
	/**
	 * May be null when the inflated layout has no iv_edit_delete_post view, which is why
	 * SetContent checks it before use.
	 */
	protected ImageView ivEditPost;
	
	/**
	 * Feed-mode text cut-off in characters. Longer text keeps this many characters plus "...", so
	 * a 450-character post shows 303 characters and a read-more link.
	 */
	private static final int MAX_POST_LENGTH = 300;
	/**
	 * Height cap for the post image and video thumbnail, converted to pixels with
	 * CommonHelper.dpToPx before comparing.
	 */
	private static final int MAX_POST_IMAGE_HEIGHT_DP = 350;

	
	public PostWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Throws ClassCastException unless the widget is inflated inside a BsidemeActivity.
		this.context = (BsidemeActivity) context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view must come before the lookups below, because findViewById searches
		// only this widget's children.
		inflater.inflate(ModuleResourceBugFix.getResourceId(this.context, "wid_post", "layout"), this, true);
		
		// Ids are resolved by name at runtime, so a renamed id in the layout makes findViewById
		// return null here.
		iwAvatar = (ImageWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "iw_post_avatar", "id"));
		
		tvPostName = (TextView) findViewById(ModuleResourceBugFix.getResourceId(context, "tv_post_name", "id"));
		tvPostDate = (TextView) findViewById(ModuleResourceBugFix.getResourceId(context, "tv_post_date", "id"));
		ivPostType = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(context, "iv_post_type", "id"));
		tvPostContent = (TextView) findViewById(ModuleResourceBugFix.getResourceId(context, "tv_post_content", "id"));
		tvPostReadMore = (TextView) findViewById(ModuleResourceBugFix.getResourceId(context, "tv_post_read_more", "id"));
		iwPostImage = (ImageWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "iw_post_image", "id"));
		
		ccwBsideme = (CommentCountWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "ccw_post_bsideme", "id"));
		ccwTwFb = (CommentCountWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "ccw_post_tw_fb", "id"));
		ccwComments = (CommentCountWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "ccw_comments", "id"));
		
		swStarIt = (SocialWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "sw_star_it", "id"));
		swLikeIt = (SocialWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "sw_like_it", "id"));
		swTweetIt = (SocialWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "sw_tweet_it", "id"));
		swShare = (SocialWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "sw_share", "id"));
		swAddComment = (SocialWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "sw_add_comment", "id"));
		
		btnPlayAudio = (Button) findViewById(ModuleResourceBugFix.getResourceId(context, "btn_play_audio", "id"));
		rlVideoContainer = (RelativeLayout) findViewById(ModuleResourceBugFix.getResourceId(context, "rl_video_container", "id"));
		iwVideoThumbnail = (ImageWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "iw_post_video_thumbnail", "id"));
				
		ivEditPost = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(context, "iv_edit_delete_post", "id"));
	}
	
	/**
	 * fromList true means the app feed: text is truncated, read-more and add-comment can show, and
	 * the edit icon is visible. False means post detail: full text, no add-comment button, and the
	 * edit icon is hidden but keeps its space.
	 */
	public void SetContent(final Post post, boolean fromList) {

		rlVideoContainer.setVisibility(GONE);
		iwPostImage.setVisibility(GONE);
		btnPlayAudio.setVisibility(GONE);

		iwPostImage.setBitmap(null);

		// With no user picture the avatar shows the placeholder, not the previous post's author.
		if (post.user.pictures.size() > 0)
			iwAvatar.loadImage(post.user.pictures.get(0).uri);
		else
			iwAvatar.loadImage(null);
		tvPostName.setText(post.user.name);
		tvPostDate.setText(CommonHelper.getDateAndTimeFromTimeStamp(post.created));

		// Produces text such as "12 stars" from the count and the localized label.
		ccwBsideme.SetContent(
		        context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(context, "ic_bsideme_small", "drawable")),
				String.format("%d %s", post.numberOfStars, context.getResources().getString(ModuleResourceBugFix.getResourceId(context, "stars", "string"))));
		ccwComments.SetContent(
				null,
				String.format("%d %s", post.numberOfComments, context.getResources().getString(ModuleResourceBugFix.getResourceId(context, "comments", "string"))));

		// Only the four known sources change the icon and button visibilities; any other source
		// leaves those views as an earlier call set them.
		if (post.source.equals("bside-me")) {
			ivPostType.setImageDrawable(context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(context, "ic_bsideme_small", "drawable")));
			
			ccwTwFb.setVisibility(View.GONE);
			
			swShare.setVisibility(View.GONE);
			swTweetIt.setVisibility(View.GONE);
			swLikeIt.setVisibility(View.GONE);
		} else if (post.source.equals("twitter")) {
			ivPostType.setImageDrawable(context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(context, "ic_twitter_small", "drawable")));
			
			ccwTwFb.setVisibility(View.VISIBLE);
			ccwTwFb.SetContent(
			        context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(context, "ic_twitter_small", "drawable")),
					String.format("%d %s", 
							post.numberOfTweets,
							context.getResources().getString(ModuleResourceBugFix.getResourceId(context, "tweets", "string"))));
			// For tweets the comments widget shows only its label, replacing the count written
			// above.
			ccwComments.SetContent(
					null,
					String.format("%s", context.getResources().getString(ModuleResourceBugFix.getResourceId(context, "comments", "string"))));
			
			swShare.setVisibility(View.VISIBLE);
			// The tweet button is made visible only in the celebrity app; in other app types its
			// visibility is not changed here.
			if (context.getAppType().equals(APP_TYPE.CELEBRITY_APP))
				swTweetIt.setVisibility(View.VISIBLE);
			swLikeIt.setVisibility(View.GONE);
		} else if (post.source.equals("facebook")) {
			ivPostType.setImageDrawable(context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(context, "ic_facebook_small", "drawable")));
			
			ccwTwFb.setVisibility(View.VISIBLE);
			ccwTwFb.SetContent(
			        context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(context, "ic_facebook_small", "drawable")),
					String.format("%d %s", post.numberOfLikes, context.getResources().getString(ModuleResourceBugFix.getResourceId(context, "likes", "string"))));
						
			swLikeIt.setVisibility(View.VISIBLE);
			swShare.setVisibility(View.VISIBLE);
			swTweetIt.setVisibility(View.GONE);
		} else if ("vkontakte".equals(post.source)) {
			ivPostType.setImageDrawable(context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(context, "ic_vkontakte_small", "drawable")));

			swAddComment.setVisibility(View.GONE);
		}

		// One listener serves the four social buttons and dispatches on the clicked view's id,
		// compared against the same name-resolved ids used in the constructor.
		OnClickListener actionsListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == ModuleResourceBugFix.getResourceId(context, "sw_star_it", "id"))
					context.actionStar(post);
				else if (v.getId() == ModuleResourceBugFix.getResourceId(context, "sw_like_it", "id"))
					context.actionLike(post);
				else if (v.getId() == ModuleResourceBugFix.getResourceId(context, "sw_tweet_it", "id"))
					context.actionTweet(post);
				else if (v.getId() == ModuleResourceBugFix.getResourceId(context, "sw_share", "id"))
					context.actionShare(post);
			}
		};
		swStarIt.setOnClickListener(actionsListener);
		swLikeIt.setOnClickListener(actionsListener);
		swTweetIt.setOnClickListener(actionsListener);
		swShare.setOnClickListener(actionsListener);
		swAddComment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				
				context.openPostFragment(post);
			}
		});
		ccwComments.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				context.openPostFragment(post);
			}
		});
		
		// Read-more starts hidden and is shown again only in feed mode, when the text is cut or
		// the post has more than one picture.
		tvPostReadMore.setVisibility(GONE);
		if (fromList) { // from app feed
		    // disable add comment button on vkontakte posts
		    if ("vkontakte".equals(post.source))
		        swAddComment.setVisibility(View.GONE);
		    else
		        swAddComment.setVisibility(View.VISIBLE);
		    
			String postText = post.getSmiledText();
			// With 301 characters the text becomes the first 300 plus "...", 303 in all.
			if (postText.length() > MAX_POST_LENGTH) {
				postText = postText.subSequence(0, MAX_POST_LENGTH) + "...";
				tvPostReadMore.setVisibility(VISIBLE);
			}
			tvPostContent.setText(postText);
			
			// attach "read more" to post with several photos
		    if (post.pictures.size() > 1) {
		        tvPostReadMore.setVisibility(VISIBLE);
		    }			
			tvPostReadMore.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					context.openPostFragment(post);
				}
			});
			
			if (ivEditPost != null)
				ivEditPost.setVisibility(View.VISIBLE);
		} else { // from post detail
			swAddComment.setVisibility(View.GONE);
			tvPostContent.setText(post.getSmiledText());
			
			if (ivEditPost != null)
				ivEditPost.setVisibility(View.INVISIBLE);
		}
		// An empty text hides the content view so it takes no space; this uses the text actually
		// set in either mode.
		if (tvPostContent.getText().length() < 1) {
			tvPostContent.setVisibility(View.GONE);
		} else {
		    tvPostContent.setVisibility(View.VISIBLE);
		}
		
		// Sizing is done in two steps. A landscape or square picture is first scaled to the screen
		// width, for example 1000x500 on a 1080-pixel screen becomes 1080x540. A portrait picture,
		// or a result taller than the cap, is then rescaled from the original size so its height
		// equals the cap. With a 1050-pixel cap, 600x900 becomes 700x1050, scaled up if necessary.
		if (post.pictures.size() > 0) {
		    iwPostImage.setVisibility(View.VISIBLE);

			final int width = post.pictures.get(0).width;
			final int height = post.pictures.get(0).height;

			// Assumes the image's parent in the layout is a RelativeLayout; any other parent makes
			// this cast fail.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iwPostImage.getLayoutParams();

			if (width >= height) {
				final int screenWidth = CommonHelper.getWidthPixels(context);
				float xScale = (float) screenWidth / width;
				params.width = (int) (width * xScale);
				params.height = (int) (height * xScale);
			}

			final int maxHeight = CommonHelper.dpToPx(context, MAX_POST_IMAGE_HEIGHT_DP);

			// The second scale starts from the original width and height, so it replaces rather
			// than compounds the screen-width result.
			if (width < height || params.height > maxHeight) {
				float yScale = (float) maxHeight / height;
				params.width = (int) (width * yScale);
				params.height = (int) (height * yScale);
			}

			iwPostImage.setLayoutParams(params);
			iwPostImage.loadImage(post.pictures.get(0).imageStyles.large);

			iwPostImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The viewer receives every picture as JSON and opens at the first one.
					Bundle args = new Bundle();
					args.putInt("PREF_IMAGE_POSITION", 0);
					args.putString("PREF_IMAGES", Picture.toJson(post.pictures).toString());
					context.showPhoto(args);

				}
			});
		} else {
		    iwPostImage.setVisibility(View.GONE);
		}

		// Needs at least one video with a thumbnail picture; the thumbnail is sized with the same
		// two-step rule as the post image.
		if (post.videos.size() > 0 && post.videos.get(0).pictures.size() > 0) {
		    rlVideoContainer.setVisibility(View.VISIBLE);

			final int width = post.videos.get(0).pictures.get(0).width;
			final int height = post.videos.get(0).pictures.get(0).height;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iwVideoThumbnail.getLayoutParams();

			if (width >= height) {
				final int screenWidth = CommonHelper.getWidthPixels(context);
				float xScale = (float) screenWidth / width;
				params.width = (int) (width * xScale);
				params.height = (int) (height * xScale);
			}

			final int maxHeight = CommonHelper.dpToPx(context, MAX_POST_IMAGE_HEIGHT_DP);

			if (width < height || params.height > maxHeight) {
				float yScale = (float) maxHeight / height;
				params.width = (int) (width * yScale);
				params.height = (int) (height * yScale);
			}

			iwVideoThumbnail.setLayoutParams(params);
			iwVideoThumbnail.loadImage(post.videos.get(0).pictures.get(0).imageStyles.large);

			iwVideoThumbnail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					// Only the first video's URI is passed, whatever the number of videos.
					args.putString("PREF_VIDEO", post.videos.get(0).uri);
					context.showVideo(args);
				}
			});
		} else {
		    rlVideoContainer.setVisibility(View.GONE);
		}

        // BitmapFactory.decodeResource returns null when the placeholder cannot be decoded as a
        // bitmap. In that case a plain play button is shown; otherwise the placeholder fills the
        // video thumbnail slot.
        if (post.audio.size() > 0) {
           
            Bitmap sketch = BitmapFactory.decodeResource(context.getResources(), ModuleResourceBugFix.getResourceId(context, "ic_ask_me_placeholder", "drawable"));
            
            if (sketch == null) {
                if (post.audio.size() > 0) {
                    btnPlayAudio.setVisibility(View.VISIBLE);
                    btnPlayAudio.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            context.openVoicemailPlayerFragment(post.audio.get(0));
                        }
                    });
                }
            } else {
                rlVideoContainer.setVisibility(View.VISIBLE);

                // The thumbnail keeps its current layout size, which may be the one the video
                // branch just computed.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iwVideoThumbnail.getLayoutParams();

                iwVideoThumbnail.setLayoutParams(params);
                iwVideoThumbnail.setBitmap(sketch);
                iwVideoThumbnail.setVisibility(VISIBLE);
                // The audio placeholder takes the media area, so the post image is hidden even
                // when the post has pictures.
                iwPostImage.setVisibility(GONE);

                iwVideoThumbnail.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Both audio paths open the player with only the first audio item.
                        context.openVoicemailPlayerFragment(post.audio.get(0));
                    }
                });
            }
        }
	}
}
