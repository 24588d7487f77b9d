/*
 * Shows purchasable items as rows with a bold title and a price, both taken straight from each
 * BuyItem. Rows reuse recycled views, and each view's TextViews are cached in a ViewHolder kept as
 * its tag.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldatro.android.R;
import com.veldatro.android.commons.BuyItem;

import java.util.List;

public class BuyListViewAdapter extends ArrayAdapter<BuyItem> {
    private final LayoutInflater inflater;
    private final int layoutResource;

    public BuyListViewAdapter(Context context, int resourceId, List<BuyItem> items) {
        super(context, resourceId, items);
        this.layoutResource = resourceId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View workingView;
        if (convertView == null) {
            workingView = inflater.inflate(layoutResource, null);
        } else {
            workingView = convertView;
        }

        ViewHolder viewHolder = getViewHolder(workingView);
        BuyItem item = getItem(position);

        // Bold is applied on every bind, since a recycled view arrives in whatever state its last
        // row left it.
        viewHolder.amount.setTypeface(null, Typeface.BOLD);
        viewHolder.amount.setText(item.getTitle());
        viewHolder.price.setText(item.getPrice());

        return workingView;
    }

    /**
     * The tag check lets a recycled view skip findViewById; a new view gets its holder created and
     * tagged once.
     */
    private ViewHolder getViewHolder(View workingView) {
        Object tag = workingView.getTag();
        ViewHolder viewHolder;

        if ((tag != null) && (tag instanceof ViewHolder)) {
            viewHolder = (ViewHolder) tag;
        } else {
            viewHolder = new ViewHolder();

            viewHolder.amount = (TextView) workingView.findViewById(R.id.amount);
            viewHolder.price = (TextView) workingView.findViewById(R.id.price);

            workingView.setTag(viewHolder);
        }

        return viewHolder;
    }

    private class ViewHolder {
        TextView amount;
        TextView price;
    }
}
