/*
 * Handles a failed offer-list request by closing the loading dialog and swapping the list for the
 * empty view, the same screen shown when no offers remain.
 */
package org.prisarel.offerwall.ui;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class AppListErrorListener implements Response.ErrorListener {

    final AppListFragment fragment;

    AppListErrorListener(AppListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        fragment.progressDialog.dismiss();
        fragment.appList.setVisibility(View.GONE);
        fragment.emptyView.setVisibility(View.VISIBLE);
    }
}
