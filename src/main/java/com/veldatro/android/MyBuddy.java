package com.veldatro.android;

/**
 * A SIP buddy as MyAppObserver.notifyBuddyState names it; the app keeps no buddies.
 */
public class MyBuddy {
}
