/*
 * Builds fragment transactions that fade fragments in and out. Removal uses
 * commitAllowingStateLoss, so it still goes through after the activity has saved its state, at the
 * cost of that change possibly missing from the saved state.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class FragmentWorker {

    public static FragmentTransaction getTransactionWithAlphaAnim(FragmentManager fragmentManager) {
        return fragmentManager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        getTransactionWithAlphaAnim(fragmentManager).remove(fragment).commitAllowingStateLoss();
    }
}
