/*
 * Hands out sequential integer ids from two independent counters kept in private shared
 * preferences, one for job scheduler ids and one for alarm manager ids. Both public methods lock
 * on the class object, so every instance in the process shares one lock around the read-then-write
 * in nextId.
 */
package androidx.work.impl.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class IdGenerator {
    private static final String PREFERENCES = "androidx.work.util.id";
    private static final String NEXT_JOB_SCHEDULER_ID = "next_job_scheduler_id";
    private static final String NEXT_ALARM_MANAGER_ID = "next_alarm_manager_id";
    private android.content.SharedPreferences preferences;

    public IdGenerator(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value and stores its successor, with a missing key counting as 0. For
     * example, stored 5 returns 5 and stores 6, while stored Integer.MAX_VALUE returns it and
     * wraps the stored value to 0 instead of overflowing to a negative number.
     */
    private int nextId(String preference) {
        int nextId = preferences.getInt(preference, 0);
        int nextCandidateId = nextId == Integer.MAX_VALUE ? 0 : nextId + 1;
        preferences.edit().putInt(preference, nextCandidateId).apply();
        return nextId;
    }

    public int nextJobSchedulerId() {
        synchronized (IdGenerator.class) {
            return nextId(NEXT_JOB_SCHEDULER_ID);
        }
    }

    public int nextAlarmManagerId() {
        synchronized (IdGenerator.class) {
            return nextId(NEXT_ALARM_MANAGER_ID);
        }
    }
}
