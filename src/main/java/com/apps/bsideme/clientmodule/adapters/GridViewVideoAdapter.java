/*
 * Shows a list of videos as grid cells. Each cell displays the medium style of the video's first
 * picture, or a play icon when the video has no pictures. A cell is inflated fresh for each
 * position, and the item id equals the position.
 */
package com.apps.bsideme.clientmodule.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Video;
import com.apps.bsideme.clientmodule.widgets.ThumbnailWidget;

import java.util.ArrayList;

/**
 * Adapter for GridView of Video's.
 */
public class GridViewVideoAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Video> videos = new ArrayList<>();
    /**
     * A single ViewHolder is shared by every cell; each getView overwrites its widget reference
     * just before using it.
     */
    private ViewHolder holder = new ViewHolder();
    private final LayoutInflater inflater;

    public GridViewVideoAdapter(Context context, ArrayList<Video> videos) {
        this.context = context;
        this.videos = videos;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return this.videos.size();
    }

    @Override
    public Object getItem(int position) {
        return this.videos.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position is returned as the id, so ids follow list order rather than the identity of
        // each video.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = this.inflater.inflate(ModuleResourceBugFix.getResourceId(this.context, "gi_video", "layout"), parent, false);

        assert cell != null;
        // Set on every call, because the shared holder still points at whichever cell was built
        // last.
        holder.thumbnailWidget = (ThumbnailWidget) cell.findViewById(ModuleResourceBugFix.getResourceId(this.context, "tw_video_thumbnail", "id"));

        cell.setTag(holder);

        // A non-empty pictures list loads the first picture's medium URL. An empty list falls back
        // to the ic_play drawable, looked up by name. The pictures list itself must not be null.
        if (videos.get(position).pictures.size() > 0) {
            holder.thumbnailWidget.loadImage(this.videos.get(position).pictures.get(0).imageStyles.medium);
        }
        else{
            holder.thumbnailWidget.setDrawable(this.context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(this.context,"ic_play","drawable")));
        }

        return cell;
    }

    static class ViewHolder {
        ThumbnailWidget thumbnailWidget;
    }
}
