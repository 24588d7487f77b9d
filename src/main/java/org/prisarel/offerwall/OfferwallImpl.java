package org.prisarel.offerwall;

import org.prisarel.offerwall.listeners.AARewardListener;

/**
 * Static state; AdApps.showOfferwall sets the reward listener before it opens the screen.
 */
public class OfferwallImpl {

    /**
     * Listener of the offerwall shown last; told of each completed offer.
     */
    public static AARewardListener pendingRewardListener;
}
