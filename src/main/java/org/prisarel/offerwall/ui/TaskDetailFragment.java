/*
 * Detail screen for one offer: it shows the icon, name and price, lists the steps, and moves the
 * task forward through signed backend requests. The offer is first taken by id from the device
 * session, which the list screen filled. onResume then fetches a fresh copy, and
 * TaskRefreshListener decides whether to leave, report the install at once, or redraw the steps.
 * performAction dispatches on status: new starts the task, to_install sends the user to the store
 * or reports the install, and to_open or to_next_open ask which app to launch. Reply listeners
 * replace the offer and the adapter through the package-private fields.
 */
package org.prisarel.offerwall.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.prisarel.offerwall.DeviceSession;
import org.prisarel.offerwall.R;
import org.prisarel.offerwall.adapter.DetailOrderAdapter;
import org.prisarel.offerwall.util.ApiUtils;
import org.prisarel.offerwall.util.ResponseTransform;
import org.prisarel.offerwall.model.OfferItem;
import org.prisarel.offerwall.model.TaskStep;
import org.json.JSONObject;

public class TaskDetailFragment extends Fragment {

    private DeviceSession manager;

    /**
     * Starts as the session copy and is replaced by each refresh or install reply; performAction
     * and StartResponseListener read whichever copy is current.
     */
    OfferItem offer;

    /**
     * Recreated each time the steps are rebuilt; it is also handed this fragment.
     */
    DetailOrderAdapter stepAdapter;

    private ImageView icon;

    private TextView nameView;

           TextView descriptionView;

    private TextView priceView;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * Made visible only when a refresh brings a non-empty description, and never hidden again
     * here.
     */
    LinearLayout descWrap;

    RecyclerView stepList;

    /**
     * Returns the MD5 hex digest of the given text,
     * zero-padded to 32 characters.
     */
    private String md5(String textToHash) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        // Every request here is signed the same way: md5 of the timestamp text followed by the
        // session secret.
        md.update(textToHash.getBytes(), 0, textToHash.length());
        // Positive signum avoids a sign; the loop restores lost leading zeros, so a 31-digit
        // result gets one "0" prepended.
        String result = new BigInteger(1, md.digest()).toString(16);
        while (result.length() < 32) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Builds the steps of an offer; the steps before the
     * current one are marked complete.
     */
    List<TaskStep> buildSteps(OfferItem offerInfo) {
        // Capacity 5 is only a starting size; the list grows with the number of days.
        List<TaskStep> steps = new ArrayList<TaskStep>(5);
        String status = offerInfo.getStatus();
        String query = offerInfo.getSearchQuery();

        TaskStep installStep = new TaskStep();
        // With a search query, the install step asks the user to find the app, which matches the
        // store search that the action opens.
        if (query == null || query.isEmpty()) {
            installStep.setName(getActivity().getString(R.string.install_the_app));
        } else {
            installStep.setName(getActivity().getString(R.string.find_and_install_the_app));
        }
        installStep.setDescription(getActivity().getString(R.string.to_start_click_on_the_right_arrow));
        // Both new and to_install make the install step current, because starting and installing
        // share this one step.
        if (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("to_install")) {
            installStep.setCurrentStep(true);
        }
        steps.add(installStep);

        TaskStep openStep = new TaskStep();
        openStep.setName(getActivity().getString(R.string.open_the_app));
        openStep.setDescription(getActivity().getString(R.string.to_continue_click_on_the_right_arrow));
        if (status.equalsIgnoreCase("to_open")) {
            openStep.setCurrentStep(true);
        }
        steps.add(openStep);

        // Each comma-separated entry adds an open-on-day step. split keeps spaces, so "1, 3"
        // yields the day " 3".
        if (offerInfo.getDays() != null && !offerInfo.getDays().isEmpty()) {
            List<String> days = Arrays.asList(offerInfo.getDays().split(","));
            for (String day : days) {
                TaskStep dayStep = new TaskStep();
                dayStep.setName(getActivity().getString(R.string.open_the_app_on) + day + getActivity().getString(R.string.day));
                dayStep.setDescription(getActivity().getString(R.string.to_continue_click_on_the_right_arrow));

                if (status.equalsIgnoreCase("to_next_open")) {
                    // The current day is counted back from the end by openCount: days "1,3,7" with
                    // openCount 2 pick index 1, day "3". The match is by value, so every entry
                    // equal to that day becomes current.
                    if (day.equals(days.get(days.size() - offerInfo.getOpenCount()))) {
                        dayStep.setCurrentStep(true);
                        dayStep.setDescription(getActivity().getString(R.string.open_the_app_one_more_time_after) + offerInfo.getHint());
                    }
                }
                steps.add(dayStep);
            }
        }

        // Marks each step before the first current one as complete, then stops. If none is
        // current, as with status completed, every step ends up complete. For install, open, 1, 3,
        // 7 with day 3 current, the first three are marked.
        for (TaskStep taskStep : steps) {
            if (taskStep.isCurrentStep()) {
                break;
            }
            taskStep.setComplete(true);
        }
        return steps;
    }

