/*
 * Keeps two static settings, a limit of 254 and a weight list of 126, 0, 0, both assigned in the
 * static initializer; Accessor exposes the same values through instance methods.
 */
package com.normezo.config;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;

public final class Config {
    public final static class Accessor {
        public final int getLimit() {
            return Config.getLimit();
        }

        public final ArrayList<Integer> getWeights() {
            return Config.getWeights();
        }

        private Accessor() {
        }

        public Accessor(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    private static int limit;
    private static final ArrayList<Integer> weights;

    public static final int getLimit() {
        return limit;
    }

    /**
     * Returns the live list, not a copy, so changes made through it reach every caller even though
     * the field is final.
     */
    public static final ArrayList<Integer> getWeights() {
        return weights;
    }

    public static final Accessor accessor = new Accessor(null);

    static {
        limit = 254;
        weights = CollectionsKt.arrayListOf(new Integer[]{126, 0, 0});
    }
}
