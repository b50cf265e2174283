/*
 * Watches the counter in byte 1 of each packet, which runs 0 to 255 and then wraps; when a counter
 * doesn't follow the last one, subclasses get onPacketLost(current, last).
 */
package com.normezo.mdmedical.bluetooth;

import android.util.Log;

public abstract class PacketSequenceTracker {
    private int lastSequence = -1;


    protected abstract void onPacketLost(int current, int last);


    public void trackSequence(byte[] data) {
        final int timestamp = data[1] & 0xFF;

        if (lastSequence == 0xFF) {
            lastSequence = -1;
        }

        if (timestamp != -1 && lastSequence + 1 != timestamp) {
            Log.e("SensorDataProcessor", "lost package: last = " + lastSequence + ", now = " + timestamp);
            onPacketLost(timestamp, lastSequence);
            lastSequence = timestamp;
        }
        lastSequence = timestamp;
    }


}
