/*
 * Supplies list rows for a collection of attached files: each row draws a thumbnail and reports
 * delete taps back to its owner through a callback. A row view is inflated from a layout looked up
 * by name. When the list passes a recycled view back in, that view is reused, with a Holder kept
 * in its tag so its child views are looked up once. The adapter reads the list it was given by
 * reference, so the owner changes what is shown by editing that list and then notifying the
 * adapter.
 */
package com.apps.bsideme.clientmodule.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.apps.bsideme.clientmodule.helpers.CommonHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.AttachedFile;
import com.apps.bsideme.clientmodule.widgets.ThumbnailWidget;

import java.util.ArrayList;

/**
 * Adapter for Files.
 */
public class AddFilesAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private Context context;
    private ArrayList<AttachedFile> attachedFiles;
    /**
     * Receives the file whose delete button was tapped; this adapter never removes anything from
     * the list itself.
     */
    private final IDeleteAttachedFileListener listener;

    public interface IDeleteAttachedFileListener {
        void onDelete(AttachedFile file);
    }

    /**
     * Caches one row view's thumbnail and delete button, plus the file currently bound to it,
     * which changes each time the view is reused for another position.
     */
    private static class Holder {
        public AttachedFile attachedFile;
        private ThumbnailWidget thumbnailWidget;
        private Button btnDelete;

        public Holder(View view, Context context) {
            this.thumbnailWidget = (ThumbnailWidget) view.findViewById(ModuleResourceBugFix.getResourceId(context, "tw_attached_file", "id"));
            this.btnDelete = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(context, "btn_delete_attached_file", "id"));
        }
    }

    public AddFilesAdapter(Context context, ArrayList<AttachedFile> attachedFiles, IDeleteAttachedFileListener listener) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.listener = listener;
        this.attachedFiles = attachedFiles;
    }


    @Override
    public int getCount() {
        return this.attachedFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return this.attachedFiles.get(position);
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
            cell = this.inflater.inflate(ModuleResourceBugFix.getResourceId(context, "li_attached_file", "layout"), null);
            holder = new Holder(cell, this.context);
            cell.setTag(holder);
        }
        cell.setTag(holder);

        holder.attachedFile = attachedFiles.get(position);
        if (holder.attachedFile.mediaType == 1){
            holder.thumbnailWidget.loadImage("file://" + holder.attachedFile.filePath);
        }
        else if (holder.attachedFile.mediaType == 4){
            holder.thumbnailWidget.loadImage(holder.attachedFile.filePath);
        }
        else if (holder.attachedFile.mediaType == 5){
            if (holder.attachedFile.getVideoThumbnailUrl() != null) {
                holder.thumbnailWidget.loadImage(holder.attachedFile.getVideoThumbnailUrl());
            }
            else{
                holder.thumbnailWidget.setDrawable(this.context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(this.context,"ic_play_normal","drawable")));
            }
        }
        else if (holder.attachedFile.mediaType == 2) {
            // The decoded frame is stored on the AttachedFile, so it is produced once per file and
            // reused on later binds.
            if (holder.attachedFile.videoThumbnail == null){
                holder.attachedFile.videoThumbnail = CommonHelper.getVideoThumbnailFromFilePath(holder.attachedFile.filePath);
            }

            holder.thumbnailWidget.setBitmap(holder.attachedFile.videoThumbnail);
        }
        else if (holder.attachedFile.mediaType == 3){
            holder.thumbnailWidget.setDrawable(this.context.getResources().getDrawable(ModuleResourceBugFix.getResourceId(this.context,"ic_play_normal","drawable")));
        }

        // The click handler reads finalHolder.attachedFile when tapped, not when set, so a reused
        // row reports the file bound most recently. Each bind replaces the previous listener.
        final Holder finalHolder = holder;
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AddFilesAdapter.this.listener.onDelete(finalHolder.attachedFile);

            }
        });
        return cell;
    }
}
