/*
 * Shows one Comment as avatar, author name, creation date and body inside an inflated layout. The
 * avatar is an ImageWidget, so its picture loads through that class's loader listener and may
 * appear later. The three text fields are set at once in SetContent.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.helpers.CommonHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Comment;

public class CommentWidget extends LinearLayout {
	
	private final Context context;
	private final ImageWidget iwAvatar;
	private final TextView tvCommentName;
	private final TextView tvCommentDate;
	private final TextView tvCommentContent;

	public CommentWidget(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(ModuleResourceBugFix.getResourceId(this.context,"wid_comment","layout"), this, true);
		iwAvatar = (ImageWidget) findViewById(ModuleResourceBugFix.getResourceId(context, "iw_comment_avatar", "id"));
		tvCommentName = (TextView) findViewById(ModuleResourceBugFix.getResourceId(context, "tv_comment_name", "id"));
		tvCommentDate = (TextView) findViewById(ModuleResourceBugFix.getResourceId(context, "tv_comment_date", "id"));
		tvCommentContent = (TextView) findViewById(ModuleResourceBugFix.getResourceId(context, "tv_comment_content", "id"));
		
	}

	public void SetContent(final Comment comment) {
		// Only the user's first picture is loaded. With an empty list the avatar is left as it
		// was, so a reused widget keeps the image from its previous comment. comment, its user and
		// the pictures list must be non-null.
		if(comment.user.pictures.size()>0)
			iwAvatar.loadImage(comment.user.pictures.get(0).uri);
		tvCommentName.setText(comment.user.name);
		// The created timestamp goes through CommonHelper, and the returned text is shown as is.
		tvCommentDate.setText(CommonHelper.getDateAndTimeFromTimeStamp(comment.created));
                
                // The body text comes from getSmiledText rather than from a field, and its result
                // is passed straight to setText.
                tvCommentContent.setText(comment.getSmiledText());
	}
}
