/*
 * Shows one voucher, supplied through setVoucher before the view is built. It displays the
 * optional HTML header, the offer, the place, an optional link and the validity text, plus a
 * slider that activates the voucher on the server when released near its end. On success the
 * slider stays full and a non-cancelable dialog opens; its OK button returns to a fresh voucher
 * list. When no voucher is set, only the context header is added and the detail views keep their
 * inflated content.
 */
package com.apps.bsideme.celebrity.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.bsideme.celebrity.R;
import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.celebrity.widgets.SeekBarWithText;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.model.Voucher;
import com.apps.bsideme.clientmodule.server.ImageLoader;
import com.apps.bsideme.clientmodule.server.MyWebViewClient;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.util.Map;

public class VoucherFragment extends TagFragment {
    private Voucher voucher;
    private CelebrityActivity activity;

    private WebView header;
    private TextView offerText;
    private TextView placeText;
    private TextView placeUrl;
    private TextView validText;
    private SeekBarWithText activate;

    public VoucherFragment() {
    }

    /**
     * onCreateView reads the voucher once, so it must be set before the view is created. It is
     * kept only in this field.
     */
    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        activity = (CelebrityActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_voucher, container, false);

        // The context header for this tag is inserted at index 0, so it sits above the other
        // children of ll_voucher.
        HeaderWidget contextHeaderView = (HeaderWidget) activity.getHeaderView(getViewTag());
        if (contextHeaderView != null) {
            RelativeLayout rootLayout = (RelativeLayout) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "ll_voucher", "id"));
            rootLayout.addView(contextHeaderView, 0);
        }

        if (voucher != null) {
            header = (WebView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "header", "id"));

            // The header is shown only for non-null, non-empty HTML. Links inside it are handled
            // by MyWebViewClient. loadData gets the charset in the MIME type and a null encoding.
            if (header != null && voucher.getHeader() != null && !voucher.getHeader().isEmpty()) {
                header.setVisibility(View.VISIBLE);
                header.setWebViewClient(new MyWebViewClient(activity));
                header.loadData(voucher.getHeader(), "text/html; charset=UTF-8", null);
            } else {
                header.setVisibility(View.GONE);
            }
            offerText = (TextView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_offer_text", "id"));
            if (offerText != null) offerText.setText(voucher.getOffer());

            placeText = (TextView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_where", "id"));
            if (placeText != null) placeText.setText(voucher.getWhereDesc());

            placeUrl = (TextView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_where_url", "id"));
            if (placeUrl != null) {
                // INVISIBLE keeps the link's space in the layout, unlike GONE. A non-empty URL is
                // opened through the activity when tapped.
                if (voucher.getWhereUrl() == null || (voucher.getWhereUrl() != null && voucher.getWhereUrl().isEmpty()))
                    placeUrl.setVisibility(View.INVISIBLE);
                else {
                    placeUrl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.openUrl(voucher.getWhereUrl());
                        }
                    });
                }
            }

            validText = (TextView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_valid_text", "id"));
            if (validText != null) validText.setText(voucher.getDetailsShort());

            activate = (SeekBarWithText) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "activate", "id"));
            if (activate != null) {
                // The slider's caption comes from the validate_slider string, looked up by name.
                activate.setOverlayText(getString(ModuleResourceBugFix.getResourceId(activity, "validate_slider", "string")));
                activate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        // Releasing the slider at 96 or more sends the activation request.
                        // Releasing at 95 or less snaps it back to 0, and nothing is sent.
                        if (seekBar.getProgress() > 95) {

                            // The request parameters carry the device's Android id, and the
                            // voucher id is sent as a string.
                            Map<String, Object> params = RequestParametersHelper.setQueryParamsActivateVoucher
                                    (activity.getAndroidId());
                            Server.activateVoucher(activity, AccountsHelper.getUSER(activity), params, true, String.valueOf(voucher.getId()), new Server.ActivateVoucherCompleted() {
                                @Override
                                public void activateVoucherCompleted(Boolean success) {
                                    // On success the slider is pinned at 100 with the thanks text
                                    // and the confirmation dialog opens, even when the user has left
                                    // this screen meanwhile. On failure or an expired session (no
                                    // result) the slider resets to 0 so the user can retry.
                                    if (success != null && success) {
                                        activate.setOverlayText(activity.getString(ModuleResourceBugFix.getResourceId(activity, "thanks", "string")));
                                        seekBar.setProgress(100);
                                        createVoucherSucceedDialog();
                                    } else {
                                        Log.d("FAILED", "Operation failed in Voucher Fragment");
                                        seekBar.setProgress(0);
                                    }
                                    // Logs true, false or null, the last when the callback got no
                                    // result.
                                    Log.d("VOUCHER", "Voucher use result:" + success);
                                }
                            });
                        } else {
                            seekBar.setProgress(0);
                        }
                    }
                });
            }
        }
        return view;
    }

    /**
     * The dialog has no title bar and is not cancelable, so only its OK button closes it. The
     * voucher logo is loaded only when both the logo and its uri are present.
     */
    private void createVoucherSucceedDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.voucher_succeed_dialog);
        dialog.setCancelable(false);

        ImageView logoView = (ImageView) dialog.findViewById(R.id.iw_logo);
        if (voucher.getLogo() != null && voucher.getLogo().uri != null) {
            ImageLoader.displayImage(voucher.getLogo().uri, logoView, null);
        }
        TextView tvThanks = (TextView) dialog.findViewById(R.id.tv_danke);
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_voucher_ok);
        dialogButton.setTypeface(activity.getTypeface());
        tvThanks.setTypeface(activity.getTypeface());

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A new list fragment is added under voucher_tag, and its onCreateView loads the
                // vouchers again from the server.
                VoucherListFragment voucherListFragment = new VoucherListFragment();
                voucherListFragment.setViewTag(activity.getString(R.string.voucher_tag));
                activity.addFragment(voucherListFragment, activity.getString(R.string.voucher_tag));
            }
        });
        dialog.show();
    }
}
