/*
 * Handles the reply to the open request by reading the package name the reply carries and
 * launching that app through TaskDetailFragment.launchApp.
 */
package org.prisarel.offerwall.ui;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class LaunchResponseListener implements Response.Listener<JSONObject> {
    final TaskDetailFragment fragment;

    LaunchResponseListener(TaskDetailFragment fragment) {
        this.fragment = fragment;
    }

    public void handleResponse(JSONObject response) {
        try {
            // The app launched is the one named in the reply, not the offer's own package field; a
            // reply without this key is rethrown unchecked.
            String pkgName = response.getString("package");
            fragment.launchApp(fragment.getActivity(), pkgName);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        handleResponse(response);
    }
}
