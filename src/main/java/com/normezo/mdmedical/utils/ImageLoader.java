package com.normezo.mdmedical.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads a picture from its URL into a view (the avatar), scaled to sizePx, with a placeholder
 * until it arrives or when it fails.
 */
public class ImageLoader {

    public static void loadImage(ImageView view, String url, int sizePx, int placeholderRes) {
        Glide.with(view)
                .load(url)
                .apply(new RequestOptions().override(sizePx).placeholder(placeholderRes).error(placeholderRes))
                .into(view);
    }
}
