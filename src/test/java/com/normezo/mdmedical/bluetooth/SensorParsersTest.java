/*
 * Feeds hand-built byte packets to SensorDataParser, PacketSequenceTracker and SyncDataParser and
 * checks what reaches the listener, a Collector that records every list in call order. Live
 * packets start with a type byte and a sequence byte, followed by little-endian samples. A
 * sequence gap is filled with lists of placeholder samples, and in timestamped mode a time packet
 * gives its time to the next sample. History chunks are parsed per DataType, each with its own
 * date. Keeper2 is initialised with the application before each test.
 */
package com.normezo.mdmedical.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AdcConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.data.AccelerometerData;
import app.ble.data.ActivityData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;
import app.ble.data.SyncDataInfo;
import app.device.model.DataType;

/** The band's live and history packets as the sensor parsers decode them (default calibration). */
@RunWith(RobolectricTestRunner.class)
public class SensorParsersTest {

    /** Collects what the parsers hand on. */
    private static class Collector implements SensorDataListener, SyncListener {
        /**
         * One entry per onSampleData or onEgSamples call, in order; continuous grows only with the
         * live calls.
         */
        final List<List<EcgData>> ecg = new ArrayList<>();
        final List<Boolean> continuous = new ArrayList<>();
        final List<List<PpgData>> ppg = new ArrayList<>();
        final List<List<AccelerometerData>> acc = new ArrayList<>();
        /**
         * Dates from the ECG and PPG history callbacks together, in call order.
         */
        final List<Long> dates = new ArrayList<>();

        public void onSampleData(List<EcgData> list, boolean isContinuous) {
            ecg.add(list);
            continuous.add(isContinuous);
        }

        public void onValueData(List<PpgData> list) {
            ppg.add(list);
        }

        public void onAccelerometerData(List<AccelerometerData> list) {
            acc.add(list);
        }

        public void onSportSamples(List<ActivityData> list, long date) {
        }

        public void onPgSamples(List<PpgData> list, long date) {
            ppg.add(list);
            dates.add(date);
        }

        public void onEgSamples(List<EcgData> list, long date) {
            ecg.add(list);
            dates.add(date);
        }
    }

