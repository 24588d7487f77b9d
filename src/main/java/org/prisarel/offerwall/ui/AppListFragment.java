/*
 * Fetches the user's offers, drops new offers whose app is already installed, and lists the rest.
 * onCreateView sets up the views, queues the list request and shows a non-cancelable spinner.
 * AppListResponseListener or AppListErrorListener later fill or hide the list and dismiss that
 * spinner, working through the package-private fields here. The loaded offers are kept in the
 * device session, so TaskDetailFragment can look one up by id after showTask puts it in the same
 * frame.
 */
package org.prisarel.offerwall.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.toolbox.StringRequest;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.prisarel.offerwall.DeviceSession;
import org.prisarel.offerwall.R;
import org.prisarel.offerwall.adapter.OrderAdapter;
import org.prisarel.offerwall.util.ApiUtils;
import org.prisarel.offerwall.util.ResponseTransform;
import org.prisarel.offerwall.model.OfferItem;
import org.json.JSONObject;

public class AppListFragment extends Fragment {

    /**
     * Supplies the user id and secret for signing, the request queue via addRequest, and the offer
     * store.
     */
    DeviceSession manager;

    OrderAdapter adapter;

    LinearLayout emptyView;

    /**
     * Both listeners dismiss this dialog, so it has to exist by the time a response is handled.
     */
    ProgressDialog progressDialog;

    RecyclerView appList;

    private RecyclerView.LayoutManager layoutManager;

    private FragmentManager fragmentManager;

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
        md.update(textToHash.getBytes(), 0, textToHash.length());
        // Signum 1 reads the digest as a positive number, so no minus sign appears. Leading zero
        // nibbles are lost, which the loop puts back; 30 hex digits get two zeros prepended.
        String result = new BigInteger(1, md.digest()).toString(16);
        while (result.length() < 32) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Filter installed apps
     *
     * @param offers list of available tasks
     */
    List<OfferItem> filterInstalled(List<OfferItem> offers) {
        // Removing through the iterator lets the list shrink during the walk; the same list object
        // is returned, not a copy.
        Iterator<OfferItem> iterator = offers.iterator();
        while (iterator.hasNext()) {
            OfferItem offer = iterator.next();
            // Only offers not yet started are dropped when their app is present; offers already in
            // progress stay listed.
            if (offer.getStatus().equalsIgnoreCase("new")) {
                String packageName = offer.getPackageName();
                if (ApiUtils.isAppInstalled(getActivity(), packageName)) {
                    iterator.remove();
                }
            }
        }
        return offers;
    }


    private void loadApps() {
        // Signed as md5 of the timestamp text followed by the secret, so ts 1234 and secret s give
        // md5("1234s"). The ts, hash and userId go together in one JSON object.
        final long ts = System.currentTimeMillis();
        final String hash = md5(String.valueOf(ts)
                + manager.getUserSession().getSecret());

        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", String.valueOf(ts));
        params.put("hash", hash);
        params.put("userId", String.valueOf(manager.getUserSession().getUserId()));

        String url = "https://offers.example/backend/apps/list";
        StringRequest stringRequest = ResponseTransform.createRequest(url, new JSONObject(params),
                new AppListResponseListener(this),
                new AppListErrorListener(this));
        manager.addRequest(stringRequest);
    }

    /**
     * Replaces whatever sits in the frame container with the detail screen for this offer id.
     * commitAllowingStateLoss lets the swap go through even after the activity's state has been
     * saved.
     */
    public void showTask(int id) {
        TaskDetailFragment fragment = TaskDetailFragment.newInstance(id);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame, fragment, "StartTaskFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedState) {
        View view = inflater.inflate(R.layout.aa_show_list_apps_fragment, container, false);
        super.onCreate(savedState);
        this.manager = DeviceSession.getInstance(getActivity());
        fragmentManager = getActivity().getSupportFragmentManager();

        emptyView = (LinearLayout) view.findViewById(R.id.no_orders);

        appList = (RecyclerView) view.findViewById(R.id.apps);
        appList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        appList.setLayoutManager(layoutManager);

        // The menu button on this screen closes the whole activity.
        view.findViewById(R.id.menu).setOnClickListener(new CloseClickListener(this));
        // The spinner is shown right after queuing; the response listener dismisses it whether the
        // list ends up filled or empty.
        loadApps();
        this.progressDialog = new ProgressDialog(getActivity());
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(getActivity().getString(R.string.loading));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setProgress(0);
        this.progressDialog.setMax(100);
        this.progressDialog.show();

        return view;
    }

}
