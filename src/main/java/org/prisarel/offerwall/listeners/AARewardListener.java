/*
 * Receives the coins earned for a completed offer.
 */
package org.prisarel.offerwall.listeners;

public interface AARewardListener {

    void onOfferCompleted(int coins);
}
