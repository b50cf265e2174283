/*
 * Receives a task record's id after its job succeeds or fails.
 */
package com.normezo.mdmedical.task;

public interface BgTaskListener {
    void onSuccess(String id);

    void onFail(String id);
}
