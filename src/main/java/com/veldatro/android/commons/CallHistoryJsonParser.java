/*
 * Turns a JSON array of call history objects into CallHistoryView items, in order. Each object
 * must carry id, duration, phone and date, and downloadUrl is read only when present.
 */
package com.veldatro.android.commons;

import com.veldatro.android.domain.CallHistoryView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallHistoryJsonParser {

    public List<CallHistoryView> parse(JSONArray jsonArray) {
        int len = jsonArray.length();
        List<CallHistoryView> items = new ArrayList<CallHistoryView>(len);
        for (int i = 0; i < len; i++) {
            try {
                // An element that is not a JSONObject throws ClassCastException, which this loop
                // does not catch.
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                CallHistoryView item = getItem(jsonObj);
                items.add(item);
            } catch (JSONException e) {
                // Unlike the other parsers in this package, one malformed entry aborts the whole
                // parse instead of being skipped.
                throw new RuntimeException(e);
            }
        }
        return items;
    }

    /**
     * getLong, getInt and getString throw JSONException when their key is missing or cannot be
     * converted.
     */
    public CallHistoryView getItem(JSONObject jsonObject) throws JSONException {
        CallHistoryView callHistoryView = new CallHistoryView(
                jsonObject.getLong("id"),
                jsonObject.getInt("duration"),
                jsonObject.getString("phone"),
                jsonObject.getString("date"));
        // The key is optional, so entries without it keep the default downloadUrl of
        // CallHistoryView.
        if(jsonObject.has("downloadUrl")) {
            callHistoryView.setDownloadUrl(jsonObject.getString("downloadUrl"));
        }
        return callHistoryView;
    }
}
