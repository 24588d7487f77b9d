/*
 * Shows the offer list as recycled rows with each offer's name, price and icon. Picasso fetches
 * the icon from the offer's image path appended to a fixed base address. A tap anywhere on a row
 * passes that offer's id to AppListFragment.showTask.
 */
package org.prisarel.offerwall.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.prisarel.offerwall.R;
import org.prisarel.offerwall.model.OfferItem;
import org.prisarel.offerwall.ui.AppListFragment;

/**
 * Rows of the offer list; a tap opens the offer's task.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {

    private final List<OfferItem> offers;

    private final AppListFragment fragment;

    public OrderAdapter(List<OfferItem> offers, AppListFragment fragment) {
        this.offers = offers;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_offer_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // final so the click listener can capture this row's offer. Each bind sets a new listener,
        // so a recycled row opens the offer it now shows.
        final OfferItem offer = offers.get(position);
        holder.nameView.setText(offer.getName());
        // String.valueOf is needed because setText(int) would treat the price as a string resource
        // id.
        holder.priceView.setText(String.valueOf(offer.getPrice()));
        // Picasso uses the fragment's activity as its context. Loading into a recycled ImageView
        // replaces the request made for that view's previous offer.
        Picasso.with(fragment.getActivity()).load("http://offers.example/img/apps/" + offer.getImageUrl()).into(holder.icon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showTask(offer.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;

        final TextView nameView;

        final TextView priceView;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.img);
            nameView = (TextView) view.findViewById(R.id.name);
            priceView = (TextView) view.findViewById(R.id.price);
        }
    }
}
