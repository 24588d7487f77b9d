/*
 * Handles the reply to the start request for a new offer. On success the user goes to the store:
 * to a search when the offer has a search query, and to the app's page otherwise. On failure the
 * host activity returns to the offer list.
 */
package org.prisarel.offerwall.ui;

import com.android.volley.Response;

import org.prisarel.offerwall.ModuleActivity;
import org.json.JSONException;
import org.json.JSONObject;

class StartResponseListener implements Response.Listener<JSONObject> {
    final TaskDetailFragment fragment;

    StartResponseListener(TaskDetailFragment fragment) {
        this.fragment = fragment;
    }

    public void handleResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            if (success) {
                // Checks both null and empty, so an empty query falls through to the package page.
                if (fragment.offer.getSearchQuery() != null
                        && !fragment.offer.getSearchQuery().isEmpty()) {
                    fragment.openSearch(fragment.offer.getSearchQuery());
                } else {
                    fragment.openMarket(fragment.offer.getPackageName());
                }
            } else {
                ((ModuleActivity) fragment.getActivity()).showAppList();
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        this.handleResponse(response);
    }
}
