/*
 * Screen listing call rates by direction for one country. It takes the country name from the
 * launching intent's countryName extra, shows it as the title, and posts it as isoCountryName to
 * the directions endpoint through MyApplication.doSendRequest. The reply becomes a flat list with
 * a header row before each non-empty group, mobile first. The progress view is then swapped for
 * the list.
 */
package com.veldatro.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldatro.android.adapters.RateDetailsViewAdapter;
import com.veldatro.android.commons.RateDirection;
import com.veldatro.android.commons.RateDirectionJsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RateDetailsActivity extends FragmentActivity {

	public static final String TAG = "RateDetailsActivity";
	/**
	 * Read when the activity object is constructed, after the application's onCreate has set the
	 * instance.
	 */
	private MyApplication application = MyApplication.getInstance();
	private ListView lvRateDitales;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rates_details);

		lvRateDitales = (ListView) findViewById(R.id.list_rate_details);

		findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final String isoCountryName = getIntent().getStringExtra("countryName");

		TextView tvTitle = (TextView) findViewById(R.id.menu_title);
		tvTitle.setText(isoCountryName);

		Map<String, String> params = new HashMap<String, String>();
		params.put("isoCountryName", isoCountryName);

		MyApplication.getInstance().doSendRequest("/api/veldatro-directions", new Response.Listener<String>() {
			@Override
			public void onResponse(String resp) {
				handleGetDirectionsResponse(resp);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any Volley error, including a timeout after all retries, shows the no-connection
				// message and leaves the progress view on screen.
				Utils.showPopupMessage(getResources().getString(R.string.no_internet_connection), RateDetailsActivity.this);
			}
		}, params, null);
	}

	private void handleGetDirectionsResponse(String resp) {
		try {
			RateDirectionJsonParser parser = new RateDirectionJsonParser();
			JSONObject response = new JSONObject(resp);

			// Example: two mobile and no landline directions give MOBILE header, mobile one,
			// mobile two; the LANDLINE header is left out.
			List<RateDirection> list = new ArrayList<>();
			List<RateDirection> mobileDirections = parser.parse(response.getJSONArray("mobileDirections"));
			if (mobileDirections != null && !mobileDirections.isEmpty()) {
				list.add(new RateDirection("MOBILE", true));
			}

			list.addAll(mobileDirections);

			List<RateDirection> landlineDirections = parser.parse(response.getJSONArray("landlineDirections"));
			if (landlineDirections != null && !landlineDirections.isEmpty()) {
				list.add(new RateDirection("LANDLINE", true));
			}
			list.addAll(landlineDirections);

			lvRateDitales.setAdapter(
					new RateDetailsViewAdapter(
							application, R.layout.list_item_rate_details, list));

			// Reached only after both arrays have parsed, so on a parse error the progress view
			// stays shown.
			findViewById(R.id.progress_wrap).setVisibility(View.GONE);
			findViewById(R.id.list_rate_details).setVisibility(View.VISIBLE);

		} catch (JSONException e) {
			// A response that is not a JSON object, or lacks either array, shows an error.
			Utils.showPopupMessage(getResources().getString(R.string.server_is_unavailable), RateDetailsActivity.this);
		}
	}
}
