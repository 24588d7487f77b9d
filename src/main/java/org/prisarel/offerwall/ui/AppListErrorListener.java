package org.prisarel.offerwall.ui;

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
        throw new RuntimeException(error);
    }
}
