/*
 * Classifies the device by the country of the default Locale into China, US, Korea or others, and
 * adds a check for two further country codes. Each call reads the locale anew, so results follow
 * changes to the locale at run time.
 */
package com.normezo.mdmedical.utils;

import java.util.Locale;

public class RegionUtils {

    public enum Region {
        CHINA, US, KOREA, OTHERS
    }

    public static boolean isUsRegion() {
        Region region = getRegion();
        return region == Region.US;
    }

    /**
     * Takes the region as an argument, so callers can reuse one getRegion result.
     */
    public static boolean isChinaRegion(Region region) {
        return region == Region.CHINA;
    }

    public static boolean isMyanmarOrLiberia() {
        Locale locale = Locale.getDefault();
        return "MM".equals(locale.getCountry()) || "LR".equals(locale.getCountry());
    }

    public static Region getRegion() {
        String country = Locale.getDefault().getCountry();
        AppLogger.logDebug("Region", "Country: " + country);
        // Compares against the country codes of the Locale constants; a locale without a country
        // matches none of them and yields OTHERS.
        if (Locale.CHINA.getCountry().equals(country)) {
            return Region.CHINA;
        } else if (Locale.US.getCountry().equals(country)) {
            return Region.US;
        } else if (Locale.KOREA.getCountry().equals(country)) {
            return Region.KOREA;
        } else {
            return Region.OTHERS;
        }
    }
}
