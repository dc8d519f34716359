/*
 * Adds or removes a fragment in the main container with slide animations; both methods do nothing
 * when given a null activity.
 */
package com.lantetor.navcasts.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lantetor.navcasts.R;

public class TransactionHelper {
    public static void SlideIn(FragmentActivity context, Fragment fragment) {
        if (context != null) {
            FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
            // Sets only an enter animation: the added fragment slides in while the views beneath
            // it stay put.
            transaction.setCustomAnimations(R.animator.slide_in, 0);
            transaction.add(R.id.container, fragment);
            transaction.commit();
        }
    }

    public static void SlideOut(FragmentActivity context, Fragment fragment) {
        if (context != null) {
            FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
            // Uses the same slide-out animation for all four slots, so the removal looks the same
            // whichever slot applies.
            transaction.setCustomAnimations(R.animator.slide_out, R.animator.slide_out, R.animator.slide_out, R.animator.slide_out);
            transaction.remove(fragment);
            transaction.commit();
        }
    }
}
