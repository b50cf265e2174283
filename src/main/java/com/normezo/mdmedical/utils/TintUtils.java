package com.normezo.mdmedical.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.a.a.a_2;
import android.widget.ImageView;

public class TintUtils {

    public static void tintImage(ImageView view, int color) {
        Drawable drawable = a_2.f(view.getDrawable().mutate());
        a_2.a(drawable, color);
        a_2.a(drawable, PorterDuff.Mode.SRC_IN);
        view.setImageDrawable(drawable);

    }
}
