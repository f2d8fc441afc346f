/*
 * Shows a list of Voucher objects, one VoucherWidget per row, and disables rows for vouchers
 * already used. Row views are recycled: a new cell is inflated only when none is offered, and its
 * Holder is stored as the view tag for reuse.
 */
package com.apps.bsideme.celebrity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.apps.bsideme.celebrity.widgets.VoucherWidget;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Voucher;

import java.util.ArrayList;

public class VouchersAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;

    private Context context = null;
    private ArrayList<Voucher> vouchers = new ArrayList<>();

    public VouchersAdapter(Context context, ArrayList<Voucher> vouchers) {
        this.context = context;
        this.vouchers = vouchers;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return vouchers.size();
    }

    @Override
    public Object getItem(int i) {
        return vouchers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int i, View cell, ViewGroup viewGroup) {
        Holder holder;
        if (cell != null) {
            holder = (Holder) cell.getTag();
        } else {
            cell = layoutInflater.inflate(ModuleResourceBugFix.getResourceId(context, "li_voucher_item", "layout"), viewGroup, false);
            holder = new Holder(cell, context);
            cell.setTag(holder);
        }

        holder.voucherWidget.setContent(vouchers.get(i));

        return cell;
    }

    /**
     * ListView does not deliver clicks to disabled items, so used vouchers cannot be selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return !vouchers.get(position).getUsed_voucher();
    }

    class Holder {

        VoucherWidget voucherWidget;

        /**
         * Looks up the widget by the id rw_result_item once per inflated cell, so recycled cells
         * skip the findViewById call.
         */
        public Holder(View item, Context context) {

            voucherWidget = (VoucherWidget) item.findViewById(ModuleResourceBugFix.getResourceId(context, "rw_result_item", "id"));
        }

    }
}
