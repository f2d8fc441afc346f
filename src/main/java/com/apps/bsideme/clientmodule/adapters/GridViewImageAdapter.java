/*
 * Shows a list of pictures as grid cells, each loading its picture's medium image style into an
 * ImageWidget. A new cell is inflated for every position, and the item id is simply the position.
 */
package com.apps.bsideme.clientmodule.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Picture;
import com.apps.bsideme.clientmodule.widgets.ImageWidget;

import java.util.ArrayList;

/**
 * Adapter for GridView of Pictures.
 */
public class GridViewImageAdapter extends BaseAdapter {

    private Context context;
    /**
     * The empty list set here is replaced by the constructor argument, which is kept by reference.
     */
    private ArrayList<Picture> pictures = new ArrayList<>();
    private final LayoutInflater inflater;

    public GridViewImageAdapter(Context context, ArrayList<Picture> pictures) {
        this.context = context;
        this.pictures = pictures;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return this.pictures.size();
    }

    @Override
    public Object getItem(int position) {
        return this.pictures.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is the position itself, so it stays stable only while the list order does not
        // change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated against the parent with attach set to false, so the grid's layout params apply
        // and the grid adds the cell itself.
        View cell = this.inflater.inflate(ModuleResourceBugFix.getResourceId(this.context, "gi_image", "layout"), parent, false);
        ViewHolder holder = new ViewHolder();

        assert cell != null;
        holder.imageWidget = (ImageWidget) cell.findViewById(ModuleResourceBugFix.getResourceId(this.context, "iw_pics_image", "id"));

        cell.setTag(holder);
        // Only the medium style URL is requested, whatever size the cell has.
        holder.imageWidget.loadImage(this.pictures.get(position).imageStyles.medium);

        return cell;
    }

    static class ViewHolder {
        ImageWidget imageWidget;
    }
}
