/*
 * Shows settings rows as a label with an optional checkbox. The row at position 5 uses its own
 * layout and view type, and every other row uses the layout passed to the constructor. Toggling a
 * checkbox calls back into the owning SettingsFragment. Child views are cached in a ViewHolder
 * stored in each row's tag, so recycled rows skip the findViewById calls.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veldatro.android.R;
import com.veldatro.android.domain.SettingsView;
import com.veldatro.android.fragments.SettingsFragment;

import java.util.List;

public class SettingsListViewAdapter extends ArrayAdapter<SettingsView> {

    private LayoutInflater inflater;

    private int layoutResource;

    /**
     * This fragment receives every checkbox change made by the user.
     */
    private SettingsFragment fragment;

    public SettingsListViewAdapter(final Context context, int resourceId, List<SettingsView> items, SettingsFragment fragment) {
        super(context, resourceId, items);
        this.layoutResource = resourceId;
        this.fragment = fragment;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        // There are two view types, so the ListView recycles a row only into a position of the
        // same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // This must agree with the layout choice in getView. Position 5 is type 1, and every other
        // position is type 0.
        return position == 5 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View workingView = convertView;
        if (convertView == null) {
            // The choice of layout is made only when inflating. A recycled convertView is one of
            // the same view type, so it already has this row's layout.
            if (position == 5) {
                workingView = inflater.inflate(R.layout.list_item_settingsa, null);
            }
            else {
                workingView = inflater.inflate(layoutResource, null);
            }
        }

        ViewHolder holder = getViewHolder(workingView);

        SettingsView item = getItem(position);

        holder.tvText.setText(item.getName());
        // The switcher is null when the row's layout has no view with the id switcher. Such rows
        // show text only.
        if (holder.scSwitcher != null) {
            // The recycled row's listener is dropped first, so restoring the state reports nothing.
            holder.scSwitcher.setOnCheckedChangeListener(null);
            holder.scSwitcher.setChecked(item.isCheckboxState());

            // Any row that has a checkbox reports through callRecordingChangeStatus, whatever its
            // position.
            holder.scSwitcher.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fragment.callRecordingChangeStatus(isChecked);
                }
            });
        }

        return workingView;
    }

    private ViewHolder getViewHolder(View workingView) {
        Object tag = workingView.getTag();
        ViewHolder holder;

        if (tag == null || !(tag instanceof ViewHolder)) {
            holder = new ViewHolder();
            holder.tvText = (TextView) workingView.findViewById(R.id.rowTextView);
            holder.scSwitcher = (CheckBox) workingView.findViewById(R.id.switcher);
            workingView.setTag(holder);
        }
        else {
            holder = (ViewHolder) tag;
        }
        return holder;
    }

    private class ViewHolder {
        TextView tvText;
        CheckBox scSwitcher;
    }
}