    @Before
    public void setUp() {
        Keeper2.init(RuntimeEnvironment.getApplication());
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low 8 bits, so bytes such as 0x80 or 0xFF can be written as ints.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void liveEcgPacketsBecomeMicrovolts() {
        // (adc - 8231) * 1000 / 1775.55 with the band's default calibration
        assertEquals(1000, AdcConverter.adcToMicrovolts(10007));
        // 8231 is the zero point. 10007 is 1776 above it, and 1776 × 1000 / 1775.55 ≈ 1000.25,
        // which the assert above expects as 1000.
        assertEquals(0, AdcConverter.adcToMicrovolts(8231));

        Collector out = new Collector();
        SensorDataParser parser = new SensorDataParser(true);
        parser.setListener(out);
        // type 4 (ECG), sequence 0, samples 8231 and 10007 (the second with the top flag bit)
        parser.parse(bytes(4, 0, 0x27, 0x20, 0x17, 0x27 | 0x80));
        assertEquals(1, out.ecg.size());
        assertEquals(0, out.ecg.get(0).get(0).getEcg());
        assertEquals(1000, out.ecg.get(0).get(1).getEcg());
        assertTrue(out.continuous.get(0));

        // PPG (unsigned LE16) and accelerometer (signed x, y, z) share the realtime sequence
        parser.parse(bytes(2, 1, 0x34, 0x12));
        // Signed little-endian pairs: 0xFF 0xFF is -1, 0x02 0x00 is 2, 0x00 0x80 is -32768.
        parser.parse(bytes(1, 2, 0xFF, 0xFF, 0x02, 0x00, 0x00, 0x80));
        assertEquals(0x1234, out.ppg.get(0).get(0).getPpg());
        AccelerometerData a = out.acc.get(0).get(0);
        assertEquals(-1, a.getAccX());
        assertEquals(2, a.getAccY());
        assertEquals(-32768, a.getAccZ());
    }

    @Test
    public void aSequenceGapAddsPlaceholdersAndTheWrapIsNoGap() {
        Collector out = new Collector();
        SensorDataParser parser = new SensorDataParser(true);
        parser.setListener(out);
        parser.parse(bytes(4, 0, 0x27, 0x20));
        // From sequence 0 to 3, sequences 1 and 2 are missing, so the listener sees packet 0, then
        // a list of 2 placeholders, then packet 3.
        parser.parse(bytes(4, 3, 0x27, 0x20));
        // the placeholders (indices 1 and 2) come before the packet, flagged not continuous
        assertEquals(3, out.ecg.size());
        assertEquals(2, out.ecg.get(1).size());
        // Each placeholder is the conversion of 0xFFFF.
        assertEquals(AdcConverter.adcToMicrovolts(0xFFFF), out.ecg.get(1).get(0).getEcg());
        assertFalse(out.continuous.get(1));
        // The jump from 3 to 250 is itself a gap, giving placeholders at index 3 and packet 250 at
        // index 4, so the wrap's placeholders land at index 5.
        parser.parse(bytes(4, 250, 0x27, 0x20));
        parser.parse(bytes(4, 3, 0x27, 0x20));
        // a gap across the wrap: 251 to 255 and 0 to 2
        assertEquals(8, out.ecg.get(5).size());

        final List<int[]> lost = new ArrayList<>();
        PacketSequenceTracker tracker = new PacketSequenceTracker() {
            @Override
            protected void onPacketLost(int current, int last) {
                lost.add(new int[]{current, last});
            }
        };
        // A full lap from 0 to 255 followed by 0 counts as consecutive, so nothing is reported
        // lost.
        for (int seq = 0; seq <= 255; seq++) tracker.trackSequence(bytes(4, seq));
        tracker.trackSequence(bytes(4, 0));
        assertTrue(lost.isEmpty());
        // Jumping from 0 to 5 reports one loss, given as the current sequence and then the last
        // one.
        tracker.trackSequence(bytes(4, 5));
        assertEquals(1, lost.size());
        assertEquals(5, lost.get(0)[0]);
        assertEquals(0, lost.get(0)[1]);
    }

    @Test
    public void timestampedStreamGivesTheNextSampleItsTime() {
        Collector out = new Collector();
        // false selects the timestamped mode, in which a time packet comes before the samples it
        // dates.
        SensorDataParser parser = new SensorDataParser(false);
        parser.setListener(out);
        // time packet for type 4: LE64 time 0x0102030405 after [0x80, seq, type]
        parser.parse(bytes(0x80, 0, 4, 0x05, 0x04, 0x03, 0x02, 0x01, 0, 0, 0));
        // Two samples of 8231 (0 µV): only the first is expected to carry the time, and the second
        // has -1.
        parser.parse(bytes(4, 0, 0x27, 0x20, 0x27, 0x20));
        assertEquals(new EcgData(0, 0x0102030405L), out.ecg.get(0).get(0));
        assertEquals(new EcgData(0, -1), out.ecg.get(0).get(1));
    }

    @Test
    public void historyChunksKeepTheirSamplesAndPpgTakesTheNearEcgDate() {
        Collector out = new Collector();
        SyncDataParser parser = new SyncDataParser();
        parser.setListener(out);
        // Each SyncDataInfo holds a date and a chunk of little-endian samples; 0x17, 0x27 is
        // 10007, which gives 1000 µV.
        parser.parse(DataType.EG, Arrays.asList(
                new SyncDataInfo(100_000L, 0, bytes(0x17, 0x27)),
                new SyncDataInfo(200_000L, 0, bytes(0x27, 0x20, 0x17, 0x27))));
        parser.parse(DataType.PG, Arrays.asList(
                new SyncDataInfo(201_000L, 0, bytes(0x34, 0x12)),
                new SyncDataInfo(300_000L, 0, bytes(0x01, 0x00))));

        // every chunk's list keeps its samples after the parser moved on
        assertEquals(1, out.ecg.get(0).size());
        assertEquals(1000, out.ecg.get(0).get(0).getEcg());
        assertEquals(2, out.ecg.get(1).size());
        assertEquals(0x1234, out.ppg.get(0).get(0).getPpg());
        assertEquals(1, out.ppg.get(1).get(0).getPpg());
        // The PPG chunk at 201 000 is expected to take the 200 000 date of the ECG chunk near it,
        // while the one at 300 000 keeps its own date.
        assertEquals(Arrays.asList(100_000L, 200_000L, 200_000L, 300_000L), out.dates);
    }
}
