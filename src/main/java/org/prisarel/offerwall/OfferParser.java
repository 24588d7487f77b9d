/*
 * Turns the backend's JSON offers into OfferItem objects in array order. parseOffers hands each
 * element to parseOffer, so one malformed element makes the whole list fail with a JSONException.
 */
package org.prisarel.offerwall;

import java.util.ArrayList;
import java.util.List;

import org.prisarel.offerwall.model.OfferItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferParser {

    public List<OfferItem> parseOffers(JSONArray array) throws JSONException {
        List<OfferItem> offers = new ArrayList<OfferItem>(array.length());
        for (int i = 0; i < array.length(); i++) {
            offers.add(parseOffer(array.getJSONObject(i)));
        }
        return offers;
    }

    /**
     * id, name, image, price, status and package are required and throw when absent. The other
     * fields have defaults: openCount is 0, enabled is true and the remaining strings are empty.
     */
    public OfferItem parseOffer(JSONObject json) throws JSONException {
        OfferItem offer = new OfferItem();
        offer.setId(json.getInt("id"));
        offer.setName(json.getString("name"));
        offer.setImageUrl(json.getString("image"));
        offer.setPrice(json.getInt("price"));
        offer.setStatus(json.getString("status"));
        offer.setOpenCount(json.optInt("openCount"));
        offer.setPackageName(json.getString("package"));
        offer.setDays(json.optString("days"));
        offer.setSearchQuery(json.optString("searchQuery"));
        offer.setHint(json.optString("hint"));
        offer.setEnabled(json.optBoolean("enabled", true));
        offer.setDescription(json.optString("description"));
        return offer;
    }
}
