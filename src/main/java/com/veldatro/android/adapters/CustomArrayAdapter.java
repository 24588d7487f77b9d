/*
 * Shows payment amount strings as bold "N credits" rows with a dollar price next to each. The
 * price is found by reverse lookup of the amount in the application's payment map. Every call
 * inflates a fresh row.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;

import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<String> {
    Context context;
    private Integer resource;
    private MyApplication application = MyApplication.getInstance();
    private List<String> objects;

    public CustomArrayAdapter(int resource, Context context, List<String> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.objects = objects;
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated anew on every call, ignoring convertView, so no row state carries over between
        // positions.
        View view = inflater.inflate(resource, null, true);
        TextView tvAmount = (TextView) view.findViewById(R.id.amount);
        tvAmount.setTypeface(null, Typeface.BOLD);
        tvAmount.setText(objects.get(position) + " credits");
        // Utils.getKeyFromValue is given the amount string as the value to find in
        // getPaymentAmountToName, and its result, cast to String, is shown as the price.
        String price = (String) Utils.getKeyFromValue(application.getPaymentAmountToName(), objects.get(position));
        TextView tvPrice = (TextView) view.findViewById(R.id.price);
        tvPrice.setText(price + " $");

        return view;
    }
}
