package com.normezo.passport.api;

import com.normezo.passport.Configs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Common part of the e-mail and phone services of the user server.
 */
public class BaseUserService {

    /**
     * The user server URL of pattern with each argument URL-encoded, for example
     * ("registrations/%s?country_code=%s", "+8613800000000", "CN") gives
     * "<user server>registrations/%2B8613800000000?country_code=CN".
     */
    public static String buildUrlByParams(String pattern, String... args) {
        Object[] encoded = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            try {
                encoded[i] = URLEncoder.encode(args[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encoded[i] = args[i];
            }
        }
        return Configs.getUserDomain() + String.format(pattern, encoded);
    }
}
