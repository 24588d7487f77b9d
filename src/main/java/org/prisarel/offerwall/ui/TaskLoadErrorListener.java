/*
 * Failure handler for the install report: any error becomes a short no-connection toast, and the
 * offer and the step list keep their previous values.
 */
package org.prisarel.offerwall.ui;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.prisarel.offerwall.R;

class TaskLoadErrorListener implements Response.ErrorListener {
    final TaskDetailFragment fragment;

    TaskLoadErrorListener(TaskDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(fragment.getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    }
}
