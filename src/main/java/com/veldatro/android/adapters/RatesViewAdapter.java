/*
 * Binds a list of RateItem rows to a row layout for a ListView, showing each rate's name, its
 * minimum price per minute and a country flag image loaded from the app's assets. getView reuses a
 * recycled row when the list passes one in, and finds the row's child views through a ViewHolder
 * cached in the view's tag. The flag drawable is decoded from the asset stream on each bind.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.commons.RateItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class RatesViewAdapter extends ArrayAdapter<RateItem> {

    /**
     * Holds the same list passed to the ArrayAdapter superclass, so getItems returns the adapter's
     * own backing list.
     */
    private List<RateItem> items = Collections.emptyList();

    private MyApplication application = MyApplication.getInstance();

    private LayoutInflater inflater;

    private int layoutResource;

    private ListView listView;

    public RatesViewAdapter(final Context context, int resourceId, List<RateItem> items) {
        super(context, resourceId, items);
        this.layoutResource = resourceId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated only when the list has no recycled view to pass in.
        View workingView = convertView;
        if (convertView == null) {
            workingView = inflater.inflate(layoutResource, null);
        }

        ViewHolder holder = getViewHolder(workingView);

        RateItem item = getItem(position);

        holder.name.setText(item.getName());
        // Clears the previous flag first, so a recycled row whose asset fails to open shows no
        // image rather than another country's flag.
        holder.flag.setImageDrawable(null);
        // A minPrice of "0.05" is shown as "0.05/min.".
        holder.minPrice.setText(item.getMinPrice() + "/min.");

        // Looks up "flags/<flag>.png" in the assets. An IOException, for example a missing file,
        // is swallowed and leaves the flag empty.
        try (InputStream stream = application.getAssets().open("flags/" + item.getFlag() + ".png")) {
            Drawable d = Drawable.createFromStream(stream, null);
            holder.flag.setImageDrawable(d);
        } catch (IOException e) {}

        return workingView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public List<RateItem> getItems() {
        return items;
    }

    private ViewHolder getViewHolder(View workingView) {
        Object tag = workingView.getTag();
        ViewHolder holder;

        // Runs once per inflated view. Later binds of the same view reuse the cached holder
        // instead of calling findViewById again.
        if (tag == null || !(tag instanceof ViewHolder)) {
            holder = new ViewHolder();
            holder.flag = (ImageView) workingView.findViewById(R.id.flag);
            holder.name = (TextView) workingView.findViewById(R.id.name);
            holder.minPrice = (TextView) workingView.findViewById(R.id.min_price);
            workingView.setTag(holder);
        }
        else {
            holder = (ViewHolder) tag;
        }
        return holder;
    }

    private class ViewHolder {
        ImageView flag;
        TextView name;
        TextView minPrice;
    }
}
