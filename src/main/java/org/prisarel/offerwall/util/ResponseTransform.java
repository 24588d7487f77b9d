/*
 * Adapts Volley's StringRequest to a JSON exchange: the request posts a JSONObject as a UTF-8 JSON
 * body, and the answer text is parsed before the caller's listener sees it. Text that is not a
 * JSON object goes to the caller's error listener as a ParseError, so bad bodies and transport
 * errors are handled in one place.
 */
package org.prisarel.offerwall.util;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseTransform {

    /**
     * A POST of the given JSON body whose answer reaches the listener as a JSONObject.
     */
    public static StringRequest createRequest(String url, final JSONObject body,
                                              final Response.Listener<JSONObject> listener,
                                              final Response.ErrorListener errorListener) {
        return new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    errorListener.onErrorResponse(new ParseError(e));
                    // Returning here keeps the success listener from also running after the error
                    // was reported.
                    return;
                }
                listener.onResponse(json);
            }
        }, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    // Every Java runtime must support UTF-8, so the catch only satisfies the
                    // checked exception.
                    return body.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }
}
