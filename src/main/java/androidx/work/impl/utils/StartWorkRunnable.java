/*
 * Wraps the start of one work spec as a Runnable so it can be posted to an executor; run hands the
 * stored id and runtime extras to the work manager's processor.
 */
package androidx.work.impl.utils;

import androidx.work.impl.Extras;
import androidx.work.impl.WorkManagerImpl;

public class StartWorkRunnable implements Runnable {
    private WorkManagerImpl processor;
    private String workSpecId;
    private Extras.RuntimeExtras extras;

    public StartWorkRunnable(WorkManagerImpl processor, String workSpecId, Extras.RuntimeExtras extras) {
        this.processor = processor;
        this.workSpecId = workSpecId;
        this.extras = extras;
    }

    @Override
    public void run() {
        processor.getProcessor().startWork(workSpecId, extras);
    }
}
