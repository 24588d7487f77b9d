/*
 * Hosts the offerwall screens in one frame, starting with the offer list; showAppList puts a fresh
 * AppListFragment back in that frame.
 */
package org.prisarel.offerwall;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import org.prisarel.offerwall.ui.AppListFragment;

public class ModuleActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_module_activity);
        // After a recreation the fragment manager restores the previous fragment, so a new list is
        // added only on first creation.
        if (savedInstanceState == null) {
            showAppList();
        }
    }

    public void showAppList() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, new AppListFragment(), "AppListFragment");
        transaction.commitAllowingStateLoss();
    }
}
