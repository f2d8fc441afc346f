/*
 * Lists the vouchers fetched from the server. The adapter and the item click handler share one
 * ArrayList, so appended results appear after notifyDataSetChanged. Each time the view is created
 * the list is cleared, a new adapter is bound, and a load starts. Tapping a voucher whose used
 * flag is false opens a VoucherFragment for it, tagged with this fragment's tag, through
 * addFragment2level.
 */
package com.apps.bsideme.celebrity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.apps.bsideme.celebrity.R;
import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.celebrity.adapters.VouchersAdapter;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.model.ResultVouchers;
import com.apps.bsideme.clientmodule.model.Voucher;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.util.ArrayList;
import java.util.Map;

public class VoucherListFragment extends TagFragment {
    private CelebrityActivity activity;
    private VouchersAdapter adapter;
    private ArrayList<Voucher> vouchers = new ArrayList<>();
    private ListView lvVouchers;
    /**
     * Sent as the context value of the vouchers request, and it stays null in this class.
     */
    private String context = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // set activity context
        activity = (CelebrityActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_vouchers,
                container, false);

        HeaderWidget contextHeaderView = (HeaderWidget) activity.getHeaderView(getViewTag());
        if (contextHeaderView != null) {
            LinearLayout rootLayout = (LinearLayout) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "ll_vouchers", "id"));
            // Index 0 places the context header above the list inside ll_vouchers.
            rootLayout.addView(contextHeaderView, 0);
        }
        // The list field outlives the view when the fragment instance is reused, and loadVouchers
        // appends rather than replaces. Clearing here keeps a recreated view from showing every
        // voucher twice.
        vouchers.clear();
        adapter = new VouchersAdapter(activity, vouchers);
        lvVouchers = (ListView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "lv_vouchers_list", "id"));
        if (lvVouchers != null) {
            lvVouchers.setAdapter(adapter);
            lvVouchers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Voucher voucher = vouchers.get(position);
                    // Only vouchers whose used flag is explicitly false open; a null or true flag
                    // makes the tap do nothing.
                    if (voucher != null && voucher.getUsed_voucher() != null && voucher.getUsed_voucher() == false) {
                        VoucherFragment voucherFragment = new VoucherFragment();
                        voucherFragment.setVoucher(voucher);
                        voucherFragment.setViewTag(getViewTag());
                        activity.addFragment2level(voucherFragment, getViewTag());
                    }
                }
            });
        }
        loadVouchers(true);
        return view;

    }

    /**
     * Each call appends the server's vouchers to the shared list and never removes any, so calling
     * it again without clearing duplicates the entries.
     */
    public void loadVouchers(Boolean progress) {
        Map<String, Object> params = RequestParametersHelper.setQueryParamsGetVouchers(activity.getAppId(),
                activity.getDeviceLanguage(),
                context,
                null,
                true
        );
        Server.loadVouchers(activity, AccountsHelper.getUSER(activity), params, progress, new Server.LoadVouchersCompleted() {
            @Override
            public void loadVouchersCompleted(ResultVouchers resultVouchers) {
                // A null result or a null voucher list leaves the list and adapter unchanged.
                if (resultVouchers != null && resultVouchers.getVouchers() != null) {
                    vouchers.addAll(resultVouchers.getVouchers());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

}
