/*
 * Handles the reply to the install report. The reply is parsed as the updated offer and replaces
 * the fragment's copy, then the step list is rebuilt from it with a new DetailOrderAdapter, so the
 * marked step follows the new status.
 */
package org.prisarel.offerwall.ui;

import com.android.volley.Response;

import java.util.List;

import org.prisarel.offerwall.OfferParser;
import org.prisarel.offerwall.adapter.DetailOrderAdapter;
import org.prisarel.offerwall.model.TaskStep;
import org.json.JSONException;
import org.json.JSONObject;

class TaskLoadListener implements Response.Listener<JSONObject> {
    final TaskDetailFragment fragment;

    TaskLoadListener(TaskDetailFragment fragment) {
        this.fragment = fragment;
    }

    public void handleResponse(JSONObject response) {
        try {
            OfferParser parser = new OfferParser();
            // Assigned before buildSteps so the new steps and any later action use the updated
            // status.
            fragment.offer = parser.parseOffer(response);
            List<TaskStep> steps = fragment.buildSteps(fragment.offer);
            fragment.stepAdapter = new DetailOrderAdapter(steps, fragment);
            fragment.stepList.setAdapter(fragment.stepAdapter);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        handleResponse(response);
    }
}
