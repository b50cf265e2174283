package com.normezo.mdmedical.sensor;

import org.greenrobot.eventbus.EventBus;

/**
 * The event that SensorTaskManager posts when a recording's data is saved (with the count of
 * its samples) or the recording is closed (without), for whoever then uploads it.
 */
public class NotifyQueue {
    public final long count;

    public NotifyQueue(long count) {
        this.count = count;
    }

    public NotifyQueue() {
        this(0);
    }

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
