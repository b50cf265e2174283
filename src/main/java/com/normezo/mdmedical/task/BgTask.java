/*
 * Base for background jobs run by BgTaskManager. Each subclass declares a type and reports the
 * outcome by record id through the listener.
 */
package com.normezo.mdmedical.task;

import com.normezo.mdmedical.models.BgTaskInfo;

/**
 * 后台任务
 */
public abstract class BgTask {
    protected final String tag=this.getClass().getSimpleName();
    protected BgTaskListener listener;

    public abstract int getTaskType();

    public void setListener(BgTaskListener listener) {
        this.listener = listener;
    }

    //执行任务
    public abstract void execute(BgTaskInfo bgTaskInfo);

    /**
     * Both notify methods do nothing when no listener is set.
     */
    protected void notifySuccess(String id){
        if (listener!=null){
            listener.onSuccess(id);
        }
    }

    protected void notifyFailure(String id){
        if (listener!=null){
            listener.onFail(id);
        }
    }
}
