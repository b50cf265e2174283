/*
 * Starts a sync by making a fresh SyncDataParser, then asks TimeSync2 for activity, EG and PG data
 * in that order, each from its own start time; each request's callback parses what arrives. EG
 * goes before PG because the parser aligns PG packet times to the EG times it last saw. The
 * handler thread routes messages by their what code to the same parser. stop quits that thread and
 * cancels TimeSync2, after which startSync returns false.
 */
package com.normezo.mdmedical.bluetooth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.ble.gatt.GattConnection;
import app.ble.data.SyncDataInfo;
import app.ble.device.SyncCallback;
import app.ble.device.TimeSync2;
import app.device.model.DataType;

import java.util.Calendar;
import java.util.List;

/**
 * Requests stored activity, EG and PG data from one connection through TimeSync2 and feeds the results to a
 * SyncDataParser.
 */
public class SyncDataCenter {
    private static final int MSG_RECEIVED_SPORT_DATA = 0;
    private static final int MSG_RECEIVED_EG_DATA = 1;
    private static final int MSG_RECEIVED_PG_DATA = 2;

    private GattConnection device = null;

    private Handler handler = null;
    private SyncDataParser parser = null;

    private boolean synced = false;
    private boolean cancelled = false;

    public SyncDataCenter(GattConnection device) {
        this.device = device;

        HandlerThread thread = new HandlerThread("SyncDataCenter");
        thread.start();

        handler = new Handler(thread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_RECEIVED_SPORT_DATA:
                        if (parser != null) {
                            parser.parse(DataType.SPORT, (List<SyncDataInfo>) msg.obj);
                        }
                        break;

                    case MSG_RECEIVED_PG_DATA:
                        if (parser != null) {
                            parser.parse(DataType.PG, (List<SyncDataInfo>) msg.obj);
                        }
                        break;
                    case MSG_RECEIVED_EG_DATA:
                        if (parser != null) {
                            parser.parse(DataType.EG, (List<SyncDataInfo>) msg.obj);
                        }
                        break;
                }

            }
        };
    }


    public void stop() {
        if (handler != null) {
            handler.getLooper().quit();

            handler = null;
        }

        // Makes startSync skip any requests it hasn't issued yet if stop runs while it is in
        // progress.
        cancelled = true;
        if (device != null) {
            TimeSync2.cancel(device);
        }
    }


    public boolean startSync(long actSince, long ppgSince, long ecgSince, final SyncListener listener) {
        if (device == null || listener == null || handler == null) {
            return false;
        }
        cancelled = false;
        final Calendar actFrom = Calendar.getInstance();
        final Calendar ecgFrom = Calendar.getInstance();
        final Calendar ppgFrom = Calendar.getInstance();
        // Each start time is a millisecond value turned into a Calendar for TimeSync2.
        actFrom.setTimeInMillis(actSince);
        ecgFrom.setTimeInMillis(ecgSince);
        ppgFrom.setTimeInMillis(ppgSince);

        parser = new SyncDataParser();
        parser.setListener(listener);
        if (!cancelled) {
            request(DataType.SPORT, actFrom);
        }
        if (!cancelled) {
            request(DataType.EG, ecgFrom);
        }
        if (!cancelled) {
            request(DataType.PG, ppgFrom);
        }
        cancelled = false;

        // Returns the outcome of the latest onSuccess or onFailure delivered before this point; a
        // callback arriving later changes synced but not this result.
        return synced;
    }

    /** Requests one data type from the given time, and parses the packets that come back. */
    private void request(final DataType type, Calendar from) {
        // Captured so each request's packets go to the parser of its own startSync even if a later
        // call replaces the field.
        final SyncDataParser target = parser;
        TimeSync2.syncTime(device, type, from, new SyncCallback() {
            @Override
            public void onSuccess(List<SyncDataInfo> packets) {
                if (target != null) {
                    target.parse(type, packets);
                }

                // Any success sets synced; a later failure of another request clears it again, so
                // the last callback wins.
                synced = true;
            }

            @Override
            public void onFailure() {
                synced = false;
            }

            @Override
            public void onProgress(long diff, long all) {
            }
        });
    }
}
