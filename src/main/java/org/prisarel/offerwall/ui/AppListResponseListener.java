/*
 * Handles the offer-list reply. It parses the result array into offers and removes new offers that
 * are already installed. It then either shows the empty view, or binds an OrderAdapter and saves
 * the offers in the device session for the detail screen. The dialog is dismissed after either
 * outcome.
 */
package org.prisarel.offerwall.ui;

import android.util.Log;
import android.view.View;

import com.android.volley.Response;

import java.util.List;

import org.prisarel.offerwall.OfferParser;
import org.prisarel.offerwall.adapter.OrderAdapter;
import org.prisarel.offerwall.model.OfferItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppListResponseListener implements Response.Listener<JSONObject> {
    final AppListFragment fragment;

    AppListResponseListener(AppListFragment fragment) {
        this.fragment = fragment;
    }

    public void handleResponse(JSONObject response) {
        try {
            Log.d("ListAppsFragment", response.toString());
            JSONArray result = response.getJSONArray("result");
            OfferParser parser = new OfferParser();
            List<OfferItem> offers = parser.parseOffers(result);
            // filterInstalled edits the parsed list in place. The empty check must come after it,
            // so that a reply whose offers are all installed shows the empty view.
            offers = fragment.filterInstalled(offers);
            if (offers.isEmpty()) {
                fragment.appList.setVisibility(View.GONE);
                fragment.emptyView.setVisibility(View.VISIBLE);
            } else {
                fragment.adapter = new OrderAdapter(offers, fragment);
                fragment.appList.setAdapter(fragment.adapter);
                // Saved only when the list is non-empty; TaskDetailFragment later reads an offer
                // from here by id.
                fragment.manager.setOffers(offers);
            }

        } catch (JSONException e) {
            // A reply without a result array is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
        fragment.progressDialog.dismiss();
    }

    @Override
    public void onResponse(JSONObject response) {
        this.handleResponse(response);
    }
}
