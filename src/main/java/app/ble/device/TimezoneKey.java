package app.ble.device;

import app.util.Logger;

import java.util.TimeZone;

public class TimezoneKey {

    /**
     * Converts the raw offset of a timezone to a key
     * @param timeZone the timezone to check
     * @return the timezone key
     */
    public static int getTimezoneKey(TimeZone timeZone) {
        return keyForRawOffset(timeZone.getRawOffset());
    }

    /**
     * Converts a raw offset (in milliseconds) to a key counted in quarter hours
     * @param rawOffset in milliseconds
     * @return the timezone key
     */
    private static int keyForRawOffset(int rawOffset) {
        Logger.debug("getTimezoneKey rawOffset:" + rawOffset);
        int min = rawOffset / 1000 / 60;
        int sign = min < 0 ? -1 : +1;
        min = Math.abs(min);
        int key = (min % 60 / 15 + min / 60 * 4) * sign;
        Logger.debug("getTimezoneKey key:" + key);
        return key;
    }

}
