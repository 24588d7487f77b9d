package org.prisarel.offerwall.ui;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class TaskLoadErrorListener implements Response.ErrorListener {
    final TaskDetailFragment fragment;

    TaskLoadErrorListener(TaskDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        throw new RuntimeException(error);
    }
}
