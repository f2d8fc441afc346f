/*
 * Compound row that inflates a voucher layout and keeps its validity icon, logo image and text
 * view. setContent fills those views from a Voucher. The used flag picks the invalid or valid icon
 * and turns the text grey when used. The logo's uri goes to ImageLoader, and the offer becomes the
 * text. Each part is applied only when its view and data are present, and nothing changes for a
 * null voucher.
 */
package com.apps.bsideme.celebrity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Voucher;
import com.apps.bsideme.clientmodule.server.ImageLoader;

public class VoucherWidget extends LinearLayout {
    private TextView tvText;
    private ImageView ivValid;
    private ImageView ivLogo;
    private CelebrityActivity activity;

    public VoucherWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast fails unless the widget is inflated inside a CelebrityActivity.
        activity = (CelebrityActivity) context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ModuleResourceBugFix.getResourceId(activity, "wid_voucher", "layout"), this, true);

        // Views are found by resource name, and any of them may come back null, hence the checks
        // in setContent.
        ivValid = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(activity, "iv_valid", "id"));
        ivLogo = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(activity, "iv_logo", "id"));
        tvText = (TextView) findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_text", "id"));
    }

    public void setContent(Voucher voucher){
        if(voucher!=null) {
            //Change valid icon and text color for used vouchers
            if (ivValid != null && voucher.getUsed_voucher() != null) {
                boolean used = voucher.getUsed_voucher();
                if (used) {
                    ivValid.setImageResource(ModuleResourceBugFix.getResourceId(activity, "voucher_invalid", "drawable"));
                    tvText.setTextColor(getResources().getColor(ModuleResourceBugFix.getResourceId(activity, "grey", "color")));
                }
                else    ivValid.setImageResource(ModuleResourceBugFix.getResourceId(activity, "voucher_valid", "drawable"));
            }
            //Set logo
            if (ivLogo != null){
                // The image is loaded only when both the logo object and its uri exist.
                if(voucher.getLogo()!=null && voucher.getLogo().uri!=null) ImageLoader.displayImage(voucher.getLogo().uri, ivLogo, null);
            }
            //Set offer text
            if (tvText != null){
                // A null offer leaves the existing text in place.
                if(voucher.getOffer()!=null) tvText.setText(voucher.getOffer());
            }

        }
    }
}
