/*
 * Checks three byte-level rules of the BLE layer: how TimeParser reads an 8-byte timestamp with
 * its zone byte, which optional fields Battery reads according to its flags byte, and that
 * DfuTransfer's crc16 gives the CRC-16/CCITT-FALSE check values.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;

import app.ble.device.DfuTransfer;
import app.device.model.Battery;
import app.util.TimeParser;

public class BleRulesTest {

    /**
     * Seven bytes: little-endian year (0x07E4 = 2020), then month, day, hour, minute and second.
     */
    private static final byte[] TIME_2020_03_15 = {(byte) 0xE4, 0x07, 3, 15, 10, 20, 30};

    /**
     * Appends a zone byte counted in quarter hours: 22 gives 330 min (+5:30), -14 gives -210 min
     * (-3:30) and -20 gives -5 h.
     */
    private static byte[] stamp(int zone) {
        byte[] b = new byte[8];
        System.arraycopy(TIME_2020_03_15, 0, b, 0, 7);
        b[7] = (byte) zone;
        return b;
    }

    @Test
    public void timestampsKeepTheirZoneEitherSideOfGmt() {
        Calendar india = TimeParser.parseTimestamp(stamp(22), 0);
        assertEquals(2020, india.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, india.get(Calendar.MONTH));
        assertEquals(15, india.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, india.get(Calendar.HOUR_OF_DAY));
        assertEquals((5 * 60 + 30) * 60_000, india.getTimeZone().getRawOffset());

        Calendar newfoundland = TimeParser.parseTimestamp(stamp(-14), 0);
        assertEquals(-(3 * 60 + 30) * 60_000, newfoundland.getTimeZone().getRawOffset());
        assertEquals(-5 * 3_600_000, TimeParser.parseTimestamp(stamp(-20), 0).getTimeZone().getRawOffset());
    }

    @Test
    public void batteryReadsOnlyTheFlaggedFields() {
        // Flags 0 leave only the level byte to read, so charging stays false and both timestamps
        // stay null.
        Battery plain = new Battery(new byte[]{0, 57});
        assertEquals(57, plain.level);
        assertFalse(plain.charging);
        assertNull(plain.lastFullCharge);
        assertNull(plain.lastCharge);

        byte[] all = new byte[19];
        all[0] = 7;
        // This is stored as the signed byte -56, so the asserted 200 shows that the level is read
        // unsigned.
        all[1] = (byte) 200;
        all[2] = 1;
        System.arraycopy(stamp(0), 0, all, 3, 8);
        System.arraycopy(stamp(4), 0, all, 11, 8);
        // Overwrites the hour byte of the second stamp, which starts at index 11, so lastCharge
        // must read hour 8; that stamp's zone byte of 4 gives 60 min.
        all[11 + 4] = 8;
        Battery full = new Battery(all);
        assertEquals(200, full.level);
        assertTrue(full.charging);
        assertEquals(10, full.lastFullCharge.get(Calendar.HOUR_OF_DAY));
        assertEquals(8, full.lastCharge.get(Calendar.HOUR_OF_DAY));
        assertEquals(3_600_000, full.lastCharge.getTimeZone().getRawOffset());

        // An empty array yields level 0 instead of throwing.
        assertEquals(0, new Battery(new byte[0]).level);
    }

    @Test
    public void dfuImageCrcIsCcittFalse() throws Exception {
        // crc16 is private and static, so it is reached by reflection and invoked with a null
        // receiver; 0xFFFF for no input is the starting value.
        Method crc16 = DfuTransfer.class.getDeclaredMethod("crc16", byte[].class);
        crc16.setAccessible(true);
        assertEquals(0x29B1, crc16.invoke(null, (Object) "123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xFFFF, crc16.invoke(null, (Object) new byte[0]));
    }
}
