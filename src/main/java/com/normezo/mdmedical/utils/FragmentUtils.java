package com.normezo.mdmedical.utils;

import android.support.v4.app.j;
import android.support.v4.app.o;
import android.support.v4.app.t;

public class FragmentUtils {

    public static void addFragment(o fm, j fragment, int containerViewId, boolean addToBackStack) {

        t ft = fm.a();
        ft.a(containerViewId, fragment);
        if (addToBackStack) {
            ft.a(fragment.getClass().getSimpleName());
        }
        ft.c();
    }

}
