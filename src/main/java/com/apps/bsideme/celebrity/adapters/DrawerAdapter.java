/*
 * Fills each drawer row from its DrawerItem. The name goes into the text view and the item's icon
 * into the image view. When the item carries an image uri, the ImageLoader then loads that picture
 * into the same image view.
 */
package com.apps.bsideme.celebrity.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.bsideme.celebrity.R;
import com.apps.bsideme.celebrity.model.DrawerItem;
import com.apps.bsideme.clientmodule.server.ImageLoader;

import java.util.List;

/** The drawer's rows: the icon and the name, or the user's picture where the row has one. */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * The row layout that getView inflates for each new row, kept from the constructor.
     */
    private final int layoutResID;

    public DrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        DrawerItem item = getItem(position);
        ImageView icon = (ImageView) view.findViewById(R.id.drawer_icon);
        ((TextView) view.findViewById(R.id.drawer_itemName)).setText(item.getItemName());
        // The icon is set on every pass, even on recycled rows, so a row reused from a picture row
        // does not keep the previous row's image.
        icon.setImageResource(item.getImgResID());
        if (!TextUtils.isEmpty(item.getImageUri())) {
            ImageLoader.displayImage(item.getImageUri(), icon, null);
        }
        return view;
    }
}
