/*
 * Builds the earn list rows from Partner items, setting each row's icon resource and name. getView
 * inflates the given layout only when the list view offers no recycled row, and getViewHolder
 * keeps the row's two child views in its tag so they are looked up once per row rather than on
 * every bind.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatro.android.R;
import com.veldatro.android.commons.Partner;

import java.util.List;

/**
 * Earn list rows: the partner's icon and name, reusing recycled rows.
 */
public class PartnerListAdapter extends ArrayAdapter<Partner> {
    private final LayoutInflater inflater;
    private final int layoutResource;

    public PartnerListAdapter(Context context, int resourceId, List<Partner> items) {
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
        // The row is rebound on each call, so a recycled row never keeps the previous partner's
        // icon or name.
        Partner item = getItem(position);

        viewHolder.icon.setImageResource(item.getIcon());
        viewHolder.name.setText(item.getName());

        return workingView;
    }

    private ViewHolder getViewHolder(View workingView) {
        Object tag = workingView.getTag();
        ViewHolder viewHolder;

        // A missing tag, or one of another type, means this row was never bound here, so its views
        // are found and a new holder is stored in the tag.
        if ((tag != null) && (tag instanceof ViewHolder)) {
            viewHolder = (ViewHolder) tag;
        } else {
            viewHolder = new ViewHolder();

            viewHolder.icon = (ImageView) workingView.findViewById(R.id.img);
            viewHolder.name = (TextView) workingView.findViewById(R.id.name);

            workingView.setTag(viewHolder);
        }

        return viewHolder;
    }

    /**
     * Caches the icon and name views of one row.
     */
    private class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
