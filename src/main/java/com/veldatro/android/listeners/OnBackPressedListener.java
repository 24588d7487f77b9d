package com.veldatro.android.listeners;

/**
 * A screen that handles the back key itself.
 */
public interface OnBackPressedListener {
    /**
     * Called on a press of the back key.
     */
    void onBackPressed();
}
