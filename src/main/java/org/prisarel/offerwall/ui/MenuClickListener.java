/*
 * Menu button handler on the task detail screen. It casts the host to ModuleActivity to show the
 * offer list again, so the host must be of that type.
 */
package org.prisarel.offerwall.ui;

import android.view.View;

import org.prisarel.offerwall.ModuleActivity;

class MenuClickListener implements View.OnClickListener {
    final TaskDetailFragment fragment;

    MenuClickListener(TaskDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((ModuleActivity) fragment.getActivity()).showAppList();
    }
}
