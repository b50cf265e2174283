package com.normezo.mdmedical.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads a picture from its URL into an image view, round and at the given size, with a
 * placeholder until it arrives (and in its place when it fails).
 */
public class ImageLoader {

    public static void loadImage(ImageView view, String url, int sizePx, int placeholder) {
        Glide.with(view.getContext()).load(url)
                .apply(new RequestOptions().override(sizePx).circleCrop().placeholder(placeholder).error(placeholder))
                .into(view);
    }
}
