/*
 * Recolors an ImageView's drawable with one color; mutate() keeps the tint off other views sharing
 * the same drawable state, and SRC_IN keeps only the drawable's shape.
 */
package com.normezo.mdmedical.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ImageView;

public class TintUtils {

    public static void tintImage(ImageView view, int color) {
        Drawable drawable = DrawableCompat.wrap(view.getDrawable().mutate());
        DrawableCompat.setTint(drawable, color);
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        view.setImageDrawable(drawable);

    }
}
