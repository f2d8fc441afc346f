/*
 * A pager adapter that builds one page per Picture. Each page inflates the pi_image layout and has
 * its ImageWidget load the picture's uri for zooming. The page view itself is the key object:
 * instantiateItem returns it, destroyItem removes it, and isViewFromObject compares against it by
 * identity.
 */
package com.apps.bsideme.clientmodule.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Picture;
import com.apps.bsideme.clientmodule.widgets.ImageWidget;

import java.util.ArrayList;

/** The full-screen pages of the image pager, one zoomable picture each. */
public class ImagePagerAdapter extends PagerAdapter {

    private final ArrayList<Picture> pictures;
    private final BsidemeActivity context;

    public ImagePagerAdapter(ArrayList<Picture> pictures, BsidemeActivity context) {
        this.pictures = pictures;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Exactly one page per picture; an empty list gives no pages.
        return pictures.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching; the page is added to the container below, since
        // instantiateItem must add its own page.
        View page = LayoutInflater.from(context).inflate(
                ModuleResourceBugFix.getResourceId(context, "pi_image", "layout"), container, false);
        ImageWidget image = (ImageWidget) page.findViewById(
                ModuleResourceBugFix.getResourceId(context, "iw_pager_image", "id"));
        image.loadZoomingImage(pictures.get(position).uri, true);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
