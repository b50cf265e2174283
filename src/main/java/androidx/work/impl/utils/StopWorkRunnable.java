/*
 * Stops one work spec as a Runnable inside a database transaction: a spec found RUNNING is put
 * back to ENQUEUED before the processor is told to stop it, and the outcome is logged.
 */
package androidx.work.impl.utils;

import android.util.Log;

import androidx.work.State;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;

public class StopWorkRunnable implements Runnable {
    private WorkManagerImpl processor;
    private String workSpecId;

    public StopWorkRunnable(WorkManagerImpl processor, String workSpecId) {
        this.processor = processor;
        this.workSpecId = workSpecId;
    }

    @Override
    public void run() {
        WorkDatabase database = processor.getWorkDatabase();
        WorkSpecDao workSpectDao = database.workSpecDao();

        // The state check, the reset and the stop call share one transaction; if anything throws
        // before setTransactionSuccessful, endTransaction in the finally block rolls the state
        // change back.
        database.beginTransaction();
        try {
            State state = workSpectDao.getState(workSpecId);
            if (state == State.RUNNING) {
                workSpectDao.setState(State.ENQUEUED, workSpecId);
            }
            // The stop result is only logged, and the state reset stands whether or not the
            // processor had this spec running.
            boolean isStopped = processor.getProcessor().stopWork(workSpecId);
            Log.d("StopWorkRunnable",
                        String.format("StopWorkRunnable for %s; Processor.stopWork = %s", workSpecId, isStopped));
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }
}
