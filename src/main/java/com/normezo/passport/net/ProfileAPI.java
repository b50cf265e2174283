/*
 * Fetches a user's profile with a blocking GET. The user id fills the USER_PROFILE path template,
 * and app_token goes into the query string. The result is the parsed Profile, null when appToken
 * is empty, or an otherwise empty Profile carrying WebAPI.getError's code when the request fails.
 */
package com.normezo.passport.net;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.toolbox.queue.RequestQueueManager;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.normezo.passport.Configs;
import com.normezo.passport.PanLog;
import com.normezo.passport.entity.Profile;
import com.normezo.passport.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * data api
 */

public class ProfileAPI extends WebAPI {
    public static Profile getProfile(Context context, String userId, String appToken) {
        if (TextUtils.isEmpty(appToken)) {
            PanLog.e("getProfile error--appToken is null");
            return null;
        }
        final RequestFuture future = RequestFuture.newFuture();
        Map<String, String> params = new HashMap<>();
        params.put("app_token", appToken);
        // userId replaces the format placeholder in the path as given, before the query string is
        // appended.
        String url = String.format(WebAPI.getIdUrl(context, Configs.PATH.USER_PROFILE), userId);
        url = url + "?" + Utils.encodeParameters(params);
        EntityRequest request = new EntityRequest<>(
                Request.Method.GET,
                url,
                null,
                Profile.class,
                future,
                future
        );
        request.setShouldCache(false);
        RequestQueueManager.getInstance(context).add(WebAPI.setRetryPolicy(request));
        if (PanLog.isLoggable()) {
            PanLog.d(url);
        }
        Profile profile;
        try {
            // Blocks with no timeout until the response or an error arrives. Any failure becomes
            // an error-coded Profile rather than an exception.
            profile = (Profile) future.get();
        } catch (Exception e) {
            profile = new Profile();
            profile.setErrorCode(WebAPI.getError(e));
        }
        return profile;
    }
}
