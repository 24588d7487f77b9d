/*
 * Renders balance history entries as rows with a type label, a signed credit amount and a date.
 * Recycled row views are reused, and their TextViews are cached in a ViewHolder stored as the
 * view's tag, so each view looks them up only once.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldatro.android.R;
import com.veldatro.android.commons.BalanceHistoryView;

import java.util.List;

public class BalanceHistoryListViewAdapter extends ArrayAdapter<BalanceHistoryView> {
    private LayoutInflater inflater;
    private int layoutResource;

    public BalanceHistoryListViewAdapter(Context context, int resourceId, List<BalanceHistoryView> items) {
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
        BalanceHistoryView item = getItem(position);

        // The label is the string resource whose name equals the enum constant's name. Every
        // constant of the type therefore needs a string resource of the same name in the app
        // package.
        int text_id = getContext().getResources().getIdentifier(item.getType().name(), "string", getContext().getPackageName());
        viewHolder.type.setText(text_id);
        // Only positive amounts get an explicit sign; negatives already format with a minus. For
        // example, 5 gives "+5 credits", -3 gives "-3 credits" and 0 gives "0 credits".
        if (item.getAmount() > 0) {
            viewHolder.amount.setText("+" + item.getAmount() + " credits");
        } else {
            viewHolder.amount.setText(item.getAmount() + " credits");
        }
        viewHolder.date.setText(item.getDate());

        return workingView;
    }

    /**
     * Reuses the holder tagged on a recycled view; a freshly inflated view gets its three
     * TextViews looked up and a new holder attached.
     */
    private ViewHolder getViewHolder(View workingView) {
        Object tag = workingView.getTag();
        ViewHolder viewHolder;

        if ((tag != null) && (tag instanceof ViewHolder)) {
            viewHolder = (ViewHolder) tag;
        } else {
            viewHolder = new ViewHolder();

            viewHolder.type = (TextView) workingView.findViewById(R.id.type);
            viewHolder.amount = (TextView) workingView.findViewById(R.id.amount);
            viewHolder.date = (TextView) workingView.findViewById(R.id.date);

            workingView.setTag(viewHolder);
        }

        return viewHolder;
    }

    private class ViewHolder {
        TextView type;
        TextView amount;
        TextView date;
    }
}
