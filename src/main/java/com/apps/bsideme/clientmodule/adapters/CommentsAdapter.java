/*
 * Turns a list of comments into list rows, each rendered by a CommentWidget. Before a comment is
 * shown, its text is run through the emoticon converter and the result is stored on the Comment,
 * so later binds reuse the converted text.
 */
package com.apps.bsideme.clientmodule.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.Utils;
import com.apps.bsideme.clientmodule.model.Comment;
import com.apps.bsideme.clientmodule.widgets.CommentWidget;

import java.util.ArrayList;

/**
 * Adapter for comments.
 */
public class CommentsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private Context context;
    private ArrayList<Comment> comments;

    private static class Holder {
        public Comment comment;
        private CommentWidget cwComment;

        public Holder(View view, Context context) {
            this.cwComment = (CommentWidget) view.findViewById(ModuleResourceBugFix.getResourceId(context, "cw_comment", "id"));
        }
    }

    /**
     * The list is kept by reference, so edits made by the caller show up after the adapter is
     * notified.
     */
    public CommentsAdapter(Context context, ArrayList<Comment> comments) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return this.comments.size();
    }

    @Override
    public Object getItem(int position) {
        return this.comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View cell = this.inflater.inflate(ModuleResourceBugFix.getResourceId(this.context, "li_comment", "layout"), null);
        Holder holder = new Holder(cell, this.context);

        Comment comment = comments.get(position);

        // A null or empty smiled text triggers conversion of comment.text. The result is written
        // back onto the same Comment object that is passed to the widget below. A comment whose
        // text converts to an empty string is converted again on every bind.
        if (comment.getSmiledText() == null || comment.getSmiledText().isEmpty()) {
            String smiledText = Utils.getInstance().enableEmoticons(comment.text);
            this.comments.get(position).setSmiledText(smiledText);
        }

        holder.comment = comments.get(position);
        // The widget receives the whole Comment, smiled text included, so the cache step above
        // must run first.
        holder.cwComment.SetContent(holder.comment);
        return cell;
    }
}