    /**
     * The offer id travels in the arguments bundle under "id", and onCreateView reads it back with
     * a default of 0.
     */
    public static TaskDetailFragment newInstance(int id) {
        TaskDetailFragment fragment = new TaskDetailFragment();
        Bundle params = new Bundle();
        params.putInt("id", id);
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * launch app by package name
     */
    final void launchApp(Context context, String packageName) {
        Intent launchIntent = new Intent().setPackage(
                packageName).addCategory(Intent.CATEGORY_LAUNCHER).setAction(
                Intent.ACTION_MAIN).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The first launcher activity resolved for the package is made explicit. If the query
        // returns nothing, the intent is started with only the package set.
        List<ResolveInfo> pkgAppsList = context.getPackageManager()
                .queryIntentActivities(launchIntent, 0);
        if (pkgAppsList != null) {
            Iterator<ResolveInfo> iterator = pkgAppsList.iterator();
            if (iterator.hasNext()) {
                ResolveInfo info = iterator.next();
                launchIntent.setClassName(info.activityInfo.packageName,
                        info.activityInfo.name);
            }
        }
        startActivity(launchIntent);
    }

    /**
     * Reports the start of a new offer, with the id in the path; StartResponseListener then opens
     * the store or returns to the list.
     */
    private void requestStart(int id) {
        final long ts = System.currentTimeMillis();
        final String hash = md5(String.valueOf(ts)
                + manager.getUserSession().getSecret());

        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", String.valueOf(ts));
        params.put("hash", hash);
        params.put("userId", String.valueOf(manager.getUserSession().getUserId()));

        String url = "https://offers.example/backend/apps/dostart/" + id;
        StringRequest stringRequest = ResponseTransform.createRequest(url, new JSONObject(params),
                new StartResponseListener(this),
                new StartErrorListener(this));
        manager.addRequest(stringRequest);
    }

    /**
     * Tries the store app through the market scheme. When no activity handles that scheme,
     * startActivity throws ActivityNotFoundException and the same page is opened on the store's
     * website instead.
     */
    void openMarket(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Reports that the offer's app is installed; TaskLoadListener replaces the offer with the
     * reply and rebuilds the steps. It is called from performAction and also by
     * TaskRefreshListener when a to_install app is found present.
     */
    void requestInstall(int id) {
        final long ts = System.currentTimeMillis();
        final String hash = md5(String.valueOf(ts)
                + manager.getUserSession().getSecret());

        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", String.valueOf(ts));
        params.put("hash", hash);
        params.put("userId", String.valueOf(manager.getUserSession().getUserId()));

        String url = "https://offers.example/backend/apps/doinstall/" + id;
        StringRequest stringRequest = ResponseTransform.createRequest(url, new JSONObject(params),
                new TaskLoadListener(this),
                new TaskLoadErrorListener(this));
        manager.addRequest(stringRequest);
    }

    /**
     * Open market to search and continue
     * installation facilities
     */
    void openSearch(String query) {
        // Same fallback as openMarket, but opening a store search for the query text instead of a
        // package page.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=" + query));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/search?q="
                            + query));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Start process to verify open operation
     * for current installed and ready for open task
     *
     * @param id of task
     */
    private void requestOpen(int id) {
        // The reply names the package to start, which LaunchResponseListener then launches.
        final long ts = System.currentTimeMillis();
        final String hash = md5(String.valueOf(ts)
                + manager.getUserSession().getSecret());

        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", String.valueOf(ts));
        params.put("hash", hash);
        params.put("userId", String.valueOf(manager.getUserSession().getUserId()));

        String url = "https://offers.example/backend/apps/doopen/" + id;
        StringRequest stringRequest = ResponseTransform.createRequest(url, new JSONObject(params),
                new LaunchResponseListener(this),
                new LaunchErrorListener(this));
        manager.addRequest(stringRequest);
    }

    /**
     * Status is compared case-insensitively. An unrecognised status, or to_open and to_next_open
     * while the app is absent, does nothing.
     */
    public void performAction() {
        if (offer.getStatus().equalsIgnoreCase("new")) {
            requestStart(offer.getId());
        } else if (offer.getStatus().equalsIgnoreCase("to_install")) {
            // For to_install, an app already present is reported to the backend; otherwise the
            // user is sent to install it, through a search when the offer has a query.
            if (ApiUtils.isAppInstalled(getActivity(), offer.getPackageName())) {
                requestInstall(offer.getId());
            } else if (offer.getSearchQuery() != null
                    && !offer.getSearchQuery().isEmpty()) {
                openSearch(offer.getSearchQuery());
            } else {
                openMarket(offer.getPackageName());
            }
        } else if (offer.getStatus().equalsIgnoreCase("to_open")) {
            if (ApiUtils.isAppInstalled(getActivity(), offer.getPackageName())) {
                requestOpen(offer.getId());
            }
        } else if (offer.getStatus().equalsIgnoreCase("to_next_open")) {
            if (ApiUtils.isAppInstalled(getActivity(), offer.getPackageName())) {
                requestOpen(offer.getId());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_start_task_fragment, container, false);
        super.onCreate(savedInstanceState);

        this.manager = DeviceSession.getInstance(getActivity());
        // 0 when no id was passed. The offer must already be in the session store that the list
        // screen fills.
        int offerId = getArguments().getInt("id", 0);

        icon = (ImageView) view.findViewById(R.id.img);
        nameView = (TextView) view.findViewById(R.id.name);
        priceView = (TextView) view.findViewById(R.id.price);
        descWrap = (LinearLayout) view.findViewById(R.id.app_desc_wrap);
        descriptionView = (TextView) view.findViewById(R.id.description);
        stepList = (RecyclerView) view.findViewById(R.id.apps);
        stepList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        stepList.setLayoutManager(layoutManager);


        offer = manager.getOffer(offerId);
        nameView.setText(offer.getName());
        priceView.setText(String.valueOf(offer.getPrice()));
        // The image field is a path appended to a fixed image base address.
        Picasso.with(getActivity()).load("http://offers.example/img/apps/" + offer.getImageUrl()).into(icon);
        view.findViewById(R.id.menu).setOnClickListener(new MenuClickListener(this));
        return view;
    }

    /**
     * Refetches the offer every time the screen resumes, including on return from the store or the
     * launched app, so a status that changed meanwhile is handled by TaskRefreshListener. It reads
     * offer's id, which onCreateView sets before onResume in the fragment lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        final long ts = System.currentTimeMillis();
        final String hash = md5(String.valueOf(ts)
                + manager.getUserSession().getSecret());

        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", String.valueOf(ts));
        params.put("hash", hash);
        params.put("userId", String.valueOf(manager.getUserSession().getUserId()));

        String url = "https://offers.example/backend/apps/id/" + offer.getId();
        StringRequest stringRequest = ResponseTransform.createRequest(url, new JSONObject(params),
                new TaskRefreshListener(this),
                new TaskRefreshErrorListener(this));
        manager.addRequest(stringRequest);
    }
}
