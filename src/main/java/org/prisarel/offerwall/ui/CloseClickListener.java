/*
 * Menu button handler on the offer list: finishing the host activity leaves the whole offer
 * screen, not just this fragment.
 */
package org.prisarel.offerwall.ui;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final AppListFragment fragment;

    CloseClickListener(AppListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getActivity().finish();
    }
}
