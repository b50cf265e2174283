package com.normezo.mdmedical.models;

/**
 * The measure types of a recording: "HEART" (a wrist measurement), "CHEST_HEART" (the first
 * segment of a chest-probe recording, which heads its group) and "CHEST_HEART_SUBTYPE" (a
 * later segment of that group).
 */
public class MeasureContentType {
    public static boolean isHeart(String type) {
        return "HEART".equals(type);
    }

    public static boolean isProbe(String type) {
        return isProbeGroup(type) || isProbeFragment(type);
    }

    public static boolean isProbeGroup(String type) {
        return "CHEST_HEART".equals(type);
    }

    public static boolean isProbeFragment(String type) {
        return "CHEST_HEART_SUBTYPE".equals(type);
    }
}
