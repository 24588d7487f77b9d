/*
 * Shows the signed-in user's balance history as a list. onCreate sends the session cookie to the
 * balance-history endpoint, and processBalanceResponse turns the JSON array reply into list rows.
 * The progress area stays on screen until a reply arrives. It is then either hidden behind the
 * filled list or replaced by an "empty" message.
 */
package com.veldatro.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.adapters.BalanceHistoryListViewAdapter;
import com.veldatro.android.commons.BalanceHistoryJsonParser;
import com.veldatro.android.commons.BalanceHistoryView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class BalanceHistoryActivity extends FragmentActivity {

    public static final String TAG = "BalanceHistoryActivity";

    private ListView list;
    private LinearLayout progress;

    /**
     * The application singleton supplies the session cookie for the request.
     */
    private MyApplication application = MyApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_history);

        progress = (LinearLayout) findViewById(R.id.progress_wrap);
        list = (ListView) findViewById(R.id.list);

        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The cookie is the only parameter, so the server identifies the user from the session
        // alone.
        Map<String, String> params = new HashMap<>();
        params.put("cookie", application.getCookie());

        // The null last argument means this request is sent without a tag.
        MyApplication.getInstance().doSendRequest("/api/get-balance-history", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                processBalanceResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Transport-level failures, as opposed to bad replies, get the no-internet
                // message.
                Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), BalanceHistoryActivity.this);
            }
        }, params, null);
    }

    /**
     * Builds an adapter from a JSON array reply. The list is filled and made visible only when the
     * array yields at least one entry.
     */
    private void processBalanceResponse(String response) {

        Log.d(TAG, response);
        try {

            BalanceHistoryJsonParser parser = new BalanceHistoryJsonParser();
            List<BalanceHistoryView> result = parser.parse(new JSONArray(response));

            if (!result.isEmpty()) {

                BalanceHistoryListViewAdapter adapter = new BalanceHistoryListViewAdapter(this, R.layout.list_item_balance_history, result);

                list.setAdapter(adapter);
                list.setVisibility(View.VISIBLE);
                // This is the same view as the progress field, looked up again and hidden once
                // rows exist.
                findViewById(R.id.progress_wrap).setVisibility(View.GONE);
            } else {

                // With no entries, the progress wrap is reused as the empty-state container: its
                // contents are cleared and a centred "empty" label is put in.
                progress.removeAllViews();

                TextView emply = new TextView(this);
                emply.setText(R.string.empty);
                emply.setGravity(Gravity.CENTER);

                progress.addView(emply);
            }

        } catch (Exception e) {
            Utils.showPopupMessage(getResources().getString(R.string.server_is_unavailable), BalanceHistoryActivity.this);
        }
    }
}
