/*
 * Keeps the offerwall module's process-wide state in one lazily built instance: a Volley request
 * queue, the user session that AdApps.connect stores, and the offers that getOffer searches by id.
 * The session stays null until a connect succeeds.
 */
package org.prisarel.offerwall;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.prisarel.offerwall.model.OfferItem;

/**
 * The module's state on this device: the user's session with the offerwall backend,
 * the offers shown last and the module's own request queue.
 */
public class DeviceSession {

    private static DeviceSession instance;

    private final RequestQueue requestQueue;

    private UserSession userSession;

    private List<OfferItem> offers = new ArrayList<OfferItem>();

    private DeviceSession(Context context) {
        // The queue is built on the application context, so the activity passed to the first
        // getInstance is not kept alive by it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so that threads racing on the first call cannot build two instances; later
     * calls ignore their context.
     */
    public static synchronized DeviceSession getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceSession(context);
        }
        return instance;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }

    public <T> void addRequest(Request<T> request) {
        requestQueue.add(request);
    }

    public void setOffers(List<OfferItem> offers) {
        this.offers = offers;
    }

    /**
     * A linear scan returns the first offer with that id, or null when none matches. It also
     * returns null before any setOffers call, since the list starts empty.
     */
    public OfferItem getOffer(int id) {
        for (OfferItem offer : offers) {
            if (offer.getId() == id) {
                return offer;
            }
        }
        return null;
    }

    public static class UserSession {

        private final int userId;

        private final String secret;

        UserSession(int userId, String secret) {
            this.userId = userId;
            this.secret = secret;
        }

        public int getUserId() {
            return userId;
        }

        public String getSecret() {
            return secret;
        }
    }
}
