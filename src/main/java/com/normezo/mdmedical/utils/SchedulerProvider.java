/*
 * Holds one shared instance whose three scheduler methods all return the RxJava io scheduler, so
 * work subscribed through any of them runs on the same growing pool of I/O threads.
 */
package com.normezo.mdmedical.utils;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The schedulers that the app's background work subscribes on.
 */
public class SchedulerProvider {
    private static final SchedulerProvider INSTANCE = new SchedulerProvider();

    public static SchedulerProvider getInstance() {
        return INSTANCE;
    }

    public Scheduler getSubscribeScheduler() {
        return Schedulers.io();
    }

    public Scheduler backgroundScheduler() {
        return Schedulers.io();
    }

    public Scheduler io() {
        return Schedulers.io();
    }
}
