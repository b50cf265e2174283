/*
 * Pulls recorded data of one type from a connected device over two notify characteristics and
 * hands it to a SyncCallback as timestamped chunks. syncTime subscribes to both, then loops: it
 * writes a start request with the type and a start time to the control characteristic, reads a
 * header giving the chunk length and the chunk's own start time, sends 0x02, gathers data
 * notifications until the expected byte count is reached, then confirms with 0x03 and stores the
 * chunk. Each next request starts where the last chunk ended, and a header with length zero ends
 * the loop with onSuccess. The static cancelled flag is shared by every call, so cancel stops
 * whichever sync is running.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.gatt.BleUtils;
import app.ble.gatt.ByteObserver;
import app.ble.gatt.GattConnection;
import app.ble.data.SyncDataInfo;
import app.device.model.DataType;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeSync2 {

    /**
     * Static, so one flag serves every sync; volatile, so a cancel from another thread is seen by
     * the running loops. The outer loop then ends and the chunks stored so far go to onSuccess,
     * unless a failing step returns first.
     */
    private static volatile boolean cancelled = false;

    /**
     * Only sets the flag; the running sync sees it at its next loop check and clears it when it
     * ends.
     */
    public static void cancel(GattConnection conn) {
        cancelled = true;
    }

    /**
     * Runs the whole exchange on the calling thread and reports through callback, which may be
     * null; a null conn returns without any callback.
     */
    public static void syncTime(GattConnection conn, DataType dataType, Calendar timeStart, SyncCallback callback) {
        if (conn == null)
            return;

        // Both characteristics are looked up under the same service; without either one the sync
        // fails before subscribing.
        BluetoothGattCharacteristic ctrlChar = conn.findCharacteristic("fee0", "00000004-0000-3512-2118-0009af100700");
        BluetoothGattCharacteristic dataChar = conn.findCharacteristic("fee0", "00000005-0000-3512-2118-0009af100700");
        if (ctrlChar == null || dataChar == null) {
            if (callback != null)
                callback.onFailure();
            return;
        }

        // The observers push notifications into these queues so the loop reads control replies and
        // data packets in order, one poll per expected message.
        final ResponseQueue<byte[]> ctrlQueue = new ResponseQueue<>();
        final ResponseQueue<byte[]> dataQueue = new ResponseQueue<>();

        ByteObserver ctrlObserver = new ByteObserver() {
            @Override
            public void onBytes(byte[] bytes) {
                Logger.logArgs(new Object[]{"ctrlObserver:" + BleUtils.toHexString(bytes)});
                ctrlQueue.addResponse(bytes);
            }
        };

        ByteObserver dataObserver = new ByteObserver() {
            @Override
            public void onBytes(byte[] bytes) {
                dataQueue.addResponse(bytes);
            }
        };

        // Both subscriptions must succeed; the && skips the data subscription if the control one
        // fails.
        if (!(conn.subscribe(ctrlChar, ctrlObserver).isSuccess() &&
                conn.subscribe(dataChar, dataObserver).isSuccess())) {
            if (callback != null)
                callback.onFailure();
            return;
        }

        boolean finished = false;
        try {
            List<SyncDataInfo> result = new ArrayList<>(1);

            // Works on a copy, since the loop reassigns and advances the timestamp per chunk.
            Calendar timestamp = (Calendar) timeStart.clone();
            // Running byte total across all chunks of this sync.
            int received = 0;

            while (!cancelled) {
                Logger.log("Mili2SyncService start: " + java.text.DateFormat.getInstance().format(timestamp.getTime()));

                // Start request: 0x01, the type code, the year little-endian in two bytes, the
                // month made 1-based from Calendar's 0-based value, day, hour, minute, second, and
                // the timezone key in quarter hours.
                byte[] value = {0x01, dataType.getCode(), (byte) ((timestamp.get(Calendar.YEAR)) & 0xff), (byte) ((timestamp.get(Calendar.YEAR)) >> 8 & 0xff), (byte) (timestamp.get(Calendar.MONTH) + 1), (byte) (timestamp.get(Calendar.DAY_OF_MONTH)), (byte) (timestamp.get(Calendar.HOUR_OF_DAY)), (byte) (timestamp.get(Calendar.MINUTE)), (byte) (timestamp.get(Calendar.SECOND)), (byte) TimezoneKey.getTimezoneKey(timestamp.getTimeZone())};
                if (!conn.writeValue(ctrlChar, value).isSuccess()) {
                    if (callback != null)
                        callback.onFailure();
                    return;
                }

                byte[] rsp = ctrlQueue.pollResponse();
                Logger.log("Mili2SyncService rsp: " + Logger.bytesToString(rsp));
                // The header must be at least 15 bytes and begin 0x10 0x01 0x01; anything else,
                // null included, fails the sync.
                if (rsp == null || rsp.length < 15 || rsp[0] != 0x10 || rsp[1] != 0x01 || rsp[2] != 0x01) {
                    if (callback != null)
                        callback.onFailure();
                    return;
                }
                // Little-endian length from bytes 3 to 6; for example 3C 00 00 00 gives 60.
                int lenAll = ((rsp[3] & 0xff) | (rsp[4] & 0xff) << 8 | (rsp[5] & 0xff) << 16 | (rsp[6] & 0xff) << 24);
                int year = (rsp[7] & 0xff) | (rsp[8] & 0xff) << 8;
                byte mon = rsp[9];
                byte day = rsp[10];
                byte hour = rsp[11];
                byte min = rsp[12];
                byte sec = rsp[13];
                // Signed quarter-hour offset, so a negative byte means a zone west of GMT.
                int timezone = rsp[14];


                // Builds a GMT id from quarter hours: 34 gives 34/4 = 8 hours and 34%4*15 = 30
                // minutes, so GMT+08:30, while -20 gives GMT-05:00.
                String id = String.format(Locale.ENGLISH, "GMT%c%02d:%02d", timezone < 0 ? '-' : '+', Math.abs(timezone) / 4, Math.abs(timezone) % 4 * 15);
                // The device's start time for this chunk replaces the requested one, in the zone
                // it reported, with the month turned back to 0-based.
                timestamp = new GregorianCalendar(TimeZone.getTimeZone(id));
                timestamp.set(year, mon - 1, day, hour, min, sec);

                Logger.log("Mili2SyncService timestamp: " + java.text.DateFormat.getInstance().format(timestamp.getTime()));
                Logger.log("Mili2SyncService minutes: " + lenAll);

                // A zero length means no more data, so the loop ends and the collected chunks are
                // reported.
                if (lenAll == 0) {
                    break;
                }

                // Activity lengths count 4-byte records, so this limit keeps lenAll * 4 within int
                // range.
                if (lenAll < 0 || (dataType.isActivity() && lenAll > Integer.MAX_VALUE / 4)) {
                    if (callback != null)
                        callback.onFailure();
                    return;
                }

                // 0x02 asks the device to start sending the chunk on the data characteristic.
                if (!conn.writeValue(ctrlChar, new byte[]{0x02}).isSuccess()) {
                    if (callback != null)
                        callback.onFailure();
                    return;
                }

                // Sized in bytes: activity chunks take 4 bytes per counted unit and others one
                // byte each, so 60 activity units give 240 bytes.
                byte[] array1;
                if (dataType.isActivity()) {
                    array1 = new byte[lenAll * 4];
                } else {
                    array1 = new byte[lenAll];
                }
                int offset2 = 0;
                while (!cancelled) {
                    // An empty poll fails the whole sync.
                    byte[] value2 = dataQueue.pollResponse();
                    if (value2 == null) {
                        if (callback != null)
                            callback.onFailure();
                        return;
                    }
                    try {
                        // The first byte of each notification is skipped, so a 20-byte packet adds
                        // 19 payload bytes.
                        System.arraycopy(value2, 1, array1, offset2, value2.length - 1);
                    } catch (Exception e) {
                        Logger.log(e.getMessage());
                    }
                    offset2 += value2.length - 1;
                    // progress counts every byte received during this sync
                    received += value2.length - 1;

                    // The total passed is the current chunk's buffer length.
                    if (callback != null)
                        callback.onProgress(array1.length, received);

                    // Ends the chunk once the offset equals the buffer size in bytes, e.g. 240 for
                    // 60 activity units.
                    if ((dataType.isActivity() && offset2 == lenAll * 4) || (!dataType.isActivity() && offset2 == lenAll)) {
                        break;
                    }

                }

                // The device should confirm the transfer with exactly 0x10 0x02 0x01.
                rsp = ctrlQueue.pollResponse();
                Logger.log("Mili2SyncService rsp: " + Logger.bytesToString(rsp));
                if (rsp == null || rsp.length != 3 || rsp[0] != 0x10 || rsp[1] != 0x02 || rsp[2] != 0x01) {
                    // an unexpected response requests the data again without storing this chunk
                    continue;
                }

                // 0x03 acknowledges the chunk, and only a reply of 0x10 0x03 0x01 lets it be
                // stored.
                if (!conn.writeValue(ctrlChar, new byte[]{0x03}).isSuccess()) {
                    if (callback != null)
                        callback.onFailure();
                    return;
                }

                rsp = ctrlQueue.pollResponse();
                if (rsp == null || rsp.length != 3 || rsp[0] != 0x10 || rsp[1] != 0x03 || rsp[2] != 0x01) {
                    if (callback != null)
                        callback.onFailure();
                    return;
                }

                // Stores the chunk with its start time in milliseconds, the reported length, and
                // the raw bytes.
                result.add(new SyncDataInfo(timestamp.getTimeInMillis(), lenAll, array1));

                // Activity lengths are taken as minutes, so a length of 60 moves the next request
                // one hour ahead.
                if (dataType.isActivity()) {
                    timestamp.add(Calendar.MINUTE, lenAll);
                } else if (dataType.isEg() || dataType.isPg()) {
                    timestamp.add(Calendar.SECOND, lenAll / 250 / 2 - 5);
                }
            }

            // Reached only when the outer loop ends on a zero length or on cancel, since every
            // failure path has already returned.
            if (callback != null)
                callback.onSuccess(result);
            finished = true;
        } finally {
            // Runs on every exit from the try, whether success, failure return or exception.
            conn.unsubscribe(ctrlChar, ctrlObserver);
            conn.unsubscribe(dataChar, dataObserver);
            // the cancel flag is cleared whenever the sync ends
            cancelled = false;

        }

    }
}
