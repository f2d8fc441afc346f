/*
 * Turns a list of posts into list rows rendered by a PostWidget, reusing recycled row views
 * through a Holder kept in each view's tag. Before binding, each post's text is converted once by
 * the emoticon helper and the result is cached on the Post.
 */
package com.apps.bsideme.clientmodule.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.Utils;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.widgets.PostWidget;

import java.util.ArrayList;

/**
 * Adapter for posts.
 */
public class PostsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private Context context;
    private ArrayList<Post> posts;

    /**
     * Keeps the row's PostWidget and the post currently bound, so a reused view skips the lookup
     * by id.
     */
    private static class Holder {
        public Post post;
        private PostWidget pwPost;

        public Holder(View view, Context context) {
            this.pwPost = (PostWidget) view.findViewById(ModuleResourceBugFix.getResourceId(context, "pw_post", "id"));
        }
    }

    /**
     * The posts list is kept by reference, not copied.
     */
    public PostsAdapter(Context context, ArrayList<Post> posts) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.posts = posts;
    }

    @Override
    public int getCount() {
        return this.posts.size();
    }

    @Override
    public Object getItem(int position) {
        return this.posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Holder holder = null;

        View cell = view;
        if (cell != null) {
            holder = (Holder) cell.getTag();
        } else {
            // Inflated with a null root, so the layout's own root params are not applied at this
            // step.
            cell = this.inflater.inflate(ModuleResourceBugFix.getResourceId(context, "li_post", "layout"), null);
            holder = new Holder(cell, this.context);
            cell.setTag(holder);
        }

        Post post = posts.get(position);
        // A null or empty smiled text is filled from post.text and stored on the Post. Later binds
        // of the same post skip the conversion unless the result was empty.
        if (post.getSmiledText() == null || post.getSmiledText().isEmpty()) {
            String smiledText = Utils.getInstance().enableEmoticons(post.text);
            posts.get(position).setSmiledText(smiledText);
        }
        // Replaced on every bind, so a recycled row shows the post at this position and not the
        // one it held before.
        holder.post = posts.get(position);
        holder.pwPost.SetContent(holder.post, true);
        return cell;
    }
}
