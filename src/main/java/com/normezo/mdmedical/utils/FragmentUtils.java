/*
 * Adds a fragment to a container in one committed transaction, optionally putting it on the back
 * stack under its class's simple name so the back key removes it again.
 */
package com.normezo.mdmedical.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {

    public static void addFragment(FragmentManager fm, Fragment fragment, int containerViewId, boolean addToBackStack) {

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerViewId, fragment);
        if (addToBackStack) {
            ft.addToBackStack(fragment.getClass().getSimpleName());
        }
        ft.commit();
    }

}
