/*
 * Decodes live sensor packets whose byte 0 is a type (1 accelerometer, 2 PPG, 4 ECG, 128 time),
 * byte 1 a counter that wraps after 255, and the rest samples; each packet's samples reach the
 * listener as one list. In realtime mode one counter check covers all types, gaps become
 * placeholder samples, and every sample time is -1. Otherwise each type has its own
 * PacketSequenceTracker subclass for gaps, and type-128 packets store a time per data type that
 * the next sample of that type takes.
 */
package com.normezo.mdmedical.bluetooth;

import android.util.Log;
import android.util.SparseArray;

import app.ble.gatt.BleUtils;
import app.ble.data.AccelerometerData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;

import com.normezo.mdmedical.utils.AdcConverter;
import com.normezo.mdmedical.utils.AppLogger;

import java.util.ArrayList;

public class SensorDataParser {
    private static final int DATA_TYPE_ACC = 1;
    private static final int DATA_TYPE_PPG = 2;
    private static final int DATA_TYPE_ECG = 4;
    private static final int DATA_TYPE_TIME = 128;

    private AccSequenceTracker accTracker;
    private PpgSequenceTracker ppgTracker;
    private EcgSequenceTracker ecgTracker;

    private SensorDataListener listener;

    /**
     * Latest time per data type, keyed by byte 2 of a time packet; a newer time packet for the
     * same type replaces one not yet taken.
     */
    private SparseArray<Entry> entries = new SparseArray<>();

    private boolean realtime = true;

    private int currentIndex = -1;
    /**
     * -1 means no packet yet, so index 0 is the one expected first.
     */
    private int lastIndex = -1;


    private int lastTimeIndex = -1;


    public SensorDataParser(boolean realtime) {
        this.realtime = realtime;
    }


    /**
     * Hands out a stored time only once: after a time packet for ECG, the first ECG sample gets it
     * and the following ones get -1 until the next time packet.
     */
    private long takeEntryTime(int key) {
        Entry entry = entries.get(key);
        if (entry != null) {
            entries.delete(key);
            return entry.timestamp;
        }
        return -1;
    }


    private void emitMissingEcg(int lostCount) {
        ArrayList<EcgData> eEcgList = new ArrayList<>();

        for (int i = 0; i < lostCount; i++) {
            // Placeholders carry the converted value of raw ADC 0xFFFF, which the 15-bit decode in
            // emitEcgSamples never yields.
            eEcgList.add(new EcgData(AdcConverter.adcToMicrovolts(0xFFFF), realtime ? -1 : takeEntryTime(DATA_TYPE_ECG)));
        }

        listener.onSampleData(eEcgList, false);
    }


    private void parseBatch(byte[] value) {
        if (realtime) {
            // In realtime mode lastIndex is shared by all types, so the check expects one counter
            // running across every packet type.
            currentIndex = value[1] & 0xFF;
            final int dataType = value[0] & 0xFF;
            if (lastIndex == 0xFF) {
                lastIndex = -1;
            }

            if (currentIndex != -1 && lastIndex + 1 != currentIndex) {
                AppLogger.logInfo("SensorDataProcessor", "batchAddEntry: lost index, last = " + lastIndex + ", now = " + currentIndex);
                // Counts the indices skipped since the last seen one, wrapping after 255, e.g. last 3
                // and now 6 gives 2 placeholders. At start last is -1, so a first index of 5 gives 5.
                final int lostCount = (currentIndex - lastIndex - 1) & 0xFF;
                if (dataType == DATA_TYPE_ECG) {
                    emitMissingEcg(lostCount);
                } else if (dataType == DATA_TYPE_ACC) {
                    emitMissingAccel(lostCount);
                } else if (dataType == DATA_TYPE_PPG) {
                    emitMissingPpg(lostCount);
                }
                lastIndex = currentIndex;
            }

            // Other types, such as a time packet here, give no samples and no placeholders but
            // still move lastIndex on.
            if (dataType == DATA_TYPE_ECG) {
                emitEcgSamples(value);
            } else if (dataType == DATA_TYPE_ACC) {
                emitAccelSamples(value);
            } else if (dataType == DATA_TYPE_PPG) {
                emitPpgValues(value);
            }

            lastIndex = currentIndex;
        } else {
            final int dataType = value[0] & 0xFF;
            if (dataType == DATA_TYPE_ECG) {
                // Each tracker is made on the first packet of its type, so its first check
                // compares against -1: a first counter of 3 reports 3 lost.
                if (ecgTracker == null) {
                    ecgTracker = new EcgSequenceTracker();
                }

                ecgTracker.trackSequence(value);
                emitEcgSamples(value);

            } else if (dataType == DATA_TYPE_ACC) {

                if (accTracker == null) {
                    accTracker = new AccSequenceTracker();
                }

                accTracker.trackSequence(value);
                emitAccelSamples(value);

            } else if (dataType == DATA_TYPE_PPG) {

                if (ppgTracker == null) {
                    ppgTracker = new PpgSequenceTracker();
                }
                ppgTracker.trackSequence(value);
                emitPpgValues(value);


            }
        }

    }

    private void emitMissingAccel(int lostCount) {
        ArrayList<AccelerometerData> accels = new ArrayList<>();

        for (int i = 0; i < lostCount; i++) {

            accels.add(new AccelerometerData(
                    0xFFFF,
                    0xFFFF,
                    0xFFFF,
                    realtime ? -1 : takeEntryTime(DATA_TYPE_ACC)));
        }

        listener.onAccelerometerData(accels);

    }


