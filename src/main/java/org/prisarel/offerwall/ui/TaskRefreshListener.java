/*
 * Handles the reply to the refresh made in onResume. The reply replaces the fragment's offer, and
 * a non-empty description is shown as HTML. The new status and whether the app is installed then
 * decide the outcome. A completed task is announced, the list is shown, and the reward listener
 * gets the price. A new offer whose app is already installed is refused with a toast. A to_install
 * offer with the app present is reported at once. Anything else redraws the steps.
 */
package org.prisarel.offerwall.ui;

import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;

import java.util.List;

import org.prisarel.offerwall.ModuleActivity;
import org.prisarel.offerwall.OfferParser;
import org.prisarel.offerwall.OfferwallImpl;
import org.prisarel.offerwall.R;
import org.prisarel.offerwall.adapter.DetailOrderAdapter;
import org.prisarel.offerwall.model.TaskStep;
import org.prisarel.offerwall.util.ApiUtils;
import org.json.JSONException;
import org.json.JSONObject;

class TaskRefreshListener implements Response.Listener<JSONObject> {
    final TaskDetailFragment fragment;

    TaskRefreshListener(TaskDetailFragment fragment) {
        this.fragment = fragment;
    }

    public void handleResponse(JSONObject response) {
        try {
            OfferParser parser = new OfferParser();
            fragment.offer = parser.parseOffer(response);
            String desc = fragment.offer.getDescription();
            if (desc != null && !desc.isEmpty()) {
                fragment.descriptionView.setText(Html.fromHtml(desc));
                fragment.descWrap.setVisibility(View.VISIBLE);
            }

            // Completion counts only while the app is still installed. A completed offer whose app
            // is gone falls to the last branch, where buildSteps finds no current step and marks
            // all steps complete.
            if (fragment.offer.getStatus().equalsIgnoreCase("completed")
                    && ApiUtils.isAppInstalled(fragment.getActivity(), fragment.offer.getPackageName())) {
                Toast.makeText(fragment.getActivity(), R.string.the_task_has_been_completed, Toast.LENGTH_SHORT).show();
                ((ModuleActivity) fragment.getActivity()).showAppList();
                // Runs after the switch back to the list; the static listener receives the offer's
                // price.
                OfferwallImpl.pendingRewardListener.onOfferCompleted(fragment.offer.getPrice());
            } else if (fragment.offer.getStatus().equalsIgnoreCase("new")
                    && ApiUtils.isAppInstalled(fragment.getActivity(), fragment.offer.getPackageName())) {
                Toast.makeText(fragment.getActivity(), R.string.already_been_installed_before, Toast.LENGTH_SHORT).show();
                ((ModuleActivity) fragment.getActivity()).showAppList();
            } else if (fragment.offer.getStatus().equalsIgnoreCase("to_install")
                    && ApiUtils.isAppInstalled(fragment.getActivity(), fragment.offer.getPackageName())) {
                // TaskLoadListener rebuilds the steps from this reply, so nothing is drawn here in
                // this branch.
                fragment.requestInstall(fragment.offer.getId());
            } else {
                List<TaskStep> steps = fragment.buildSteps(fragment.offer);
                fragment.stepAdapter = new DetailOrderAdapter(steps, fragment);
                fragment.stepList.setAdapter(fragment.stepAdapter);
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        handleResponse(response);
    }
}
