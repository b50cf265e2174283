/*
 * Turns adapter state broadcasts into enabled or disabled callbacks delivered on a private handler
 * thread. The receiver, registered on the application context in the constructor, maps STATE_ON to
 * message 0 and STATE_TURNING_OFF to message 1. dispatchMessage turns those into
 * onStateChanged(true) or onStateChanged(false). Disabling is therefore reported when the adapter
 * starts turning off, not once it is off, and STATE_TURNING_ON and STATE_OFF are only logged.
 */
package com.normezo.mdmedical.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.utils.AppLogger;

/**
 * Monitor bluetooth adapter state change
 */
public class BluetoothStateCenter {
    private Handler handler;

    private StateListener listener;

    /**
     * A missing extra reads as BluetoothAdapter.ERROR, which matches no case and is ignored.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int blueState = intent.getIntExtra(BluetoothAdapter.
                    EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (blueState) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    AppLogger.logInfo("BluetoothAdapterCenter","blueState: STATE_TURNING_ON");
                    break;
                case BluetoothAdapter.STATE_ON:
                    AppLogger.logInfo("BluetoothAdapterCenter","blueState: STATE_ON");
                    handler.sendEmptyMessage(0);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    AppLogger.logInfo("BluetoothAdapterCenter","blueState: STATE_TURNING_OFF");
                    handler.sendEmptyMessage(1);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    AppLogger.logInfo("BluetoothAdapterCenter","blueState: STATE_OFF");
                    break;
            }
        }
    };

    public interface StateListener{
        void onStateChanged(boolean enabled);
    }

    /**
     * Each instance starts its own HandlerThread and registers its own receiver. The handler is
     * created before registerReceiver, so a broadcast arriving at once finds it set.
     */
    public BluetoothStateCenter(StateListener listener) {
        this.listener=listener;
        HandlerThread handlerThread=new HandlerThread("BluetoothAdapterCenter");
        handlerThread.start();
        handler=new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                BluetoothStateCenter.this.dispatchMessage(msg);
            }
        };
        registerReceiver();
    }
    
    private void registerReceiver(){
        ECGHealthApp.getAppContext().registerReceiver(receiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Any other message code returns without calling the listener, and a null listener drops the
     * event.
     */
    private void dispatchMessage(Message msg){
        boolean enabled;
        switch (msg.what){
            case 0:
                enabled=true;
                break;
            case 1:
                enabled=false;
                break;
            default:
                return;
        }
        if (listener!=null){
            listener.onStateChanged(enabled);
        }
    }

}