    private class Entry {
        int key;
        int sequence;
        long timestamp;

        Entry(int key, int sequence, long timestamp) {
            this.key = key;
            this.sequence = sequence;
            this.timestamp = timestamp;
        }

    }


    /**
     * Time packets: byte 1 is their own counter, byte 2 the data type the time belongs to, and the
     * time is read from index 3 on. A gap in their counter is only logged.
     */
    private void parseTimeEntry(byte[] value) {
        final int dataType = value[0] & 0xFF;

        if (dataType != DATA_TYPE_TIME) {
            return;
        }

        final int timestamp = value[1] & 0xFF;

        if (lastTimeIndex == 0xFF) {
            lastTimeIndex = -1;
        }

        if (timestamp != -1 && lastTimeIndex + 1 != timestamp) {
            Log.w("SensorDataProcessor", "lost time package: last = " + lastTimeIndex + ", now = " + timestamp);
        }

        int lastType = value[2] & 0xFF;

        entries.put(lastType, new Entry(lastType, timestamp, readTimestamp(value)));

        lastTimeIndex = timestamp;
    }


    private long readTimestamp(byte[] value) {
        return BleUtils.bytesToLong(value, 3, 8);
    }


    private class EcgSequenceTracker extends PacketSequenceTracker {
        @Override
        protected void onPacketLost(int current, int last) {
            // Wraps like the realtime count: last 254 and now 1 give (1 - 254 - 1) & 0xFF = 2, for
            // counters 255 and 0.
            emitMissingEcg((current - last - 1) & 0xFF);
        }
    }


    private void emitMissingPpg(int lostCount) {
        ArrayList<PpgData> ePpgList = new ArrayList<>();

        for (int i = 0; i < lostCount; i++) {
            ePpgList.add(new PpgData(0xFFFF, realtime ? -1 : takeEntryTime(DATA_TYPE_PPG)));
        }

        listener.onValueData(ePpgList);

    }


    private void emitEcgSamples(byte[] value) {

        ArrayList<EcgData> eEcgList = new ArrayList<>();
        // The flag of any sample marks the whole list as continuous.
        boolean isContinuous = false;
        // Two bytes per sample from index 2, low byte first.
        for (int i = 2; i < value.length; i += 2) {
            // Low 15 bits carry the sample, the top bit is a flag
            int adc = ((value[i + 1] << 8) | (value[i] & 0xFF)) & 0x7FFF;
            // E.g. bytes 0x34, 0x92 decode to 0x1234 with the flag set.
            if ((value[i + 1] & 0x80) > 0) {
                isContinuous = true;
            }

            eEcgList.add(new EcgData(AdcConverter.adcToMicrovolts(adc), realtime ? -1 : takeEntryTime(DATA_TYPE_ECG)));
        }


        listener.onSampleData(eEcgList, isContinuous);


    }

    private class AccSequenceTracker extends PacketSequenceTracker {

        @Override
        protected void onPacketLost(int current, int last) {
            emitMissingAccel((current - last - 1) & 0xFF);
        }
    }

    private void emitAccelSamples(byte[] value) {


        int sampleCount = value.length;
        ArrayList<AccelerometerData> eAccList = new ArrayList<>();


        // Six bytes per sample from index 2: x, y and z, each low byte first, cast to short, so
        // bytes 0x10, 0xFF give -240.
        for (int i = 2; i < sampleCount; i += 6) {
            int x = (value[i] & 0xFF) | ((value[i + 1] & 0xFF) << 8);
            int y = (value[i + 2] & 0xFF) | ((value[i + 3] & 0xFF) << 8);
            int z = (value[i + 4] & 0xFF) | ((value[i + 5] & 0xFF) << 8);


            eAccList.add(new AccelerometerData(
                    (short) x,
                    (short) y,
                    (short) z,
                    realtime ? -1 : takeEntryTime(DATA_TYPE_ACC)));

        }

        listener.onAccelerometerData(eAccList);

    }


    private class PpgSequenceTracker extends PacketSequenceTracker {
        @Override
        protected void onPacketLost(int current, int last) {
            emitMissingPpg((current - last - 1) & 0xFF);
        }
    }


    private void emitPpgValues(byte[] value) {
        int sampleCount = value.length;
        ArrayList<PpgData> ePpgList = new ArrayList<>();

        // Two bytes per value from index 2, low byte first, read unsigned from 0 to 65535.
        for (int i = 2; i < sampleCount; i += 2) {
            int v = (value[i] & 0xFF) | ((value[i + 1] & 0xFF) << 8);

            ePpgList.add(new PpgData(v, realtime ? -1 : takeEntryTime(DATA_TYPE_PPG)));
        }


        listener.onValueData(ePpgList);

    }

    /**
     * The listener is called without a null check, so it must be set before the first parse.
     */
    public void setListener(SensorDataListener listener) {
        this.listener = listener;
    }


    public void parse(byte[] value) {
        // In realtime mode type 128 also goes to parseBatch; only the other mode stores times.
        if (realtime || (value[0] & 0xFF) != DATA_TYPE_TIME) {
            parseBatch(value);
        } else {
            parseTimeEntry(value);
        }
    }


}
