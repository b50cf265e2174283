/*
 * Decodes synced packets by type: activity data four bytes per record, PG two unsigned bytes per
 * value, EG 15-bit ADC samples passed through AdcConverter.adcToMicrovolts. Parsing EG records
 * each packet's time, and PG parsing then moves a packet's time onto a recorded EG time within
 * 1500, so EG must be parsed first for PG times to line up.
 */
package com.normezo.mdmedical.bluetooth;

import app.ble.data.ActivityData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;
import app.ble.data.SyncDataInfo;
import app.device.model.DataType;

import com.normezo.mdmedical.utils.AdcConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes one listener call per packet, each with a list of its own, which the listener may keep
 * (the sensor tasks queue it and write it later).
 */
public class SyncDataParser {
    private SyncListener listener;
    private List<Long> pgTimeSpan;

    private void parseSportPackets(List<SyncDataInfo> packets) {
        ArrayList<ActivityData> sports = new ArrayList<>();
        for (SyncDataInfo packet : packets) {
            // Every four bytes form one ActivityData, passed as signed bytes in order.
            for (int i = 0; i < packet.getData().length; i += 4) {
                ActivityData activityBean = new ActivityData(
                        packet.getData()[i],
                        packet.getData()[i + 1],
                        packet.getData()[i + 2],
                        packet.getData()[i + 3]);
                sports.add(activityBean);
            }
            listener.onSportSamples(sports, packet.getDate());
            sports = new ArrayList<>();
        }
    }

    private void parsePgPackets(List<SyncDataInfo> packets) {
        ArrayList<PpgData> ppgs = new ArrayList<>();
        for (SyncDataInfo packet : packets) {
            for (int i = 0; i < packet.getData().length; i += 2) {
                int v = (packet.getData()[i] & 0xFF) | ((packet.getData()[i + 1] & 0xFF) << 8);
                // Sample times are -1; the packet time goes to the listener once per list.
                PpgData ppg = new PpgData(v, -1);
                ppgs.add(ppg);
            }

            // Align the packet time to a close EG packet time, if any
            long timestamp = packet.getDate();
            if (null != pgTimeSpan && pgTimeSpan.size() > 0) {
                // Every EG time is checked and the last match in list order wins: a PG time of
                // 10000 with EG times 9500 then 11000 gets 11000, though 9500 is nearer.
                for (long eg : pgTimeSpan) {
                    if (Math.abs(packet.getDate() - eg) < 1500) {
                        timestamp = eg;
                    }
                }
            }

            listener.onPgSamples(ppgs, timestamp);
            ppgs = new ArrayList<>();

        }
    }

    private void parseEgPackets(List<SyncDataInfo> packets) {
        // Replaced on each EG call, so only the latest EG batch's times are used for alignment.
        pgTimeSpan = new ArrayList<>();
        ArrayList<EcgData> egs = new ArrayList<>();

        for (SyncDataInfo packet : packets) {
            for (int i = 0; i < packet.getData().length; i += 2) {
                // Same decode as live ECG, but the top bit is dropped without being reported.
                int adc = ((packet.getData()[i + 1] << 8) | (packet.getData()[i] & 0xFF)) & 0x7FFF;
                EcgData ethEcgData = new EcgData(AdcConverter.adcToMicrovolts(adc), -1);

                egs.add(ethEcgData);
            }
            listener.onEgSamples(egs, packet.getDate());
            egs = new ArrayList<>();

            pgTimeSpan.add(packet.getDate());
        }
    }

    /**
     * Types other than SPORT, PG and EG are ignored.
     */
    public void parse(DataType type, List<SyncDataInfo> packets) {
        switch (type) {
            case SPORT:
                parseSportPackets(packets);
                break;

            case PG:
                parsePgPackets(packets);
                break;

            case EG:
                parseEgPackets(packets);
                break;

            default:
                break;
        }
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }
}
