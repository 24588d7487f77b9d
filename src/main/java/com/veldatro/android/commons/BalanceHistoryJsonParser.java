package com.veldatro.android.commons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses balance history entries. Entries that raise JSONException, or have an unknown type, are
 * skipped with a stack trace, and the rest are kept.
 */
public class BalanceHistoryJsonParser {

    public List<BalanceHistoryView> parse(JSONArray jsonArray) {
        int len = jsonArray.length();
        List<BalanceHistoryView> items = new ArrayList<BalanceHistoryView>(len);
        for (int i = 0; i < len; i++) {
            try {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                BalanceHistoryView item = getItem(jsonObj);
                items.add(item);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * "type" must match a BalanceHistoryViewType name exactly. Any other string throws
     * IllegalArgumentException, which the loop in parse catches.
     */
    public BalanceHistoryView getItem(JSONObject jsonObject) throws JSONException {
        return new BalanceHistoryView(
                jsonObject.getString("date"),
                BalanceHistoryViewType.valueOf(jsonObject.getString("type")),
                jsonObject.getInt("amount"));
    }
}
