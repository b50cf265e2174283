/*
 * Decodes a battery status packet into final fields: a flag byte, a level byte, then an optional
 * charging byte and up to two 8-byte timestamps read through TimeParser, whose offsets shift with
 * the flags present.
 */
package app.device.model;

import app.util.TimeParser;
import java.text.DateFormat;
import java.util.Calendar;

public final class Battery {
    /** Battery level. */
    public final int level;
    /** Battery charging status. */
    public final boolean charging;
    /** Last battery full charging time. */
    public final Calendar lastFullCharge;
    /** Last battery charging time. */
    public final Calendar lastCharge;

    public Battery(byte[] battery) {
        // A null or empty packet gives level 0, not charging, and one current-time Calendar shared
        // by both time fields.
        if (battery == null || battery.length == 0) {
            level = 0;
            charging = false;
            lastCharge = lastFullCharge = Calendar.getInstance();
            return;
        }

        // Flag bits 0, 1 and 2 mark the charging byte, the full-charge time and the last-charge
        // time; with flags 0x07 they sit at offsets 2, 3 and 11.
        boolean hasChargingInfo = (battery[0] & 0xff & 1) > 0;
        boolean hasFullChargeInfo = (battery[0] & 0xff & 2) > 0;
        boolean hasLastChargeInfo = (battery[0] & 0xff & 4) > 0;

        level = battery[1] & 0xff;
        charging = hasChargingInfo && battery[2] > 0;
        lastFullCharge = hasFullChargeInfo ? TimeParser.parseTimestamp(battery, 2 + (hasChargingInfo ? 1 : 0)) : null;
        lastCharge = hasLastChargeInfo ? TimeParser.parseTimestamp(battery, 2 + (hasChargingInfo ? 1 : 0) + (hasFullChargeInfo ? 8 : 0)) : null;
    }

    @Override
    public String toString() {
        return "Battery{" +
                "level=" + level +
                ", charging=" + charging +
                ", lastFullCharge=" + (lastFullCharge == null ? "null" : DateFormat.getInstance().format(lastFullCharge.getTime())) +
                ", lastCharge=" + (lastCharge == null ? "null" : DateFormat.getInstance().format(lastCharge.getTime())) +
                '}';
    }
}
