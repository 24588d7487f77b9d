/*
 * Shows Google Play in-app product details from the billing library, with a bold shortened title
 * and the store's formatted price. Recycled row views are reused, with the TextViews cached in a
 * tagged ViewHolder.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.veldatro.android.R;

import java.util.List;

public class GoogleSkuDetailsListViewAdapter extends ArrayAdapter<SkuDetails> {
    private final LayoutInflater inflater;
    private final int layoutResource;

    public GoogleSkuDetailsListViewAdapter(Context context, int resourceId, List<SkuDetails> items) {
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
        SkuDetails item = getItem(position);

        viewHolder.amount.setTypeface(null, Typeface.BOLD);
        // Keeps the title up to the first "(", so "100 credits (App)" shows "100 credits " with
        // its trailing space.
        viewHolder.amount.setText(item.title.subSequence(0, item.title.indexOf("(")));
        // priceText comes already formatted by the billing library, currency included, so no
        // formatting is added here.
        viewHolder.price.setText(item.priceText);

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
