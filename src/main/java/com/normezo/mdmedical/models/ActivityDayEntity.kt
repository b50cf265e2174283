/*
 * Holds an offset, a date and two byte buffers, and replaces the generated equality and printing
 * so the buffers compare by content and print as [...].
 */
package com.normezo.mdmedical.models

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The default buffers are 24 * 60 * 3 = 4320 and 24 * 60 = 1440 zeroed bytes, and because every
 * parameter has a default, a no-argument constructor exists.
 */
data class ActivityDayEntity(
    var offset: Int = 0,
    var date: Long = 0,
    var data: ByteArray = ByteArray(24 * 60 * 3),
    var hr: ByteArray = ByteArray(24 * 60)
) {
    override fun toString(): String {
        return "ActivityDayEntity(offset=${offset}, date=${SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        ).format(date)}, data=[...], hr=[...])"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActivityDayEntity) return false

        if (offset != other.offset) return false
        if (date != other.date) return false
        // arrays are compared by contents
        if (!data.contentEquals(other.data)) return false
        if (!hr.contentEquals(other.hr)) return false

        return true
    }

    /**
     * Hashes the arrays by content so the hash stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = offset
        result = 31 * result + date.hashCode()
        result = 31 * result + data.contentHashCode()
        result = 31 * result + hr.contentHashCode()
        return result
    }
}
