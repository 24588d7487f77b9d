package org.prisarel.offerwall.ui;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class TaskRefreshErrorListener implements Response.ErrorListener {
    final TaskDetailFragment fragment;

    TaskRefreshErrorListener(TaskDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        throw new RuntimeException(error);
    }
}
