/*
 * Binds RateItem rows for a country picker, showing each country's name, its phone prefix with a
 * leading "+", and a flag from the app's assets. Rows are recycled and their child views are
 * cached in a ViewHolder stored in the view's tag. The flag is decoded from an asset stream on
 * each bind.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.commons.RateItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SelectCountryViewAdapter extends ArrayAdapter<RateItem> {

    private MyApplication application = MyApplication.getInstance();

    private LayoutInflater inflater;

    private int layoutResource;

    public SelectCountryViewAdapter(final Context context, int resourceId, List<RateItem> items) {
        super(context, resourceId, items);
        this.layoutResource = resourceId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View workingView = convertView;
        if (convertView == null) {
            // Inflation happens only when no recycled row is available.
            workingView = inflater.inflate(layoutResource, null);
        }

        ViewHolder holder = getViewHolder(workingView);

        RateItem item = getItem(position);

        holder.name.setText(item.getName());
        // The old flag is cleared first, so a failed asset load leaves the row blank rather than
        // showing the previous item's flag.
        holder.flag.setImageDrawable(null);
        // A phonePrefix of "44" is shown as "+44".
        holder.prefix.setText("+" + item.getPhonePrefix());

        // The asset path is "flags/<flag>.png". An IOException is ignored, and the flag stays
        // empty.
        try (InputStream stream = application.getAssets().open("flags/" + item.getFlag() + ".png")) {
            Drawable d = Drawable.createFromStream(stream, null);
            holder.flag.setImageDrawable(d);
        } catch (IOException e) {}

        return workingView;
    }

    private ViewHolder getViewHolder(View workingView) {
        Object tag = workingView.getTag();
        ViewHolder holder;

        if (tag == null || !(tag instanceof ViewHolder)) {
            holder = new ViewHolder();
            holder.flag = (ImageView) workingView.findViewById(R.id.flag);
            holder.name = (TextView) workingView.findViewById(R.id.name);
            // The prefix text goes into the view with id min_price, the same id the rates row uses
            // for its price.
            holder.prefix = (TextView) workingView.findViewById(R.id.min_price);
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
        TextView prefix;
    }
}
