/*
 * Starts the offerwall module for a host app. connect posts the user's cookie and app id as a JSON
 * body through ResponseTransform and queues the request on the shared DeviceSession. A good answer
 * stores the returned user id and secret as the session and then reports the offer count; a
 * transport error or a missing field ends in onConnectFailure. showOfferwall parks the reward
 * listener in OfferwallImpl's static field before starting ModuleActivity, so the listener is in
 * place when the offerwall opens.
 */
package org.prisarel.offerwall;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.prisarel.offerwall.listeners.AAConnectListener;
import org.prisarel.offerwall.listeners.AARewardListener;
import org.prisarel.offerwall.util.ResponseTransform;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the offerwall module.
 */
public class AdApps {

    /**
     * Registers the user with the offerwall backend and keeps the session.
     *
     * @param cookie the host app's id of the user
     * @param appId  the host app's id at the offerwall
     */
    public static void connect(Context context, String cookie, String appId, final AAConnectListener listener) {
        final DeviceSession session = DeviceSession.getInstance(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("cookie", cookie);
        params.put("appId", appId);

        String url = "https://offers.example/backend/connect";
        StringRequest stringRequest = ResponseTransform.createRequest(url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The session is stored before onConnectSuccess runs. A missing
                            // "userId" or "secret" throws before anything is stored, while a
                            // missing "offers" throws after the session is stored; failure is
                            // reported either way.
                            session.setUserSession(new DeviceSession.UserSession(
                                    response.getInt("userId"), response.getString("secret")));
                            listener.onConnectSuccess(response.getInt("offers"));
                        } catch (JSONException e) {
                            Log.e("AdApps", "connect", e);
                            listener.onConnectFailure();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("AdApps", "connect", error);
                        listener.onConnectFailure();
                    }
                });
        // Nothing is sent until the request joins the queue, and both callbacks run later.
        session.addRequest(stringRequest);
    }

    public static void showOfferwall(Context context, AARewardListener listener) {
        // A later call replaces the earlier listener.
        OfferwallImpl.pendingRewardListener = listener;
        context.startActivity(new Intent(context, ModuleActivity.class));
    }
}
