/*
 * Feeds an expandable list with one row per LeftMenuItem, inflating list_item_left_menu and
 * setting its image and text from the item. Every group reports zero children, so the child
 * callbacks return 0, null or false and expanding a group shows nothing under it.
 */
package com.veldatro.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatro.android.commons.LeftMenuItem;

import java.util.List;

/**
 * The side menu: one group row per item, showing its icon and text. Groups have no children.
 */
public class ExpListAdapter extends BaseExpandableListAdapter {

    /**
     * The caller's list is kept by reference, so changes made to it show once the list view next
     * asks for rows.
     */
    private List<LeftMenuItem> groups;
    private LayoutInflater inflater;

    public ExpListAdapter(Context context, List<LeftMenuItem> groups) {
        this.groups = groups;
        // Fetched once here and reused for every row that has to be inflated.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions; because hasStableIds returns false, the list view does not
        // expect an id to stay tied to the same item after the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row already holds this layout, so only a fresh row is inflated; attachToRoot
        // is false because the list view adds the row itself.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_left_menu, parent, false);
        }
        LeftMenuItem item = groups.get(groupPosition);
        ((ImageView) view.findViewById(R.id.img)).setImageResource(item.getImageResource());
        ((TextView) view.findViewById(R.id.text)).setText(item.getText());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
