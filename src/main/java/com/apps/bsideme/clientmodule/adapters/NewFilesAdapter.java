/*
 * A grid adapter for a media picker whose first cell is a camera tile. The other cells show the
 * AttachedFile list one position behind, so 3 files give 4 cells and cell 1 shows file 0.
 * Selection lives on the AttachedFile objects themselves: changeSelection flips it and updates the
 * cell's marker, getSelected collects it, and getView redraws it. The marker shows only after
 * setMultiplePick(true).
 */
package com.apps.bsideme.clientmodule.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.apps.bsideme.clientmodule.helpers.CommonHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.AttachedFile;
import com.apps.bsideme.clientmodule.server.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * The media picker's grid: cell 0 opens the camera, the cells after it are the device's photos
 * or videos, each selectable when picking several.
 */
public class NewFilesAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<AttachedFile> data = new ArrayList<AttachedFile>();
    private boolean multiplePick;

    public NewFilesAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setMultiplePick(boolean multiplePick) {
        this.multiplePick = multiplePick;
    }

    /**
     * Replaces the contents rather than appending, then asks the grid to redraw.
     */
    public void addAll(ArrayList<AttachedFile> files) {
        data.clear();
        data.addAll(files);
        notifyDataSetChanged();
    }

    /**
     * Walks the list in order, so the result keeps grid order; it is empty when nothing is
     * selected.
     */
    public ArrayList<AttachedFile> getSelected() {
        ArrayList<AttachedFile> selected = new ArrayList<AttachedFile>();
        for (AttachedFile file : data) {
            if (file.isSelected) selected.add(file);
        }
        return selected;
    }

    /** Selects the file of that cell, or clears it when it was selected. */
    public void changeSelection(View view, int position) {
        // The position must be a file cell, 1 or more. The view must be one built by getView,
        // whose tag is its ViewHolder.
        AttachedFile file = getItem(position);
        file.isSelected = !file.isSelected;
        ((ViewHolder) view.getTag()).selected.setSelected(file.isSelected);
    }

    @Override
    public int getCount() {
        // One more than the number of files, for the camera cell, so an empty list still shows the
        // camera.
        return data.size() + 1;
    }

    /** The file of a cell; cell 0 is the camera and has none. */
    @Override
    public AttachedFile getItem(int position) {
        return position == 0 ? null : data.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the two image views found in a cell, so a recycled cell is not searched again.
     */
    private static class ViewHolder {
        ImageView image;
        ImageView selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(ModuleResourceBugFix.getResourceId(context, "gallery_item", "layout"), parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(ModuleResourceBugFix.getResourceId(context, "imgQueue", "id"));
            holder.selected = (ImageView) convertView.findViewById(ModuleResourceBugFix.getResourceId(context, "imgQueueMultiSelected", "id"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AttachedFile file = getItem(position);
        // The marker is hidden on the camera cell and whenever multiple pick is off.
        holder.selected.setVisibility(multiplePick && file != null ? View.VISIBLE : View.GONE);
        if (file == null) {
            holder.image.setImageResource(android.R.drawable.ic_menu_camera);
        } else {
            // Set on every redraw, since a recycled cell may still show the state of the file it
            // held before.
            holder.selected.setSelected(file.isSelected);
            if (file.mediaType == 2) {
                // The frame is read from the file once and kept on the item for later redraws.
                if (file.videoThumbnail == null) {
                    file.videoThumbnail = CommonHelper.getVideoThumbnailFromFilePath(file.filePath);
                }
                holder.image.setImageBitmap(file.videoThumbnail);
            } else {
                // Other files are loaded by the ImageLoader from a file uri built from their path.
                ImageLoader.displayImage(Uri.fromFile(new File(file.filePath)).toString(), holder.image, null);
            }
        }
        return convertView;
    }
}
