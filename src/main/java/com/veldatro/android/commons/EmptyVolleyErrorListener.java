/*
 * Volley error listener that only prints the stack trace and passes the error message to
 * CrashlyticsLogger.
 */
package com.veldatro.android.commons;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class EmptyVolleyErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        CrashlyticsLogger.log(error.getMessage());
    }
}
