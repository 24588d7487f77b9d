/*
 * Shows rate directions as a list mixing header rows and priced rows, choosing the layout per item
 * with isHeader(). Every call inflates a new view, so header and row layouts never get mixed
 * through recycling.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldatro.android.R;
import com.veldatro.android.commons.RateDirection;

import java.util.List;

public class RateDetailsViewAdapter extends ArrayAdapter<RateDirection> {
    private LayoutInflater inflater;
    private int layoutResource;

    public RateDetailsViewAdapter(Context context, int resourceId, List<RateDirection> items) {
        super(context, resourceId, items);
        this.layoutResource = resourceId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RateDirection item = getItem(position);
        View workingView;
        // Headers use their own layout with no price field; other rows use the constructor's
        // layout and show the price per minute, for example "0.05/min.".
        if (item.isHeader()) {
            workingView = inflater.inflate(R.layout.list_item_rate_details_header, null);
        } else {
            workingView = inflater.inflate(layoutResource, null);
            TextView price = (TextView) workingView.findViewById(R.id.price);
            price.setText(item.getPrice() + "/min.");
        }

        // Both layouts are expected to contain R.id.name, since the name is set for every item.
        TextView name = (TextView) workingView.findViewById(R.id.name);
        name.setText(item.getName());

        return workingView;
    }
}
