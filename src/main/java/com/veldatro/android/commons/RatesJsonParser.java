/*
 * Turns a JSON array into RateItem objects. Entries without isoCode are dropped, and entries that
 * raise JSONException are printed and skipped.
 */
package com.veldatro.android.commons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesJsonParser {

    public List<RateItem> parseRates(JSONArray jsonArray) {
        int len = jsonArray.length();
        List<RateItem> items = new ArrayList<RateItem>(len);
        for (int i = 0; i < len; i++) {
            try {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                RateItem item = getItem(jsonObj);
                // getItem returns null for an object without isoCode, so such entries are left out
                // instead of being added as nulls.
                if (item != null) {
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    public RateItem getItem(JSONObject jsonObject) throws JSONException {
        // isoCode becomes the flag key. For example, {"isoCode":"xx", ...} leads the adapters to
        // load "flags/xx.png". Once isoCode is present, name, minPrice and phonePrefix are all
        // required.
        return jsonObject.has("isoCode") ? new RateItem(jsonObject.getString("name"), jsonObject.getString("minPrice"), jsonObject.getString("isoCode"), jsonObject.getString("phonePrefix")) : null;
    }
}
