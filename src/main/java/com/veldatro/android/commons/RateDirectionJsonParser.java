/*
 * Parses a JSON array of objects into RateDirection items, each with a name and a price. An entry
 * that fails to parse is printed and skipped.
 */
package com.veldatro.android.commons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateDirectionJsonParser {

    public List<RateDirection> parse(JSONArray jsonArray) {
        int len = jsonArray.length();
        List<RateDirection> items = new ArrayList<RateDirection>(len);
        for (int i = 0; i < len; i++) {
            try {
                // A non-object element causes a ClassCastException, which is not caught here.
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                RateDirection item = getItem(jsonObj);
                items.add(item);
            } catch (JSONException e) {
                // The skipped entry is not replaced, so the result can be shorter than the input
                // array.
                e.printStackTrace();
            }
        }
        return items;
    }

    public RateDirection getItem(JSONObject jsonObject) throws JSONException {
        // The price is read as a string, so a numeric JSON value arrives as its text form.
        return new RateDirection(jsonObject.getString("name"), jsonObject.getString("price"));
    }
}
