/*
 * Receives one list per synced packet, with that packet's time: activity, PG (possibly moved to an
 * EG packet's time) and EG samples.
 */
package com.normezo.mdmedical.bluetooth;

import app.ble.data.ActivityData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;

import java.util.List;

public interface SyncListener {
    void onSportSamples(List<ActivityData> mActivityBeanL, long l);

    void onPgSamples(List<PpgData> PgData, long l);

    void onEgSamples(List<EcgData> EcgData, long l);
}
