package org.prisarel.offerwall.listeners;

public interface AAConnectListener {

    /**
     * @param size number of offers available to the user
     */
    void onConnectSuccess(int size);

    /**
     * Called when the request fails or its answer lacks a required field.
     */
    void onConnectFailure();
}
