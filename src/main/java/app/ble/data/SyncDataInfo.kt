/*
 * Holds a start time in epoch milliseconds, a length in minutes and a raw payload, and prints both
 * ends of that span.
 */
package app.ble.data

import java.text.SimpleDateFormat
import java.util.Locale

class SyncDataInfo(val date: Long, private val minute: Int, val data: ByteArray) {
    override fun toString(): String {
        // The end time is date plus minute * 60 * 1000 ms, so minute = 30 adds 1 800 000 ms and
        // 10:00:00 prints as 10:30:00.
        return "SyncDataInfo(date=${SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        ).format(date)}, minute=${minute}, data=[...])\n --> ${SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        ).format(date + minute * 60 * 1000)}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SyncDataInfo

        if (date != other.date) return false
        if (minute != other.minute) return false
        // Byte arrays are compared by content, which matches contentHashCode in hashCode.
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = date.hashCode()
        result = 31 * result + minute
        result = 31 * result + data.contentHashCode()
        return result
    }
}
