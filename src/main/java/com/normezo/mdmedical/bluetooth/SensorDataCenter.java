/*
 * Runs live sampling over one GATT connection. startSampling asks SyncControl to stream, and
 * rawCallback posts each notified packet to a private HandlerThread, where a SensorDataParser made
 * for that start decodes it for the listener. The same thread runs two 10-second timers:
 * MSG_KEEP_DATA calls stopSync and restarts sampling when that fails, and MSG_KEEP_RATE feeds the
 * heart rate watchdog. After stopSampling the thread is gone and startSampling returns false.
 */
package com.normezo.mdmedical.bluetooth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.ble.gatt.GattConnection;
import app.ble.device.DataListener;
import app.ble.device.HeartRateControl;
import app.ble.device.SyncControl;
import app.device.model.ResultType;

import com.normezo.mdmedical.utils.AppLogger;

public class SensorDataCenter {
    private static final int MSG_PROCESS_DATA = 0;
    private static final int MSG_KEEP_RATE = 1;
    private static final int MSG_KEEP_DATA = 2;

    private GattConnection device = null;

    private Handler handler = null;
    private SensorDataParser parser = null;

    /**
     * Set by startSamplingMode; restartSample acts only when it is true, and then restarts with
     * all types (7).
     */
    private boolean sampling = false;
    private SensorDataListener listener = null;


    /**
     * Only queues the bytes, so decoding happens in order on the handler thread, whichever thread
     * delivers them.
     */
    private DataListener rawCallback = new DataListener() {
        @Override
        public void onData(byte[] data) {
            sendToHandler(MSG_PROCESS_DATA, data);
        }
    };


    public SensorDataCenter(GattConnection device) {
        this.device = device;

        HandlerThread thread = new HandlerThread("SensorDataCenter");
        thread.start();

        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_PROCESS_DATA:
                        if (parser != null) {
                            parser.parse((byte[]) msg.obj);
                        }
                        break;

                    case MSG_KEEP_RATE:
                        if (SensorDataCenter.this.device != null) {
                            if (HeartRateControl.feedWatchdog(SensorDataCenter.this.device)) {
                                Log.e("SensorDataCenter", "handleMessage: MSG_KEEP_RATE");
                            } else {
                                AppLogger.logInfo("SensorDataCenter", "handleMessage: MSG_KEEP_RATE error");
                            }

                            // Reschedules itself whether or not the feed worked, so the watchdog
                            // is fed every 10 s until stopSampling or a restart removes the
                            // message.
                            this.sendEmptyMessageDelayed(MSG_KEEP_RATE, 10000);

                        }
                        break;

                    case MSG_KEEP_DATA:
                        if (SensorDataCenter.this.device != null) {

                            if (SyncControl.stopSync(SensorDataCenter.this.device)) {
                                Log.e("SensorDataCenter", "handleMessage: MSG_KEEP_DATA");
                            } else {
                                AppLogger.logInfo("SensorDataCenter", "handleMessage: MSG_KEEP_DATA error");
                                // When stopSync returns false, restartSample clears all queued
                                // messages and, if sampling is set, starts again with a new parser
                                // and timers.
                                restartSample();
                            }
                            // restartSample has just queued its own MSG_KEEP_DATA through
                            // startSampling, so removing before re-sending keeps exactly one timer
                            // pending.
                            this.removeMessages(MSG_KEEP_DATA);
                            this.sendEmptyMessageDelayed(MSG_KEEP_DATA, 10000);

                        }
                        break;
                }

            }
        };

    }


    /**
     * Called on the handler thread when a keep-alive fails; synchronized, like startSampling and
     * stopSampling, so these don't interleave on the shared handler and parser.
     */
    private synchronized void restartSample() {
        if (sampling) {
            AppLogger.logInfo("SensorDataCenter", "restartSample");

            if (device != null && device.isReady()) {
                SyncControl.setMeasureMode(device, true);
            }

            if (handler != null) {
                handler.removeMessages(MSG_PROCESS_DATA);
                handler.removeMessages(MSG_KEEP_RATE);
                handler.removeMessages(MSG_KEEP_DATA);
            }


            startSamplingMode(listener,true);

        }
    }


    private void sendToHandler(int msgType, Object msgObj) {
        // After stopSampling the handler is null, so late packets are dropped instead of posted.
        if (handler != null && handler.getLooper() != null) {
            Message msg = Message.obtain();
            msg.what = msgType;
            msg.obj = msgObj;
            handler.sendMessage(msg);
        }
    }

    // Bit 1 (value 2, PPG) of the requested data types also switches on continuous heart rate measuring
    private boolean hasContinuousFlag(byte dataType) {
        return (dataType & 2) == 2;
    }


    private void createParser(boolean realtime) {
        parser = new SensorDataParser(realtime);
    }

    public synchronized void stopSampling(boolean offline) {

        if (device != null && device.isReady()) {
            SyncControl.setMeasureMode(device, offline);
        }

        if (handler != null) {
            handler.removeMessages(MSG_PROCESS_DATA);
            handler.removeMessages(MSG_KEEP_RATE);
            handler.removeMessages(MSG_KEEP_DATA);

            // Quitting the looper ends the HandlerThread; with handler null, sendToHandler drops
            // data and startSampling returns false from now on.
            handler.getLooper().quit();

            handler = null;

        }


    }


    public synchronized boolean startSampling(int data_type, SensorDataListener listener) {

        if (device == null || listener == null || handler == null) {
            return false;
        }

        boolean cancelled = false;
        ResultType result = SyncControl.startSync(device, rawCallback, (byte) data_type, (byte) 0);

        // Error and OfflineMeasure cancel the start; Normal gives a realtime parser, and any other
        // result a parser that relies on time packets.
        if (result == ResultType.Error || result == ResultType.OfflineMeasure) {
            cancelled = true;
        }


        if (!cancelled) {

            createParser(result == ResultType.Normal);
            parser.setListener(listener);


            handler.sendEmptyMessageDelayed(MSG_KEEP_DATA, 10000);


            if (hasContinuousFlag((byte) data_type)) {
                if (HeartRateControl.setHeartRateMode(device, HeartRateControl.HeartRateMode.CONTINUOUS, HeartRateControl.ToggleState.OPEN)) {

                    handler.sendEmptyMessageDelayed(MSG_KEEP_RATE, 10000);
                } else {
                    cancelled = true;
                }
            }


            // Reached only when continuous heart rate couldn't be switched on; the stream started
            // above is turned off and false is returned.
            if (cancelled) {
                SyncControl.setMeasureMode(device, false);
            }

        }


        return !cancelled;
    }


    public boolean startSamplingMode(SensorDataListener listener, boolean sampling) {
        this.sampling = sampling;
        this.listener = listener;
        // 7 sets bits 0, 1 and 2 of the requested types and 6 leaves bit 0 clear; both keep bit 1,
        // so both also try continuous heart rate.
        return startSampling(sampling ? 7 : 6, listener);

    }


}
